// Stand-in for Minecraft's net.minecraft.core.Registry: holds only what BrabeRix calls; not the real class.
package net.minecraft.core;

/** Only a type argument of registry keys here; Forge's registries hold the entries. */
public interface Registry<T> {
}
