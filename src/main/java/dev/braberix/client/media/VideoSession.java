package dev.braberix.client.media;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;
import dev.braberix.client.render.CBRenderTypes;
import dev.braberix.client.render.VideoTexture;
import dev.braberix.client.vlc.LibVlc;
import dev.braberix.client.vlc.VlcPlayer;
import dev.braberix.config.CBConfig;
import dev.braberix.screen.MediaProgram;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side playback: VLC player + GPU texture + sync controller. The server clock remains
 * the only authority.
 */
public final class VideoSession {

    /**
     * Each session gets its own texture id, so two sessions never register the same location.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final long OPEN_TIMEOUT_MS = 25_000;
    private static final long JUMP_MS = 900;
    // The sync diagnosis only prints under -Dbraberix.debugvlc=true.
    private static final boolean DEBUG = Boolean.getBoolean("braberix.debugvlc");

    final VlcPlayer player;
    @Nullable final VideoTexture texture;
    @Nullable final ResourceLocation textureId;
    final boolean video;
    /** Loop flag at open, so the tick notices a change of {@code loopsCurrent}. */
    final boolean loopAtOpen;
    /** Adopted from an already-open player: it starts fully faded in and the sync knows it is warm. */
    final boolean warm;
    /**
     * Moment (ms) when the session was created on the client. The open timeout is measured from HERE,
     * not from the server clock.
     */
    private final long openedAt;

    private final SyncController sync;
    private long lastHardSeekMs;

    private float fade;
    boolean restartRequested;
    boolean failed;
    String failure = "";

    private boolean wantPlaying;

    /** Last sampled intended position and its timestamp, to detect jumps. */
    private long lastTarget = Long.MIN_VALUE;
    private long lastTargetAt;
    /** Whether the previous tick wanted playback to advance. */
    private boolean lastAdvancing;

    /** Flush count from before the seek, to tell when the NEW point starts playing. */
    private int seekFlushBase = -1;
    private long seekAt;
    private boolean seekLogged;

    VideoSession(String url, @Nullable String audioSlave, long startMs, boolean video, int maxHeight,
                 boolean loop, @Nullable String videoFilter) {
        this(VlcPlayer.open(url, audioSlave, startMs, video, maxHeight, loop, videoFilter),
                url, loop, false);
    }

    /** Wraps an already-open warm player in a session, without loop. */
    static VideoSession adopt(VlcPlayer warmPlayer, String url) {
        return new VideoSession(warmPlayer, url, false, true);
    }

    private VideoSession(VlcPlayer player, String url, boolean loop, boolean warm) {
        this.player = player;
        this.video = player.hasVideo();
        this.loopAtOpen = loop;
        this.warm = warm;
        this.openedAt = System.currentTimeMillis();
        this.sync = new SyncController(SyncController.slow(url), openedAt, warm);
        // An adopted warm player skips the fade-in.
        if (warm) this.fade = 1f;
        // The texture and its id exist only when the player has video. Both are null otherwise,
        // and upload, hasFrame and release all check for that.
        if (video) {
            this.texture = new VideoTexture();
            this.textureId = BrabeRix.id("video/" + IDS.incrementAndGet());
            Minecraft.m_91087_().m_91097_().m_118495_(textureId, texture);
        } else {
            this.texture = null;
            this.textureId = null;
        }
    }

    /** One client step: sync the playback and update fade/failure. */
    void tick(MediaProgram prog, long serverNow) {
        player.tick();
        int st = player.state();
        long now = System.currentTimeMillis();

        // STATE_ERROR ends the session as failed, using the player's own error text when it gives one.
        if (st == LibVlc.STATE_ERROR) {
            failed = true;
            failure = player.error().isEmpty() ? "não foi possível abrir" : player.error();
            return;
        }
        // Still opening past the deadline without any playback time: give up.
        boolean opening = st == LibVlc.STATE_NOTHING || st == LibVlc.STATE_OPENING || st == LibVlc.STATE_BUFFERING;
        // A player that has ever reported playback time is not timed out, even if it is back in
        // buffering.
        if (opening && now - openedAt > OPEN_TIMEOUT_MS && player.timeMs() <= 0) {
            failed = true;
            failure = "tempo esgotado ao abrir";
            return;
        }

        boolean loop = prog.loopsCurrent();
        // The loop flag changed since open: reopen with the right setting.
        if (loop != loopAtOpen) restartRequested = true;

        // Server duration first; fall back on the length VLC reports.
        long serverDur = prog.durationMs();
        long len = player.lengthMs();
        // The result is 0 when neither side knows the length, which makes the session count as
        // live below.
        long dur = serverDur > 0 ? serverDur : len;

        boolean clockPlaying = prog.clock().playing();
        // The game's pause menu pauses the player too.
        boolean gamePaused = Minecraft.m_91087_().m_91104_();
        // The point where the server clock wants playback to be right now.
        long target = prog.clock().positionAt(serverNow, dur, loop);

        // Without seeking or a known duration (streaming) there is no position to chase: only play/pause.
        boolean live = !player.seekable() || dur <= 0;

        wantPlaying = clockPlaying && !gamePaused;
        sync.started(player.firstPlayAt(), player.hasAudio()); // origin on VLC's clock

        // Seek in flight and the NEW point has produced audio after the flush: tell the controller when
        // the new point is due to play.
        if (seekFlushBase >= 0 && player.flushes() != seekFlushBase
                && player.audioAfterFlushAt() != 0) {
            long due = player.audioAfterFlushDue();
            sync.seekResumed(due);
            if (DEBUG && !seekLogged) {
                seekLogged = true;
                BrabeRix.LOG.info("[BrabeRix/sync] pulo pronto: ponto novo tocando {} ms depois do pedido"
                        + " (som chegando em ~{} ms) | {}", due - seekAt,
                        player.audioAfterFlushAt() + audioDelay() - seekAt, player.mrlTail());
            }
        }

        // Jump detection: distance between the target and where the previous target should be now,
        // extrapolating by the real elapsed time while advancing.
        boolean jumped = false;
        // The first tick has no previous target, and live playback has no position to compare.
        if (lastTarget != Long.MIN_VALUE && !live) {
            // Elapsed time is only added when both this tick and the last one wanted playback.
            // Otherwise the previous target should not have moved.
            long advance = wantPlaying && lastAdvancing ? now - lastTargetAt : 0;
            long d = target - (lastTarget + advance);
            if (loop && dur > 0) { // a jump wraps around the loop
                // With dur 60000, a target going from 59800 to 300 gives d = -59500, which wraps
                // to 500. That stays under JUMP_MS and is not taken as a jump.
                d = Math.floorMod(d, dur);
                if (d > dur / 2) d -= dur;
            }
            jumped = Math.abs(d) > JUMP_MS;
            if (jumped) {
                sync.jumped();
                if (DEBUG) BrabeRix.LOG.info("[BrabeRix/sync] o jogador pulou {} ms (alvo {}) | {}",
                        d, target, player.mrlTail());
            }
        }
        lastTarget = target;
        lastTargetAt = now;
        lastAdvancing = wantPlaying;

        // VLC ended while the clock still plays (looping, or more than 4 s before the end): reopen.
        if (st == LibVlc.STATE_ENDED && clockPlaying && (loop || dur > 0 && target < dur - 4_000)) {
            restartRequested = true;
        }

        boolean asked = false;
        if (clockPlaying && !gamePaused) {
            // The player in STATE_PAUSED is asked to resume when the clock plays and the game is not
            // paused.
            if (st == LibVlc.STATE_PAUSED) { player.requestPause(false); asked = true; }
            if (live && st == LibVlc.STATE_PLAYING) {
                // Streaming playing: nothing to chase, leave the startup phase.
                sync.skipStartup();
            } else {
                long estimated = player.estimatedTimeMs();
                // The controller picks a seek and/or a playback rate to reach the target.
                SyncController.Action action = sync.update(now, st == LibVlc.STATE_PLAYING, player.timeMs(), estimated,
                        target, loop && dur > 0 ? dur : 0);
                if (action.seekTo() >= 0) {
                    // The flush count from before the seek is what seekResumed and seekAudible
                    // compare against later.
                    seekFlushBase = player.flushes();
                    seekAt = now;
                    seekLogged = false;
                    player.requestSeek(action.seekTo());
                    lastHardSeekMs = now;
                    asked = true;
                    if (DEBUG) BrabeRix.LOG.info("[BrabeRix/sync] pulo {} ({}): alvo {} tempo {} (lido {})"
                            + " \u2192 {} | dur {} (servidor {}, vlc {}) repete {} | {}",
                            sync.seeks(), sync.startupDone() ? "tocando" : "escondido no come\u00e7o",
                            target, estimated, player.timeMs(), action.seekTo(), dur, serverDur, len,
                            loop, player.mrlTail());
                }
                // A rate of 0 or less means the controller leaves the rate unchanged.
                if (action.rate() > 0) player.requestRate(action.rate());
            }
        } else {
            // Only a paused server clock skips the startup phase; a game pause alone does not.
            if (!clockPlaying) sync.skipStartup();
            if (st == LibVlc.STATE_PLAYING) { player.requestPause(true); asked = true; }
            // While paused, keep the player near the target (at most about once a second unless it jumped).
            if (!live && st == LibVlc.STATE_PAUSED && Math.abs(player.timeMs() - target) > 500
                    && (jumped || now - lastHardSeekMs > 1_000)) {
                player.requestSeek(target);
                lastHardSeekMs = now;
                asked = true;
            }
        }
        // A second tick sends this tick's pause, seek and rate requests without waiting for the
        // next one.
        if (asked) player.tick(); // send the requests now

        // Fade out while settling (until the new point is audible) or before the startup is done;
        // fade in while playing.
        boolean quiet = (sync.settling() && !seekAudible(now)) || !sync.startupDone();
        if (quiet) {
            // From full volume this gives 1 → 0.5 → 0. Fade rises only while playing, and in
            // any other state it holds.
            fade = Math.max(0f, fade - 0.5f); // out in two ticks
        } else if (st == LibVlc.STATE_PLAYING) {
            // Three steps give 1.02, which is clamped to 1.
            fade = Math.min(1f, fade + 0.34f); // in over ~3 ticks
        }
    }

    /**
     * Whether the point after the last seek is already audible: audio arrived after the flush and the
     * configured audio delay ({@link dev.braberix.config.CBConfig#AUDIO_DELAY_MS}) has passed since.
     */
    private boolean seekAudible(long now) {
        // Before any seek (-1) or before the seek's flush has happened, the new point is not
        // audible.
        if (seekFlushBase < 0 || player.flushes() == seekFlushBase) return false;
        long after = player.audioAfterFlushAt();
        return after != 0 && now >= after + audioDelay();
    }

    /** Configured audio delay in ms. */
    private static long audioDelay() {
        // The value 200 ms is used when the configured delay cannot be read.
        return CBConfig.safe(CBConfig.AUDIO_DELAY_MS, 200);
    }

    /** Whether the sync controller has left its startup phase. */
    boolean startupDone() {
        return sync.startupDone();
    }

    /** Whether the playback is producing (or about to produce) audio now. */
    boolean audioActive() {
        int st = player.state();
        // A released player never counts as producing audio, whatever its last state.
        return !player.released()
                && (st == LibVlc.STATE_PLAYING || st == LibVlc.STATE_BUFFERING || st == LibVlc.STATE_OPENING
                        || st == LibVlc.STATE_ENDED || (st == LibVlc.STATE_PAUSED && wantPlaying));
    }

    String debug() {
        return player.stats() + " up=" + (texture == null ? "-" :
                texture.uploads + (texture.hasFrame() ? "(" + texture.width() + "x" + texture.height() + ")" : ""))
                + (warm ? " aquecido" : "");
    }

    float fade() {
        return fade;
    }

    /** Uploads the latest frame to the GPU (render thread). */
    void upload() {
        if (texture != null && !player.released()) texture.upload(player);
    }

    boolean hasFrame() {
        return texture != null && texture.hasFrame();
    }

    int state() {
        return player.state();
    }

    /** Releases the player; unless the texture is kept, it is freed once the player is released. */
    void release(boolean keepTexture) {
        // No callback is passed when the texture is kept or there is none. Otherwise freeing waits
        // until the player has been released.
        player.release(keepTexture || textureId == null ? null : () -> freeTexture(textureId));
    }

    /** Frees a video texture on the render thread. */
    static void freeTexture(@Nullable ResourceLocation textureId) {
        if (textureId == null) return;
        // Both steps run on the render thread, and the texture id is forgotten by CBRenderTypes
        // before the texture itself is released.
        RenderSystem.recordRenderCall(() -> {
            CBRenderTypes.forget(textureId);
            Minecraft.m_91087_().m_91097_().m_118513_(textureId);
        });
    }
}
