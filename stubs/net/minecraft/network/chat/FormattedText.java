// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.chat;

public interface FormattedText {
	String getString();
}
