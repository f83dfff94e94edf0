// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Block models: none is baked here, so every state shows the missing model. */
public class BlockRenderDispatcher {
	private final ModelManager models;
	private final ModelBlockRenderer renderer = new ModelBlockRenderer();

	public BlockRenderDispatcher(ModelManager models) {
		this.models = models;
	}

	public BakedModel m_110910_(BlockState state) {
		return models.m_119409_();
	}

	public ModelBlockRenderer m_110937_() {
		return renderer;
	}
}
