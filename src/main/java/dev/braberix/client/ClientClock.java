package dev.braberix.client;

import dev.braberix.server.ServerClock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Relógio do servidor estimado no cliente: um offset sobre o relógio local, ajustado a cada
 * sincronização. No integrado usa o relógio do servidor direto.
 */
public final class ClientClock {
    /** Desvio a partir do qual uma amostra é tratada como salto. */
    private static final double JUMP_MS = 1500.0;

    private ClientClock() {}

    /**
     * volatile because serverNow and synced read these fields without the lock.
     */
    private static volatile boolean synced = false;
    private static volatile double offsetMs = 0.0;
    /** Amostras seguidas com salto para trás. */
    private static int lowStreak;

    /**
     * sample = server time + half ping − arrival time. Server 10000, ping 100 (half 50) and
     * arrival 9800 give 250, so the local clock is 250 ms behind. An arrival time of 0 or less
     * uses the current time.
     */
    public static synchronized void onSync(long serverNowMs, long arrivedAtMs) {
        double sample = serverNowMs + halfPing() - (arrivedAtMs > 0 ? arrivedAtMs : System.currentTimeMillis());
        double desvio = sample - offsetMs;
        if (!synced || desvio > JUMP_MS) {
            /* Primeira amostra ou salto para a frente: a amostra vira o offset. */
            offsetMs = sample;
            synced = true;
            lowStreak = 0;
        } else if (desvio >= 0) {
            // Small forward drift closes 70% of the gap and small backward drift closes 10%, so
            // the estimate moves forward quickly and back slowly.
            offsetMs += desvio * 0.7;
            lowStreak = 0;
        } else if (desvio < -JUMP_MS) {
            /* Salto para trás: só aceito na segunda amostra seguida. */
            if (++lowStreak >= 2) {
                offsetMs = sample;
                lowStreak = 0;
            }
        } else {
            offsetMs += desvio * 0.1;
            lowStreak = 0;
        }
    }

    public static long serverNow() {
        if (integrado()) {
            return ServerClock.now();
        }
        // A fractional offset is rounded to whole milliseconds.
        return System.currentTimeMillis() + Math.round(offsetMs);
    }

    public static boolean synced() {
        return synced || integrado();
    }

    public static synchronized void reset() {
        synced = false;
        offsetMs = 0;
        lowStreak = 0;
    }

    private static boolean integrado() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.m_91091_();
    }

    /** Metade do ping do jogador, com o ping limitado a 0..1000 ms. */
    private static double halfPing() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null || mc.f_91074_ == null) {
            return 0;
        }
        PlayerInfo info = mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
        return info == null ? 0 : Math.max(0, Math.min(1000, info.m_105330_())) / 2.0;
    }
}
