// Stand-in for Minecraft's net.minecraft.world.phys.AABB: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.phys;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
	public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_;

	public AABB(double x0, double y0, double z0, double x1, double y1, double z1) {
		f_82288_ = Math.min(x0, x1);
		f_82289_ = Math.min(y0, y1);
		f_82290_ = Math.min(z0, z1);
		f_82291_ = Math.max(x0, x1);
		f_82292_ = Math.max(y0, y1);
		f_82293_ = Math.max(z0, z1);
	}

	/** The unit cube of a block. */
	public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }

	public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }

	/** minmax: the box holding both */
	public AABB m_82367_(AABB o) {
		return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
				Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
	}

	/** inflate */
	public AABB m_82400_(double d) { return new AABB(f_82288_ - d, f_82289_ - d, f_82290_ - d, f_82291_ + d, f_82292_ + d, f_82293_ + d); }

	/** move */
	public AABB m_82386_(double x, double y, double z) { return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }

	/** move(BlockPos) */
	public AABB m_82338_(BlockPos p) { return m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

	/** contains */
	public boolean m_82390_(Vec3 v) {
		return v.f_82479_ >= f_82288_ && v.f_82479_ < f_82291_ && v.f_82480_ >= f_82289_ && v.f_82480_ < f_82292_ && v.f_82481_ >= f_82290_ && v.f_82481_ < f_82293_;
	}

	/** getCenter */
	public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }

	/** clip: where the segment from a to b enters the box */
	public Optional<Vec3> m_82371_(Vec3 a, Vec3 b) {
		double[] t = { 1.0 };
		return entry(a, b, t) == null ? Optional.empty() : Optional.of(lerp(a, b, t[0]));
	}

	/** Nearest entry of the segment into any of the boxes (moved to pos), or null. */
	@Nullable
	public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 a, Vec3 b, BlockPos pos) {
		double[] t = { 1.0 };
		Direction face = null;
		for (AABB box : boxes) {
			Direction f = box.m_82338_(pos).entry(a, b, t);
			if (f != null) face = f;
		}
		return face == null ? null : new BlockHitResult(lerp(a, b, t[0]), face, pos, false);
	}

	private static Vec3 lerp(Vec3 a, Vec3 b, double t) { return a.m_82549_(b.m_82546_(a).m_82490_(t)); }

	/** Slab test: the face entered when nearer than t[0] (then t[0] is updated), else null. */
	@Nullable
	private Direction entry(Vec3 a, Vec3 b, double[] t) {
		double[] o = { a.f_82479_, a.f_82480_, a.f_82481_ }, d = { b.f_82479_ - o[0], b.f_82480_ - o[1], b.f_82481_ - o[2] };
		double[] lo = { f_82288_, f_82289_, f_82290_ }, hi = { f_82291_, f_82292_, f_82293_ };
		Direction[][] faces = { { Direction.WEST, Direction.EAST }, { Direction.DOWN, Direction.UP }, { Direction.NORTH, Direction.SOUTH } };
		double tin = 0, tout = 1;
		Direction face = null;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d[i]) < 1.0E-7) {
				if (o[i] < lo[i] || o[i] > hi[i]) return null;
				continue;
			}
			double t0 = ((d[i] > 0 ? lo[i] : hi[i]) - o[i]) / d[i], t1 = ((d[i] > 0 ? hi[i] : lo[i]) - o[i]) / d[i];
			if (t0 > tin || face == null && t0 >= tin) {
				tin = t0;
				face = faces[i][d[i] > 0 ? 0 : 1];
			}
			tout = Math.min(tout, t1);
		}
		if (face == null || tin > tout || tin >= t[0] || tin < 0) return null;
		t[0] = tin;
		return face;
	}

	/**
	 * Compares the six bounds with ==, so a bound of -0.0 matches 0.0 and a NaN bound matches
	 * nothing, unlike Minecraft's AABB, which compares each bound with Double.compare.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_ && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
	}

	@Override
	public int hashCode() { return java.util.Arrays.hashCode(new double[] { f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_ }); }

	@Override
	public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
}
