// Stand-in for Forge's net.minecraftforge.client.event.RenderHighlightEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Event;

public class RenderHighlightEvent extends Event {
	/** Posted on the game bus before the outline of the block looked at is drawn; cancelling skips it. */
	public static class Block extends RenderHighlightEvent {
		private final Camera camera;
		private final BlockHitResult target;
		private final PoseStack poseStack;
		private final MultiBufferSource buffers;

		public Block(Camera camera, BlockHitResult target, PoseStack poseStack, MultiBufferSource buffers) {
			this.camera = camera;
			this.target = target;
			this.poseStack = poseStack;
			this.buffers = buffers;
		}

		public Camera getCamera() { return camera; }

		public BlockHitResult getTarget() { return target; }

		public PoseStack getPoseStack() { return poseStack; }

		public MultiBufferSource getMultiBufferSource() { return buffers; }
	}
}
