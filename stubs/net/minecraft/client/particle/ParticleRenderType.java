// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.particle;

/** How a group of particles is drawn: from the block atlas, or by the particle itself. */
public interface ParticleRenderType {
	ParticleRenderType f_107429_ = new ParticleRenderType() {
		@Override
		public String toString() {
			return "TERRAIN_SHEET";
		}
	};
	ParticleRenderType f_107433_ = new ParticleRenderType() {
		@Override
		public String toString() {
			return "CUSTOM";
		}
	};
}
