// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity;

/** An entity's height in blocks. */
public class EntityDimensions {
	public final float height;

	public EntityDimensions(float height) {
		this.height = height;
	}
}
