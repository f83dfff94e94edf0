// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/**
 * These five registries start empty and hold only what mods register, with none of the vanilla
 * entries Forge's registries carry.
 */
public class ForgeRegistries {
	public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.of(Keys.SOUND_EVENTS);
	public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.of(Keys.BLOCKS);
	public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.of(Keys.ITEMS);
	public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = ForgeRegistry.of(Keys.BLOCK_ENTITY_TYPES);
	public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = ForgeRegistry.of(Keys.RECIPE_SERIALIZERS);

	public static class Keys {
		public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("minecraft", "sound_event");
		public static final ResourceKey<Registry<Block>> BLOCKS = key("minecraft", "block");
		public static final ResourceKey<Registry<Item>> ITEMS = key("minecraft", "item");
		public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES = key("minecraft", "block_entity_type");
		public static final ResourceKey<Registry<RecipeSerializer<?>>> RECIPE_SERIALIZERS = key("minecraft", "recipe_serializer");
		public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
				key("forge", "global_loot_modifier_serializers");

		private static <T> ResourceKey<Registry<T>> key(String namespace, String path) {
			return ResourceKey.m_135788_(new ResourceLocation(namespace, path));
		}
	}
}
