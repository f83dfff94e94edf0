// Stand-in for Minecraft's net.minecraft.ChatFormatting: holds only what BrabeRix calls; not the real class.
package net.minecraft;

public enum ChatFormatting {
	DARK_GRAY, GRAY, GREEN, RED, YELLOW
}
