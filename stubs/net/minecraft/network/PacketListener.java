// Stand-in for Minecraft's net.minecraft.network.PacketListener: holds only what BrabeRix calls; not the real class.
package net.minecraft.network;

public interface PacketListener {
}
