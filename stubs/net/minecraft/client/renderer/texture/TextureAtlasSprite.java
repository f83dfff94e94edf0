// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A cell of an atlas: its place in pixels and its UVs. */
public class TextureAtlasSprite {
	private final ResourceLocation atlas;
	private final SpriteContents contents;
	private final int x;
	private final int y;

	TextureAtlasSprite(ResourceLocation atlas, SpriteContents contents, int x, int y) {
		this.atlas = atlas;
		this.contents = contents;
		this.x = x;
		this.y = y;
	}

	public SpriteContents m_245424_() {
		return contents;
	}

	public int m_174743_() {
		return x;
	}

	public int m_174744_() {
		return y;
	}

	/** The atlas U at a point of the sprite, given in sixteenths of its width. */
	public float m_118367_(double u) {
		return (float) ((x + u / 16 * TextureAtlas.CELL) / TextureAtlas.SIZE);
	}

	/** The atlas V at a point of the sprite, given in sixteenths of its height. */
	public float m_118393_(double v) {
		return (float) ((y + v / 16 * TextureAtlas.CELL) / TextureAtlas.SIZE);
	}

	@Override
	public String toString() {
		return "TextureAtlasSprite[" + contents.m_246162_() + " in " + atlas + " at " + x + "," + y + "]";
	}
}
