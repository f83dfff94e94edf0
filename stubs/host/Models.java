// The host stand-in's launcher, not Minecraft: it reads the mod's item models and block states into plain baked models.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The resource load's baking, kept plain: each item's models/item JSON (with the models its overrides name) under
 * id#inventory, each block's blockstates variants under id#variant. A model keeps only a tint index per quad (a face of its
 * elements, or the two sides of each layer of item/generated, layer n tinted n) and its overrides; it is drawn on the block
 * atlas.
 */
final class Models {
	private static final RenderType TYPE = RenderType.m_110452_(InventoryMenu.f_39692_);

	static void bake(Map<ResourceLocation, BakedModel> into) {
		Map<ResourceLocation, BakedModel> read = new HashMap<>();
		for (Item item : ForgeRegistries.ITEMS.getValues()) {
			ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
			BakedModel m = model(new ResourceLocation(id.m_135827_(), "item/" + id.m_135815_()), read, into);
			if (m != null) into.put(new ModelResourceLocation(id, "inventory"), m);
		}
		for (Block block : ForgeRegistries.BLOCKS.getValues()) {
			ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
			JsonObject states = json(id.m_135827_(), "blockstates/" + id.m_135815_());
			if (states == null || !states.has("variants")) continue;
			for (Map.Entry<String, JsonElement> v : states.getAsJsonObject("variants").entrySet()) {
				JsonElement e = v.getValue().isJsonArray() ? v.getValue().getAsJsonArray().get(0) : v.getValue();
				BakedModel m = model(new ResourceLocation(e.getAsJsonObject().get("model").getAsString()), read, into);
				if (m != null) into.put(new ModelResourceLocation(id, v.getKey()), m);
			}
		}
	}

	/** A model by id (read once), its parents' textures and elements under its own; null when it has no JSON. */
	private static BakedModel model(ResourceLocation id, Map<ResourceLocation, BakedModel> read, Map<ResourceLocation, BakedModel> into) {
		if (read.containsKey(id)) return read.get(id);
		read.put(id, null);
		JsonObject o = json(id.m_135827_(), "models/" + id.m_135815_());
		if (o == null) return null;
		Map<String, String> textures = new HashMap<>();
		List<Integer> tints = new ArrayList<>();
		boolean generated = false;
		for (JsonObject m = o; m != null; ) {
			if (m.has("textures")) m.getAsJsonObject("textures").entrySet().forEach(t -> textures.putIfAbsent(t.getKey(), t.getValue().getAsString()));
			if (tints.isEmpty() && m.has("elements"))
				for (JsonElement el : m.getAsJsonArray("elements"))
					for (Map.Entry<String, JsonElement> face : el.getAsJsonObject().getAsJsonObject("faces").entrySet())
						tints.add(face.getValue().getAsJsonObject().has("tintindex") ? face.getValue().getAsJsonObject().get("tintindex").getAsInt() : -1);
			ResourceLocation parent = m.has("parent") ? new ResourceLocation(m.get("parent").getAsString()) : null;
			generated |= parent != null && parent.equals(new ResourceLocation("minecraft:item/generated"));
			m = parent == null ? null : json(parent.m_135827_(), "models/" + parent.m_135815_());
		}
		if (generated && tints.isEmpty())
			for (int layer = 0; textures.containsKey("layer" + layer); layer++) tints.addAll(List.of(layer, layer));
		List<Choice> overrides = new ArrayList<>();
		if (o.has("overrides"))
			for (JsonElement e : o.getAsJsonArray("overrides")) {
				ResourceLocation target = new ResourceLocation(e.getAsJsonObject().get("model").getAsString());
				BakedModel m = model(target, read, into);
				if (m != null) into.put(target, m);
				Map<ResourceLocation, Float> predicate = new HashMap<>();
				e.getAsJsonObject().getAsJsonObject("predicate").entrySet().forEach(p -> predicate.put(new ResourceLocation(p.getKey()), p.getValue().getAsFloat()));
				overrides.add(new Choice(predicate, target));
			}
		BakedModel baked = new Baked(tints.stream().mapToInt(Integer::intValue).toArray(), overrides);
		read.put(id, baked);
		return baked;
	}

	private static JsonObject json(String namespace, String path) {
		return Data.json("assets/" + namespace + "/" + path + ".json");
	}

	/** An override: the model it picks when each item property is at least its value. */
	private record Choice(Map<ResourceLocation, Float> predicate, ResourceLocation model) {
		boolean matches(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
			for (Map.Entry<ResourceLocation, Float> p : predicate.entrySet()) {
				ClampedItemPropertyFunction f = ItemProperties.of(stack.m_41720_()).get(p.getKey());
				if ((f == null ? 0 : f.call(stack, level, entity, seed)) < p.getValue()) return false;
			}
			return true;
		}
	}

	/** A model read from JSON: tinted quads and overrides (the last that matches picks the model). */
	private static final class Baked implements BakedModel {
		private final int[] tints;
		private final ItemOverrides overrides;

		Baked(int[] tints, List<Choice> list) {
			this.tints = tints;
			this.overrides = new ItemOverrides() {
				@Override
				public BakedModel m_173464_(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
					BakedModel picked = model;
					for (Choice o : list) if (o.matches(stack, level, entity, seed)) picked = Minecraft.m_91087_().m_91304_().getModel(o.model());
					return picked;
				}
			};
		}

		@Override
		public int[] quadTints() {
			return tints;
		}

		@Override
		public ItemOverrides m_7343_() {
			return overrides;
		}

		@Override
		public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
			return tints.length == 0 ? List.of() : List.of(TYPE);
		}

		@Override
		public List<RenderType> getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
			return getRenderTypes(ItemStack.f_41583_, false);
		}
	}
}
