// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Receives vertices attribute by attribute; {@link #m_5752_} closes each vertex. */
public interface VertexConsumer {
	VertexConsumer m_5483_(double x, double y, double z);

	VertexConsumer m_6122_(int r, int g, int b, int a);

	VertexConsumer m_7421_(float u, float v);

	VertexConsumer m_7122_(int u, int v);

	VertexConsumer m_7120_(int u, int v);

	VertexConsumer m_5601_(float x, float y, float z);

	void m_5752_();

	void m_7404_(int r, int g, int b, int a);

	void m_141991_();

	/** Position transformed by a pose matrix. */
	default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
		Vector4f v = m.transform(new Vector4f(x, y, z, 1));
		return m_5483_(v.x, v.y, v.z);
	}

	default VertexConsumer m_85950_(float r, float g, float b, float a) {
		return m_6122_((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
	}

	/** Colour from one ARGB int. */
	default VertexConsumer m_193479_(int argb) {
		return m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
	}

	/** Overlay packed as u | v << 16. */
	default VertexConsumer m_86008_(int packed) {
		return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
	}

	/** Light packed as block | sky << 16. */
	default VertexConsumer m_85969_(int packed) {
		return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
	}

	/** Host: one quad of a model, its four vertices in a colour (ARGB). */
	default void quad(int argb) {
		for (int i = 0; i < 4; i++) {
			m_5483_(0, 0, 0).m_193479_(argb);
			m_5752_();
		}
	}

	/** Normal transformed by a normal matrix. */
	default VertexConsumer m_252939_(Matrix3f m, float x, float y, float z) {
		Vector3f n = m.transform(new Vector3f(x, y, z));
		return m_5601_(n.x, n.y, n.z);
	}
}
