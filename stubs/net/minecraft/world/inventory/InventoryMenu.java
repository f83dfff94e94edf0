// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

/** The player's own inventory screen. */
public class InventoryMenu extends AbstractContainerMenu {
	/** The block texture atlas. */
	public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
}
