// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity;

/** An entity's box size in blocks. */
public class EntityDimensions {
	public final float width, height;

	public EntityDimensions(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
