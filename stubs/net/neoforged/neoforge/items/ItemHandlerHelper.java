// Stand-in for NeoForge's ItemHandlerHelper: inserts a stack into the first slots that take it.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {

    private ItemHandlerHelper() {
    }

    /**
     * A null dest throws here, where NeoForge returns the stack unchanged.
     */
    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        for (int slot = 0; slot < dest.getSlots() && !stack.isEmpty(); slot++) {
            stack = dest.insertItem(slot, stack, simulate);
        }
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
