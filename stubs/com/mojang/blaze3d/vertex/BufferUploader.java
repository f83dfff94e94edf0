// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
	/** Draws a finished batch with the current shader: there is no GPU, so nothing happens. */
	public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
	}
}
