// Stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class ModelBlockRenderer {
	/** Host: the block colours the mod registered. */
	public final Map<Block, BlockColor> colors = new HashMap<>();
	/** Host: what the block's colour answered for each tinted block drawn, by its place. */
	public final Map<BlockPos, Integer> tinted = new LinkedHashMap<>();

	/** Writes a block model's quads, each tinted by the block's colour where it has a tint index. */
	public void tesselateBlock(BlockGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
			VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int overlay, ModelData data,
			RenderType type) {
		BlockColor color = colors.get(state.m_60734_());
		for (int tint : model.quadTints()) {
			int c = -1;
			if (tint >= 0 && color != null) tinted.put(pos.m_7949_(), c = color.m_92566_(state, level, pos, tint));
			consumer.quad(c);
		}
	}
}
