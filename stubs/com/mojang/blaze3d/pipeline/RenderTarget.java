// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.pipeline;

import java.util.concurrent.atomic.AtomicInteger;

/** An offscreen frame buffer: its size and ids are kept, no GPU memory is taken. */
public abstract class RenderTarget {
	private static final AtomicInteger IDS = new AtomicInteger(0x10000);
	/** Host: the target drawn into, null for the window's own. */
	public static RenderTarget writing;
	public int f_83915_;
	public int f_83916_;
	public int f_83920_ = -1;
	private int colorTexture = -1;

	protected RenderTarget(boolean useDepth) {
	}

	/** (Re)creates the buffers at a size. */
	void resize(int width, int height) {
		f_83915_ = width;
		f_83916_ = height;
		f_83920_ = IDS.getAndIncrement();
		colorTexture = IDS.getAndIncrement();
	}

	public int m_83975_() {
		return colorTexture;
	}

	public void m_83931_(float r, float g, float b, float a) {
	}

	public void m_83936_(int filter) {
	}

	public void m_83954_(boolean onOsx) {
	}

	public void m_83947_(boolean viewport) {
		writing = this;
	}

	public void m_83930_() {
		f_83920_ = -1;
		colorTexture = -1;
	}
}
