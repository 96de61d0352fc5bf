// Stand-in for Minecraft's Items: the registered items of the stand-in game.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Registers only seven items, unlike Minecraft's full list.
 */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item CHEST = register("chest");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item APPLE = register("apple");

    private Items() {
    }

    private static Item register(String id) {
        return BuiltInRegistries.ITEM.register(id, new Item());
    }
}
