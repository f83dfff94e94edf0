package dev.braberix.net;

import dev.braberix.server.FileStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client offers a file: hash + extension + size + original file name.
 * No file bytes travel here.
 */
public record C2SFileOffer(byte[] hash, String ext, long size, String name) {

    public static final int MAX_NAME = 120;

    public static void encode(C2SFileOffer message, FriendlyByteBuf buf) {
        buf.m_130087_(message.hash);
        // ext is not cut here, so an extension longer than 8 characters does not fit the limit
        // decode reads with.
        buf.m_130072_(message.ext, 8);
        buf.m_130103_(message.size);
        // The name is cut to MAX_NAME characters before writing, so any original file name fits
        // the limit decode reads with.
        buf.m_130072_(message.name.length() > MAX_NAME
                ? message.name.substring(0, MAX_NAME) : message.name, MAX_NAME);
    }

    public static C2SFileOffer decode(FriendlyByteBuf buf) {
        return new C2SFileOffer(buf.m_130101_(32),
                buf.m_130136_(8), buf.m_130258_(), buf.m_130136_(MAX_NAME));
    }

    public static void handle(C2SFileOffer message, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // An offer names no block, so only the UPLOAD rate limit applies and no screen permission is
        // checked.
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.UPLOAD)) {
            return;
        }
        FileStore.get(p.f_8924_).offer(p, message.hash, message.ext, message.size, message.name);
    }
}
