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
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** Reads data/<namespace>/... from the class folders, as the game reads its data packs when a world starts. */
final class Data {
	private Data() {}

	/** Every data/<ns>/recipes/<path>.json, made by the serializer its type names (a type no serializer has is left out). */
	static List<Recipe<?>> recipes() {
		List<Recipe<?>> out = new ArrayList<>();
		try {
			read(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	private static void read(List<Recipe<?>> out) throws IOException, URISyntaxException {
		for (URL url : Collections.list(Data.class.getClassLoader().getResources("data"))) {
			if (!url.getProtocol().equals("file")) continue;
			Path data = Path.of(url.toURI());
			try (Stream<Path> files = Files.walk(data)) {
				for (Path f : (Iterable<Path>) files.sorted()::iterator) {
					Path in = data.relativize(f);
					String name = in.toString().replace(f.getFileSystem().getSeparator(), "/");
					if (in.getNameCount() < 3 || !in.getName(1).toString().equals("recipes") || !name.endsWith(".json")) continue;
					JsonObject json = json(Files.newInputStream(f));
					RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(json.get("type").getAsString()));
					String path = name.substring(name.indexOf("/recipes/") + 9, name.length() - 5);
					if (serializer != null) out.add(serializer.fromJson(new ResourceLocation(in.getName(0).toString(), path), json));
				}
			}
		}
	}

	/**
	 * Forge's global loot modifiers: the entries of data/forge/loot_modifiers/global_loot_modifiers.json in order, each
	 * data/<ns>/loot_modifiers/<path>.json read by the codec registered under its type.
	 */
	static List<IGlobalLootModifier> lootModifiers() {
		List<IGlobalLootModifier> out = new ArrayList<>();
		for (JsonElement entry : json(resource("forge:global_loot_modifiers")).getAsJsonArray("entries")) {
			JsonObject json = json(resource(entry.getAsString()));
			Codec<? extends IGlobalLootModifier> codec = ForgeRegistry.of(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
					.getValue(new ResourceLocation(json.get("type").getAsString()));
			if (codec == null) throw new IllegalStateException("No loot modifier type " + json.get("type"));
			out.add(codec.decode(json));
		}
		return out;
	}

	private static InputStream resource(String modifier) {
		ResourceLocation id = new ResourceLocation(modifier);
		String name = "data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json";
		InputStream in = Data.class.getClassLoader().getResourceAsStream(name);
		if (in == null) throw new IllegalStateException("No " + name);
		return in;
	}

	private static JsonObject json(InputStream in) {
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
