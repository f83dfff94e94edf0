// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** Draws a kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
	protected EntityRenderer(EntityRendererProvider.Context context) {
	}

	/** Host: draws the entity, the pose at its place from the camera; nothing here. */
	public void render(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
	}
}
