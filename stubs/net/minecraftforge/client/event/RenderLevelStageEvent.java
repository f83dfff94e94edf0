// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.eventbus.api.Event;
import org.joml.Matrix4f;

/** Posted on the game bus at each stage of drawing the world. */
public class RenderLevelStageEvent extends Event {
	private final Stage stage;
	private final PoseStack poseStack;
	private final Matrix4f projection;
	private final float partialTick;
	private final Camera camera;
	private final Frustum frustum;

	public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projection, float partialTick, Camera camera, Frustum frustum) {
		this.stage = stage;
		this.poseStack = poseStack;
		this.projection = projection;
		this.partialTick = partialTick;
		this.camera = camera;
		this.frustum = frustum;
	}

	public Stage getStage() { return stage; }

	public PoseStack getPoseStack() { return poseStack; }

	public Matrix4f getProjectionMatrix() { return projection; }

	public float getPartialTick() { return partialTick; }

	public Camera getCamera() { return camera; }

	public Frustum getFrustum() { return frustum; }

	/** The stages, in the order they come in a frame. */
	public enum Stage { AFTER_SKY, AFTER_TRANSLUCENT_BLOCKS, AFTER_LEVEL }
}
