// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.material;

/** The colour a block shows on maps. */
public final class MapColor {
	/** Black. */
	public static final MapColor f_283927_ = new MapColor();
	/** Wood. */
	public static final MapColor f_283825_ = new MapColor();
}
