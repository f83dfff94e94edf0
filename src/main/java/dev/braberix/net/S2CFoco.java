package dev.braberix.net;

import dev.braberix.client.mao.MaoEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: estado de FOCO de uma entidade.
 *
 *  {@link #handle} roda só no client e aplica no {@code MaoEstado.focoRemoto}. */
public record S2CFoco(int entityId, boolean ativo, boolean principal) {

    public static void encode(S2CFoco m, FriendlyByteBuf b) {
        b.m_130130_(m.entityId);
        // Both values are booleans, so swapping their write or read order would silently swap
        // ativo and principal.
        b.writeBoolean(m.ativo);
        b.writeBoolean(m.principal);
    }

    public static S2CFoco decode(FriendlyByteBuf b) {
        // Reads follow encode order because Java evaluates arguments left to right.
        return new S2CFoco(b.m_130242_(), b.readBoolean(), b.readBoolean());
    }

    public static void handle(S2CFoco m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> MaoEstado.focoRemoto(m.entityId, m.ativo, m.principal));
    }
}
