// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.biome;

/** A biome; only its base temperature here. */
public class Biome {
	private final float temperature;

	public Biome(float temperature) {
		this.temperature = temperature;
	}

	public float m_47554_() {
		return temperature;
	}
}
