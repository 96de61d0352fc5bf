// Stand-in for Minecraft's player Inventory: 36 main slots with the selected hotbar slot, then the
// 4 armor slots and the offhand, numbered as the game numbers them.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private final ItemStack[] slots = new ItemStack[41];
    public final List<ItemStack> items = Arrays.asList(slots).subList(0, 36);
    public int selected;

    public Inventory() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public ItemStack getSelected() {
        return slots[selected];
    }

    /** Adds the stack to matching main stacks, then to empty main slots; what does not fit stays in the stack. */
    public boolean add(ItemStack stack) {
        // Unlike the game, the selected slot and offhand get no priority when merging.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
                ItemStack existing = slots[slot];
                if (pass == 0 ? !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) : existing.isEmpty()) {
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - existing.getCount());
                    ItemStack grown = existing.isEmpty() ? new ItemStack(stack.getItem(), 0) : existing;
                    grown.grow(moved);
                    slots[slot] = grown;
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }
}
