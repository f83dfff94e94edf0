// Stand-in for Forge's net.minecraftforge.client.gui.overlay.IGuiOverlay: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

/** One layer of the HUD, drawn each frame at the GUI's scaled size. */
@FunctionalInterface
public interface IGuiOverlay {
	void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height);
}
