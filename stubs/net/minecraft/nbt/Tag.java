// Stand-in for Minecraft's NBT Tag: a value that NbtIo can write, here a compound or a list.
package net.minecraft.nbt;

public interface Tag {
}
