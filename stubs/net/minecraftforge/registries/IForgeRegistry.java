// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.registries;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries by id, both ways. */
public interface IForgeRegistry<V> {
	ResourceKey<Registry<V>> getRegistryKey();

	/** Adds an entry: the mod's through its DeferredRegisters, vanilla ones by their owners. An id is taken once. */
	void register(ResourceLocation key, V value);

	boolean containsKey(ResourceLocation key);

	/** Null when nothing is registered under the id. */
	@Nullable
	V getValue(ResourceLocation key);

	@Nullable
	ResourceLocation getKey(V value);

	/** Every entry, in registration order. */
	Collection<V> getValues();
}
