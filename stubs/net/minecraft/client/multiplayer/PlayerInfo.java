// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.multiplayer;

/** A player on the tab list, with the round trip the server measured. */
public class PlayerInfo {
	public int latency;

	public int m_105330_() { return latency; }
}
