// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

/** Where an item is being drawn. */
public enum ItemDisplayContext {
	NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI, GROUND, FIXED
}
