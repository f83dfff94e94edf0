// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import javax.annotation.Nullable;

/** A literal text or a translation key with arguments, a style and appended siblings. */
public class MutableComponent implements Component {
	/**
	 * Host hook: resolves a translation key to its pattern (null when unknown). Unset or unknown keys
	 * read as the key followed by the arguments.
	 */
	public static volatile Function<String, String> translator;

	@Nullable private final String text, key;
	private final Object[] args;
	private Style style = Style.f_131099_;
	private final List<Component> siblings = new ArrayList<>();

	MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
		this.text = text;
		this.key = key;
		this.args = args;
	}

	@Override
	public String getString() {
		StringBuilder b = new StringBuilder(text != null ? text : translate());
		for (Component c : siblings) b.append(c.getString());
		return b.toString();
	}

	private String translate() {
		Object[] a = Arrays.stream(args).map(o -> o instanceof Component c ? c.getString() : o).toArray();
		Function<String, String> t = translator;
		String pattern = t == null ? null : t.apply(key);
		if (pattern != null) {
			try {
				return String.format(pattern, a);
			} catch (IllegalFormatException e) {
				return pattern;
			}
		}
		StringBuilder b = new StringBuilder(key);
		for (Object o : a) b.append(' ').append(o);
		return b.toString();
	}

	/** append(String) */
	public MutableComponent m_130946_(String s) {
		siblings.add(Component.m_237113_(s));
		return this;
	}

	/** withStyle(ChatFormatting) */
	public MutableComponent m_130940_(net.minecraft.ChatFormatting f) {
		style = style.with(f);
		return this;
	}

	/** withStyle(Style) */
	public MutableComponent m_130948_(Style s) {
		style = s;
		return this;
	}

	@Override
	public MutableComponent m_6881_() {
		MutableComponent c = new MutableComponent(text, key, args);
		c.style = style;
		c.siblings.addAll(siblings);
		return c;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
				&& Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
	}

	@Override
	public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

	@Override
	public String toString() { return getString(); }
}
