// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());

	/** empty */
	public static VoxelShape m_83040_() { return EMPTY; }

	/** box, block-local coordinates */
	public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) {
		return x0 < x1 && y0 < y1 && z0 < z1 ? new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1))) : EMPTY;
	}

	/** or(a, b) */
	public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) { return m_83124_(a, b); }

	/** or(first, rest...) */
	public static VoxelShape m_83124_(VoxelShape first, VoxelShape... rest) {
		List<AABB> all = new ArrayList<>(first.boxes);
		for (VoxelShape s : rest) all.addAll(s.boxes);
		return new VoxelShape(all);
	}
}
