// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Holds the main camera, the hand renderer and the light texture; renders nothing. */
public class GameRenderer {
	public final ItemInHandRenderer f_109055_;
	private final Camera camera = new Camera();
	private final LightTexture lightTexture = new LightTexture();

	public GameRenderer(ItemInHandRenderer itemInHand) {
		f_109055_ = itemInHand;
	}

	/** The shaders: no GPU, so no program (position+colour, position+texture, position+texture+colour). */
	public static ShaderInstance m_172811_() {
		return null;
	}

	public static ShaderInstance m_172817_() {
		return null;
	}

	public static ShaderInstance m_172820_() {
		return null;
	}

	public Camera m_109153_() {
		return camera;
	}

	public LightTexture m_109154_() {
		return lightTexture;
	}
}
