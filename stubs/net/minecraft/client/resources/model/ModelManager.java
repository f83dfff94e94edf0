// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * The baked models by id and the texture atlases. Nothing is baked here: {@link #models} holds what
 * the host puts in it (it is the map ModelEvent.ModifyBakingResult hands out); any other id gives
 * the missing model.
 */
public class ModelManager {
	public final Map<ResourceLocation, BakedModel> models = new HashMap<>();
	private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
	private final BakedModel missing = new BakedModel() {
		private final ItemOverrides overrides = new ItemOverrides() {
		};

		@Override
		public ItemOverrides m_7343_() {
			return overrides;
		}
	};

	public BakedModel getModel(ResourceLocation id) {
		return models.getOrDefault(id, missing);
	}

	public BakedModel m_119409_() {
		return missing;
	}

	public TextureAtlas m_119428_(ResourceLocation id) {
		return atlases.computeIfAbsent(id, TextureAtlas::new);
	}
}
