// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

/** A GPU program; there is none here. */
public class ShaderInstance {
}
