// Stand-in for Minecraft's net.minecraft.world.item.DyeItem: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

public class DyeItem extends Item {
	private final DyeColor color;

	public DyeItem(DyeColor color, Item.Properties properties) {
		super(properties);
		this.color = color;
	}

	public DyeColor m_41089_() {
		return color;
	}
}
