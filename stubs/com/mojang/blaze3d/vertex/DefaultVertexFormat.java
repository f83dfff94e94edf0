// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
	public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
	public static final VertexFormat f_85813_ = new VertexFormat("particle");
	public static final VertexFormat f_85815_ = new VertexFormat("position_color");
	public static final VertexFormat f_85817_ = new VertexFormat("position_tex");
	public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color");
	public static final VertexFormat f_166851_ = new VertexFormat("position_color_normal");
}
