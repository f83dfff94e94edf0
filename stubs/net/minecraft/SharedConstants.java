// Stand-in for Minecraft's net.minecraft.SharedConstants: holds only what BrabeRix calls; not the real class.
package net.minecraft;

public final class SharedConstants {
	/** isAllowedChatCharacter */
	public static boolean m_136188_(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
}
