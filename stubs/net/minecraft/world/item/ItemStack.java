// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/** A count of one item with an optional NBT tag. */
public final class ItemStack {
	public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

	@Nullable
	private final Item item;
	private int count;
	@Nullable
	private CompoundTag tag;

	public ItemStack(@Nullable ItemLike item) {
		this(item, 1);
	}

	public ItemStack(@Nullable ItemLike item, int count) {
		this.item = item == null ? null : item.m_5456_();
		this.count = count;
	}

	/** The item; air for an empty stack. */
	public Item m_41720_() {
		return m_41619_() ? Items.AIR : item;
	}

	public boolean m_41619_() {
		return this == f_41583_ || item == null || item == Items.AIR || count <= 0;
	}

	public int m_41613_() {
		return m_41619_() ? 0 : count;
	}

	public void m_41774_(int n) {
		count -= n;
	}

	/** Takes up to n items off this stack into a new one. */
	public ItemStack m_41620_(int n) {
		int k = Math.min(n, m_41613_());
		ItemStack out = m_255036_(k);
		m_41774_(k);
		return out;
	}

	public ItemStack m_41777_() {
		return m_255036_(m_41613_());
	}

	public ItemStack m_255036_(int n) {
		if (m_41619_() || n <= 0) return f_41583_;
		ItemStack out = new ItemStack(item, n);
		if (tag != null) out.tag = tag.m_6426_();
		return out;
	}

	@Nullable
	public CompoundTag m_41783_() {
		return tag;
	}

	public CompoundTag m_41784_() {
		if (tag == null) tag = new CompoundTag();
		return tag;
	}

	public void m_41751_(@Nullable CompoundTag tag) {
		this.tag = tag;
	}

	/** The compound under key in this stack's tag, or null. */
	@Nullable
	public CompoundTag m_41737_(String key) {
		return tag != null && tag.m_128441_(key) ? tag.m_128469_(key) : null;
	}

	public CompoundTag m_41698_(String key) {
		CompoundTag t = m_41737_(key);
		if (t == null) {
			t = new CompoundTag();
			m_41784_().m_128365_(key, t);
		}
		return t;
	}

	/** Removes key from the tag, and the tag itself once empty. */
	public void m_41749_(String key) {
		if (tag == null) return;
		tag.m_128473_(key);
		if (tag.m_128456_()) tag = null;
	}

	/** Drawn with the enchantment glint. */
	public boolean m_41790_() {
		return !m_41619_() && item.m_5812_(this);
	}

	public Component m_41786_() {
		return m_41720_().m_7626_(this);
	}

	/** Writes id, Count and tag into out. */
	public CompoundTag m_41739_(CompoundTag out) {
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
		out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
		out.m_128344_("Count", (byte) m_41613_());
		if (tag != null) out.m_128365_("tag", tag.m_6426_());
		return out;
	}

	/** Reads a stack written by save; empty when its item is unknown. */
	public static ItemStack m_41712_(CompoundTag in) {
		ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
		Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
		if (item == null) return f_41583_;
		ItemStack s = new ItemStack(item, in.m_128445_("Count"));
		if (in.m_128441_("tag")) s.tag = in.m_128469_("tag").m_6426_();
		return s;
	}

	@Override
	public String toString() {
		return m_41619_() ? "empty" : m_41613_() + " " + m_41720_();
	}
}
