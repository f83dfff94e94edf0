// Stand-in for Minecraft's net.minecraft.world.item.crafting.CustomRecipe: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A crafting recipe made in code. The mod writes its match and result on the crafting grid
 * (matches/assemble); the container forms that the host calls hand the grid on to them, and a
 * recipe may override those too.
 */
public abstract class CustomRecipe implements Recipe<Container> {
	public CustomRecipe(ResourceLocation id, CraftingBookCategory category) {
	}

	public abstract boolean matches(CraftingContainer grid, Level level);

	public abstract ItemStack assemble(CraftingContainer grid, RegistryAccess access);

	@Override
	public boolean m_5818_(Container container, Level level) {
		return container instanceof CraftingContainer grid && matches(grid, level);
	}

	@Override
	public ItemStack m_5874_(Container container, RegistryAccess access) {
		return container instanceof CraftingContainer grid ? assemble(grid, access) : ItemStack.f_41583_;
	}
}
