// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
	/** LEFT_RIGHT flips north and south, FRONT_BACK east and west. */
	NONE(null), LEFT_RIGHT(Direction.Axis.Z), FRONT_BACK(Direction.Axis.X);

	private final Direction.Axis axis;

	Mirror(Direction.Axis axis) {
		this.axis = axis;
	}

	/** The rotation that mirroring applies to something facing d. */
	public Rotation m_54846_(Direction d) {
		return axis != null && d.m_122434_() == axis ? Rotation.CLOCKWISE_180 : Rotation.NONE;
	}
}
