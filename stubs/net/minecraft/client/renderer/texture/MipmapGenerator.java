// Stand-in for Minecraft's net.minecraft.client.renderer.texture.MipmapGenerator: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Mip levels: each one half the size of the one before, each pixel the mean of four. */
public class MipmapGenerator {
	/** Level 0 is the given image; levels 1..n are new images. */
	public static NativeImage[] m_246246_(NativeImage[] base, int levels) {
		NativeImage[] out = new NativeImage[levels + 1];
		out[0] = base[0];
		for (int n = 1; n <= levels; n++) {
			NativeImage a = out[n - 1];
			NativeImage b = new NativeImage(NativeImage.Format.RGBA, Math.max(1, a.m_84982_() / 2),
					Math.max(1, a.m_85084_() / 2), false);
			for (int y = 0; y < b.m_85084_(); y++) {
				for (int x = 0; x < b.m_84982_(); x++) {
					int c = 0;
					for (int shift = 0; shift < 32; shift += 8) {
						int sum = 0;
						for (int k = 0; k < 4; k++) {
							int sx = Math.min(a.m_84982_() - 1, x * 2 + (k & 1));
							int sy = Math.min(a.m_85084_() - 1, y * 2 + (k >> 1));
							sum += a.m_84985_(sx, sy) >>> shift & 0xFF;
						}
						c |= (sum / 4) << shift;
					}
					b.m_84988_(x, y, c);
				}
			}
			out[n] = b;
		}
		return out;
	}
}
