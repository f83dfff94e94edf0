/*
 * Lazily creates an 80x60 RGBA dynamic texture and registers it under ID on the first get(). After
 * that, get() refills the texture with random grey pixels and uploads it whenever more than 60 ms
 * have passed since the last refill. It always returns the same ID.
 */
package dev.braberix.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.braberix.BrabeRix;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Textura dinâmica de "chiado" (grão de TV), compartilhada e regerada no máximo
 * a cada 60 ms.
 */
public final class NoiseTexture {

	private NoiseTexture() {
	}

	public static final ResourceLocation ID = BrabeRix.id("dynamic/chiado");

	private static final int W = 80;
	private static final int H = 60;

	private static DynamicTexture texture;
	/**
	 * Starts at zero, so the first get() always fills the texture.
	 */
	private static long lastUpdate;

	public static ResourceLocation get() {
		if (texture == null) {
			texture = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, W, H, false));
			Minecraft.m_91087_().m_91097_().m_118495_(ID, texture);
		}
		long now = System.currentTimeMillis();
		// 60 ms ≈ 16 fps.
		if (now - lastUpdate > 60) {
			lastUpdate = now;
			NativeImage img = texture.m_117991_();
			ThreadLocalRandom rnd = ThreadLocalRandom.current();
			for (int y = 0; y < H; y++) {
				// Em ~4% das linhas, uma faixa mais clara.
				int band = rnd.nextInt(100) < 4 ? 40 : 0;
				for (int x = 0; x < W; x++) {
					// Greys fall in 40–209, or 80–249 on a brighter row, so the cap at 255 is
					// never reached.
					int v = Math.min(255, rnd.nextInt(170) + 40 + band);
					img.m_84988_(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
				}
			}
			// Uploads the refilled pixels; without this call the GPU keeps the old image.
			texture.m_117985_();
		}
		return ID;
	}
}
