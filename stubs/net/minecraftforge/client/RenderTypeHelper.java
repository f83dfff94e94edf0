// Stand-in for Forge's net.minecraftforge.client.RenderTypeHelper: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

public class RenderTypeHelper {
	/** The type to draw a block's layer with when it moves with an entity; nothing is drawn here, so the same type serves. */
	public static RenderType getMovingBlockRenderType(RenderType chunkType) {
		return chunkType;
	}
}
