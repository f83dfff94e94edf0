// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

/** How translucent quads are ordered: by distance from the origin, or by depth for orthographic views. */
public final class VertexSorting {
	public static final VertexSorting f_276450_ = new VertexSorting();
	public static final VertexSorting f_276633_ = new VertexSorting();

	private VertexSorting() {
	}
}
