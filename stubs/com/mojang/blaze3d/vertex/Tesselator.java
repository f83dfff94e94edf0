// Stand-in for Mojang's com.mojang.blaze3d.vertex.Tesselator: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

/** The shared builder of immediate draws. */
public class Tesselator {
	private static final Tesselator INSTANCE = new Tesselator();
	private final BufferBuilder builder = new BufferBuilder();

	public static Tesselator m_85913_() {
		return INSTANCE;
	}

	public BufferBuilder m_85915_() {
		return builder;
	}

	/** Ends the batch and draws it. */
	public void m_85914_() {
		BufferUploader.m_231202_(builder.m_231175_());
	}
}
