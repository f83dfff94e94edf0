// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One file of a resource pack, here read from the class path. */
public class Resource {
	private final URL url;

	public Resource(URL url) {
		this.url = url;
	}

	public InputStream m_215507_() throws IOException {
		return url.openStream();
	}

	public BufferedReader m_215508_() throws IOException {
		return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
	}
}
