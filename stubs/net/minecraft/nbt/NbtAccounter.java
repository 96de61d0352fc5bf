// Stand-in for Minecraft's NbtAccounter: the size quota for reading NBT; this one sets no limit.
package net.minecraft.nbt;

public final class NbtAccounter {

    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
