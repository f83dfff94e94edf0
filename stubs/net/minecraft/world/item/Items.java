// Stand-in for Minecraft's net.minecraft.world.item.Items: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

/** The vanilla items the host needs: air (the item of an empty stack) and the sixteen dyes. */
public final class Items {
	public static final Item AIR = new BlockItem(Blocks.f_50016_, new Item.Properties());
	public static final DyeItem WHITE_DYE = dye(DyeColor.WHITE), ORANGE_DYE = dye(DyeColor.ORANGE), MAGENTA_DYE = dye(DyeColor.MAGENTA),
			LIGHT_BLUE_DYE = dye(DyeColor.LIGHT_BLUE), YELLOW_DYE = dye(DyeColor.YELLOW), LIME_DYE = dye(DyeColor.LIME),
			PINK_DYE = dye(DyeColor.PINK), GRAY_DYE = dye(DyeColor.GRAY), LIGHT_GRAY_DYE = dye(DyeColor.LIGHT_GRAY),
			CYAN_DYE = dye(DyeColor.CYAN), PURPLE_DYE = dye(DyeColor.PURPLE), BLUE_DYE = dye(DyeColor.BLUE),
			BROWN_DYE = dye(DyeColor.BROWN), GREEN_DYE = dye(DyeColor.GREEN), RED_DYE = dye(DyeColor.RED), BLACK_DYE = dye(DyeColor.BLACK);

	private static DyeItem dye(DyeColor color) {
		return new DyeItem(color, new Item.Properties());
	}
}
