// Stand-in for Minecraft's player Inventory: 36 slots and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelected() {
        return items[selected];
    }

    /** Adds the stack to matching stacks, then to empty slots; what does not fit stays in the stack. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
                ItemStack existing = items[slot];
                if (pass == 0 ? !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) : existing.isEmpty()) {
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - existing.getCount());
                    ItemStack grown = existing.isEmpty() ? new ItemStack(stack.getItem(), 0) : existing;
                    grown.grow(moved);
                    items[slot] = grown;
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }
}
