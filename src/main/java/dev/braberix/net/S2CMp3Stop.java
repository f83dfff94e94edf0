/*
 * Tells a client to drop the MP3 player state it holds for one entity. Only the entity id is sent,
 * and the handler removes that entry through ClientMp3s.remove.
 */
package dev.braberix.net;

import dev.braberix.client.ClientMp3s;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: remove o estado do tocador de MP3 de uma entidade. */
public record S2CMp3Stop(int entityId) {

    public static void encode(S2CMp3Stop m, FriendlyByteBuf b) {
        b.m_130130_(m.entityId);
    }

    public static S2CMp3Stop decode(FriendlyByteBuf b) {
        return new S2CMp3Stop(b.m_130242_());
    }

    public static void handle(S2CMp3Stop m, Supplier<NetworkEvent.Context> ctx) {
        // The inner lambda runs only on the physical client, so ClientMp3s is never touched on a
        // dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMp3s.remove(m.entityId));
    }
}
