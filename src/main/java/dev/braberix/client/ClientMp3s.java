/*
 * Holds the MP3 state the server sends for each player, keyed by entity id, as View records
 * stamped with the local arrival time. put decodes the tag and, for the local player, passes it to
 * Mp3Keys.keepLocalVolume before storing. version rises on changes, so callers can compare it to
 * spot updates. mine selects the local player's view, and playing and tooltip match a stack's UUID
 * against that state's id.
 */
package dev.braberix.client;

import dev.braberix.item.Mp3Item;
import dev.braberix.portable.Mp3State;
import dev.braberix.screen.MediaProgram;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Estados dos MP3 vindos do servidor, um por jogador, indexados pelo id da entidade.
 */
public final class ClientMp3s {
    private ClientMp3s() {}

    /** {@code receivedAt}: instante local em que o estado chegou. */
    public record View(int entityId, Mp3State state, long receivedAt) {}

    private static final Map<Integer, View> VIEWS = new HashMap<>();
    /** Sobe a cada mudança no mapa. */
    private static int version;

    /** Guarda o estado recebido; para o próprio jogador, mantém o volume local. */
    public static void put(int entityId, CompoundTag tag) {
        Mp3State st = Mp3State.load(tag);
        // A tag that Mp3State.load cannot turn into a state is dropped, leaving any earlier view
        // and the version unchanged.
        if (st == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The check compares m_19879_ of f_91074_ with entityId; other players' states are stored
        // exactly as received.
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId) {
            Mp3Keys.keepLocalVolume(st);
        }
        VIEWS.put(entityId, new View(entityId, st, System.currentTimeMillis()));
        version++;
    }

    public static void remove(int entityId) {
        // version moves only when an entry really existed, so removing an unknown id is not
        // reported as a change.
        if (VIEWS.remove(entityId) != null) {
            version++;
        }
    }

    @Nullable
    public static View get(int entityId) {
        return VIEWS.get(entityId);
    }

    public static Collection<View> all() {
        return Collections.unmodifiableCollection(VIEWS.values());
    }

    /** Estado do próprio jogador, ou null. */
    @Nullable
    public static View mine() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : VIEWS.get(mc.f_91074_.m_19879_());
    }

    public static int version() {
        return version;
    }

    public static void reset() {
        VIEWS.clear();
        version++;
    }

    /** Predicate 'tocando': o stack é o MP3 do próprio jogador e há mídia tocando. */
    public static boolean playing(ItemStack stack) {
        View v = mine();
        UUID id = Mp3Item.id(stack);
        // A stack with no UUID, or one whose UUID differs from the local state's id, reads as not
        // playing.
        if (v == null || id == null || !id.equals(v.state().id)) {
            return false;
        }
        MediaProgram p = v.state().program;
        return p.hasMedia() && p.clock().playing();
    }

    /** Linhas do tooltip: música atual, posição na fila, modo e dicas de teclas. */
    public static void tooltip(ItemStack stack, List<Component> tooltip) {
        View v = mine();
        UUID id = Mp3Item.id(stack);
        if (v != null && id != null && id.equals(v.state().id)) {
            MediaProgram p = v.state().program;
            if (p.hasMedia()) {
                // With a blank title, host() supplies the URL's host part instead, or the whole
                // URL when it has no host.
                String t = p.currentTitle();
                tooltip.add(Component.m_237110_(
                                p.clock().playing() ? "braberix.mp3.playing" : "braberix.mp3.paused",
                                t.isBlank() ? host(p.currentUrl()) : t)
                        .m_130940_(ChatFormatting.GRAY));
                // index() is shown plus one; the first of five tracks reads 1 of 5.
                tooltip.add(Component.m_237110_("braberix.mp3.queue", p.index() + 1, p.size())
                        .m_130940_(ChatFormatting.DARK_GRAY));
            } else {
                tooltip.add(Component.m_237115_("braberix.mp3.empty").m_130940_(ChatFormatting.GRAY));
            }
            tooltip.add(Component.m_237115_(v.state().speaker
                            ? "braberix.mp3.mode_speaker" : "braberix.mp3.mode_phones")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            // For a stack that is not the local MP3, one without a UUID shows the new text and one
            // with a UUID shows idle.
            tooltip.add(Component.m_237115_(id == null ? "braberix.mp3.new" : "braberix.mp3.idle")
                    .m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237110_("braberix.mp3.hint", Mp3Keys.WHEEL.m_90863_())
                .m_130940_(ChatFormatting.DARK_GRAY));
        /* Teclas de volume, quando definidas. */
        net.minecraft.network.chat.Component[] vol = Mp3Keys.volumeKeyNames();
        // volumeKeyNames may return null, and then the volume hint line is left out.
        if (vol != null) {
            tooltip.add(Component.m_237110_("braberix.mp3.hint_volume", vol[0], vol[1])
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    private static String host(String url) {
        try {
            // URI.create throws on malformed or null input; that exception, like a missing host,
            // makes the method return the url unchanged.
            String h = java.net.URI.create(url).getHost();
            return h == null ? url : h;
        } catch (Exception e) {
            return url;
        }
    }
}
