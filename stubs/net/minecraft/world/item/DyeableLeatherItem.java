// Stand-in for Minecraft's net.minecraft.world.item.DyeableLeatherItem: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** An item whose colour is kept in its tag as display.color (RGB). */
public interface DyeableLeatherItem {
	/** The colour when none was dyed: leather brown. */
	int DEFAULT_COLOR = 0xA06540;

	default boolean m_41113_(ItemStack stack) {
		CompoundTag display = stack.m_41737_("display");
		return display != null && display.m_128441_("color");
	}

	default int m_41121_(ItemStack stack) {
		CompoundTag display = stack.m_41737_("display");
		return display != null && display.m_128441_("color") ? display.m_128451_("color") : DEFAULT_COLOR;
	}
}
