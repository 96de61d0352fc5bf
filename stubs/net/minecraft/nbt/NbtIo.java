// Stand-in for Minecraft's NbtIo: writes and reads a compound tag as a gzip-compressed NBT file.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final byte END = 0, BYTE = 1, INT = 3, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            write(out, tag);
        }
    }

    /**
     * The accounter is ignored and nesting has no limit here; Minecraft's unlimitedHeap accounter
     * lifts the size limit but still caps nesting depth at 512.
     */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            if (in.readByte() != COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            in.readUTF();
            return (CompoundTag) read(in, COMPOUND);
        }
    }

    static byte typeOf(Object value) {
        if (value instanceof Byte) return BYTE;
        if (value instanceof Integer) return INT;
        if (value instanceof Double) return DOUBLE;
        if (value instanceof String) return STRING;
        if (value instanceof ListTag) return LIST;
        if (value instanceof CompoundTag) return COMPOUND;
        if (value instanceof int[]) return INT_ARRAY;
        throw new IllegalArgumentException("Not an NBT value: " + value);
    }

    private static void write(DataOutput out, Object value) throws IOException {
        if (value instanceof Byte b) {
            out.writeByte(b);
        } else if (value instanceof Integer i) {
            out.writeInt(i);
        } else if (value instanceof Double d) {
            out.writeDouble(d);
        } else if (value instanceof String s) {
            out.writeUTF(s);
        } else if (value instanceof int[] ints) {
            out.writeInt(ints.length);
            for (int i : ints) {
                out.writeInt(i);
            }
        } else if (value instanceof ListTag list) {
            out.writeByte(list.tags.isEmpty() ? END : typeOf(list.tags.get(0)));
            out.writeInt(list.tags.size());
            for (Object element : list.tags) {
                write(out, element);
            }
        } else {
            for (Map.Entry<String, Object> entry : ((CompoundTag) value).tags.entrySet()) {
                out.writeByte(typeOf(entry.getValue()));
                out.writeUTF(entry.getKey());
                write(out, entry.getValue());
            }
            out.writeByte(END);
        }
    }

    private static Object read(DataInput in, byte type) throws IOException {
        // Only byte, int, double, string, list, compound and int-array tags are known, so a file
        // with short, long, float, byte-array or long-array tags, which Minecraft's NbtIo reads,
        // fails here with an IOException.
        switch (type) {
            case BYTE: return in.readByte();
            case INT: return in.readInt();
            case DOUBLE: return in.readDouble();
            case STRING: return in.readUTF();
            case INT_ARRAY: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case LIST: {
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.tags.add(read(in, elementType));
                }
                return list;
            }
            case COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte entryType = in.readByte(); entryType != END; entryType = in.readByte()) {
                    String key = in.readUTF();
                    tag.tags.put(key, read(in, entryType));
                }
                return tag;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
