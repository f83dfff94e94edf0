// Stand-in for Forge's net.minecraftforge.client.event.ViewportEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus while the view of a frame is set up; listeners may change it. */
public class ViewportEvent extends Event {
	private final Camera camera;
	private final double partialTick;

	protected ViewportEvent(Camera camera, double partialTick) {
		this.camera = camera;
		this.partialTick = partialTick;
	}

	public Camera getCamera() { return camera; }

	public double getPartialTick() { return partialTick; }

	/** The field of view, in degrees; usedConfiguredFov tells whether it came from the options. */
	public static class ComputeFov extends ViewportEvent {
		private final boolean usedConfiguredFov;
		private double fov;

		public ComputeFov(Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
			super(camera, partialTick);
			this.fov = fov;
			this.usedConfiguredFov = usedConfiguredFov;
		}

		public double getFOV() { return fov; }

		public void setFOV(double fov) { this.fov = fov; }

		public boolean usedConfiguredFov() { return usedConfiguredFov; }
	}

	/** The camera's angles, in degrees. */
	public static class ComputeCameraAngles extends ViewportEvent {
		private float yaw, pitch, roll;

		public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
			super(camera, partialTick);
			this.yaw = yaw;
			this.pitch = pitch;
			this.roll = roll;
		}

		public float getYaw() { return yaw; }

		public void setYaw(float yaw) { this.yaw = yaw; }

		public float getPitch() { return pitch; }

		public void setPitch(float pitch) { this.pitch = pitch; }

		public float getRoll() { return roll; }

		public void setRoll(float roll) { this.roll = roll; }
	}
}
