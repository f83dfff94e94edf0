// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: holds only what BrabeRix calls; not the real class.
package net.minecraft.core.particles;

public final class ParticleTypes {
	/** NOTE */
	public static final SimpleParticleType f_123758_ = new SimpleParticleType("note");
}
