// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/** Makes recipes of one kind; recipes name theirs through getSerializer. */
public interface RecipeSerializer<T extends Recipe<?>> {
	/** Host: the recipe that a data pack's JSON file naming this serializer makes, under the file's id. */
	T fromJson(ResourceLocation id, JsonObject json);
}
