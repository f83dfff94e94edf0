// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * A named batch of render state. The vanilla ones taking a texture are made once per texture;
 * {@link #m_173215_} makes a new one on each call, as the mod's own types expect.
 */
public class RenderType extends RenderStateShard {
	private static final Map<String, RenderType> BY_TEXTURE = new ConcurrentHashMap<>();
	/**
	 * Only the lines shader shard is set here, while the game's lines type also carries line
	 * width, layering, transparency, output, write mask and cull shards.
	 */
	private static final RenderType LINES = m_173215_("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES,
			256, false, false, CompositeState.m_110628_().m_173292_(f_173095_).m_110691_(false));
	private final VertexFormat format;
	private final VertexFormat.Mode mode;
	private CompositeState state;

	public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
			boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
		// Buffer size, the crumbling and sort flags and the setup and clear actions are ignored;
		// the game's render type keeps them.
		super(name, setup, clear);
		this.format = format;
		this.mode = mode;
	}

	protected static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
			boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
		RenderType t = new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, null, null);
		t.state = state;
		return t;
	}

	private static RenderType entity(String name, ResourceLocation texture, RenderStateShard shader) {
		// Only shader and texture shards are set, while the game's entity types also carry
		// transparency, lightmap and overlay shards.
		return BY_TEXTURE.computeIfAbsent(name + "[" + texture + "]", k -> m_173215_(name, DefaultVertexFormat.f_85812_,
				VertexFormat.Mode.QUADS, 256, true, false, CompositeState.m_110628_()
						.m_173292_(shader).m_173290_(new TextureStateShard(texture, false, false)).m_110691_(true)));
	}

	public static RenderType m_110452_(ResourceLocation texture) {
		return entity("entity_cutout", texture, f_173065_);
	}

	public static RenderType m_110458_(ResourceLocation texture) {
		return entity("entity_cutout_no_cull", texture, f_173065_);
	}

	public static RenderType m_110473_(ResourceLocation texture) {
		return entity("entity_translucent", texture, f_173065_);
	}

	public static RenderType m_234338_(ResourceLocation texture) {
		return entity("entity_translucent_emissive", texture, f_234323_);
	}

	public static RenderType m_110504_() {
		return LINES;
	}

	@Override
	public String toString() {
		return "RenderType[" + name + ":" + format + "," + mode + (state == null ? "" : "," + state) + "]";
	}

	/** The shards of a composite render type. */
	public static final class CompositeState {
		private final List<RenderStateShard> shards;
		private final boolean outline;

		private CompositeState(List<RenderStateShard> shards, boolean outline) {
			this.shards = shards;
			this.outline = outline;
		}

		public static CompositeStateBuilder m_110628_() {
			return new CompositeStateBuilder();
		}

		@Override
		public String toString() {
			return shards + (outline ? " outline" : "");
		}

		public static final class CompositeStateBuilder {
			private final List<RenderStateShard> shards = new ArrayList<>();

			private CompositeStateBuilder add(RenderStateShard s) {
				shards.add(s);
				return this;
			}

			public CompositeStateBuilder m_173292_(RenderStateShard shader) {
				return add(shader);
			}

			public CompositeStateBuilder m_173290_(TextureStateShard texture) {
				return add(texture);
			}

			public CompositeStateBuilder m_110685_(RenderStateShard transparency) {
				return add(transparency);
			}

			public CompositeStateBuilder m_110661_(RenderStateShard cull) {
				return add(cull);
			}

			public CompositeStateBuilder m_110671_(RenderStateShard lightmap) {
				return add(lightmap);
			}

			public CompositeStateBuilder m_110677_(RenderStateShard overlay) {
				return add(overlay);
			}

			public CompositeStateBuilder m_110687_(RenderStateShard writeMask) {
				return add(writeMask);
			}

			public CompositeStateBuilder m_110663_(RenderStateShard depthTest) {
				return add(depthTest);
			}

			public CompositeStateBuilder m_110673_(LineStateShard line) {
				return add(line);
			}

			public CompositeStateBuilder m_110669_(RenderStateShard layering) {
				return add(layering);
			}

			public CompositeStateBuilder m_110675_(RenderStateShard output) {
				return add(output);
			}

			public CompositeState m_110691_(boolean outline) {
				return new CompositeState(List.copyOf(shards), outline);
			}
		}
	}
}
