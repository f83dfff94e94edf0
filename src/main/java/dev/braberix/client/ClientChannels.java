package dev.braberix.client;

import dev.braberix.channel.Channel;
import dev.braberix.channel.Channels;
import dev.braberix.net.S2CChannelSync;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Client-side copy of the channel table, kept up to date by {@link S2CChannelSync}.
 */
public final class ClientChannels {
    private ClientChannels() {}

    /**
     * Insertion order is kept, so all() lists channels in arrival order. A PUT for an existing id
     * keeps its old place.
     */
    private static final Map<String, Channel> CHANNELS = new LinkedHashMap<>();
    /** Bumped on every change so readers can tell when the table was updated. */
    private static int version;

    /** Hook for {@code Channels}: lets shared code look up the client's channels. */
    public static void init() {
        Channels.clientLookup = ClientChannels::get;
    }

    public static void apply(S2CChannelSync m) {
        switch (m.op()) {
            case RESET -> CHANNELS.clear();
            case PUT -> {
                // Null data, or data that Channel.load turns into null, is ignored.
                Channel c = m.data() == null ? null : Channel.load(m.data());
                if (c != null) {
                    CHANNELS.put(c.id, c);
                }
            }
            case REMOVE -> CHANNELS.remove(m.id());
        }
        // Bumped for every message, including ones that changed nothing.
        version++;
    }

    @Nullable
    public static Channel get(String id) {
        return id == null ? null : CHANNELS.get(id);
    }

    public static Collection<Channel> all() {
        // Read-only live view: later changes show through it.
        return Collections.unmodifiableCollection(CHANNELS.values());
    }

    public static int version() {
        return version;
    }

    public static void reset() {
        CHANNELS.clear();
        version++;
    }
}
