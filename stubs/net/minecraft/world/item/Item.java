// Stand-in for Minecraft's Item: an item kind, known by its registry id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {

    /**
     * Always 64 here; in the game it varies by item.
     */
    public int getDefaultMaxStackSize() {
        return 64;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }
}
