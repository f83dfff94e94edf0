// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The live particles; ticked by the host, and drawn by it into the shared builder, a batch per render type. A block's break
 * and hit effects come from its client extensions; the game's own break particles are not made.
 */
public class ParticleEngine {
	private final List<Particle> particles = new ArrayList<>();

	public void m_107344_(Particle p) {
		particles.add(p);
	}

	/** Host hook: ticks every particle once and drops the dead ones. */
	public void tick() {
		for (Particle p : new ArrayList<>(particles)) p.m_5989_();
		particles.removeIf(p -> !p.m_107276_());
	}

	/** Host hook: a block broken on the client gets its break effects from its client extensions. */
	public void destroy(Level level, BlockPos pos, BlockState state) {
		if (!state.m_60795_()) state.m_60734_().initializeClient(e -> e.addDestroyEffects(state, level, pos, this));
	}

	/** Host hook: a block hit while it is being broken gets its hit effects from its client extensions. */
	public void hit(Level level, BlockHitResult target, BlockState state) {
		state.m_60734_().initializeClient(e -> e.addHitEffects(state, level, target, this));
	}

	/** Host hook: draws the particles, those of one render type in one batch named after it (a custom one draws itself). */
	public void render(Camera camera, float partialTick) {
		Tesselator t = Tesselator.m_85913_();
		BufferBuilder b = t.m_85915_();
		for (ParticleRenderType type : List.of(ParticleRenderType.f_107429_, ParticleRenderType.f_107433_)) {
			boolean custom = type == ParticleRenderType.f_107433_;
			if (!custom) b.begin(type.toString().toLowerCase(Locale.ROOT));
			for (Particle p : particles) if (p.m_7556_() == type) p.m_5744_(b, camera, partialTick);
			if (!custom) t.m_85914_();
		}
	}
}
