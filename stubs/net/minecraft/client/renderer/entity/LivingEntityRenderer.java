// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/** A model and its layers (the mod swaps layers through the field, by reflection). */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
		implements RenderLayerParent<T, M> {
	protected M model;
	protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

	protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
		super(context);
		this.model = model;
	}

	@Override
	public M m_7200_() {
		return model;
	}

	/** The Pre event (cancelled, nothing is drawn), the model posed for the entity, then each layer in order. */
	@Override
	public void render(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(this))) return;
		float age = entity.f_19797_ + partialTick, headYaw = entity.f_20885_ - entity.f_20883_, headPitch = entity.m_5686_(partialTick);
		model.m_6973_(entity, 0, 0, age, headYaw, headPitch);
		for (RenderLayer<T, M> layer : f_115291_) layer.m_6494_(pose, buffers, light, entity, 0, 0, partialTick, age, headYaw, headPitch);
	}
}
