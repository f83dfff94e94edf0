// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingContainer: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/** The slots of a crafting grid, row by row. */
public interface CraftingContainer extends Container {
}
