/*
 * Sets the sending player's portable-player speaker flag, range and fone value through
 * PortableManager.setMode, after the CONTROL rate check.
 */
package dev.braberix.net;

import dev.braberix.portable.PortableManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Modo do portátil: alto-falante, alcance e fone; o construtor curto usa {@code fone} = -1. */
public record C2SMp3Mode(boolean speaker, int range, int fone) {

    public C2SMp3Mode(boolean speaker, int range) {
        this(speaker, range, -1);
    }

    public static void encode(C2SMp3Mode m, FriendlyByteBuf b) {
        b.writeBoolean(m.speaker);
        b.m_130130_(m.range);
        // decode subtracts the same one, so fone -1 travels as 0 and fone 2 as 3, and both sides
        // must keep the offset.
        b.m_130130_(m.fone + 1); // -1 vira 0 no fio
    }

    public static C2SMp3Mode decode(FriendlyByteBuf b) {
        return new C2SMp3Mode(b.readBoolean(), b.m_130242_(), b.m_130242_() - 1);
    }

    public static void handle(C2SMp3Mode m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.CONTROL)) return;
        PortableManager.get(p.f_8924_).setMode(p, m.speaker, m.range, m.fone);
    }
}
