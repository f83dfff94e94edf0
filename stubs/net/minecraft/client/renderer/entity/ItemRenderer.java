// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Finds item models (overrides included); drawing them writes nothing, the models having no quads. */
public class ItemRenderer {
	private final ItemModelShaper shaper;

	public ItemRenderer(ItemModelShaper shaper) {
		this.shaper = shaper;
	}

	public ItemModelShaper m_115103_() {
		return shaper;
	}

	public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
		BakedModel model = shaper.m_109406_(stack);
		BakedModel picked = model.m_7343_().m_173464_(model, stack, level instanceof ClientLevel c ? c : null, entity, seed);
		return picked == null ? model : picked;
	}

	public void m_115143_(ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay, BakedModel model) {
	}

	public void m_269128_(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack pose,
			MultiBufferSource buffers, Level level, int seed) {
	}

	public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer consumer) {
	}

	/** The consumer for an item's render type (the glint has no layer of its own here). */
	public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean item, boolean glint) {
		return buffers.m_6299_(type);
	}
}
