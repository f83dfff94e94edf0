// Stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

/** There is no GPU: every call is accepted and does nothing; queries answer 0. */
public class GlStateManager {
	public static void _bindTexture(int tex) {}

	public static int _getTexLevelParameter(int target, int level, int name) { return 0; }

	public static void _glBindFramebuffer(int target, int fbo) {}

	public static void _glBlitFrameBuffer(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int mask, int filter) {}

	public static void _pixelStore(int name, int value) {}

	public static void _texImage2D(int target, int level, int internal, int w, int h, int border, int format, int type, IntBuffer pixels) {}

	public static void _texParameter(int target, int name, int value) {}

	public static void _texSubImage2D(int target, int level, int x, int y, int w, int h, int format, int type, long pixels) {}
}
