/*
 * Reports one step of a file transfer to the client, tagged with the file's hash, a Kind, a number
 * and a key. It is registered for the network thread, so handle marks the packet handled itself
 * and then calls ClientFiles.onStatus.
 */
package dev.braberix.net;

import dev.braberix.client.files.ClientFiles;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → Cliente: status de uma transferência de arquivo
 * (HAVE, SEND, ACK, DONE, FAILED, MISSING), com um valor numérico e uma chave.
 */
public record S2CFileStatus(byte[] hash, Kind kind, long value, String key) {

    /**
     * Kind is written and read through Kind.class, so both sides must have these constants in the
     * same form.
     */
    public enum Kind { HAVE, SEND, ACK, DONE, FAILED, MISSING }

    public static void encode(S2CFileStatus m, FriendlyByteBuf b) {
        b.m_130087_(m.hash);
        b.m_130068_(m.kind);
        b.m_130103_(m.value);
        b.m_130072_(m.key, 96);
    }

    public static S2CFileStatus decode(FriendlyByteBuf b) {
        // Fields are read in exactly the order encode wrote them: hash, kind, value, then key with
        // the same 96.
        return new S2CFileStatus(
            b.m_130101_(32),
            b.m_130066_(Kind.class),
            b.m_130258_(),
            b.m_130136_(96)
        );
    }

    public static void handle(S2CFileStatus m, Supplier<NetworkEvent.Context> ctx) {
        // Without this line, a network-thread packet would stay unhandled. The ClientFiles call
        // then runs right here on the receiving thread, not on the client's main thread.
        ctx.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientFiles.onStatus(m));
    }
}
