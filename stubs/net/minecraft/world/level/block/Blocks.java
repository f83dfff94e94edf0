// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
	/** Air. */
	public static final Block f_50016_ = new AirBlock(BlockBehaviour.Properties.m_284310_().m_222994_().replaceable());
}
