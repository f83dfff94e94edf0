// Stand-in for Minecraft's net.minecraft.nbt.StringTag: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
	final String value;

	private StringTag(String value) { this.value = value; }

	/** valueOf */
	public static StringTag m_129297_(String s) {
		if (s == null) throw new NullPointerException("Null string not allowed");
		// Each call builds a new tag, where Minecraft hands back one shared instance for the empty
		// string.
		return new StringTag(s);
	}

	@Override
	public byte m_7060_() { return 8; }

	@Override
	public Tag m_6426_() { return this; }

	@Override
	public void write(DataOutput out) throws IOException { out.writeUTF(value); }

	@Override
	public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

	@Override
	public int hashCode() { return value.hashCode(); }

	@Override
	public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
