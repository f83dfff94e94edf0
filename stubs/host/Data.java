// The host stand-in's data packs, not Minecraft or Forge: the recipes and global loot modifiers that the mod's resources hold.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** Reads data/<namespace>/... from the class path once, as the game reads its data packs when a world starts. */
final class Data {
	private Data() {}

	private static List<Recipe<?>> recipes;
	private static List<IGlobalLootModifier> lootModifiers;

	/** Every data/<ns>/recipes/<path>.json, made by the serializer its type names (a type no serializer has is left out). */
	static synchronized List<Recipe<?>> recipes() {
		if (recipes != null) return recipes;
		recipes = new ArrayList<>();
		for (Map.Entry<ResourceLocation, Resource> f : ResourceManager.list("data", "recipes", id -> id.m_135815_().endsWith(".json")).entrySet()) {
			JsonObject json;
			try (InputStream in = f.getValue().m_215507_()) {
				json = json(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(json.get("type").getAsString()));
			String path = f.getKey().m_135815_();
			if (serializer != null)
				recipes.add(serializer.fromJson(new ResourceLocation(f.getKey().m_135827_(), path.substring("recipes/".length(), path.length() - 5)), json));
		}
		return recipes;
	}

	/**
	 * Forge's global loot modifiers: the entries of data/forge/loot_modifiers/global_loot_modifiers.json in order, each
	 * data/<ns>/loot_modifiers/<path>.json read by the codec registered under its type.
	 */
	static synchronized List<IGlobalLootModifier> lootModifiers() {
		if (lootModifiers != null) return lootModifiers;
		lootModifiers = new ArrayList<>();
		for (JsonElement entry : modifier("forge:global_loot_modifiers").getAsJsonArray("entries")) {
			JsonObject json = modifier(entry.getAsString());
			Codec<? extends IGlobalLootModifier> codec = ForgeRegistry.of(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
					.getValue(new ResourceLocation(json.get("type").getAsString()));
			if (codec == null) throw new IllegalStateException("No loot modifier type " + json.get("type"));
			lootModifiers.add(codec.decode(json));
		}
		return lootModifiers;
	}

	private static JsonObject modifier(String modifier) {
		ResourceLocation id = new ResourceLocation(modifier);
		String name = "data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json";
		JsonObject json = json(name);
		if (json == null) throw new IllegalStateException("No " + name);
		return json;
	}

	/** The JSON file of that name on the class path, null when there is none. */
	@Nullable
	static JsonObject json(String name) {
		InputStream in = Data.class.getClassLoader().getResourceAsStream(name);
		return in == null ? null : json(in);
	}

	private static JsonObject json(InputStream in) {
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
