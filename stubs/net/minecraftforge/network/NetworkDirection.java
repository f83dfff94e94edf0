// Stand-in for Forge's net.minecraftforge.network.NetworkDirection: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.network;

/** Which way a message travels. */
public enum NetworkDirection {
	PLAY_TO_SERVER, PLAY_TO_CLIENT
}
