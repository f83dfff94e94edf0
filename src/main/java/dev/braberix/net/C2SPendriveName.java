/*
 * Renames the pendrive in the named hand by passing the hand and the new name to
 * PendriveActions.rename, after an EDIT rate check; no block position or block permission is
 * involved.
 */
package dev.braberix.net;

import dev.braberix.server.PendriveActions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

/** Renomeia o pendrive na mão indicada. */
public record C2SPendriveName(InteractionHand hand, String name) {

    public static void encode(C2SPendriveName m, FriendlyByteBuf b) {
        b.m_130068_(m.hand);
        // The 64-character limit is shared with decode, and the two must match.
        b.m_130072_(m.name, 64);
    }

    public static C2SPendriveName decode(FriendlyByteBuf b) {
        return new C2SPendriveName(b.m_130066_(InteractionHand.class), b.m_130136_(64));
    }

    public static void handle(C2SPendriveName m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.EDIT)) return;
        PendriveActions.rename(p, m.hand, m.name);
    }
}
