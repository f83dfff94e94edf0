/*
 * Relays a request to play the inspect animation with a variation number. The server rate-limits
 * the request through ServerGuard and checks the item in the named hand with Inspecionavel.pode.
 * It then sends S2CInspecionar to everyone tracking the sender. encode and decode must keep the
 * same field order.
 */
package dev.braberix.net;

import dev.braberix.item.Inspecionavel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record C2SInspecionar(boolean principal, int variacao) {

    public static void encode(C2SInspecionar m, FriendlyByteBuf b) {
        b.writeBoolean(m.principal);
        b.writeByte(m.variacao);
    }

    public static C2SInspecionar decode(FriendlyByteBuf b) {
        // The variation is written as one byte and clamped to 0..15 on read, so a byte of 20
        // becomes 15 and a byte of -3 becomes 0.
        return new C2SInspecionar(b.readBoolean(), Math.max(0, Math.min(15, b.readByte())));
    }

    public static void handle(C2SInspecionar m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.INFO)) return;
        // o servidor confere o item: só se inspeciona o que está na mão indicada
        if (!Inspecionavel.pode(p.m_21120_(
                m.principal ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND))) return;
        CBNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> p),
                new S2CInspecionar(p.m_19879_(), m.principal, m.variacao));
    }
}
