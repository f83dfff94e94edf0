// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A texture atlas. Nothing is stitched here: a sprite is laid out the first time it is asked for,
 * in a grid of 16-pixel cells, and keeps its place (and object) afterwards.
 */
public class TextureAtlas extends AbstractTexture {
	static final int SIZE = 1024;
	static final int CELL = 16;
	private final ResourceLocation location;
	private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

	public TextureAtlas(ResourceLocation location) {
		this.location = location;
	}

	@Override
	public void m_6704_(ResourceManager manager) {
	}

	public TextureAtlasSprite m_118316_(ResourceLocation name) {
		return sprites.computeIfAbsent(name, n -> {
			int i = sprites.size(), perRow = SIZE / CELL;
			return new TextureAtlasSprite(location, new SpriteContents(n), i % perRow * CELL, i / perRow * CELL);
		});
	}
}
