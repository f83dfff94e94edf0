// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
@FunctionalInterface
public interface MultiBufferSource {
	VertexConsumer m_6299_(RenderType type);

	/**
	 * The immediate source: every render type shares one builder, so asking for another type
	 * ends the open batch, as the mod's code expects of the game's source.
	 */
	class BufferSource implements MultiBufferSource {
		private final BufferBuilder builder;
		private RenderType current;

		BufferSource(BufferBuilder builder) {
			this.builder = builder;
		}

		@Override
		public VertexConsumer m_6299_(RenderType type) {
			if (current != type) {
				m_109911_();
				current = type;
				builder.begin(type.name);
			}
			return builder;
		}

		/** Draws the batch of a type, if it is the open one. */
		public void m_109912_(RenderType type) {
			if (current == type) m_109911_();
		}

		/** Draws the open batch. */
		public void m_109911_() {
			if (current != null) BufferUploader.m_231202_(builder.m_231175_());
			current = null;
		}
	}
}
