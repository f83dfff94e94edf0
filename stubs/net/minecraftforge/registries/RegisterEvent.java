// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** Posted on the mod bus once per registry; DeferredRegisters fill their entries into it then. */
public class RegisterEvent extends Event {
	private final ResourceKey<? extends Registry<?>> key;

	public RegisterEvent(ResourceKey<? extends Registry<?>> key) { this.key = key; }

	public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

	/** Host hook, once per game: enters the vanilla entries, then posts the event for every registry in Forge's order. */
	public static void postAll(IEventBus modBus) {
		vanilla();
		for (ResourceKey<? extends Registry<?>> key : List.<ResourceKey<? extends Registry<?>>>of(ForgeRegistries.Keys.SOUND_EVENTS,
				ForgeRegistries.Keys.BLOCKS, ForgeRegistries.Keys.ITEMS, ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, Registries.f_279569_,
				ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, ForgeRegistries.Keys.RECIPE_SERIALIZERS))
			modBus.post(new RegisterEvent(key));
	}

	/** The vanilla objects the stand-in defines: air, the dyes and the sound events. */
	private static void vanilla() {
		ForgeRegistries.BLOCKS.register(new ResourceLocation("air"), Blocks.f_50016_);
		ForgeRegistries.ITEMS.register(new ResourceLocation("air"), Items.AIR);
		try {
			for (Field f : Items.class.getFields())
				if (f.get(null) instanceof DyeItem dye)
					ForgeRegistries.ITEMS.register(new ResourceLocation(dye.m_41089_().name().toLowerCase(Locale.ROOT) + "_dye"), dye);
			for (Field f : SoundEvents.class.getFields()) {
				SoundEvent s = (SoundEvent) (f.get(null) instanceof Holder<?> h ? h.m_203334_() : f.get(null));
				ForgeRegistries.SOUND_EVENTS.register(s.getLocation(), s);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
