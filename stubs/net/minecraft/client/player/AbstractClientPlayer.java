// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
	protected AbstractClientPlayer(ClientLevel level, BlockPos pos, float yaw, GameProfile profile) {
		super(level, pos, yaw, profile);
	}

	/** The arm model of the skin: no skins are loaded, so the default wide one. */
	public String m_108564_() { return "default"; }
}
