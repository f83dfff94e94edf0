// Stand-in for Minecraft's net.minecraft.client.Screenshot: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
	/** Nothing is drawn, so the grab is a blank image of the target's size. */
	public static NativeImage m_92279_(RenderTarget target) {
		return new NativeImage(target.f_83915_, target.f_83916_, true);
	}
}
