// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: holds only what BrabeRix calls; not the real class.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** A registry name plus an id; equal by both. */
public final class ResourceKey<T> {
	private final ResourceLocation registry, location;

	private ResourceKey(ResourceLocation registry, ResourceLocation location) {
		this.registry = registry;
		this.location = location;
	}

	/** create(registry key, id) */
	public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
		return new ResourceKey<>(registry.location, id);
	}

	/** createRegistryKey */
	public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation id) {
		return new ResourceKey<>(new ResourceLocation("root"), id);
	}

	/** location */
	public ResourceLocation m_135782_() { return location; }

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location);
	}

	@Override
	public int hashCode() { return registry.hashCode() * 31 + location.hashCode(); }

	@Override
	public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
