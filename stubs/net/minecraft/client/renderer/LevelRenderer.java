// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
	/** Blocks being broken, by breaker entity id (the mod reads it by reflection); the host fills it. */
	public final Int2ObjectMap<BlockDestructionProgress> f_109408_ = new Int2ObjectOpenHashMap<>();

	/** A block changed: nothing to re-mesh here. */
	public void m_109544_(BlockGetter level, BlockPos pos, BlockState before, BlockState after, int flags) {
	}
}
