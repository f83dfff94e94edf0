// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Names the entity to add; the stand-in's client never receives it. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
	public ClientboundAddEntityPacket(Entity entity) {}
}
