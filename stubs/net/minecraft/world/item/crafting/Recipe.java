// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
	/** Whether the container's items make this recipe. */
	boolean m_5818_(C container, Level level);

	/** The result for the container's items. */
	ItemStack m_5874_(C container, RegistryAccess access);

	boolean m_8004_(int width, int height);

	RecipeSerializer<?> m_7707_();
}
