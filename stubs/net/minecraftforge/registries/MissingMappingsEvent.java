// Stand-in for Forge's net.minecraftforge.registries.MissingMappingsEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted by the host on the game bus when saved data names ids no registry has; listeners may remap them. */
public class MissingMappingsEvent extends Event {
	private final Map<ResourceKey<? extends Registry<?>>, List<Mapping<?>>> mappings = new HashMap<>();

	/** The missing ids of each registry. */
	public MissingMappingsEvent(Map<ResourceKey<? extends Registry<?>>, List<ResourceLocation>> missing) {
		missing.forEach((key, ids) -> mappings.put(key, ids.stream().<Mapping<?>>map(Mapping::new).toList()));
	}

	/** The missing ids of that registry in that namespace. */
	public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
		return getAllMappings(registryKey).stream().filter(m -> m.key.m_135827_().equals(namespace)).toList();
	}

	@SuppressWarnings("unchecked")
	public <T> List<Mapping<T>> getAllMappings(ResourceKey<? extends Registry<T>> registryKey) {
		return (List<Mapping<T>>) (List<?>) mappings.getOrDefault(registryKey, List.of());
	}

	public static class Mapping<T> {
		private final ResourceLocation key;
		@Nullable private T target;

		Mapping(ResourceLocation key) { this.key = key; }

		public ResourceLocation getKey() { return key; }

		/** The saved id now stands for the target. */
		public void remap(T target) { this.target = target; }

		/** For the host: what the id was remapped to, or null. */
		@Nullable
		public T getTarget() { return target; }
	}
}
