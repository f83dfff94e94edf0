// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.platform;

/** No real window: a fixed size and GUI scale the host may change. */
public class Window {
	public long handle;
	public int width = 1280, height = 720;
	public double guiScale = 2;

	public long m_85439_() { return handle; }

	public int m_85441_() { return width; }

	public int m_85442_() { return height; }

	public int m_85443_() { return width; }

	public int m_85444_() { return height; }

	public int m_85445_() { return (int) Math.ceil(width / guiScale); }

	public int m_85446_() { return (int) Math.ceil(height / guiScale); }

	public double m_85449_() { return guiScale; }
}
