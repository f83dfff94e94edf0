// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
	final int[] value;

	IntArrayTag(int[] value) { this.value = value; }

	@Override
	public byte m_7060_() { return 11; }

	@Override
	public Tag m_6426_() { return new IntArrayTag(value.clone()); }

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(value.length);
		for (int v : value) out.writeInt(v);
	}

	@Override
	public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.value, value); }

	@Override
	public int hashCode() { return Arrays.hashCode(value); }

	/**
	 * Puts a space after each comma, unlike Minecraft's [I;1,2,3] form.
	 */
	@Override
	public String toString() { return "[I;" + Arrays.toString(value).substring(1); }
}
