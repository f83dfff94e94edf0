// Stand-in for Mojang's com.mojang.math.Axis: holds only what BrabeRix calls; not the real class.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: turns an angle into a JOML quaternion. */
@FunctionalInterface
public interface Axis {
	Axis f_252529_ = a -> new Quaternionf().rotationX(a);
	Axis f_252436_ = a -> new Quaternionf().rotationY(a);
	Axis f_252403_ = a -> new Quaternionf().rotationZ(a);

	/** Rotation by an angle in radians. */
	Quaternionf m_252961_(float radians);

	/** Rotation by an angle in degrees. */
	default Quaternionf m_252977_(float degrees) {
		return m_252961_((float) Math.toRadians(degrees));
	}
}
