// Stand-in for Minecraft's net.minecraft.world.level.block.AirBlock: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Air: no shape, replaced by any placement, drops nothing. */
public class AirBlock extends Block {
	public AirBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return Shapes.m_83040_();
	}
}
