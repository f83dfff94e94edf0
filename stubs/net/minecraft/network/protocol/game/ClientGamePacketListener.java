// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
