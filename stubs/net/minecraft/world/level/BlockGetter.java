// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockGetter {
	@Nullable
	BlockEntity m_7702_(BlockPos pos);

	BlockState m_8055_(BlockPos pos);

	/** The first block shape the ray of ctx meets, or a miss at its end. */
	BlockHitResult m_45547_(ClipContext ctx);
}
