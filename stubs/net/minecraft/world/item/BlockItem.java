// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** An item that places its block. */
public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Item.Properties properties) {
		super(properties);
		this.block = block;
		registerBlockItem(block, this);
	}

	public Block m_40614_() {
		return block;
	}

	@Override
	public String m_5524_() {
		return block.getDescriptionId();
	}

	@Override
	public InteractionResult m_6225_(UseOnContext ctx) {
		return place(new BlockPlaceContext(ctx));
	}

	/**
	 * Puts the block down where the context says: the block's placement state (null refuses), the
	 * item's BlockEntityTag loaded into the new block entity, then the block's setPlacedBy, the
	 * place sound, and one item used up (not in creative). The tag is loaded as it is (the keys it
	 * lacks keep the block entity's defaults).
	 */
	public InteractionResult place(BlockPlaceContext ctx) {
		Level level = ctx.m_43725_();
		BlockPos pos = ctx.m_8083_();
		if (!level.m_8055_(pos).m_60629_(ctx) || !level.m_46739_(pos)) return InteractionResult.FAIL;
		BlockState state = block.m_5573_(ctx);
		if (state == null || !level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
		ItemStack stack = ctx.m_43722_();
		Player player = ctx.m_43723_();
		BlockState placed = level.m_8055_(pos);
		CompoundTag beTag = stack.m_41737_("BlockEntityTag");
		BlockEntity be = level.m_7702_(pos);
		if (beTag != null && be != null && !level.f_46443_) {
			be.m_142466_(beTag.m_6426_());
			be.m_6596_();
		}
		placed.m_60734_().m_6402_(level, pos, placed, player, stack);
		SoundType sound = placed.m_60734_().getSoundType();
		if (sound != null)
			level.m_5594_(player, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8F);
		if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
		return level.f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
	}
}
