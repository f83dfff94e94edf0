// Stand-in for Forge's net.minecraftforge.client.event.ScreenEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
	/** Posted on the game bus before a screen opens; cancelling keeps the current one. */
	public static class Opening extends ScreenEvent {
	}
}
