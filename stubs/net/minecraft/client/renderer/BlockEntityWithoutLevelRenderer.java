// Stand-in for Minecraft's net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws items with a custom renderer. */
public class BlockEntityWithoutLevelRenderer {
	public BlockEntityWithoutLevelRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
	}

	public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers,
			int light, int overlay) {
	}
}
