// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** The live particles; ticked by the host, drawn by nobody. */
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

	/** Host hook: how many particles are alive. */
	public int count() {
		return particles.size();
	}
}
