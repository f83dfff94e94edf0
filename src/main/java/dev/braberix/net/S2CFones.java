/*
 * Tells a client whether an entity is using headphones, along with the preto flag and an estilo
 * number. encode writes the entity id, the two flags and estilo as one byte, decode reads them in
 * the same order, and handle passes them to ClientFones.set.
 */
package dev.braberix.net;

import dev.braberix.client.ClientFones;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: estado dos fones de ouvido de uma entidade.
 *
 *  O handle() aplica no cliente ({@code ClientFones}). */
public record S2CFones(int entityId, boolean usando, boolean preto, int estilo) {

    public static void encode(S2CFones m, FriendlyByteBuf b) {
        b.m_130130_(m.entityId);
        b.writeBoolean(m.usando);
        b.writeBoolean(m.preto);
        // Only the low 8 bits of estilo are sent and readByte sign-extends them, so the value
        // arrives unchanged only within -128..127; for example, 200 comes back as -56.
        b.writeByte(m.estilo);
    }

    public static S2CFones decode(FriendlyByteBuf b) {
        return new S2CFones(b.m_130242_(), b.readBoolean(), b.readBoolean(), b.readByte());
    }

    public static void handle(S2CFones m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> ClientFones.set(m.entityId, m.usando, m.preto, m.estilo));
    }
}
