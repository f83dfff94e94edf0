/*
 * Splits a playlist edit into parts whose summed item wire sizes stay near PART_BYTES and sends
 * each part as its own upload packet. Every part of one upload carries the same random id, its
 * index and the total part count, plus the edit's shuffle, repeat, slide and play settings. The
 * public overloads only pick the target: 0 for a position and channel, 1 for the player's MP3, 2
 * or 3 for the pendrive in the main or other hand.
 */
package dev.braberix.client;

import dev.braberix.net.C2SPlaylistUpload;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

/**
 * Envia listas ao servidor divididas em partes.
 */
public final class PlaylistUploader {
    /** Tamanho máximo aproximado de cada parte enviada. */
    private static final int PART_BYTES = 28_000;

    private PlaylistUploader() {}

    public static void send(BlockPos pos, String channel, MediaProgram.Edit edit) {
        send(pos, channel, edit, false);
    }

    public static void send(BlockPos pos, String channel, MediaProgram.Edit edit, boolean quiet) {
        send(pos, channel, edit, quiet, 0);
    }

    /** Envia a lista para o MP3 do jogador. */
    public static void sendMp3(MediaProgram.Edit edit, boolean quiet) {
        send(BlockPos.f_121853_, "", edit, quiet, 1);
    }

    /**
     * Envia a lista para o pendrive na mão indicada.
     */
    public static void sendPendrive(net.minecraft.world.InteractionHand hand, List<MediaItem> items) {
        send(BlockPos.f_121853_, "", new MediaProgram.Edit(items, false, RepeatMode.TODOS, 10), true,
                hand == net.minecraft.world.InteractionHand.MAIN_HAND ? 2 : 3);
    }

    private static void send(BlockPos pos, String channel, MediaProgram.Edit edit, boolean quiet, int target) {
        List<List<MediaItem>> parts = new ArrayList<>();
        List<MediaItem> cur = new ArrayList<>();
        int bytes = 0;
        for (MediaItem it : edit.items()) {
            int sz = it.wireSize();
            // A new part starts only once the current one has items, so an oversized item travels
            // alone. Example: sizes 20000 then 10000 sum to 30000, above 28000, so the second item
            // opens part two.
            if (!cur.isEmpty() && bytes + sz > PART_BYTES) {
                parts.add(cur);
                cur = new ArrayList<>();
                bytes = 0;
            }
            cur.add(it);
            bytes += sz;
        }
        // The last part is always added, so an empty list still sends one packet with zero items
        // and a total of 1.
        parts.add(cur);

        long id = ThreadLocalRandom.current().nextLong();
        for (int i = 0; i < parts.size(); i++) {
            CBNetwork.sendToServer(new C2SPlaylistUpload(pos, channel, id, i, parts.size(),
                    edit.shuffle(), edit.repeat(), edit.slideSeconds(), edit.playIndex(), quiet, target, parts.get(i)));
        }
    }
}
