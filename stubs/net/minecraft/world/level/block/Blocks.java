// Stand-in for Minecraft's Blocks: the registered blocks of the stand-in game. An ender chest has no
// container of its own here, as in the game.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register("air", new Block());
    public static final Block STONE = BuiltInRegistries.BLOCK.register("stone", new Block());
    public static final Block CHEST = BuiltInRegistries.BLOCK.register("chest", new ChestBlock());
    public static final Block ENDER_CHEST = BuiltInRegistries.BLOCK.register("ender_chest", new Block());
    public static final Block OAK_SIGN = BuiltInRegistries.BLOCK.register("oak_sign", new SignBlock());
    public static final Block OAK_WALL_SIGN = BuiltInRegistries.BLOCK.register("oak_wall_sign", new WallSignBlock());

    private Blocks() {
    }
}
