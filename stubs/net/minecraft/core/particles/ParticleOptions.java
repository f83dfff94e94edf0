// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: holds only what BrabeRix calls; not the real class.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
