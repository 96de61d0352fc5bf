// Stand-in for Minecraft's NBT Tag: a value that NbtIo can write, here a compound or a list; TAG_COMPOUND is the compound type id.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_COMPOUND = 10;
}
