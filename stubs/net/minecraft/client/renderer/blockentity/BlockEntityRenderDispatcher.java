// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.blockentity;

/** The block entity renderers; only handed to item renderers here. */
public class BlockEntityRenderDispatcher {
}
