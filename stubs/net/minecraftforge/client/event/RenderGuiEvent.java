// Stand-in for Forge's net.minecraftforge.client.event.RenderGuiEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderGuiEvent extends Event {
	/** Posted on the game bus before the HUD is drawn. */
	public static class Pre extends RenderGuiEvent {
	}
}
