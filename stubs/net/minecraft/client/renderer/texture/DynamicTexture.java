// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

/** A texture made from an image in memory; uploads do nothing. */
public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;

	public DynamicTexture(NativeImage pixels) {
		this.pixels = pixels;
	}

	@Override
	public void m_6704_(ResourceManager manager) {
	}

	public NativeImage m_117991_() {
		return pixels;
	}

	/** Binds the texture. */
	public void m_117966_() {
	}

	/** Sends the pixels to the GPU. */
	public void m_117985_() {
	}

	@Override
	public void close() {
		if (pixels != null) {
			pixels.close();
			pixels = null;
			m_117964_();
		}
	}
}
