// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: holds only what BrabeRix calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;

/** Named tags; a missing key (or one of another type) reads as 0, "", false or an empty compound/list. */
public class CompoundTag implements Tag {
	final Map<String, Tag> tags = new HashMap<>();

	@Override
	public byte m_7060_() { return 10; }

	@Override
	public CompoundTag m_6426_() {
		CompoundTag c = new CompoundTag();
		tags.forEach((k, v) -> c.tags.put(k, v.m_6426_()));
		return c;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		for (Map.Entry<String, Tag> e : tags.entrySet()) NbtIo.writeNamed(e.getKey(), e.getValue(), out);
		out.writeByte(0);
	}

	/** put */
	@Nullable
	public Tag m_128365_(String key, Tag tag) {
		if (tag == null) throw new NullPointerException("Invalid null NBT value with key " + key);
		return tags.put(key, tag);
	}

	/** Host use: the tag under key, or null. */
	@Nullable
	public Tag get(String key) { return tags.get(key); }

	private void num(String key, int id, Number n) { tags.put(key, new NumericTag((byte) id, n)); }

	private Number num(String key) { return tags.get(key) instanceof NumericTag n ? n.value : 0; }

	/** putByte */
	public void m_128344_(String key, byte v) { num(key, 1, v); }

	/** putInt */
	public void m_128405_(String key, int v) { num(key, 3, v); }

	/** putLong */
	public void m_128356_(String key, long v) { num(key, 4, v); }

	/** putFloat */
	public void m_128350_(String key, float v) { num(key, 5, v); }

	/** putBoolean */
	public void m_128379_(String key, boolean v) { num(key, 1, (byte) (v ? 1 : 0)); }

	/** putString */
	public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

	/** putUUID: four ints */
	public void m_128362_(String key, UUID id) {
		long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
		tags.put(key, new IntArrayTag(new int[] { (int) (m >> 32), (int) m, (int) (l >> 32), (int) l }));
	}

	/** putLongArray */
	public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

	/** getByte */
	public byte m_128445_(String key) { return num(key).byteValue(); }

	/** getShort */
	public short m_128448_(String key) { return num(key).shortValue(); }

	/** getInt */
	public int m_128451_(String key) { return num(key).intValue(); }

	/** getLong */
	public long m_128454_(String key) { return num(key).longValue(); }

	/** getFloat */
	public float m_128457_(String key) { return num(key).floatValue(); }

	/** getBoolean */
	public boolean m_128471_(String key) { return m_128445_(key) != 0; }

	/** getString */
	public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.value : ""; }

	/** hasUUID */
	public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.value.length == 4; }

	/** getUUID */
	public UUID m_128342_(String key) {
		int[] a = tags.get(key) instanceof IntArrayTag t && t.value.length == 4 ? t.value : new int[4];
		return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
	}

	/** getLongArray */
	public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag t ? t.value : new long[0]; }

	/** getCompound: the stored compound, or a new empty one */
	public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

	/** getList(key, element type): the stored list when its elements are of that type (or it is empty) */
	public ListTag m_128437_(String key, int type) {
		return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.type == type) ? l : new ListTag();
	}

	/** contains */
	public boolean m_128441_(String key) { return tags.containsKey(key); }

	/** remove */
	public void m_128473_(String key) { tags.remove(key); }

	/** isEmpty */
	public boolean m_128456_() { return tags.isEmpty(); }

	@Override
	public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

	@Override
	public int hashCode() { return tags.hashCode(); }

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
		return b.append('}').toString();
	}
}
