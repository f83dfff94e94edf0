// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

public class LightTexture {
	/** Packed light at full block and sky light (15 << 4 in each half). */
	public static final int FULL_BRIGHT = 15728880;

	public void m_109896_() {
	}

	public void m_109891_() {
	}
}
