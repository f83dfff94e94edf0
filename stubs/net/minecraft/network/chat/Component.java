// Stand-in for Minecraft's net.minecraft.network.chat.Component: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
	/** literal */
	static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

	/** translatable */
	static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }

	/** translatable with arguments */
	static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

	/** empty */
	static MutableComponent m_237119_() { return m_237113_(""); }

	/** copy */
	MutableComponent m_6881_();
}
