// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: holds only what BrabeRix calls; not the real class.
package net.minecraft.core.particles;

/** A particle kind without options; its name lets a run tell which one was added. */
public class SimpleParticleType implements ParticleOptions {
	private final String name;

	public SimpleParticleType(String name) { this.name = name; }

	@Override
	public String toString() { return name; }
}
