// Stand-in for Forge's net.minecraftforge.client.model.BakedModelWrapper: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A model that answers everything as the model it wraps, for subclasses to change a part. */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
	protected final T originalModel;

	public BakedModelWrapper(T originalModel) {
		this.originalModel = originalModel;
	}

	/**
	 * Only these calls reach the wrapped model here, unlike Forge's BakedModelWrapper, which hands
	 * every BakedModel method on to it.
	 */
	@Override
	public ItemOverrides m_7343_() { return originalModel.m_7343_(); }

	@Override
	public int[] quadTints() { return originalModel.quadTints(); }

	@Override
	public boolean m_7521_() { return originalModel.m_7521_(); }

	@Override
	public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack pose, boolean leftHand) {
		return originalModel.applyTransform(ctx, pose, leftHand);
	}

	@Override
	public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
		return originalModel.getRenderPasses(stack, fabulous);
	}

	@Override
	public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
		return originalModel.getRenderTypes(stack, fabulous);
	}

	@Override
	public List<RenderType> getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
		return originalModel.getRenderTypes(state, rand, data);
	}
}
