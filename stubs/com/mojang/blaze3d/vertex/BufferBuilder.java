// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes vertices and keeps none: it counts them under the name of the batch it is building (a
 * render type, or the vertex format of an immediate draw).
 */
public class BufferBuilder implements VertexConsumer {
	/** Vertices ended so far, by batch name; the host may print it to see which renderers ran. */
	public static final Map<String, Long> VERTICES = new ConcurrentHashMap<>();

	String batch = "";

	public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
		begin(format.toString());
	}

	/** Begins a batch counted under a name (the stand-in's buffer sources name it after the render type). */
	public void begin(String name) {
		batch = name;
	}

	public RenderedBuffer m_231175_() {
		return new RenderedBuffer();
	}

	@Override
	public void m_5752_() {
		VERTICES.merge(batch, 1L, Long::sum);
	}

	@Override
	public VertexConsumer m_5483_(double x, double y, double z) {
		return this;
	}

	@Override
	public VertexConsumer m_6122_(int r, int g, int b, int a) {
		return this;
	}

	@Override
	public VertexConsumer m_7421_(float u, float v) {
		return this;
	}

	@Override
	public VertexConsumer m_7122_(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer m_7120_(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer m_5601_(float x, float y, float z) {
		return this;
	}

	@Override
	public void m_7404_(int r, int g, int b, int a) {
	}

	@Override
	public void m_141991_() {
	}

	/** A finished batch, ready for the (absent) GPU. */
	public record RenderedBuffer() {
	}
}
