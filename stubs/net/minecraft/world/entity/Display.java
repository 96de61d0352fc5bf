// Stand-in for Minecraft's Display entities. setTransformation and setBillboardConstraints are
// private, as in the game, where the mod reaches them by reflection.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private Transformation transformation;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * These setters only store the value, while the game's write it into synched entity data that
     * clients read.
     */
    private void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    private void setBillboardConstraints(BillboardConstraints constraints) {
        this.billboardConstraints = constraints;
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        public SlotAccess getSlot(int slot) {
            return slot != 0 ? SlotAccess.NULL : new SlotAccess() {
                @Override
                public ItemStack get() {
                    return itemStack;
                }

                @Override
                public boolean set(ItemStack stack) {
                    itemStack = stack;
                    return true;
                }
            };
        }

        @Override
        public String toString() {
            Transformation transform = ((Display) this).transformation;
            return "item_display at " + getX() + " " + getY() + " " + getZ() + " showing " + itemStack.getHoverName().getString()
                    + (transform == null ? "" : ", scale " + transform.getScale().x) + ", billboard " + ((Display) this).billboardConstraints;
        }
    }
}
