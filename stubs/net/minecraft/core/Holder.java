// Stand-in for Minecraft's net.minecraft.core.Holder: holds only what BrabeRix calls; not the real class.
package net.minecraft.core;

/** A reference to a registry value. */
@FunctionalInterface
public interface Holder<T> {
	/** value */
	T m_203334_();

	static <T> Holder<T> direct(T value) { return () -> value; }
}
