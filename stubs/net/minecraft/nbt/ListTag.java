// Stand-in for Minecraft's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    final List<Object> tags = new ArrayList<>();

    public int size() {
        return tags.size();
    }

    public CompoundTag getCompound(int index) {
        return tags.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public Tag set(int index, Tag tag) {
        return (Tag) tags.set(index, tag);
    }

    /**
     * This takes any type, while Minecraft rejects an element of a mismatched type.
     */
    public boolean add(Tag tag) {
        return tags.add(tag);
    }
}
