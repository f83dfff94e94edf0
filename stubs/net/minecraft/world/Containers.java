// Stand-in for Minecraft's net.minecraft.world.Containers: holds only what BrabeRix calls; not the real class.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
	/** Drops the whole stack into the level at x, y, z (kept in the level's drops); the stack is left empty. */
	public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
		if (stack.m_41619_()) return;
		level.drops.add(new Level.DroppedItem(x, y, z, stack.m_41777_()));
		stack.m_41774_(stack.m_41613_());
	}
}
