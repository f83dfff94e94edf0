// Stand-in for Minecraft's net.minecraft.client.gui.Font: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Text measured with one fixed advance per character (formatting codes take none); nothing is drawn, but what is drawn into
 * the world's buffers is kept, so that a host can print it.
 */
public class Font {
	private static final int ADVANCE = 6;
	/** Host: the texts drawn into buffers, until the host takes them. */
	public static final List<String> DRAWN = new ArrayList<>();

	public enum DisplayMode { NORMAL, POLYGON_OFFSET }

	public int m_92895_(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\u00a7' && i + 1 < s.length()) i++;
			else if (!Character.isLowSurrogate(s.charAt(i))) w += ADVANCE;
		}
		return w;
	}

	public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

	public int m_92724_(FormattedCharSequence text) { return m_92895_(text.text()); }

	/** The longest start of s that fits in width. */
	public String m_92834_(String s, int width) {
		int end = 0;
		while (end < s.length() && m_92895_(s.substring(0, end + 1)) <= width) end++;
		return s.substring(0, end);
	}

	/** Wraps text to lines no wider than width, breaking at spaces where it can and at newlines. */
	public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String para : text.getString().split("\n", -1)) {
			String rest = para;
			do {
				String fit = m_92834_(rest, width);
				if (fit.isEmpty() && !rest.isEmpty()) fit = rest.substring(0, 1);
				int cut = fit.length();
				if (cut < rest.length()) {
					int space = fit.lastIndexOf(' ');
					if (space > 0) cut = space;
				}
				String line = rest.substring(0, cut);
				lines.add(() -> line);
				rest = rest.substring(cut).stripLeading();
			} while (!rest.isEmpty());
		}
		return lines;
	}

	public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		DRAWN.add(text);
		return (int) x + m_92895_(text);
	}

	public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return m_271703_(text.getString(), x, y, color, shadow, pose, buffers, mode, background, light);
	}

	public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return m_271703_(text.text(), x, y, color, shadow, pose, buffers, mode, background, light);
	}
}
