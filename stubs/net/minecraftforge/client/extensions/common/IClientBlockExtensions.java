// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientBlockExtensions: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

/** A block's client-side hooks for its hit and break particles; true means the game adds none of its own. */
public interface IClientBlockExtensions {
	default boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine engine) {
		return false;
	}

	default boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine engine) {
		return false;
	}
}
