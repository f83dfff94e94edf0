// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity; its block makes it (EntityBlock's newBlockEntity), so the type keeps only its identity. */
public class BlockEntityType<T extends BlockEntity> {
	@FunctionalInterface
	public interface BlockEntitySupplier<T extends BlockEntity> {
		T create(BlockPos pos, BlockState state);
	}

	public static final class Builder<T extends BlockEntity> {
		public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
			return new Builder<>();
		}

		/** The data-fixer type is not used here (the mod passes null). */
		public BlockEntityType<T> m_58966_(Object dataFixerType) {
			return new BlockEntityType<>();
		}
	}
}
