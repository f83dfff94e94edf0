// Stand-in for Minecraft's net.minecraft.world.level.ItemLike: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
	Item m_5456_();
}
