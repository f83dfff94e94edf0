// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;

/** A part drawn over an entity's model. */
public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
	private final RenderLayerParent<T, M> parent;

	public RenderLayer(RenderLayerParent<T, M> parent) {
		this.parent = parent;
	}

	public M m_117386_() {
		return parent.m_7200_();
	}

	public abstract void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
			float limbSwingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch);
}
