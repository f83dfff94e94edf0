// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
