// Stand-in for Minecraft's LevelAccessor: the level as block events hand it on.
package net.minecraft.world.level;

public interface LevelAccessor {
    boolean isClientSide();
}
