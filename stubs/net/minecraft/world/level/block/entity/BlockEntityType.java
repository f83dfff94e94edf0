// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
	private final BlockEntitySupplier<? extends T> factory;
	private final Set<Block> validBlocks;

	private BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
		this.factory = factory;
		this.validBlocks = validBlocks;
	}

	/** A new block entity of this type, or null when the state's block is not one of this type's. */
	@Nullable
	public T create(BlockPos pos, BlockState state) {
		return validBlocks.contains(state.m_60734_()) ? factory.create(pos, state) : null;
	}

	@FunctionalInterface
	public interface BlockEntitySupplier<T extends BlockEntity> {
		T create(BlockPos pos, BlockState state);
	}

	public static final class Builder<T extends BlockEntity> {
		private final BlockEntitySupplier<? extends T> factory;
		private final Set<Block> validBlocks;

		private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
			this.factory = factory;
			this.validBlocks = validBlocks;
		}

		public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
			return new Builder<>(factory, Set.of(blocks));
		}

		/** The data-fixer type is not used here (the mod passes null). */
		public BlockEntityType<T> m_58966_(Object dataFixerType) {
			return new BlockEntityType<>(factory, validBlocks);
		}
	}
}
