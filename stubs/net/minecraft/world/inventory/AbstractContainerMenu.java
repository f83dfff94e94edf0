// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** An open inventory screen's server side; it holds the stack on the cursor. */
public abstract class AbstractContainerMenu {
	private ItemStack carried = ItemStack.f_41583_;

	public ItemStack m_142621_() {
		return carried;
	}

	public void setCarried(ItemStack stack) {
		carried = stack;
	}
}
