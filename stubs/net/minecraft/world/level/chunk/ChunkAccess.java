// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk (only its position is needed here). */
public class ChunkAccess {
	private final ChunkPos pos;

	public ChunkAccess(ChunkPos pos) {
		this.pos = pos;
	}

	public ChunkPos m_7697_() {
		return pos;
	}
}
