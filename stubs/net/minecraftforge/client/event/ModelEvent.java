// Stand-in for Forge's net.minecraftforge.client.event.ModelEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus while models load. */
public class ModelEvent extends Event {
	/** Models to load that no block or item names; the host keeps the list. */
	public static class RegisterAdditional extends ModelEvent {
		public final Set<ResourceLocation> models = new LinkedHashSet<>();

		public void register(ResourceLocation model) {
			models.add(model);
		}
	}

	/** The baked models by id, which listeners may replace. */
	public static class ModifyBakingResult extends ModelEvent {
		private final Map<ResourceLocation, BakedModel> models;

		public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
			this.models = models;
		}

		public Map<ResourceLocation, BakedModel> getModels() { return models; }
	}
}
