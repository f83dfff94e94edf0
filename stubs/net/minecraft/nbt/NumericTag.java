// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Byte (1), short (2), int (3), long (4), float (5) and double (6) tags in one immutable class. */
public final class NumericTag implements Tag {
	private final byte id;
	final Number value;

	NumericTag(byte id, Number value) {
		this.id = id;
		this.value = value;
	}

	@Override
	public byte m_7060_() { return id; }

	@Override
	public Tag m_6426_() { return this; }

	@Override
	public void write(DataOutput out) throws IOException {
		switch (id) {
			case 1 -> out.writeByte(value.byteValue());
			case 2 -> out.writeShort(value.shortValue());
			case 3 -> out.writeInt(value.intValue());
			case 4 -> out.writeLong(value.longValue());
			case 5 -> out.writeFloat(value.floatValue());
			default -> out.writeDouble(value.doubleValue());
		}
	}

	@Override
	public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }

	@Override
	public int hashCode() { return value.hashCode() * 31 + id; }

	@Override
	public String toString() {
		return value + switch (id) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; };
	}
}
