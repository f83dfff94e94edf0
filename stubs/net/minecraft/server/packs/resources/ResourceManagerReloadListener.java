// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.packs.resources;

/** Told when the resources are (re)loaded. */
public interface ResourceManagerReloadListener {
	void m_6213_(ResourceManager manager);
}
