// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.crafting;

/** Makes recipes of one kind; recipes name theirs through getSerializer. */
public interface RecipeSerializer<T extends Recipe<?>> {
}
