package dev.braberix.client.vlc;

import com.sun.jna.Callback;
import com.sun.jna.CallbackReference;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import dev.braberix.BrabeRix;
import dev.braberix.client.audio.AudioMeter;
import dev.braberix.client.audio.PcmRing;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * Um MediaPlayer do libVLC com vídeo por callbacks de software e áudio PCM
 * S16 48 kHz estéreo entregue a anéis. Todas as chamadas ao libVLC deste
 * player passam por uma fila serial própria.
 */
public final class VlcPlayer {

    public static final int AUDIO_RATE = 48000;
    public static final int AUDIO_CHANNELS = 2;
    /**
     * 48000 × 2 channels × 2 bytes = 192 000 bytes per second.
     */
    public static final int AUDIO_BPS = AUDIO_RATE * AUDIO_CHANNELS * 2; // bytes/s

    private final SerialExecutor queue = VlcEngine.newQueue();

    private final String mrl;
    private final long startMs;
    private final boolean video;
    @Nullable
    final VideoFrames frames;

    private final List<PcmRing> sinks = new CopyOnWriteArrayList<>();
    /** PCM recente, copiado para anéis adicionados depois. */
    private final PcmRing history = new PcmRing(480000, AUDIO_BPS);
    /** Serializa escrita, pausa, retomada e limpeza do histórico e dos anéis. */
    private final Object audioLock = new Object();
    /** Instantes (ms) do primeiro quadro exibido e do primeiro áudio recebido. */
    private volatile long firstFrameAt;
    private volatile long firstAudioAt;
    /** Instante (ms) em que o primeiro áudio deve soar. */
    private volatile long firstAudioDue;
    /** Contador de flushes do áudio. */
    private volatile int flushes;
    /** Último flush já visto pelo callback de play. */
    private volatile int audioFlushSeen;
    /** Primeira amostra após o último flush (0 = ainda nenhuma). */
    private volatile long audioAfterFlushAt;
    private volatile long audioAfterFlushDue;
    /** Abre a mídia com :start-paused. */
    private final boolean startPaused;
    /** Só existe se foi pedido; descartado após 2 s sem pedidos. */
    @Nullable
    private volatile AudioMeter meter;
    private volatile long meterWantedAt;

    private volatile Pointer mp;
    private volatile boolean released;

    // Estado atualizado pelo poll na fila.
    private volatile int vlcState = LibVlc.STATE_NOTHING;
    private volatile long timeMs = -1;
    private volatile long lengthMs = 0;
    private volatile boolean seekable = false;
    private volatile String error = "";

    // Requests aplicados na fila.
    private volatile int wantPause = -1; // -1 nada, 0 play, 1 pause
    private volatile long wantSeek = -1;
    private volatile float wantRate = 1f;
    private float appliedRate = 1f;
    private volatile int wantVideo = -1; // -1 nada, 0 desligar trilha, 1 religar
    private volatile boolean videoOff;
    private int savedVideoTrack = -1;

    private volatile boolean pollQueued;
    private volatile boolean pollAgain;

    // Âncora para estimar o tempo entre leituras: tempo do VLC, nanos e taxa.
    private volatile long anchorTimeMs = -1;
    private volatile long anchorNanos;
    private volatile float anchorRate = 1f;

    // Mantém as instâncias vivas: o libVLC guarda os ponteiros de função.
    private final LibVlc.FormatCb formatCb;
    private final LibVlc.CleanupCb cleanupCb;
    private final LibVlc.LockCb lockCb;
    private final LibVlc.UnlockCb unlockCb;
    private final LibVlc.DisplayCb displayCb;
    private final LibVlc.AudioPlayCb playCb;
    private final LibVlc.AudioPauseCb pauseCb;
    private final LibVlc.AudioResumeCb resumeCb;
    private final LibVlc.AudioFlushCb flushCb;
    private final LibVlc.AudioDrainCb drainCb;

    private final boolean loop;

    /** -Dbraberix.debugvlc=true liga o diagnóstico de A/V no log. */
    private static final boolean DEBUG_AV = Boolean.getBoolean("braberix.debugvlc");
    private final long openedAt = System.currentTimeMillis();
    private volatile boolean firstFrameLogged;
    private volatile boolean firstAudioLogged;

    @Nullable
    private final String audioSlave;
    /** Filtro de vídeo do VLC (:video-filter), opcional. */
    @Nullable
    private final String videoFilter;

    private VlcPlayer(String mrl, @Nullable String audioSlave, long startMs, boolean video, int maxHeight,
                      boolean loop, @Nullable String videoFilter, boolean startPaused) {
        this.mrl = mrl;
        this.audioSlave = audioSlave;
        this.loop = loop;
        this.videoFilter = videoFilter;
        this.startMs = Math.max(0, startMs);
        this.video = video;
        this.startPaused = startPaused;
        // frames exists only when video was requested. All video callbacks and readers check it
        // for null.
        this.frames = video ? new VideoFrames(maxHeight) : null;
        this.formatCb = (opaque, chroma, w, h, pitches, lines) -> {
            try {
                // The format callback returns 0 when released, without frames, or on any error.
                // Throwables must not cross back into native code.
                return frames != null && !released ? frames.format(chroma, w, h, pitches, lines) : 0;
            } catch (Throwable t) {
                return 0;
            }
        };
        this.cleanupCb = opaque -> {
            if (frames != null) {
                frames.cleanup();
            }
        };
        this.lockCb = (opaque, planes) -> frames != null ? frames.lock(planes) : null;
        this.unlockCb = (opaque, picture, planes) -> {
        };
        this.displayCb = (opaque, picture) -> {
            if (frames != null) {
                frames.display(picture);
            }
            if (firstFrameAt == 0L) {
                firstFrameAt = System.currentTimeMillis();
            }
            if (DEBUG_AV && !firstFrameLogged) {
                firstFrameLogged = true;
                BrabeRix.LOG.info("[BrabeRix/av] 1º quadro em {} ms ({})",
                        System.currentTimeMillis() - openedAt, shortName());
            }
        };
        // Called on libVLC's audio thread. Every block goes to the history and to all rings,
        // stamped with the wall-clock ms at which it should sound.
        this.playCb = (data, samples, count, pts) -> {
            if (released || samples == null || count <= 0) {
                return;
            }
            long now = System.currentTimeMillis();
            // Converte o PTS do relógio do VLC (µs) para o relógio de parede (ms).
            long due = now;
            LibVlc lib = VlcEngine.lib();
            if (lib != null) {
                // The PTS and libvlc_clock() are both in microseconds, so their difference is how
                // far ahead the sample plays. Dividing by 1000 gives ms on the wall clock. For
                // example, pts 2 500 000 with clock 2 000 000 gives due = now + 500.
                due += (pts - lib.libvlc_clock()) / 1000L;
            }
            // Each sample frame is two channels of 16 bits. For example, 480 frames give 1920
            // bytes, which is 10 ms at AUDIO_BPS.
            int bytes = count * AUDIO_CHANNELS * 2;
            // Both values are set only once, on the first block ever received.
            if (firstAudioAt == 0L) { firstAudioDue = due; firstAudioAt = now; }
            int f = flushes;
            // flushCb only bumps the counter. The first play after a bump records when post-flush
            // audio arrived and when it is due.
            if (f != audioFlushSeen) { audioFlushSeen = f; audioAfterFlushDue = due; audioAfterFlushAt = now; }
            if (DEBUG_AV && !firstAudioLogged) {
              firstAudioLogged = true;
              BrabeRix.LOG.info("[BrabeRix/av] 1º áudio do VLC em {} ms, soa daqui a {} ms, anéis={} ({})",
                 now - openedAt, due - now, sinks.size(), shortName());
            }
            synchronized (audioLock) {
                // Sempre no histórico, para anéis adicionados depois.
                history.write(samples, bytes, due);
                for (PcmRing ring : sinks) {
                    ring.write(samples, bytes, due);
                }
            }
            AudioMeter m = meter;
            if (m != null) {
                // The meter is dropped after 2 s without a call to meter(). Analysis then costs
                // nothing until it is asked for again.
                if (System.currentTimeMillis() - meterWantedAt > 2000L) {
                    meter = null; // quem pediu sumiu; volta a ser de graça
                } else {
                    m.analyze(samples, count, due);
                }
            }
        };
        this.pauseCb = (data, pts) -> {
            long now = System.currentTimeMillis();
            // Pause and resume timestamps go to the history too, so rings added later inherit the
            // same timing.
            synchronized (audioLock) {
                history.pause(now);
                for (PcmRing ring : sinks) {
                    ring.pause(now);
                }
            }
        };
        this.resumeCb = (data, pts) -> {
            long now = System.currentTimeMillis();
            synchronized (audioLock) {
                history.resume(now);
                for (PcmRing ring : sinks) {
                    ring.resume(now);
                }
            }
        };
        this.flushCb = (data, pts) -> {
            // This is cleared before the counter moves, so a reader that sees the new flush count
            // reads 0 until playCb stores the new instant.
            audioAfterFlushAt = 0; // zerado até a primeira amostra depois do flush
            flushes++;
            synchronized (audioLock) {
                history.clear();
                for (PcmRing ring : sinks) {
                    ring.clear();
                }
            }
            AudioMeter m = meter;
            if (m != null) {
                m.clear();
            }
        };
        this.drainCb = data -> {
        };
        // Callbacks vêm das threads internas do libVLC: anexa cada uma como daemon e a mantém anexada.
        CallbackThreadInitializer init = new CallbackThreadInitializer(true, false, "BrabeRix-VLC-cb");
        for (Object cb : new Object[] { this.formatCb, this.cleanupCb, this.lockCb, this.unlockCb,
                this.displayCb, this.playCb, this.pauseCb, this.resumeCb, this.flushCb, this.drainCb }) {
            Native.setCallbackThreadInitializer((Callback) cb, init);
        }
    }

    /**
     * Returns at once, and create() runs later on the queue. Until then state() is 0 and mp is
     * null. A negative startMs is treated as 0.
     */
    public static VlcPlayer open(String mrl, @Nullable String audioSlave, long startMs, boolean video,
                                 int maxHeight, boolean loop, @Nullable String videoFilter) {
        VlcPlayer p = new VlcPlayer(mrl, audioSlave, startMs, video, maxHeight, loop, videoFilter, false);
        p.queue.execute(p::create);
        return p;
    }

    /** Abre pausado no início, sem loop. */
    public static VlcPlayer openPaused(String mrl, @Nullable String audioSlave, boolean video,
                                       int maxHeight, @Nullable String videoFilter) {
        VlcPlayer p = new VlcPlayer(mrl, audioSlave, 0, video, maxHeight, false, videoFilter, true);
        p.queue.execute(p::create);
        return p;
    }

    /** Medidor de som, criado na primeira chamada; cada chamada renova o pedido. */
    public AudioMeter meter() {
        meterWantedAt = System.currentTimeMillis();
        AudioMeter m = meter;
        if (m == null) {
            meter = m = new AudioMeter();
        }
        return m;
    }

    private String shortName() {
        return (audioSlave != null ? "vídeo+áudio separados " : "")
                + (mrl.length() > 60 ? mrl.substring(0, 60) + "…" : mrl);
    }

    /** Adiciona um anel, já com o PCM pendente do histórico. */
    public void addSink(PcmRing ring) {
        // Copying and adding happen under the same lock as playCb's writes, so no block can land
        // between them. The ring gets neither a gap nor a duplicate.
        synchronized (audioLock) {
            if (sinks.contains(ring)) {
                return;
            }
            history.copyPendingTo(ring, System.currentTimeMillis());
            sinks.add(ring);
        }
    }

    public void removeSink(PcmRing ring) {
        // Writers iterate a snapshot of the list, so a ring removed during a write may still
        // receive that one block.
        sinks.remove(ring);
    }

    /** Vídeo e áudio vêm de fontes diferentes. */
    public boolean hasAudioSlave() {
        return audioSlave != null;
    }

    /** Instante (ms) do primeiro quadro exibido (0 = não chegou). */
    public long firstFrameAt() {
        return firstFrameAt;
    }

    /** Quando o primeiro som deve soar (ms); sem som, o primeiro quadro. */
    public long firstPlayAt() {
        // A non-zero first-audio due time takes precedence over the first video frame.
        long a = firstAudioDue;
        return a != 0 ? a : firstFrameAt;
    }

    public boolean hasAudio() {
        return firstAudioAt != 0;
    }

    public int flushes() {
        return flushes;
    }

    /** Quando chegou o 1º áudio depois do último flush (0 = nenhum ainda). */
    public long audioAfterFlushAt() {
        return audioAfterFlushAt;
    }

    /** Quando esse áudio deve soar (ms). */
    public long audioAfterFlushDue() {
        return audioAfterFlushDue;
    }

    /**
     * Runs on the player's queue. It does nothing once released or without a library or instance.
     * On any failure it sets error and STATE_ERROR instead of throwing.
     */
    private void create() {
        LibVlc lib = VlcEngine.lib();
        Pointer inst = VlcEngine.instance();
        if (lib == null || inst == null || released) {
            return;
        }
        try {
            Pointer media = lib.libvlc_media_new_location(inst, mrl);
            if (media == null) {
                error = "URL inválida";
                vlcState = LibVlc.STATE_ERROR;
                return;
            }
            // With loop the start time is skipped. Seconds are formatted with Locale.ROOT so the
            // separator is always a dot. For example, 12345 ms gives ":start-time=12.345".
            if (startMs > 0 && !loop) {
                lib.libvlc_media_add_option(media, String.format(Locale.ROOT, ":start-time=%.3f",
                                startMs / 1000.0));
            }
            if (!video) {
                lib.libvlc_media_add_option(media, ":no-video");
            }
            if (loop) {
                lib.libvlc_media_add_option(media, ":input-repeat=65535");
            }
            // Áudio de uma fonte separada.
            if (audioSlave != null) {
                lib.libvlc_media_add_option(media, ":input-slave=" + audioSlave);
            }
            if (video && videoFilter != null) {
                lib.libvlc_media_add_option(media, ":video-filter=" + videoFilter);
            }
            lib.libvlc_media_add_option(media, ":http-user-agent="
                + "BrabeRix/1.0 (Minecraft)");
            if (video) {
                lib.libvlc_media_add_option(media, ":prefetch-buffer-size=32768");
            }
            if (startPaused) {
                lib.libvlc_media_add_option(media, ":start-paused");
            }
            Pointer p = lib.libvlc_media_player_new_from_media(media);
            // The player keeps its own reference to the media, so this one is dropped right after
            // creation, and also when creation failed.
            lib.libvlc_media_release(media);
            if (p == null) {
                error = "libvlc: " + lib.libvlc_errmsg();
                vlcState = LibVlc.STATE_ERROR;
                return;
            }
            if (video) {
                lib.libvlc_video_set_format_callbacks(p, formatCb, cleanupCb);
                lib.libvlc_video_set_callbacks(p, lockCb, unlockCb, displayCb, null);
            }
            lib.libvlc_audio_set_callbacks(p, playCb, pauseCb, resumeCb, flushCb, drainCb, null);
            // Formato fixo: S16 nativo, 48 kHz, estéreo.
            lib.libvlc_audio_set_format(p, "S16N", AUDIO_RATE, AUDIO_CHANNELS);
            // release() may have run while the player was being built. Its queued task only sees
            // mp, which is still null here, so this path must free p itself.
            if (released) { // liberado enquanto criava: solta e não toca
                lib.libvlc_media_player_release(p);
                return;
            }
            if (DEBUG_AV) {
                BrabeRix.LOG.info("[BrabeRix/vlc] player {} | lock={} format={} play={}",
                        mrl,
                        CallbackReference.getFunctionPointer(lockCb),
                        CallbackReference.getFunctionPointer(formatCb),
                        CallbackReference.getFunctionPointer(playCb));
            }
            // mp is set before play, so a later release stops and frees the player even when play
            // fails.
            mp = p;
            if (lib.libvlc_media_player_play(p) != 0) {
                error = "não abriu";
                vlcState = LibVlc.STATE_ERROR;
            } else {
                vlcState = LibVlc.STATE_OPENING;
            }
        } catch (Throwable t) {
            error = t.toString();
            vlcState = LibVlc.STATE_ERROR;
            BrabeRix.LOG.warn("[BrabeRix] Falha ao abrir {}: {}", mrl, t.toString());
        }
    }

    /**
     * Pede uma atualização de estado/tempo sem bloquear: se já há uma agendada,
     * só marca para repetir ao fim dela.
     */
    public void tick() {
        if (released) {
            return;
        }
        // At most one poll is queued at a time. Ticks during a poll are folded into one extra run,
        // started from poll's finally.
        if (pollQueued) {
            pollAgain = true;
            return;
        }
        pollQueued = true;
        queue.execute(this::poll);
    }

    /**
     * Applies pending requests in a fixed order (pause, seek, video track, rate) and then
     * refreshes state, time, length and seekable. It only runs on the player's queue.
     */
    private void poll() {
        try {
            LibVlc lib = VlcEngine.lib();
            Pointer p = mp;
            if (lib == null || p == null || released) {
                return;
            }
            int pause = wantPause;
            if (pause >= 0) {
                lib.libvlc_media_player_set_pause(p, pause);
                wantPause = -1;
            }
            long seek;
            synchronized (this) {
                seek = wantSeek;
                wantSeek = -1;
            }
            if (seek >= 0) {
                lib.libvlc_media_player_set_time(p, seek);
                // A âncora salta já para o destino do seek.
                anchorTimeMs = seek;
                anchorNanos = System.nanoTime();
            }
            // Desliga a trilha de vídeo (-1) guardando a anterior, ou a restaura.
            int wv = wantVideo;
            if (wv >= 0) {
                wantVideo = -1;
                if (wv == 0 && !videoOff) {
                    int t = lib.libvlc_video_get_track(p);
                    // The track is saved only if there was one and disabling it succeeded.
                    // Otherwise videoOff stays false and a later "on" does nothing.
                    if (t >= 0 && lib.libvlc_video_set_track(p, -1) == 0) {
                        savedVideoTrack = t;
                        videoOff = true;
                    }
                } else if (wv == 1 && videoOff) {
                    lib.libvlc_video_set_track(p, savedVideoTrack);
                    videoOff = false;
                }
            }
            float rate = wantRate;
            // Small float differences are ignored, so the rate is only sent to VLC when it really
            // changed.
            if (Math.abs(rate - appliedRate) > 1e-3f) {
                lib.libvlc_media_player_set_rate(p, rate);
                appliedRate = rate;
            }
            vlcState = lib.libvlc_media_player_get_state(p);
            long t = lib.libvlc_media_player_get_time(p);
            // VLC's time advances in coarse steps. The anchor moves only when it changes, so
            // estimatedTimeMs() interpolates between steps at the rate in force at that moment.
            if (t != timeMs) {
                anchorTimeMs = t;
                anchorNanos = System.nanoTime();
                anchorRate = appliedRate;
            }
            timeMs = t;
            long len = lib.libvlc_media_player_get_length(p);
            // A length of 0 or less keeps the last known length.
            if (len > 0) {
                lengthMs = len;
            }
            seekable = lib.libvlc_media_player_is_seekable(p) != 0;
        } catch (Throwable t) {
            error = t.toString();
        } finally {
            pollQueued = false;
            if (pollAgain) {
                pollAgain = false;
                tick();
            }
        }
    }

    public void requestPause(boolean pause) {
        wantPause = pause ? 1 : 0;
    }

    public void requestSeek(long ms) {
        synchronized (this) {
            wantSeek = Math.max(0, ms);
        }
    }

    public void requestRate(float rate) {
        // The rate is clamped to 0.5–1.5. For example, 2.0 becomes 1.5 and 0.2 becomes 0.5.
        wantRate = Math.max(0.5f, Math.min(1.5f, rate));
    }

    public void requestVideo(boolean on) {
        if (!video) {
            return;
        }
        // This is a no-op when the track is already in the wanted state and no opposite request is
        // pending. A pending request is always overwritten.
        if (on == !videoOff && wantVideo < 0) {
            return;
        }
        wantVideo = on ? 1 : 0;
    }

    public boolean videoOff() {
        return videoOff;
    }

    public int state() {
        return vlcState;
    }

    public long timeMs() {
        return timeMs;
    }

    /** Tempo estimado: enquanto toca, avança a partir da âncora na taxa aplicada. */
    public long estimatedTimeMs() {
        long a = anchorTimeMs;
        if (a < 0) {
            return timeMs;
        }
        if (vlcState != LibVlc.STATE_PLAYING) {
            return a;
        }
        // For example, anchor 10 000 ms, 250 ms elapsed, rate 1.5 gives 10 375.
        return a + (long) ((System.nanoTime() - anchorNanos) / 1e6 * anchorRate);
    }

    public long lengthMs() {
        return lengthMs;
    }

    public boolean seekable() {
        return seekable;
    }

    /** Último trecho do caminho do MRL, sem query, com até 40 caracteres. */
    public String mrlTail() {
        String m = mrl;
        int q = m.indexOf('?');
        // A '?' at index 0 is not treated as a query.
        if (q > 0) {
            m = m.substring(0, q);
        }
        int slash = m.lastIndexOf('/');
        // With a trailing slash or no slash, the whole (query-less) string is used.
        String tail = slash >= 0 && slash < m.length() - 1 ? m.substring(slash + 1) : m;
        return tail.length() > 40 ? tail.substring(0, 40) : tail;
    }

    public String error() {
        return error;
    }

    public String stats() {
        String v = frames == null ? "sem vídeo"
                : "fmt=" + frames.formatCalls + " lock=" + frames.lockCalls + " disp=" + frames.displayCalls
                        + " desc=" + frames.displayMismatch + " " + frames.width() + "x" + frames.height();
        int pcm = 0;
        for (PcmRing ring : sinks) {
            pcm = Math.max(pcm, ring.available());
        }
        return v + " som=" + sinks.size() + "x" + pcm + "B estado=" + vlcState
                + (error.isEmpty() ? "" : " erro=" + error);
    }

    public boolean hasVideo() {
        return video;
    }

    /** @see VideoFrames#beginRead */
    @Nullable
    public VideoFrames.Frame beginRead(long lastSeq) {
        return frames == null ? null : frames.beginRead(lastSeq);
    }

    public void endRead() {
        if (frames != null) {
            frames.endRead();
        }
    }

    public boolean released() {
        return released;
    }

    /**
     * Marca como liberado e, na fila, para e solta o player, limpa o áudio e
     * roda {@code after}.
     */
    public void release(@Nullable Runnable after) {
        // Set before queueing, so callbacks, create() and tick() stop doing work at once, before
        // the player is stopped.
        released = true;
        queue.execute(() -> {
            LibVlc lib = VlcEngine.lib();
            Pointer p = mp;
            mp = null;
            try {
                if (lib != null && p != null) {
                    lib.libvlc_media_player_stop(p);
                    lib.libvlc_media_player_release(p);
                }
            } catch (Throwable t) {
                BrabeRix.LOG.warn("[BrabeRix] Erro ao liberar player: {}", t.toString());
            } finally {
                // This runs in finally, so rings are emptied and detached even if stop or release
                // throws. after runs last, once audio is cleared.
                synchronized (audioLock) {
                    for (PcmRing ring : sinks) {
                        ring.clear();
                    }
                    sinks.clear();
                    history.clear();
                }
                if (after != null) {
                    after.run();
                }
            }
        });
    }
}
