/*
 * Reports to the server how many bytes of a file, named by its hash, the client has received, and
 * passes that count with the sender to the server's FileStore.
 */
package dev.braberix.net;

import dev.braberix.server.FileStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The client confirms how many bytes of a file it has received from the server. */
public record C2SFileAck(byte[] hash, long received) {

    public static void encode(C2SFileAck message, FriendlyByteBuf buf) {
        buf.m_130087_(message.hash);
        buf.m_130103_(message.received);
    }

    public static C2SFileAck decode(FriendlyByteBuf buf) {
        return new C2SFileAck(buf.m_130101_(32), buf.m_130258_());
    }

    public static void handle(C2SFileAck message, Supplier<NetworkEvent.Context> ctx) {
        // Marked handled before the null-sender check, so a packet with no sender still counts as
        // handled; no rate limit or permission is checked.
        ctx.get().setPacketHandled(true);
        ServerPlayer p = ctx.get().getSender();
        if (p == null) {
            return;
        }
        FileStore.get(p.f_8924_).ack(p, message.hash, message.received);
    }
}
