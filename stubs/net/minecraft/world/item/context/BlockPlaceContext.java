// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** A placement: the clicked block when it may be replaced, else the block beside the clicked face. */
public class BlockPlaceContext extends UseOnContext {
	private final BlockPos pos;

	public BlockPlaceContext(UseOnContext ctx) {
		super(ctx.m_43725_(), ctx.m_43723_(), ctx.getHand(), ctx.m_43722_(), ctx.hit());
		BlockPos clicked = ctx.m_8083_();
		this.pos = ctx.m_43725_().m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(ctx.m_43719_());
	}

	@Override
	public BlockPos m_8083_() {
		return pos;
	}
}
