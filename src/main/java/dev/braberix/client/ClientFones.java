/*
 * Tracks a Fone record per entity id. set with usando true stores or replaces it, and false
 * removes it. de returns null for an id with no record, and limpar empties the whole map.
 */
package dev.braberix.client;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Fones em uso no cliente, por id de entidade.
 */
public final class ClientFones {
    private ClientFones() {}

    public record Fone(boolean preto, int estilo) {}

    private static final Map<Integer, Fone> FONES = new HashMap<>();

    public static void set(int entityId, boolean usando, boolean preto, int estilo) {
        if (usando) {
            FONES.put(entityId, new Fone(preto, estilo));
        } else {
            FONES.remove(entityId);
        }
    }

    @Nullable
    public static Fone de(int entityId) {
        return FONES.get(entityId);
    }

    /** Esvazia o mapa inteiro (logout). */
    public static void limpar() {
        FONES.clear();
    }
}
