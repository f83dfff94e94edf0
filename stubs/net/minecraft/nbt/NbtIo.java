// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format: a root compound with an empty name; files are gzipped. */
public final class NbtIo {
	/** Host hook: writes the root compound to a gzipped file. */
	public static void writeCompressed(CompoundTag tag, File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
			write(tag, out);
		}
	}

	/** Host hook: reads a gzipped file written by writeCompressed. */
	public static CompoundTag readCompressed(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
			return read(in);
		}
	}

	public static void write(CompoundTag tag, DataOutput out) throws IOException { writeNamed("", tag, out); }

	public static CompoundTag read(DataInput in) throws IOException {
		byte id = in.readByte();
		if (id != 10) throw new IOException("Root tag must be a named compound tag");
		in.readUTF();
		return (CompoundTag) payload(id, in, 0);
	}

	static void writeNamed(String name, Tag tag, DataOutput out) throws IOException {
		out.writeByte(tag.m_7060_());
		out.writeUTF(name);
		tag.write(out);
	}

	private static Tag payload(byte id, DataInput in, int depth) throws IOException {
		if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
		switch (id) {
			case 1: return new NumericTag(id, in.readByte());
			case 2: return new NumericTag(id, in.readShort());
			case 3: return new NumericTag(id, in.readInt());
			case 4: return new NumericTag(id, in.readLong());
			case 5: return new NumericTag(id, in.readFloat());
			case 6: return new NumericTag(id, in.readDouble());
			case 8: return StringTag.m_129297_(in.readUTF());
			case 9: {
				byte type = in.readByte();
				int n = in.readInt();
				ListTag l = new ListTag();
				for (int i = 0; i < n; i++) l.add(payload(type, in, depth + 1));
				return l;
			}
			case 10: {
				CompoundTag c = new CompoundTag();
				for (byte t; (t = in.readByte()) != 0; ) {
					String k = in.readUTF();
					c.tags.put(k, payload(t, in, depth + 1));
				}
				return c;
			}
			case 11: {
				int[] a = new int[in.readInt()];
				for (int i = 0; i < a.length; i++) a[i] = in.readInt();
				return new IntArrayTag(a);
			}
			case 12: {
				long[] a = new long[in.readInt()];
				for (int i = 0; i < a.length; i++) a[i] = in.readLong();
				return new LongArrayTag(a);
			}
			// Byte arrays (type 7) also land here and throw, though Minecraft reads them; a
			// non-empty list of type 0 fails here too.
			default: throw new IOException("Unknown NBT tag type " + id);
		}
	}
}
