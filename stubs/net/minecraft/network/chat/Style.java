// Stand-in for Minecraft's net.minecraft.network.chat.Style: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/** Colour and bold; immutable. */
public record Style(@Nullable ChatFormatting color, boolean bold) {
	/** EMPTY */
	public static final Style f_131099_ = new Style(null, false);

	/** withBold */
	public Style m_131136_(@Nullable Boolean b) { return new Style(color, b != null && b); }

	Style with(ChatFormatting f) { return new Style(f, bold); }
}
