// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

/** Where an item is being drawn. */
public enum ItemDisplayContext {
	NONE, HEAD, GUI, FIXED
}
