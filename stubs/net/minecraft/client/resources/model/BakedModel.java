// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A model ready to draw; the Forge additions it carries are at the bottom. */
public interface BakedModel {
	ItemOverrides m_7343_();

	/** Host: the tint index of each of its quads, -1 for an untinted one; the models the host reads have them. */
	default int[] quadTints() {
		return new int[0];
	}

	/** True when a custom item renderer draws it. */
	default boolean m_7521_() {
		return false;
	}

	/** Applies the view's transform to the pose and returns the model to draw (here, the transforms are empty). */
	default BakedModel applyTransform(ItemDisplayContext ctx, PoseStack pose, boolean leftHand) {
		return this;
	}

	default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
		return List.of(this);
	}

	/** Without quads, no render types to draw them in. */
	default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
		return List.of();
	}

	default List<RenderType> getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
		return List.of();
	}
}
