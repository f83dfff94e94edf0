// Stand-in for Minecraft's net.minecraft.world.Container: holds only what BrabeRix calls; not the real class.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered slots of item stacks. */
public interface Container {
	int m_6643_();

	ItemStack m_8020_(int slot);
}
