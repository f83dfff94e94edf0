// Stand-in for Minecraft's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** The serializer of a recipe that carries only its id and book category. */
public class SimpleCraftingRecipeSerializer<T extends CustomRecipe> implements RecipeSerializer<T> {
	private final Factory<T> factory;

	public SimpleCraftingRecipeSerializer(Factory<T> factory) {
		this.factory = factory;
	}

	/** Host use: the recipe with this id, as a data pack entry naming this serializer makes it. */
	public T create(ResourceLocation id, CraftingBookCategory category) {
		return factory.create(id, category);
	}

	@FunctionalInterface
	public interface Factory<T extends CustomRecipe> {
		T create(ResourceLocation id, CraftingBookCategory category);
	}
}
