// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player on the server: its server, game mode and permission level. */
public class ServerPlayer extends Player {
	public final MinecraftServer f_8924_;
	public final ServerPlayerGameMode f_8941_;
	/** Host: the op level (0 none, 2 commands, 4 owner). */
	public int permissionLevel;
	private boolean disconnected;

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, BlockPos.f_121853_, 0, profile);
		this.f_8924_ = server;
		this.f_8941_ = new ServerPlayerGameMode(this);
	}

	public ServerLevel m_284548_() {
		return (ServerLevel) m_9236_();
	}

	@Override
	public boolean m_5833_() {
		return f_8941_.m_9290_() == GameType.SPECTATOR;
	}

	@Override
	public boolean m_7500_() {
		return f_8941_.m_9290_() == GameType.CREATIVE;
	}

	@Override
	public boolean m_20310_(int level) {
		return permissionLevel >= level;
	}

	public boolean m_9232_() {
		return disconnected;
	}

	/** Host: the connection closed. */
	public void disconnect() {
		disconnected = true;
	}
}
