// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item properties by item and id. */
public class ItemProperties {
	private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

	public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction fn) {
		PROPERTIES.computeIfAbsent(item, k -> new LinkedHashMap<>()).put(id, fn);
	}

	/** Host hook: the properties of an item, by id in the order they were registered. */
	public static Map<ResourceLocation, ClampedItemPropertyFunction> of(Item item) {
		return PROPERTIES.getOrDefault(item, Map.of());
	}
}
