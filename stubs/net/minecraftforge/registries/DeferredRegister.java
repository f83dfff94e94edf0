// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Entries of one mod for one registry, made from their suppliers, in order, when that registry's RegisterEvent is posted. */
public class DeferredRegister<T> {
	private final ForgeRegistry<T> registry;
	private final String modid;
	private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
	private boolean filled;

	private DeferredRegister(ForgeRegistry<T> registry, String modid) {
		this.registry = registry;
		this.modid = modid;
	}

	public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
		return create(registry.getRegistryKey(), modid);
	}

	public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
		return new DeferredRegister<>(ForgeRegistry.of(key), modid);
	}

	public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
		if (filled) throw new IllegalStateException("Cannot register " + name + " after the RegisterEvent of " + registry.getRegistryKey());
		ResourceLocation id = new ResourceLocation(modid, name);
		if (entries.putIfAbsent(id, sup) != null) throw new IllegalArgumentException("Duplicate registration " + id);
		return new RegistryObject<>(id, registry);
	}

	/** Listens on the mod bus for this registry's RegisterEvent. */
	public void register(IEventBus modBus) {
		modBus.register(new Object() {
			@SubscribeEvent
			public void onRegister(RegisterEvent event) {
				if (event.getRegistryKey().equals(registry.getRegistryKey())) fill();
			}
		});
	}

	private synchronized void fill() {
		filled = true;
		entries.forEach((id, sup) -> registry.register(id, sup.get()));
	}
}
