/*
 * Delivers one piece of an uploaded file, named by its hash, with the offset it starts at, and
 * hands it with the sender to the server's FileStore.
 */
package dev.braberix.net;

import dev.braberix.server.FileStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A piece of a file being uploaded, starting at {@code offset}. */
public record C2SFileChunk(byte[] hash, long offset, byte[] data) {

    public static void encode(C2SFileChunk message, FriendlyByteBuf buf) {
        buf.m_130087_(message.hash);
        buf.m_130103_(message.offset);
        buf.m_130087_(message.data);
    }

    public static C2SFileChunk decode(FriendlyByteBuf buf) {
        // At most 32 hash bytes and 30720 data bytes are read, so an upload must be split into
        // chunks no larger than that.
        return new C2SFileChunk(buf.m_130101_(32),
                buf.m_130258_(), buf.m_130101_(30720));
    }

    public static void handle(C2SFileChunk message, Supplier<NetworkEvent.Context> ctx) {
        // As with acks, the packet is marked handled first, and no rate limit or screen permission
        // is checked.
        ctx.get().setPacketHandled(true);
        ServerPlayer p = ctx.get().getSender();
        if (p == null) {
            return;
        }
        FileStore.get(p.f_8924_).chunk(p, message.hash, message.offset, message.data);
    }
}
