// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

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
}
