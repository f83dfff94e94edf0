// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** What a sprite shows; here, its name. */
public class SpriteContents {
	private final ResourceLocation name;

	SpriteContents(ResourceLocation name) {
		this.name = name;
	}

	public ResourceLocation m_246162_() {
		return name;
	}
}
