// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A full-window screen. Minecraft.setScreen lays it out (size, font, a fresh widget list, then
 * init) and tells the one it replaces that it was removed. Mouse and keys reach its widgets the
 * usual way: a click focuses the widget that takes it, keys and typed characters go to the focused
 * one, Escape closes the screen.
 */
public class Screen {
	@Nullable public Minecraft f_96541_;
	public Font f_96547_;
	public int f_96543_, f_96544_;
	private final List<AbstractWidget> children = new ArrayList<>(), renderables = new ArrayList<>();
	@Nullable private AbstractWidget focused;
	private boolean dragging;

	/**
	 * The title is dropped here; Minecraft's screen keeps it for getTitle and narration.
	 */
	protected Screen(Component title) {
	}

	public void m_6575_(Minecraft minecraft, int width, int height) {
		f_96541_ = minecraft;
		f_96547_ = minecraft.f_91062_;
		f_96543_ = width;
		f_96544_ = height;
		children.clear();
		renderables.clear();
		m_7522_(null);
		m_7856_();
	}

	protected void m_7856_() {}

	public void m_86600_() {}

	public void m_7861_() {}

	public void m_7379_() {
		f_96541_.m_91152_(null);
	}

	public boolean m_7043_() { return true; }

	public Minecraft getMinecraft() { return f_96541_; }

	protected <T extends AbstractWidget> T m_142416_(T widget) {
		renderables.add(widget);
		return m_7787_(widget);
	}

	protected <T extends AbstractWidget> T m_7787_(T widget) {
		children.add(widget);
		return widget;
	}

	public void m_7522_(@Nullable AbstractWidget widget) {
		if (focused != null && focused != widget) focused.m_93692_(false);
		if (widget != null) widget.m_93692_(true);
		focused = widget;
	}

	@Nullable
	public AbstractWidget m_7222_() { return focused; }

	public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
		for (AbstractWidget w : renderables) w.m_88315_(g, mx, my, partialTick);
	}

	public void m_280273_(GuiGraphics g) {
		// Always this dimmed gradient here; Minecraft draws it only while a world is loaded and
		// the dirt background otherwise.
		g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
	}

	public boolean m_6375_(double mx, double my, int button) {
		for (AbstractWidget w : children) {
			if (w.m_6375_(mx, my, button)) {
				m_7522_(w);
				if (button == 0) dragging = true;
				return true;
			}
		}
		return false;
	}

	public boolean m_6348_(double mx, double my, int button) {
		dragging = false;
		for (AbstractWidget w : children) if (w.m_5953_(mx, my)) return w.m_6348_(mx, my, button);
		return false;
	}

	public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
		return focused != null && dragging && button == 0 && focused.m_7979_(mx, my, button, dx, dy);
	}

	public boolean m_6050_(double mx, double my, double delta) {
		for (AbstractWidget w : children) if (w.m_5953_(mx, my)) return w.m_6050_(mx, my, delta);
		return false;
	}

	public void m_94757_(double mx, double my) {}

	public boolean m_7933_(int key, int scan, int mods) {
		// Escape closes every screen here; Minecraft first asks shouldCloseOnEsc, and it also
		// moves focus with Tab and the arrow keys.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			m_7379_();
			return true;
		}
		return focused != null && focused.m_7933_(key, scan, mods);
	}

	public boolean m_7920_(int key, int scan, int mods) {
		return focused != null && focused.m_7920_(key, scan, mods);
	}

	public boolean m_5534_(char c, int mods) {
		return focused != null && focused.m_5534_(c, mods);
	}

	public void m_7400_(List<Path> paths) {}

	private static boolean down(int a, int b) {
		long w = Minecraft.m_91087_().m_91268_().m_85439_();
		return InputConstants.m_84830_(w, a) || InputConstants.m_84830_(w, b);
	}

	public static boolean m_96637_() { return down(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL); }

	public static boolean m_96638_() { return down(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT); }

	public static boolean m_96639_() { return down(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT); }

	private static boolean ctrlOnly(int key, int wanted) {
		return key == wanted && m_96637_() && !m_96638_() && !m_96639_();
	}

	public static boolean m_96634_(int key) { return ctrlOnly(key, GLFW.GLFW_KEY_A); }

	public static boolean m_96632_(int key) { return ctrlOnly(key, GLFW.GLFW_KEY_C); }

	public static boolean m_96630_(int key) { return ctrlOnly(key, GLFW.GLFW_KEY_V); }

	public static boolean m_96628_(int key) { return ctrlOnly(key, GLFW.GLFW_KEY_X); }
}
