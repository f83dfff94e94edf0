// Stand-in for Minecraft's net.minecraft.client.MouseHandler: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

/** The pointer, in window pixels, as the host sets it; it is grabbed while no screen is open. */
public class MouseHandler {
	private final Minecraft minecraft;
	public double x, y;

	MouseHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public double m_91589_() { return x; }

	public double m_91594_() { return y; }

	public boolean m_91560_() { return minecraft.f_91080_ == null; }
}
