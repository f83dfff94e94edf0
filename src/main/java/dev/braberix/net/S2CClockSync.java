package dev.braberix.net;

import dev.braberix.client.ClientClock;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Servidor → Cliente: pulso de sincronização da sessão.
 *
 *  Envia APENAS o instante do servidor ({@code serverNowMs}).
 *
 *  {@code arrivedAtMs} não vai pela rede: é preenchido por decode() com a hora REAL de
 *  chegada do pacote no cliente, e {@link ClientClock} recebe os dois valores. */
public record S2CClockSync(long serverNowMs, long arrivedAtMs) {
    /**
     * Server-side constructor: arrivedAtMs is 0 here because it is never encoded.
     */
    public S2CClockSync(long serverNowMs) { this(serverNowMs, 0L); }

    public static void encode(S2CClockSync m, FriendlyByteBuf b) {
        b.writeLong(m.serverNowMs);
    }

    public static S2CClockSync decode(FriendlyByteBuf b) {
        // Stamped while decoding on the network thread, before the work is queued for the main
        // thread, so queue delay is not counted as transit.
        return new S2CClockSync(b.readLong(), System.currentTimeMillis());
    }

    public static void handle(S2CClockSync m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientClock.onSync(m.serverNowMs, m.arrivedAtMs));
    }
}
