// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppedEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStoppedEvent extends Event {
	private final MinecraftServer server;

	public ServerStoppedEvent(MinecraftServer server) { this.server = server; }

	public MinecraftServer getServer() { return server; }
}
