// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field: typing, deleting, the arrow and home/end keys (shift selects), select
 * all, copy, cut and paste through the clipboard, a click placing the cursor, and a responder
 * told of every change of the text.
 */
public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32, cursor, highlight, textColor = 0xE0E0E0;
	private boolean bordered = true, editable = true;
	@Nullable private Consumer<String> responder;
	@Nullable private Component hint;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public void m_94144_(String text) {
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		m_94201_();
		changed();
	}

	public String m_94155_() { return value; }

	public String m_94173_() {
		return value.substring(Math.min(cursor, highlight), Math.max(cursor, highlight));
	}

	public void m_94199_(int max) {
		maxLength = max;
		if (value.length() > max) {
			value = value.substring(0, max);
			changed();
		}
		moveCursor(Math.min(cursor, value.length()), true);
	}

	public void m_94151_(Consumer<String> responder) { this.responder = responder; }

	public void m_94182_(boolean bordered) { this.bordered = bordered; }

	public void m_94186_(boolean editable) { this.editable = editable; }

	public void m_94202_(int color) { textColor = color; }

	public void m_257771_(Component hint) { this.hint = hint; }

	/**
	 * Empty here; in Minecraft the tick drives the cursor blink.
	 */
	public void m_94120_() {}

	public int m_94207_() { return cursor; }

	public void m_94208_(int pos) { highlight = Math.max(0, Math.min(pos, value.length())); }

	public void m_94198_() { moveCursor(0, !Screen.m_96638_()); }

	public void m_94201_() { moveCursor(value.length(), !Screen.m_96638_()); }

	private void moveCursor(int pos, boolean dropSelection) {
		cursor = Math.max(0, Math.min(pos, value.length()));
		if (dropSelection) highlight = cursor;
	}

	private void changed() {
		if (responder != null) responder.accept(value);
	}

	private void insert(String text) {
		StringBuilder ok = new StringBuilder();
		for (char c : text.toCharArray()) if (allowed(c)) ok.append(c);
		int a = Math.min(cursor, highlight), b = Math.max(cursor, highlight);
		int room = maxLength - value.length() + (b - a);
		String add = ok.length() > room ? ok.substring(0, Math.max(0, room)) : ok.toString();
		value = value.substring(0, a) + add + value.substring(b);
		moveCursor(a + add.length(), true);
		changed();
	}

	private void delete(int step) {
		if (cursor == highlight) moveCursor(cursor + step, false);
		if (cursor != highlight) insert("");
	}

	private static boolean allowed(char c) {
		return c >= ' ' && c != 127 && c != '\u00a7';
	}

	@Override
	public boolean m_5534_(char c, int mods) {
		if (!f_93624_ || !m_93696_() || !editable || !allowed(c)) return false;
		insert(String.valueOf(c));
		return true;
	}

	@Override
	public boolean m_7933_(int key, int scan, int mods) {
		// Minecraft's box takes no keys unless it is also editable, so there copy, select all and
		// cursor moves fail when editing is off; here they still work.
		if (!f_93624_ || !m_93696_()) return false;
		var clipboard = Minecraft.m_91087_().f_91068_;
		boolean shift = Screen.m_96638_();
		if (Screen.m_96634_(key)) {
			moveCursor(value.length(), false);
			highlight = 0;
		} else if (Screen.m_96632_(key)) {
			clipboard.m_90911_(m_94173_());
		} else if (Screen.m_96630_(key)) {
			if (editable) insert(clipboard.m_90876_());
		} else if (Screen.m_96628_(key)) {
			clipboard.m_90911_(m_94173_());
			if (editable) insert("");
		} else switch (key) {
			// Control does not widen the step to a whole word here, as it does in Minecraft.
			case GLFW.GLFW_KEY_BACKSPACE -> { if (editable) delete(-1); }
			case GLFW.GLFW_KEY_DELETE -> { if (editable) delete(1); }
			case GLFW.GLFW_KEY_LEFT -> moveCursor(cursor - 1, !shift);
			case GLFW.GLFW_KEY_RIGHT -> moveCursor(cursor + 1, !shift);
			case GLFW.GLFW_KEY_HOME -> moveCursor(0, !shift);
			case GLFW.GLFW_KEY_END -> moveCursor(value.length(), !shift);
			default -> { return false; }
		}
		return true;
	}

	@Override
	public void m_5716_(double mx, double my) {
		int dx = (int) Math.floor(mx) - m_252754_() - (bordered ? 4 : 0);
		moveCursor(font.m_92834_(value, dx).length(), !Screen.m_96638_());
	}

	@Override
	protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
		// The text never scrolls to follow the cursor and no cursor or selection is drawn, unlike
		// Minecraft; the shown part always starts at the first character.
		int x = m_252754_() + (bordered ? 4 : 0), y = m_252907_() + (bordered ? (m_93694_() - 8) / 2 : 0);
		if (bordered) g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), 0xFF000000);
		if (value.isEmpty() && !m_93696_() && hint != null) g.m_280614_(font, hint, x, y, 0xFF808080, true);
		else g.m_280056_(font, font.m_92834_(value, m_5711_() - (bordered ? 8 : 0)), x, y, textColor, true);
	}

	@Override
	protected void m_168797_(NarrationElementOutput out) {}
}
