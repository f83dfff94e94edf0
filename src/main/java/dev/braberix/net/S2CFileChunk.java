package dev.braberix.net;

import dev.braberix.client.files.ClientFiles;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → Cliente: pedaço de arquivo.
 *
 * O hash tem no máximo 32 bytes e cada pedaço no máximo 30 KB.
 */
public record S2CFileChunk(byte[] hash, long offset, long total, byte[] data) {

    public static void encode(S2CFileChunk m, FriendlyByteBuf b) {
        b.m_130087_(m.hash);
        b.m_130103_(m.offset);
        b.m_130103_(m.total);
        b.m_130087_(m.data);
    }

    /**
     * Java evaluates arguments left to right, so the reads follow the encode order: hash up to 32,
     * offset, total, then data up to 30720, which is 30 × 1024.
     */
    public static S2CFileChunk decode(FriendlyByteBuf b) {
        return new S2CFileChunk(
            b.m_130101_(32),
            b.m_130258_(),
            b.m_130258_(),
            b.m_130101_(30720)
        );
    }

    public static void handle(S2CFileChunk m, Supplier<NetworkEvent.Context> ctx) {
        // Handler em thread de rede — pedaços chegam em rajada.
        ctx.get().setPacketHandled(true);
        // onChunk runs on the network thread too, not on the client main thread.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientFiles.onChunk(m));
    }
}
