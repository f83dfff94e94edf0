// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

/** A vertex layout, known here by its name only. */
public class VertexFormat {
	private final String name;

	VertexFormat(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public enum Mode {
		LINES, QUADS, TRIANGLE_STRIP, TRIANGLE_FAN
	}
}
