// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from one point to another, and which shapes it hits. */
public class ClipContext {
	private final Vec3 from, to;

	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
		this.from = from;
		this.to = to;
	}

	public Vec3 getFrom() { return from; }

	public Vec3 getTo() { return to; }

	public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
		return state.m_60808_(level, pos);
	}

	/** Which shape of a block the ray tests: the outline and the visual shape are both the block's shape here. */
	public enum Block {
		OUTLINE, VISUAL
	}

	/** Fluids are never hit here. */
	public enum Fluid {
		NONE
	}
}
