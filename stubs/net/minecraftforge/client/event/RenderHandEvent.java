// Stand-in for Forge's net.minecraftforge.client.event.RenderHandEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus before each first-person hand is drawn; cancelling skips it. */
public class RenderHandEvent extends Event {
	private final InteractionHand hand;
	private final PoseStack poseStack;
	private final MultiBufferSource buffers;
	private final int packedLight;
	private final float swingProgress;
	private final ItemStack stack;

	public RenderHandEvent(InteractionHand hand, PoseStack poseStack, MultiBufferSource buffers, int packedLight, float swingProgress, ItemStack stack) {
		this.hand = hand;
		this.poseStack = poseStack;
		this.buffers = buffers;
		this.packedLight = packedLight;
		this.swingProgress = swingProgress;
		this.stack = stack;
	}

	public InteractionHand getHand() { return hand; }

	public PoseStack getPoseStack() { return poseStack; }

	public MultiBufferSource getMultiBufferSource() { return buffers; }

	public int getPackedLight() { return packedLight; }

	public float getSwingProgress() { return swingProgress; }

	public ItemStack getItemStack() { return stack; }
}
