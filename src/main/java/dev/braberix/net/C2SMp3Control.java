/*
 * Forwards a portable-player control action and its numeric argument to PortableManager.control
 * for the sending player, after the CONTROL rate check.
 */
package dev.braberix.net;

import dev.braberix.portable.PortableManager;
import dev.braberix.screen.ControlAction;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Controles do player portátil. */
public record C2SMp3Control(ControlAction action, long value) {

    public static void encode(C2SMp3Control m, FriendlyByteBuf b) {
        // The action travels as its enum ordinal in one byte, so ControlAction must keep the same
        // constant order on both sides for byIndex to map it back.
        b.writeByte(m.action.ordinal());
        b.m_130103_(m.value);
    }

    public static C2SMp3Control decode(FriendlyByteBuf b) {
        return new C2SMp3Control(ControlAction.byIndex(b.readByte()), b.m_130258_());
    }

    public static void handle(C2SMp3Control m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p == null || !ServerGuard.rateOk(p, ServerGuard.Rate.CONTROL)) return;
        PortableManager.get(p.f_8924_).control(p, m.action, m.value);
    }
}
