// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
	final long[] value;

	LongArrayTag(long[] value) { this.value = value; }

	@Override
	public byte m_7060_() { return 12; }

	@Override
	public Tag m_6426_() { return new LongArrayTag(value.clone()); }

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(value.length);
		for (long v : value) out.writeLong(v);
	}

	@Override
	public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.value, value); }

	@Override
	public int hashCode() { return Arrays.hashCode(value); }

	/**
	 * Minecraft writes [L;1L,2L], with an L after each value and no spaces.
	 */
	@Override
	public String toString() { return "[L;" + Arrays.toString(value).substring(1); }
}
