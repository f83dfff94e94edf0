package dev.braberix.net;

import dev.braberix.client.ClientPackets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: abre o painel de edição do bloco em {@code pos}. */
public record S2COpenEditor(
    BlockPos pos,
    int permissions,                 // permissões, enviadas como um byte
    boolean viaRemote                // true = aberto por controle remoto
) {
    public static void encode(S2COpenEditor m, FriendlyByteBuf b) {
        b.m_130064_(m.pos);
        // permissions is cut to its low 8 bits and read back signed. 0x7F stays 127, but a value
        // with bit 7 set, such as 0x80, arrives as -128.
        b.writeByte(m.permissions);
        b.writeBoolean(m.viaRemote);
    }

    public static S2COpenEditor decode(FriendlyByteBuf b) {
        // Arguments are read left to right, matching the write order above.
        return new S2COpenEditor(b.m_130135_(), b.readByte(), b.readBoolean());
    }

    public static void handle(S2COpenEditor m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPackets.openEditor(m));
    }
}
