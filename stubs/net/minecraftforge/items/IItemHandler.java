// Stand-in for Forge's net.minecraftforge.items.IItemHandler: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items (another mod's equipment slots reach BrabeRix as one). */
public interface IItemHandler {
	int getSlots();

	ItemStack getStackInSlot(int slot);
}
