// Stand-in for Minecraft's net.minecraft.server.level.BlockDestructionProgress: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/** A block being broken: who breaks it (entity id), where, and the crack stage (0..9, -1 none). */
public class BlockDestructionProgress {
	private final int breaker;
	private final BlockPos pos;
	private final int progress;

	public BlockDestructionProgress(int breaker, BlockPos pos, int progress) {
		this.breaker = breaker;
		this.pos = pos;
		this.progress = progress;
	}

	public int m_142980_() {
		return breaker;
	}

	public BlockPos m_139985_() {
		return pos;
	}

	public int m_139988_() {
		return progress;
	}
}
