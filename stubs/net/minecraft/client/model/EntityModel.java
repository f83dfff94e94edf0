// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity's posable model. */
public abstract class EntityModel<T extends Entity> {
	/** The swing progress of the current attack. */
	public float f_102608_;

	/** Poses the model for the entity this frame (angles in degrees). */
	public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw, float headPitch) {
	}
}
