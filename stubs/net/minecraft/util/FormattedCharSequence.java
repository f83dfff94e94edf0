// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: holds only what BrabeRix calls; not the real class.
package net.minecraft.util;

/** One line of laid-out text; the stand-in hands its characters over whole. */
@FunctionalInterface
public interface FormattedCharSequence {
	String text();
}
