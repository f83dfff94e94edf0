package dev.braberix.net;

import dev.braberix.block.Controles;
import dev.braberix.security.Permissions;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

/**
 * Um giro numa roda (volume ou sintonia), vindo da tela de controles.
 *
 * <p>Passa por {@link ServerGuard#run} igual aos outros pacotes, exigindo {@code VIEW}.</p>
 */
public record C2SBotao(BlockPos pos, int peca, int giro) {

    public static void encode(C2SBotao message, FriendlyByteBuf buf) {
        buf.m_130064_(message.pos);
        // peca and giro each travel as one signed byte, so only -128..127 survive the trip.
        buf.writeByte(message.peca);
        buf.writeByte(message.giro);
    }

    public static C2SBotao decode(FriendlyByteBuf buf) {
        return new C2SBotao(buf.m_130135_(), buf.readByte(), buf.readByte());
    }

    public static void handle(C2SBotao message, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        Controles.Part[] pecas = Controles.Part.values();
        // Bad part indexes, parts that don't gira, and zero turns are dropped before the guard
        // runs, so they never count against the rate limit.
        if (p == null || message.peca < 0 || message.peca >= pecas.length
                || !pecas[message.peca].gira() || message.giro == 0) {
            return;
        }
        // Com algo na mao principal, o clique nao vale como botao.
        if (!p.m_21205_().m_41619_()) {
            return;
        }
        int giro = Mth.m_14045_(message.giro, -10, 10);
        ServerGuard.run(p, message.pos, Permissions.Need.VIEW, ServerGuard.Rate.CONTROL, be -> {
            // Screen types without controls ignore the press even when the guard passes.
            if (Controles.temControles(be.type())) {
                Controles.press(p, be, pecas[message.peca], giro);
            }
        });
    }
}
