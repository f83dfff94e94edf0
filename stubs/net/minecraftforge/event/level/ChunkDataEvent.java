// Stand-in for Forge's net.minecraftforge.event.level.ChunkDataEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.Event;

public class ChunkDataEvent extends Event {
	private final ChunkAccess chunk;
	private final CompoundTag data;

	public ChunkDataEvent(ChunkAccess chunk, CompoundTag data) {
		this.chunk = chunk;
		this.data = data;
	}

	public ChunkAccess getChunk() { return chunk; }

	/** The chunk's saved data; listeners may change it before the chunk is read from it. */
	public CompoundTag getData() { return data; }

	/** Posted by the host on the game bus as a saved chunk is loaded. */
	public static class Load extends ChunkDataEvent {
		public Load(ChunkAccess chunk, CompoundTag data) { super(chunk, data); }
	}
}
