// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

/** A kind of entity and its size. */
public class EntityType<T extends Entity> {
	/** Marker: an invisible point with no size. */
	public static final EntityType<Entity> f_147036_ = new EntityType<>("marker", new EntityDimensions(0));
	public static final EntityType<Player> PLAYER = new EntityType<>("player", new EntityDimensions(1.8F));

	private final String name;
	private final EntityDimensions dimensions;

	private EntityType(String name, EntityDimensions dimensions) {
		this.name = name;
		this.dimensions = dimensions;
	}

	public EntityDimensions getDimensions() {
		return dimensions;
	}

	@Override
	public String toString() {
		return name;
	}
}
