// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Player events the host posts on the game bus, on the server side. */
public class PlayerEvent extends Event {
	private final Player player;

	public PlayerEvent(Player player) { this.player = player; }

	public Player getEntity() { return player; }

	public static class PlayerLoggedInEvent extends PlayerEvent {
		public PlayerLoggedInEvent(Player player) { super(player); }
	}

	public static class PlayerLoggedOutEvent extends PlayerEvent {
		public PlayerLoggedOutEvent(Player player) { super(player); }
	}

	public static class PlayerRespawnEvent extends PlayerEvent {
		public PlayerRespawnEvent(Player player) { super(player); }
	}

	public static class PlayerChangedDimensionEvent extends PlayerEvent {
		public PlayerChangedDimensionEvent(Player player) { super(player); }
	}

	/** The player starts seeing the target, whose state it must now be sent. */
	public static class StartTracking extends PlayerEvent {
		private final Entity target;

		public StartTracking(Player player, Entity target) {
			super(player);
			this.target = target;
		}

		public Entity getTarget() { return target; }
	}
}
