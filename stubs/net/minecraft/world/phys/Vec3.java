// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {
	/** ZERO */
	public static final Vec3 f_82478_ = new Vec3(0, 0, 0);

	public final double f_82479_, f_82480_, f_82481_;

	public Vec3(double x, double y, double z) {
		f_82479_ = x;
		f_82480_ = y;
		f_82481_ = z;
	}

	/** atCenterOf */
	public static Vec3 m_82512_(BlockPos p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }

	/** atLowerCornerOf */
	public static Vec3 m_82528_(BlockPos p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

	/** directionFromRotation(pitch, yaw) in degrees: the unit look vector */
	public static Vec3 m_82498_(float pitch, float yaw) {
		// Uses exact double sine and cosine, unlike Minecraft, which takes float values from the
		// lookup table in Mth, so the last digits can differ; pitch 0 and yaw 90 give about (-1,
		// 0, 0).
		double p = Math.toRadians(pitch), y = Math.toRadians(yaw);
		return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
	}

	/** add */
	public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }

	/** add(x, y, z) */
	public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }

	/** subtract */
	public Vec3 m_82546_(Vec3 v) { return m_82520_(-v.f_82479_, -v.f_82480_, -v.f_82481_); }

	/** scale */
	public Vec3 m_82490_(double s) { return new Vec3(f_82479_ * s, f_82480_ * s, f_82481_ * s); }

	/** dot */
	public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }

	/** cross */
	public Vec3 m_82537_(Vec3 v) {
		return new Vec3(f_82480_ * v.f_82481_ - f_82481_ * v.f_82480_, f_82481_ * v.f_82479_ - f_82479_ * v.f_82481_, f_82479_ * v.f_82480_ - f_82480_ * v.f_82479_);
	}

	/** length */
	public double m_82553_() { return Math.sqrt(m_82556_()); }

	/** lengthSqr */
	public double m_82556_() { return m_82526_(this); }

	/** distanceTo */
	public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); }

	/** distanceToSqr */
	public double m_82557_(Vec3 v) { return m_82546_(v).m_82556_(); }

	/** closerThan */
	public boolean m_82509_(Vec3 v, double d) { return m_82557_(v) < d * d; }

	/** normalize: zero stays zero */
	public Vec3 m_82541_() {
		double l = m_82553_();
		return l < 1.0E-4 ? f_82478_ : m_82490_(1.0 / l);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
	}

	@Override
	public int hashCode() { return Double.hashCode(f_82479_) * 961 + Double.hashCode(f_82480_) * 31 + Double.hashCode(f_82481_); }

	@Override
	public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
