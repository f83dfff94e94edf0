// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
	/** facing: all six directions. */
	public static final DirectionProperty f_61372_ = new DirectionProperty("facing", List.of(Direction.values()));
	/** facing: the four horizontal directions. */
	public static final DirectionProperty f_61374_ = new DirectionProperty("facing",
			List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
	public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
	public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
	public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
}
