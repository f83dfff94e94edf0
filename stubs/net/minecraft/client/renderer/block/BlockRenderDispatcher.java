// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.block;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** Block models: a state shows the model of the first variant of its block whose properties it has, else the missing one. */
public class BlockRenderDispatcher {
	private final ModelManager models;
	private final ModelBlockRenderer renderer = new ModelBlockRenderer();

	public BlockRenderDispatcher(ModelManager models) {
		this.models = models;
	}

	public BakedModel m_110910_(BlockState state) {
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		if (id != null)
			for (Map.Entry<ResourceLocation, BakedModel> e : models.models.entrySet())
				if (e.getKey() instanceof ModelResourceLocation m && m.m_135827_().equals(id.m_135827_())
						&& m.m_135815_().equals(id.m_135815_()) && has(state, m.variant()))
					return e.getValue();
		return models.m_119409_();
	}

	/** Whether the state has each name=value of the variant ("" has none; an item's "inventory" is none of a block's). */
	private static boolean has(BlockState state, String variant) {
		for (String pair : variant.split(",")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) return false;
			boolean found = false;
			for (Map.Entry<Property<?>, Comparable<?>> p : state.getValues().entrySet())
				found |= p.getKey().getName().equals(kv[0]) && String.valueOf(p.getValue()).toLowerCase(Locale.ROOT).equals(kv[1]);
			if (!found) return false;
		}
		return true;
	}

	public ModelBlockRenderer m_110937_() {
		return renderer;
	}
}
