// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;

/** The player's model, with the held-item layer; draws nothing. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
		super(context, new PlayerModel<>(slim));
		f_115291_.add(new PlayerItemInHandLayer<>(this, context.m_234598_()));
	}

	/** The first-person right arm. */
	public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
	}

	/** The first-person left arm. */
	public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
	}
}
