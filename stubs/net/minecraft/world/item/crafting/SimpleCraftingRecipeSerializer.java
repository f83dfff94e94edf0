// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/** The serializer of a recipe that carries only its id and book category. */
public class SimpleCraftingRecipeSerializer<T extends CustomRecipe> implements RecipeSerializer<T> {
	private final Factory<T> factory;

	public SimpleCraftingRecipeSerializer(Factory<T> factory) {
		this.factory = factory;
	}

	/** The recipe carries its id alone: misc is the only book category here. */
	@Override
	public T fromJson(ResourceLocation id, JsonObject json) {
		return factory.create(id, CraftingBookCategory.MISC);
	}

	@FunctionalInterface
	public interface Factory<T extends CustomRecipe> {
		T create(ResourceLocation id, CraftingBookCategory category);
	}
}
