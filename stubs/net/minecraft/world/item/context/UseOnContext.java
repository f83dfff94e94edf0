// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** An item used on a block: who, with which hand and stack, and where the click hit. */
public class UseOnContext {
	@Nullable
	private final Player player;
	private final InteractionHand hand;
	private final BlockHitResult hit;
	private final Level level;
	private final ItemStack stack;

	public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
		this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
	}

	protected UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
		this.player = player;
		this.hand = hand;
		this.hit = hit;
		this.level = level;
		this.stack = stack;
	}

	protected BlockHitResult hit() {
		return hit;
	}

	public InteractionHand getHand() {
		return hand;
	}

	public Level m_43725_() {
		return level;
	}

	public BlockPos m_8083_() {
		return hit.m_82425_();
	}

	public Direction m_43719_() {
		return hit.m_82434_();
	}

	public ItemStack m_43722_() {
		return stack;
	}

	@Nullable
	public Player m_43723_() {
		return player;
	}

	/** The horizontal direction the player looks along (north without a player). */
	public Direction m_8125_() {
		return player == null ? Direction.NORTH : player.m_6350_();
	}
}
