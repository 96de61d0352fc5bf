// Stand-in for NeoForge's Capabilities: the item handler of a container block (a double chest as one).
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.Container;
import net.minecraft.world.level.block.ChestBlock;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {

    private Capabilities() {
    }

    public static final class ItemHandler {
        /**
         * Fixed to chests and container block entities; NeoForge looks up providers registered per
         * block.
         */
        public static final BlockCapability<IItemHandler, Void> BLOCK = new BlockCapability<>((level, pos) -> {
            Container container = level.getBlockState(pos).getBlock() instanceof ChestBlock
                    ? ChestBlock.getContainer(level, pos)
                    : level.getBlockEntity(pos) instanceof Container other ? other : null;
            return container == null ? null : new InvWrapper(container);
        });

        private ItemHandler() {
        }
    }
}
