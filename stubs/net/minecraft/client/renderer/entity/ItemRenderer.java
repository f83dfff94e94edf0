// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Finds item models (overrides included) and draws them: a model's view transform, then its item's own renderer when it asks
 * for one, else its quads, each tinted by the item's colour where it has a tint index.
 */
public class ItemRenderer {
	/** Host: the item colours the mod registered. */
	public final Map<Item, ItemColor> colors = new HashMap<>();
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
		if (stack.m_41619_()) return;
		pose.m_85836_();
		model = model.applyTransform(ctx, pose, leftHand);
		if (model.m_7521_()) {
			BlockEntityWithoutLevelRenderer own = IClientItemExtensions.of(stack).getCustomRenderer();
			if (own != null) own.m_108829_(stack, ctx, pose, buffers, light, overlay);
		} else {
			for (BakedModel pass : model.getRenderPasses(stack, true))
				for (RenderType type : pass.getRenderTypes(stack, true))
					m_115189_(pass, stack, light, overlay, pose, m_115222_(buffers, type, true, stack.m_41790_()));
		}
		pose.m_85849_();
	}

	public void m_269128_(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack pose,
			MultiBufferSource buffers, Level level, int seed) {
		renderStatic(null, stack, ctx, false, pose, buffers, level, light, overlay, seed);
	}

	/** Host: a stack drawn with its model for the entity (none for one not held). */
	public void renderStatic(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand,
			PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
		if (!stack.m_41619_()) m_115143_(stack, ctx, leftHand, pose, buffers, light, overlay, m_174264_(stack, level, entity, seed));
	}

	public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer consumer) {
		ItemColor color = colors.get(stack.m_41720_());
		for (int tint : model.quadTints()) consumer.quad(tint >= 0 && color != null ? color.m_92671_(stack, tint) : -1);
	}

	/** The consumer for an item's render type (the glint has no layer of its own here). */
	public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean item, boolean glint) {
		return buffers.m_6299_(type);
	}
}
