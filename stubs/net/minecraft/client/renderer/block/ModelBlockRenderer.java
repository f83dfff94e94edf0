// Stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class ModelBlockRenderer {
	/** Writes a block model's quads: the stand-in's models have none. */
	public void tesselateBlock(BlockGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
			VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int overlay, ModelData data,
			RenderType type) {
	}
}
