// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

import net.minecraft.resources.ResourceLocation;

/** One piece of render state (shader, texture, blending...), known here by its name. */
public abstract class RenderStateShard {
	protected static final RenderStateShard f_173065_ = shard("screen_shader");
	protected static final RenderStateShard f_234323_ = shard("emissive_shader");
	protected static final RenderStateShard f_173095_ = shard("lines_shader");
	protected static final RenderStateShard f_173104_ = shard("position_color_shader");
	protected static final RenderStateShard f_110139_ = shard("translucent_transparency");
	protected static final RenderStateShard f_110110_ = shard("no_cull");
	protected static final RenderStateShard f_110158_ = shard("cull");
	protected static final RenderStateShard f_110152_ = shard("lightmap");
	protected static final RenderStateShard f_110154_ = shard("overlay");
	protected static final RenderStateShard f_110114_ = shard("color_depth_write");
	protected static final RenderStateShard f_110115_ = shard("color_write");
	protected static final RenderStateShard f_110111_ = shard("no_depth_test");
	protected static final RenderStateShard f_110113_ = shard("lequal_depth_test");
	protected static final RenderStateShard f_110119_ = shard("line_layering");
	protected static final RenderStateShard f_110129_ = shard("line_output");

	protected final String name;

	/**
	 * The setup and clear actions are dropped, so no shard here sets or clears render state; the
	 * game's shard keeps both and runs them when a render type is set up and cleared.
	 */
	public RenderStateShard(String name, Runnable setup, Runnable clear) {
		this.name = name;
	}

	private static RenderStateShard shard(String name) {
		return new RenderStateShard(name, null, null) {
		};
	}

	@Override
	public String toString() {
		return name;
	}

	public static class TextureStateShard extends RenderStateShard {
		public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
			super("texture[" + texture + (blur ? ",blur" : "") + (mipmap ? ",mipmap" : "") + "]", null, null);
		}
	}

	public static class LineStateShard extends RenderStateShard {
		public LineStateShard(OptionalDouble width) {
			super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window") + "]", null, null);
		}
	}
}
