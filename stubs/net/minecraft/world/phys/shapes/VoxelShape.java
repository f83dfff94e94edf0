// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.phys.shapes;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A union of boxes in block-local coordinates. */
public class VoxelShape {
	final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

	/** isEmpty */
	public boolean m_83281_() { return boxes.isEmpty(); }

	/** toAabbs */
	public List<AABB> m_83299_() { return boxes; }

	/** bounds */
	public AABB m_83215_() {
		if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
		AABB b = boxes.get(0);
		for (AABB x : boxes) b = b.m_82367_(x);
		return b;
	}

	/** max(axis) */
	public double m_83297_(Direction.Axis a) {
		if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
		AABB b = m_83215_();
		return a == Direction.Axis.X ? b.f_82291_ : a == Direction.Axis.Y ? b.f_82292_ : b.f_82293_;
	}

	/** move */
	public VoxelShape m_83216_(double x, double y, double z) {
		return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList());
	}

	/** clip: the hit of the segment from a to b against this shape placed at pos, or null */
	@Nullable
	public BlockHitResult m_83220_(Vec3 a, Vec3 b, BlockPos pos) {
		Vec3 d = b.m_82546_(a);
		if (boxes.isEmpty() || d.m_82556_() < 1.0E-7) return null;
		for (AABB box : boxes) {
			if (box.m_82338_(pos).m_82390_(a))
				return new BlockHitResult(a, Direction.against(d.f_82479_, d.f_82480_, d.f_82481_), pos, true);
		}
		return AABB.clip(boxes, a, b, pos);
	}

	/** forAllEdges: the twelve edges of each box */
	public void m_83224_(DoubleLineConsumer c) {
		for (AABB b : boxes) {
			double[] x = { b.f_82288_, b.f_82291_ }, y = { b.f_82289_, b.f_82292_ }, z = { b.f_82290_, b.f_82293_ };
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					c.m_83161_(x[0], y[i], z[j], x[1], y[i], z[j]);
					c.m_83161_(x[i], y[0], z[j], x[i], y[1], z[j]);
					c.m_83161_(x[i], y[j], z[0], x[i], y[j], z[1]);
				}
			}
		}
	}

	public interface DoubleLineConsumer {
		void m_83161_(double x0, double y0, double z0, double x1, double y1, double z1);
	}
}
