// Stand-in for Minecraft's net.minecraft.nbt.Tag: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A node of the NBT tree; ids as in the binary format (1 byte .. 12 long array). */
public interface Tag {
	/** getId */
	byte m_7060_();

	/** copy */
	Tag m_6426_();

	/** The payload in the binary NBT format (no type byte, no name). */
	void write(DataOutput out) throws IOException;
}
