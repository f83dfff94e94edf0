package dev.braberix.net;

import dev.braberix.client.ClientPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Envia ao cliente a política de «Mídia» do servidor, só para exibição em
 * {@code ClientPolicy}.
 *
 * Limitamos a 512 entradas p/ evitar pacote gigante; cada entrada tem no
 * máximo 255 chars.
 */
public record S2CPolicySync(boolean enabled, List<String> entries, int files, long maxFileBytes) {
    /**
     * Caps what encode sends and what decode will accept, so neither side builds a list of more
     * than 512 entries.
     */
    private static final int MAX_ENTRIES = 512;

    public static void encode(S2CPolicySync msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
        // Entries past the first 512 are dropped without notice, so the client can show a shorter
        // list than the server holds.
        int n = Math.min(MAX_ENTRIES, msg.entries.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(msg.entries.get(i), 255);
        }
        // resumo do que o servidor aceita para arquivos (provedor + limite)
        buf.writeByte(msg.files);
        // files travels as one byte: only its low 8 bits arrive, and values above 127 read back
        // negative.
        buf.m_130103_(msg.maxFileBytes);
    }

    public static S2CPolicySync decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        // The count from the wire is capped before allocating. The read order must match encode
        // field for field.
        int n = Math.min(MAX_ENTRIES, buf.m_130242_());
        List<String> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) entries.add(buf.m_130136_(255));
        return new S2CPolicySync(enabled, entries, buf.readByte(), buf.m_130258_());
    }

    public static void handle(S2CPolicySync msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPolicy.update(msg.enabled, msg.entries, msg.files, msg.maxFileBytes));
    }
}
