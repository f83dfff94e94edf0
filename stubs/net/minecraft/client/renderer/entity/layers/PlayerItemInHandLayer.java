// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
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
	public PlayerItemInHandLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHand) {
		super(parent);
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
			float limbSwingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch) {
	}

	/** Draws one arm's item: nothing to draw here. */
	protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
			PoseStack pose, MultiBufferSource buffers, int light) {
	}
}
