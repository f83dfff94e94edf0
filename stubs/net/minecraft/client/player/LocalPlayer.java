// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** The player this client plays. */
public class LocalPlayer extends AbstractClientPlayer {
	/** View lag of the hand: current and previous yaw and pitch the hand trails behind. */
	public float f_108585_, f_108586_, f_108587_, f_108588_;

	public LocalPlayer(ClientLevel level, BlockPos pos, float yaw, GameProfile profile) {
		super(level, pos, yaw, profile);
	}
}
