package dev.braberix.server;

import dev.braberix.net.C2SPlaylistUpload;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** Reassembles split uploads on the server (state by player, not by block). */
public final class PlaylistUploads {
    /** Fragments older than this are discarded when the next packet
     * from the same player arrives. */
    private static final long EXPIRE_MS = 30_000L;
    private PlaylistUploads() {}

    /**
     * Upload state for one player. got has one slot per part, null until that part arrives.
     * received counts the filled slots. items is the running item total.
     */
    private static final class Pending {
        final long id;
        final int parts;
        final List<List<MediaItem>> got;
        final long createdAt = System.currentTimeMillis();
        int received;
        int items;

        Pending(long id, int parts) {
            this.id = id;
            this.parts = parts;
            got = new ArrayList<>(parts);
            for (int i = 0; i < parts; i++) got.add(null);
        }
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * Records a fragment. Returns the complete and concatenated list when it
     * receives the last one; null while it's waiting, or if it's invalid
     * (out-of-range index, too many items). New id = new upload (discards
     * the previous one).
     */
    @Nullable
    public static List<MediaItem> accept(ServerPlayer p, long id, int part, int parts,
                                         List<MediaItem> items) {
        // Accepts parts from 1 to 64 and part from 0 to parts-1. For example, parts=4 accepts
        // parts 0 to 3.
        if (parts < 1 || parts > C2SPlaylistUpload.MAX_PARTS || part < 0 || part >= parts) return null;
        UUID who = p.m_20148_();
        long now = System.currentTimeMillis();
        Pending pd = PENDING.get(who);
        // Starts over on a new id, a different part count, or state older than 30 s. The age runs
        // from the first fragment, not the latest. Earlier fragments are discarded.
        if (pd == null || pd.id != id || pd.parts != parts || now - pd.createdAt > EXPIRE_MS) {
            pd = new Pending(id, parts);
            PENDING.put(who, pd);
        }
        // A duplicate part is neither recounted nor replaced. It still reaches the completion
        // check below.
        if (pd.got.get(part) == null) {
            pd.items += items.size();
            // The 500 limit covers all parts together. Exceeding it drops the whole upload, so the
            // next fragment with the same id starts fresh.
            if (pd.items > MediaProgram.MAX_ITEMS) {
                PENDING.remove(who);
                return null; // too many items: discard everything and wait for next attempt
            }
            // Stores an immutable copy, so later changes to the caller's list don't reach the
            // upload.
            pd.got.set(part, List.copyOf(items));
            pd.received++;
        }
        if (pd.received < pd.parts) return null;
        PENDING.remove(who);
        // Chunks join in part-index order, whatever order they arrived in.
        List<MediaItem> all = new ArrayList<>(pd.items);
        for (List<MediaItem> chunk : pd.got) all.addAll(chunk);
        return all;
    }

    /** Logout: discards any residual upload. */
    public static void forget(ServerPlayer p) {
        PENDING.remove(p.m_20148_());
    }
}
