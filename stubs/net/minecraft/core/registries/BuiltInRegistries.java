// Stand-in for Minecraft's BuiltInRegistries: the item and block registries.
package net.minecraft.core.registries;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Block> BLOCK = new Registry<>(ResourceLocation.withDefaultNamespace("air"));

    static {
        // bootstrap: fill the registries before the first lookup, as the game does at start
        Objects.hash(Items.AIR, Blocks.AIR);
    }

    private BuiltInRegistries() {
    }
}
