// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

/** The in-game HUD: only the action-bar message, kept for the host to show. */
public class Gui {
	@Nullable public Component overlayMessage;

	public void m_93063_(Component message, boolean animate) {
		overlayMessage = message;
	}
}
