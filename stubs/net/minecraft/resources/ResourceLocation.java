// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: holds only what BrabeRix calls; not the real class.
package net.minecraft.resources;

import javax.annotation.Nullable;

public class ResourceLocation {
	private final String namespace, path;

	public ResourceLocation(String namespace, String path) {
		// Invalid characters throw IllegalArgumentException in this stub, whereas Minecraft throws
		// ResourceLocationException, a RuntimeException; the stub's tryParse catches
		// IllegalArgumentException to return null.
		if (!valid(namespace, false) || !valid(path, true))
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
		this.namespace = namespace;
		this.path = path;
	}

	/** "ns:path", or "path" in the minecraft namespace. */
	public ResourceLocation(String text) {
		this(ns(text), text.substring(text.indexOf(':') + 1));
	}

	private static String ns(String text) {
		int i = text.indexOf(':');
		return i < 0 ? "minecraft" : i == 0 ? "minecraft" : text.substring(0, i);
	}

	private static boolean valid(String s, boolean path) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) return false;
		}
		return true;
	}

	/** tryParse: null on bad text. */
	@Nullable
	public static ResourceLocation m_135820_(String text) {
		try {
			return new ResourceLocation(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String m_135827_() { return namespace; }

	public String m_135815_() { return path; }

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
	}

	@Override
	public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

	@Override
	public String toString() { return namespace + ":" + path; }
}
