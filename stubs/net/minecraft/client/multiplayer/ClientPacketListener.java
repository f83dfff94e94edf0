// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;

/** The client's connection: here only the tab list, which the host fills. */
public class ClientPacketListener {
	public final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

	@Nullable
	public PlayerInfo m_104949_(UUID id) { return players.get(id); }
}
