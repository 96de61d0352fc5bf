// Stand-in for Minecraft's WallSignBlock: a sign on a wall.
package net.minecraft.world.level.block;

public class WallSignBlock extends SignBlock {
}
