// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: holds only what BrabeRix calls; not the real class.
package net.minecraft.core;

/** Passed to recipe calls; the stand-in's registries live in Forge's ForgeRegistries. */
public interface RegistryAccess {
}
