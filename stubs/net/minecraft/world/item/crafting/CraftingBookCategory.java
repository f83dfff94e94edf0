// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.crafting;

/** The recipe book tab a crafting recipe shows under. */
public enum CraftingBookCategory {
	MISC
}
