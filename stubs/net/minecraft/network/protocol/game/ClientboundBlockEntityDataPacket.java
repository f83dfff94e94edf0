// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: holds only what BrabeRix calls; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag, taken when the packet is made. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
	private final CompoundTag tag;

	private ClientboundBlockEntityDataPacket(CompoundTag tag) {
		this.tag = tag;
	}

	/** create: with the block entity's update tag */
	public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity be) {
		return new ClientboundBlockEntityDataPacket(be.m_5995_());
	}

	public CompoundTag getTag() { return tag; }
}
