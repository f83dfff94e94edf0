// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity's posable model. */
public abstract class EntityModel<T extends Entity> {
	/** The swing progress of the current attack. */
	public float f_102608_;
}
