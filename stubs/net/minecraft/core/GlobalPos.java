// Stand-in for Minecraft's net.minecraft.core.GlobalPos: holds only what BrabeRix calls; not the real class.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class GlobalPos {
	private final ResourceKey<Level> dimension;
	private final BlockPos pos;

	private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
		this.dimension = dimension;
		this.pos = pos;
	}

	/** of */
	public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) { return new GlobalPos(dimension, pos); }

	/** dimension */
	public ResourceKey<Level> m_122640_() { return dimension; }

	/** pos */
	public BlockPos m_122646_() { return pos; }

	@Override
	public boolean equals(Object o) { return o instanceof GlobalPos g && g.dimension.equals(dimension) && g.pos.equals(pos); }

	/**
	 * Differs from Minecraft's Objects.hash(dimension, pos) by 961; equal positions still hash
	 * alike.
	 */
	@Override
	public int hashCode() { return dimension.hashCode() * 31 + pos.hashCode(); }

	@Override
	public String toString() { return dimension + " " + pos; }
}
