// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.Gui;

/** The HUD as Forge builds it from overlays; it is what overlays are drawn with. */
public class ForgeGui extends Gui {
}
