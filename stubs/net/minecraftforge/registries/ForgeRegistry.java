// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** One registry per key, made on first use. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
	private static final Map<ResourceKey<?>, ForgeRegistry<?>> ALL = new ConcurrentHashMap<>();

	private final ResourceKey<Registry<V>> key;
	private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
	private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

	private ForgeRegistry(ResourceKey<Registry<V>> key) { this.key = key; }

	@SuppressWarnings("unchecked")
	public static <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
		return (ForgeRegistry<V>) ALL.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) k));
	}

	@Override
	public ResourceKey<Registry<V>> getRegistryKey() { return key; }

	/**
	 * This registry is never locked, so registering still works after loading, unlike Forge's
	 * frozen registries.
	 */
	@Override
	public synchronized void register(ResourceLocation id, V value) {
		if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
		if (byValue.containsKey(value)) throw new IllegalStateException(id + ": the object is already registered as " + byValue.get(value));
		byId.put(id, value);
		byValue.put(value, id);
	}

	@Override
	public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

	/**
	 * An unknown id gives null here, where a Forge registry with a default entry, such as air for
	 * blocks, returns that entry.
	 */
	@Override
	@Nullable
	public synchronized V getValue(ResourceLocation id) { return byId.get(id); }

	@Override
	@Nullable
	public synchronized ResourceLocation getKey(V value) { return byValue.get(value); }

	@Override
	public synchronized Collection<V> getValues() { return List.copyOf(byId.values()); }
}
