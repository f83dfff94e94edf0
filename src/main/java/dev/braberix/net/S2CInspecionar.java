package dev.braberix.net;

import dev.braberix.client.mao.MaoEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: estado de INSPEÇÃO de uma entidade.
 *
 *  O handle() roda só no client e aplica no {@code MaoEstado}.
 *  A variação é limitada a 0..15 na leitura. */
public record S2CInspecionar(int entityId, boolean principal, int variacao) {

    public static void encode(S2CInspecionar m, FriendlyByteBuf b) {
        b.m_130130_(m.entityId);
        b.writeBoolean(m.principal);
        // Only the low 8 bits are written, so 300 goes out as 44.
        b.writeByte(m.variacao);
    }

    public static S2CInspecionar decode(FriendlyByteBuf b) {
        // The clamp runs after the signed read, so 20 or 44 becomes 15 and any negative byte
        // becomes 0.
        return new S2CInspecionar(b.m_130242_(), b.readBoolean(),
            Math.max(0, Math.min(15, b.readByte())));
    }

    public static void handle(S2CInspecionar m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> MaoEstado.inspecaoRemota(m.entityId, m.principal, m.variacao));
    }
}
