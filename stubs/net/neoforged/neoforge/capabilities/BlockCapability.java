// Stand-in for NeoForge's BlockCapability: something a block offers at a position, such as its items.
package net.neoforged.neoforge.capabilities;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BlockCapability<T, C> {
    private final BiFunction<Level, BlockPos, T> provider;

    public BlockCapability(BiFunction<Level, BlockPos, T> provider) {
        this.provider = provider;
    }

    /**
     * The context is ignored here, unlike NeoForge.
     */
    public T getCapability(Level level, BlockPos pos, C context) {
        return provider.apply(level, pos);
    }
}
