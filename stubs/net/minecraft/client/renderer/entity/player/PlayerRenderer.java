// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;

/** The player's model, with the held-item layer; draws nothing. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
		super(context, new PlayerModel<>(slim));
		f_115291_.add(new PlayerItemInHandLayer<>(this, context.m_234598_()));
	}

	/** The arms' poses from the held items, then the player's Pre event (cancelled, nothing is drawn), then the drawing. */
	@Override
	public void render(AbstractClientPlayer player, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		HumanoidModel.ArmPose main = armPose(player, InteractionHand.MAIN_HAND), off = armPose(player, InteractionHand.OFF_HAND);
		boolean right = player.m_5737_() == HumanoidArm.RIGHT;
		model.f_102816_ = right ? main : off;
		model.f_102815_ = right ? off : main;
		if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this))) return;
		super.render(player, partialTick, pose, buffers, light);
	}

	/** An empty hand's, else the one the item's client hooks give, else the plain one. */
	private static HumanoidModel.ArmPose armPose(AbstractClientPlayer player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (stack.m_41619_()) return HumanoidModel.ArmPose.EMPTY;
		HumanoidModel.ArmPose pose = IClientItemExtensions.of(stack).getArmPose(player, hand, stack);
		return pose != null ? pose : HumanoidModel.ArmPose.ITEM;
	}

	/** The first-person right arm. */
	public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
	}

	/** The first-person left arm. */
	public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
	}
}
