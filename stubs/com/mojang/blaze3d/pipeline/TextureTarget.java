// Stand-in for Mojang's com.mojang.blaze3d.pipeline.TextureTarget: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
	public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
		super(useDepth);
		resize(width, height);
	}
}
