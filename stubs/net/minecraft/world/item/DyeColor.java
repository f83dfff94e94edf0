// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

public enum DyeColor {
	WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

	/** 0 (white) to 15 (black). */
	public int m_41060_() {
		return ordinal();
	}
}
