// Stand-in for Forge's net.minecraftforge.event.TickEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Posted by the host on the game bus at the START and END of each tick or frame. */
public class TickEvent extends Event {
	public enum Phase { START, END }

	public final Phase phase;

	protected TickEvent(Phase phase) { this.phase = phase; }

	public static class ServerTickEvent extends TickEvent {
		private final MinecraftServer server;

		public ServerTickEvent(Phase phase, MinecraftServer server) {
			super(phase);
			this.server = server;
		}

		public MinecraftServer getServer() { return server; }
	}

	public static class ClientTickEvent extends TickEvent {
		public ClientTickEvent(Phase phase) { super(phase); }
	}

	/** Around each rendered frame; renderTickTime is the partial tick. */
	public static class RenderTickEvent extends TickEvent {
		public final float renderTickTime;

		public RenderTickEvent(Phase phase, float renderTickTime) {
			super(phase);
			this.renderTickTime = renderTickTime;
		}
	}
}
