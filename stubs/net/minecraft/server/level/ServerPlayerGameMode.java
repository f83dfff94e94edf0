// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A player's game mode, and the server side of its clicks: use on a block, use in the air, break a block. */
public class ServerPlayerGameMode {
	private final ServerPlayer player;
	private GameType gameType = GameType.SURVIVAL;

	ServerPlayerGameMode(ServerPlayer player) {
		this.player = player;
	}

	public GameType m_9290_() {
		return gameType;
	}

	/** Host: sets the mode (creative builds without using items up). */
	public void changeGameModeForPlayer(GameType type) {
		gameType = type;
		player.m_150110_().f_35937_ = type == GameType.CREATIVE;
	}

	/**
	 * Right click on a block: the block's use first (skipped while sneaking with something in
	 * hand), then the held item's useOn when the block let it pass. Adventure and spectator
	 * players place nothing. The host runs both the client's half and the server's through it.
	 */
	public static InteractionResult useItemOn(Player player, GameType gameType, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
		boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
		if (!(player.m_36341_() && holding)) {
			BlockState state = level.m_8055_(hit.m_82425_());
			InteractionResult r = state.m_60664_(level, player, hand, hit);
			if (r.consumesAction()) return r;
		}
		if (stack.m_41619_() || gameType == GameType.ADVENTURE) return InteractionResult.PASS;
		return stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
	}

	/** Right click in the air: the held item's use; the stack it hands back goes into the hand (either side's half). */
	public static InteractionResult useItem(Player player, GameType gameType, Level level, ItemStack stack, InteractionHand hand) {
		if (gameType == GameType.SPECTATOR || stack.m_41619_()) return InteractionResult.PASS;
		InteractionResultHolder<ItemStack> r = stack.m_41720_().m_7203_(level, player, hand);
		if (r.getObject() != stack) player.setItemInHand(hand, r.getObject());
		return r.getResult();
	}

	/** Breaks a block: the block's playerWillDestroy, then the break (dropping its item unless creative). */
	public boolean destroyBlock(BlockPos pos) {
		if (gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE) return false;
		Level level = player.m_9236_();
		BlockState state = level.m_8055_(pos);
		if (state.m_60795_()) return false;
		state.m_60734_().m_5707_(level, pos, state, player);
		return level.m_46953_(pos, gameType != GameType.CREATIVE, player);
	}
}
