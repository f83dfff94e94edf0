// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen that draws itself and takes the mouse and keys sent to it. */
public abstract class AbstractWidget {
	public boolean f_93623_ = true;
	public boolean f_93624_ = true;
	private int x, y, width, height;
	private Component message;
	private boolean focused, hovered;

	public AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
		if (!f_93624_) return;
		hovered = m_5953_(mx, my);
		m_87963_(g, mx, my, partialTick);
	}

	protected abstract void m_87963_(GuiGraphics g, int mx, int my, float partialTick);

	protected abstract void m_168797_(NarrationElementOutput out);

	protected void m_168802_(NarrationElementOutput out) {}

	public boolean m_5953_(double mx, double my) {
		return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + width && my < y + height;
	}

	public boolean m_198029_() { return hovered; }

	public void m_5716_(double mx, double my) {}

	/**
	 * Unlike Minecraft, no click sound plays before the click is passed on.
	 */
	public boolean m_6375_(double mx, double my, int button) {
		if (button != 0 || !m_5953_(mx, my)) return false;
		m_5716_(mx, my);
		return true;
	}

	/**
	 * Always false here, where Minecraft's widget takes a left-button release and returns true.
	 */
	public boolean m_6348_(double mx, double my, int button) { return false; }

	/**
	 * Likewise always false, where Minecraft's widget takes a left-button drag.
	 */
	public boolean m_7979_(double mx, double my, int button, double dx, double dy) { return false; }

	public boolean m_6050_(double mx, double my, double delta) { return false; }

	public boolean m_7933_(int key, int scan, int mods) { return false; }

	public boolean m_7920_(int key, int scan, int mods) { return false; }

	public boolean m_5534_(char c, int mods) { return false; }

	public boolean m_93696_() { return focused; }

	public void m_93692_(boolean focused) { this.focused = focused; }

	public Component m_6035_() { return message; }

	public int m_252754_() { return x; }

	public int m_252907_() { return y; }

	public void m_252865_(int x) { this.x = x; }

	public void m_253211_(int y) { this.y = y; }

	public int m_5711_() { return width; }

	public int m_93694_() { return height; }

	public void m_93674_(int width) { this.width = width; }
}
