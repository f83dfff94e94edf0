// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** The players on the server, in join order. */
public class PlayerList {
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	public List<ServerPlayer> m_11314_() {
		return players;
	}

	/** The player with this name (any case), or null. */
	@Nullable
	public ServerPlayer m_11255_(String name) {
		for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
		return null;
	}

	/** Host: a player joined; it also joins its level. */
	public void add(ServerPlayer player) {
		players.add(player);
		player.m_9236_().addEntity(player);
	}

	/** Host: a player left; it leaves its level and counts as disconnected. */
	public void remove(ServerPlayer player) {
		players.remove(player);
		player.m_9236_().removeEntity(player);
		player.disconnect();
	}
}
