package dev.braberix.channel;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Acesso aos canais de forma neutra de lado.
 */
public final class Channels {

    private Channels() {}

    /**
     * Busca do lado do cliente; por padrão devolve nulo.
     */
    public static volatile Function<String, Channel> clientLookup = id -> null;

    /** Resolve um id de canal neste nível, qualquer que seja o lado. */
    @Nullable
    public static Channel find(@Nullable Level level, String id) {
        if (level == null || id == null || id.isEmpty()) return null;
        // A server level reads the registry directly. Any other level goes through clientLookup.
        if (level instanceof ServerLevel sl) {
            return ChannelManager.get(sl.m_7654_()).get(id);
        }
        return clientLookup.apply(id);
    }
}
