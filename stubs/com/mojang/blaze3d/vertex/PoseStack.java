// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of poses (position matrix and normal matrix), with real JOML maths. */
public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.add(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void m_85837_(double x, double y, double z) {
		m_252880_((float) x, (float) y, (float) z);
	}

	public void m_252880_(float x, float y, float z) {
		poses.getLast().pose.translate(x, y, z);
	}

	public void m_85841_(float x, float y, float z) {
		Pose p = poses.getLast();
		p.pose.scale(x, y, z);
		if (x == y && y == z) {
			// a uniform scale leaves normals alone, except for its sign
			if (x < 0) p.normal.scale(-1);
		} else {
			float ix = 1 / x, iy = 1 / y, iz = 1 / z;
			float k = (float) Math.cbrt(ix * iy * iz);
			p.normal.scale(ix / k, iy / k, iz / k);
		}
	}

	public void m_252781_(Quaternionf q) {
		Pose p = poses.getLast();
		p.pose.rotate(q);
		p.normal.rotate(q);
	}

	public void m_252931_(Matrix4f m) {
		Pose p = poses.getLast();
		p.pose.mul(m);
		p.normal.mul(new Matrix3f(m).invert().transpose());
	}

	public void m_85836_() {
		Pose p = poses.getLast();
		poses.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
	}

	public void m_85849_() {
		poses.removeLast();
	}

	public Pose m_85850_() {
		return poses.getLast();
	}

	public void m_166856_() {
		Pose p = poses.getLast();
		p.pose.identity();
		p.normal.identity();
	}

	public static final class Pose {
		final Matrix4f pose;
		final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f m_252922_() {
			return pose;
		}

		public Matrix3f m_252943_() {
			return normal;
		}
	}
}
