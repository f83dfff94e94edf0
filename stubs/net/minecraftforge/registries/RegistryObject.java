// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A registry entry by id; present once its registry's RegisterEvent has been posted. */
public final class RegistryObject<T> implements Supplier<T> {
	private final ResourceLocation id;
	private final IForgeRegistry<?> registry;
	private volatile T value;

	RegistryObject(ResourceLocation id, IForgeRegistry<?> registry) {
		this.id = id;
		this.registry = registry;
	}

	/** Throws NullPointerException before the entry is registered. */
	@Override
	@SuppressWarnings("unchecked")
	public T get() {
		T v = value;
		if (v == null) {
			v = (T) registry.getValue(id);
			if (v == null) throw new NullPointerException("Registry Object not present: " + id);
			value = v;
		}
		return v;
	}

	public ResourceLocation getId() { return id; }
}
