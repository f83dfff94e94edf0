// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

/** The local player's game mode as the server last told it. */
public class MultiPlayerGameMode {
	public GameType mode = GameType.SURVIVAL;

	public GameType m_105295_() { return mode; }
}
