// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColor: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** The tint of an item's layers, by tint index. */
@FunctionalInterface
public interface ItemColor {
	int m_92671_(ItemStack stack, int tint);
}
