// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DirectionProperty: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
	DirectionProperty(String name, List<Direction> values) {
		super(name, Direction.class, values);
	}
}
