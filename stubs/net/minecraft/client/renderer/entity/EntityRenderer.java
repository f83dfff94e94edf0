// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Draws a kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
	protected EntityRenderer(EntityRendererProvider.Context context) {
	}
}
