// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The overridable behaviour of a block; the level calls these on its states' blocks. */
public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	public RenderShape m_7514_(BlockState state) {
		return RenderShape.MODEL;
	}

	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return Block.m_49796_(0, 0, 0, 16, 16, 16);
	}

	public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return m_5940_(state, level, pos, ctx);
	}

	public boolean m_7923_(BlockState state) {
		return false;
	}

	public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
		return !properties.canOcclude;
	}

	public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
		return 0.2F;
	}

	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	/** Called on every state change at pos; a block with a block entity drops it once the block itself changes. */
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		if (this instanceof EntityBlock && !newState.m_60713_(state.m_60734_())) level.removeBlockEntity(pos);
	}

	public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
	}

	/** The state to keep at pos after its neighbour in dir became neighbor. */
	public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
		return state;
	}

	public boolean m_7278_(BlockState state) {
		return false;
	}

	public int m_6782_(BlockState state, Level level, BlockPos pos) {
		return 0;
	}

	public FluidState m_5888_(BlockState state) {
		return Fluids.EMPTY.defaultFluidState();
	}

	public BlockState m_6843_(BlockState state, Rotation rotation) {
		return state;
	}

	public BlockState m_6943_(BlockState state, Mirror mirror) {
		return state;
	}

	/** Host use: placements may replace this block. */
	public boolean isReplaceable() {
		return properties.replaceable;
	}

	/** Host use: breaking with drops gives the block's item (false for noLootTable). */
	public boolean hasLoot() {
		return properties.hasLoot;
	}

	/** Host use: how long the block takes to break (its hardness). */
	public float destroyTime() {
		return properties.destroyTime;
	}

	/** Host use: the sounds of placing and breaking; null for none. */
	public SoundType getSoundType() {
		return properties.soundType;
	}

	@FunctionalInterface
	public interface StatePredicate {
		boolean test(BlockState state, BlockGetter level, BlockPos pos);
	}

	public static class Properties {
		SoundType soundType;
		float destroyTime;
		boolean canOcclude = true, hasLoot = true, replaceable;

		public static Properties m_284310_() {
			return new Properties();
		}

		public Properties m_284180_(MapColor color) { return this; }

		public Properties m_60913_(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; return this; }

		public Properties m_60918_(SoundType sound) { soundType = sound; return this; }

		public Properties m_60955_() { canOcclude = false; return this; }

		public Properties m_60988_() { return this; }

		/** Drops nothing when broken. */
		public Properties m_222994_() { hasLoot = false; return this; }

		public Properties m_278166_(PushReaction reaction) { return this; }

		public Properties m_60924_(StatePredicate p) { return this; }

		public Properties m_60960_(StatePredicate p) { return this; }

		public Properties m_60971_(StatePredicate p) { return this; }

		public Properties m_60953_(ToIntFunction<BlockState> light) { return this; }

		/** Host use: placements may replace this block (air). */
		public Properties replaceable() { replaceable = true; return this; }
	}
}
