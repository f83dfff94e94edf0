// Stand-in for Minecraft's net.minecraft.nbt.ListTag: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type (type 0 while empty). */
public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list = new ArrayList<>();
	byte type;

	@Override
	public byte m_7060_() { return 9; }

	@Override
	public ListTag m_6426_() {
		ListTag c = new ListTag();
		c.type = type;
		for (Tag t : list) c.list.add(t.m_6426_());
		return c;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(list.isEmpty() ? 0 : type);
		out.writeInt(list.size());
		for (Tag t : list) t.write(out);
	}

	@Override
	public Tag get(int i) { return list.get(i); }

	@Override
	public int size() { return list.size(); }

	@Override
	public void add(int i, Tag t) {
		if (list.isEmpty()) type = t.m_7060_();
		else if (t.m_7060_() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
		list.add(i, t);
	}

	/** getCompound(i): an empty compound when absent or of another type */
	public CompoundTag m_128728_(int i) {
		return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
	}

	/** getString(i): "" when absent or of another type */
	public String m_128778_(int i) {
		return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? s.value : "";
	}
}
