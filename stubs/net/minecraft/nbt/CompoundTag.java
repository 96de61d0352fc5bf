// Stand-in for Minecraft's CompoundTag: named values (byte, int, double, string, UUID as int array,
// compound, list) that NbtIo writes in the NBT binary format.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Object> tags = new LinkedHashMap<>();

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public UUID getUUID(String key) {
        int[] ints = (int[]) tags.get(key);
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof int[] ints && ints.length == 4;
    }

    public void putString(String key, String value) { tags.put(key, value); }
    public void putInt(String key, int value) { tags.put(key, value); }
    public void putDouble(String key, double value) { tags.put(key, value); }
    public void putBoolean(String key, boolean value) { tags.put(key, (byte) (value ? 1 : 0)); }

    public String getString(String key) { return tags.get(key) instanceof String s ? s : ""; }
    /**
     * These getters accept only the exact stored type, so getInt on a byte gives 0; Minecraft's
     * CompoundTag converts any numeric tag for getInt, getDouble and getBoolean.
     */
    public int getInt(String key) { return tags.get(key) instanceof Integer i ? i : 0; }
    public double getDouble(String key) { return tags.get(key) instanceof Double d ? d : 0.0; }
    public boolean getBoolean(String key) { return tags.get(key) instanceof Byte b && b != 0; }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag list && (list.size() == 0 || NbtIo.typeOf(list.tags.get(0)) == type)
                ? list : new ListTag();
    }

    public Tag put(String key, Tag value) {
        Object previous = tags.put(key, value);
        return previous instanceof Tag tag ? tag : null;
    }
}
