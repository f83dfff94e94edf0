// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** The registered textures by id. */
public class TextureManager {
	private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
	private final ResourceManager resources;

	public TextureManager(ResourceManager resources) {
		this.resources = resources;
	}

	/** Loads a texture and keeps it under an id; a different texture held there before is closed. */
	public void m_118495_(ResourceLocation id, AbstractTexture texture) {
		try {
			texture.m_6704_(resources);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		AbstractTexture old = textures.put(id, texture);
		if (old != null && old != texture) free(old);
	}

	public AbstractTexture m_174786_(ResourceLocation id, AbstractTexture fallback) {
		return textures.getOrDefault(id, fallback);
	}

	/** Drops a texture and frees it. */
	public void m_118513_(ResourceLocation id) {
		AbstractTexture t = textures.remove(id);
		if (t != null) free(t);
	}

	private static void free(AbstractTexture t) {
		t.m_117964_();
		t.close();
	}
}
