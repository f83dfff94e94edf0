// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The items in a player's hands, one arm at a time. */
public class PlayerItemInHandLayer<T extends Player, M extends EntityModel<T>> extends RenderLayer<T, M> {
	private final ItemInHandRenderer itemInHand;

	public PlayerItemInHandLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHand) {
		super(parent);
		this.itemInHand = itemInHand;
	}

	/** Each arm's item, when it holds one. */
	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
			float limbSwingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch) {
		for (HumanoidArm arm : HumanoidArm.values()) {
			ItemStack stack = arm == entity.m_5737_() ? entity.m_21205_() : entity.m_21206_();
			if (!stack.m_41619_()) m_117184_(entity, stack, arm == HumanoidArm.LEFT ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
					: ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, arm, pose, buffers, light);
		}
	}

	/** Draws one arm's item in the arm's hand. */
	protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
			PoseStack pose, MultiBufferSource buffers, int light) {
		// Unlike Minecraft's layer, which draws a spyglass that is being used at the player's head
		// instead of in the hand, this stub always draws the item in the arm's hand.
		boolean left = arm == HumanoidArm.LEFT;
		pose.m_85836_();
		if (m_117386_() instanceof PlayerModel<?> model) model.m_6002_(arm, pose);
		pose.m_252781_(Axis.f_252529_.m_252977_(-90F));
		pose.m_252781_(Axis.f_252436_.m_252977_(180F));
		pose.m_252880_((left ? -1 : 1) / 16F, 2F / 16F, -10F / 16F);
		itemInHand.renderItem(entity, stack, ctx, left, pose, buffers, light);
		pose.m_85849_();
	}
}
