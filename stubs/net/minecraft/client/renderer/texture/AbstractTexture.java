// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.packs.resources.ResourceManager;

/** A texture with a lazily given id; there is no GPU, so ids are plain numbers. */
public abstract class AbstractTexture implements AutoCloseable {
	private static final AtomicInteger IDS = new AtomicInteger(1);
	private int id = -1;

	public abstract void m_6704_(ResourceManager manager) throws IOException;

	public int m_117963_() {
		if (id == -1) id = IDS.getAndIncrement();
		return id;
	}

	public void m_117964_() {
		id = -1;
	}

	/** Sets the sampling filter (blur: linear; mipmap: use the mip levels). */
	public void m_117960_(boolean blur, boolean mipmap) {
	}

	@Override
	public void close() {
	}
}
