package dev.braberix.net;

import dev.braberix.server.FileStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player's request about a file.
 *
 * <p>{@link #GET} asks for the file, {@link #STOP} stops sending it, and
 * {@link #CANCEL_UPLOAD} cancels the player's own upload of it.</p>
 */
public record C2SFileRequest(byte[] hash, String ext, int op) {

    /**
     * These values travel as one signed byte and must match on both sides.
     */
    public static final int GET = 0;
    public static final int STOP = 1;
    public static final int CANCEL_UPLOAD = 2;

    public static void encode(C2SFileRequest message, FriendlyByteBuf buf) {
        buf.m_130087_(message.hash);
        buf.m_130072_(message.ext, 8);
        buf.writeByte(message.op);
    }

    public static C2SFileRequest decode(FriendlyByteBuf buf) {
        return new C2SFileRequest(buf.m_130101_(32),
                buf.m_130136_(8), buf.readByte());
    }

    public static void handle(C2SFileRequest message, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // Requests use the INFO rate limit, which is separate from the UPLOAD limit that offers use.
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.INFO)) {
            return;
        }
        FileStore store = FileStore.get(p.f_8924_);
        switch (message.op) {
            case GET -> store.request(p, message.hash, message.ext);
            case STOP -> store.stop(p, message.hash);
            case CANCEL_UPLOAD -> store.cancelUpload(p, message.hash);
            // An unknown op is ignored and sends no reply.
            default -> { }
        }
    }
}
