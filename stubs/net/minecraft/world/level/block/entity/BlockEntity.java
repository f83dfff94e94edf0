// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	@Nullable
	protected Level f_58857_;
	protected final BlockPos f_58858_;
	private BlockState blockState;
	private boolean removed;

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.f_58858_ = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
		this.blockState = state;
	}

	public BlockEntityType<?> getType() { return type; }

	@Nullable
	public Level m_58904_() { return f_58857_; }

	/** Host use: the level that holds this block entity. */
	public void setLevel(Level level) { f_58857_ = level; }

	public BlockPos m_58899_() { return f_58858_; }

	public BlockState m_58900_() { return blockState; }

	/** Host use: the level changed the state at this position. */
	public void setBlockState(BlockState state) { blockState = state; }

	public boolean m_58901_() { return removed; }

	public void m_7651_() { removed = true; }

	/** Host use: the entity is back in a level. */
	public void clearRemoved() { removed = false; }

	protected void m_183515_(CompoundTag tag) {
	}

	public void m_142466_(CompoundTag tag) {
	}

	/** Host use: this entity's data as saved (no id, no position). */
	public CompoundTag saveWithoutMetadata() {
		CompoundTag tag = new CompoundTag();
		m_183515_(tag);
		return tag;
	}

	/** The data sent to clients when the chunk is sent; empty unless overridden. */
	public CompoundTag m_5995_() {
		return new CompoundTag();
	}

	@Nullable
	public Packet<ClientGamePacketListener> m_58483_() {
		return null;
	}

	/** Marks the data as changed, so the level saves it. */
	public void m_6596_() {
		if (f_58857_ != null) f_58857_.blockEntityChanged(f_58858_);
	}

	/** Forge: the block entity joined its level. */
	public void onLoad() {
	}

	/** Forge: the chunk holding this block entity unloaded. */
	public void onChunkUnloaded() {
	}

	/** Forge: the box the renderer culls this block entity by. */
	public AABB getRenderBoundingBox() {
		return new AABB(f_58858_);
	}
}
