/*
 * Sends one entity's whole MP3 player state as an NBT tag. decode reads the id and then the tag,
 * and handle stores the pair with ClientMp3s.put on the client.
 */
package dev.braberix.net;

import dev.braberix.client.ClientMp3s;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: estado do tocador de MP3 de uma entidade mudou.
 *  Um estado ausente chega como tag vazia. */
public record S2CMp3Sync(int entityId, CompoundTag state) {

    public static void encode(S2CMp3Sync m, FriendlyByteBuf b) {
        b.m_130130_(m.entityId);
        b.m_130079_(m.state);
    }

    public static S2CMp3Sync decode(FriendlyByteBuf b) {
        int id = b.m_130242_();
        CompoundTag t = b.m_130260_();
        // A null tag from the buffer is replaced by an empty one, so put never receives null; on
        // the client, an empty state and a missing one look the same.
        return new S2CMp3Sync(id, t == null ? new CompoundTag() : t);
    }

    public static void handle(S2CMp3Sync m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMp3s.put(m.entityId, m.state));
    }
}
