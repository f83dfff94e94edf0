// Stand-in for Minecraft's net.minecraft.client.Camera: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where the view is: position, angles and the entity it follows; the host sets it up each frame. */
public class Camera {
	private Entity entity;
	private Vec3 position = Vec3.f_82478_;
	private float xRot;
	private final Vector3f left = new Vector3f(1, 0, 0), up = new Vector3f(0, 1, 0);

	/** The host's frame setup: the entity followed, the eye position and the view angles in degrees. */
	public void setup(Entity entity, Vec3 position, float yRot, float xRot) {
		this.entity = entity;
		m_90581_(position);
		this.xRot = xRot;
		Quaternionf q = new Quaternionf().rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0);
		left.set(1, 0, 0).rotate(q);
		up.set(0, 1, 0).rotate(q);
	}

	protected void m_90581_(Vec3 position) {
		this.position = position;
	}

	public Vec3 m_90583_() { return position; }

	public float m_90589_() { return xRot; }

	public Entity m_90592_() { return entity; }

	public Vector3f m_252775_() { return left; }

	public Vector3f m_253028_() { return up; }
}
