// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level;

/** A chunk's column coordinates (block coordinates divided by 16). */
public record ChunkPos(int x, int z) {
	@Override
	public String toString() {
		return "[" + x + ", " + z + "]";
	}
}
