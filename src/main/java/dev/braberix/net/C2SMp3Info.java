/*
 * Passes the client's reported duration for portable media, keyed by a UUID and a serial, to
 * PortableManager.reportDuration for the sender, after an INFO rate check.
 */
package dev.braberix.net;

import dev.braberix.portable.PortableManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SMp3Info(UUID id, int serial, long durationMs) {

    public static void encode(C2SMp3Info m, FriendlyByteBuf b) {
        // The write order here (id, serial, duration) is the order decode reads them in, so
        // changing one without the other misreads the buffer.
        b.m_130077_(m.id);
        b.m_130130_(m.serial);
        b.m_130103_(m.durationMs);
    }

    public static C2SMp3Info decode(FriendlyByteBuf b) {
        return new C2SMp3Info(b.m_130259_(), b.m_130242_(), b.m_130258_());
    }

    public static void handle(C2SMp3Info m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.INFO)) return;
        // o cliente informa a duração da mídia do portátil
        PortableManager.get(p.f_8924_).reportDuration(p, m.id, m.serial, m.durationMs);
    }
}
