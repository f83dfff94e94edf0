// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

/** Only the clipboard, kept in memory. */
public class KeyboardHandler {
	private String clipboard = "";

	public String m_90876_() { return clipboard; }

	public void m_90911_(String text) { clipboard = text; }
}
