// Stand-in for Minecraft's ChestBlock: a chest beside another chest makes one double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block {

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return getContainer(level, pos) instanceof MenuProvider menu ? menu : null;
    }

    /** The chest at pos, joined with the first chest beside it into a double chest. */
    public static Container getContainer(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
            return null;
        }
        // Joins any neighbouring chest here; the game goes by the chests' type and facing.
        for (BlockPos other : new BlockPos[] {pos.north(), pos.south(), pos.east(), pos.west()}) {
            if (level.getBlockEntity(other) instanceof ChestBlockEntity second) {
                return pos.compareTo(other) < 0 ? new CompoundContainer(chest, second) : new CompoundContainer(second, chest);
            }
        }
        return chest;
    }
}
