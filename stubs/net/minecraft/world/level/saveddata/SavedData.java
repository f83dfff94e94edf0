// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** World data kept in one file of the world's data folder; written on save while dirty. */
public abstract class SavedData {
	private boolean dirty;

	public abstract CompoundTag m_7176_(CompoundTag tag);

	/** Asks for this data to be written on the next save. */
	public void m_77762_() {
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
