// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
	/** Posted on the game bus when the client leaves the world. */
	public static class LoggingOut extends ClientPlayerNetworkEvent {
	}
}
