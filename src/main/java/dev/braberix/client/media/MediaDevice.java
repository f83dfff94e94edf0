package dev.braberix.client.media;

import dev.braberix.screen.MediaProgram;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/** Camada DEVICE: um aparelho que consome/emite mídia (tela, rádio, caixa, celular). */
public abstract class MediaDevice {
    /** Som de proximidade deste aparelho (um por device). */
    final AudioSink sink = new AudioSink(this);

    // ---- estado do frame atual (medir → join → lote → estado/som) ----
    double distance = Double.MAX_VALUE;
    /**
     * Per-tick flags filled by measure. distance starts at MAX_VALUE, so an unmeasured device
     * sorts last by distance.
     */
    boolean visible, audible, inRange;
    @Nullable
    private MediaSession session;
    /**
     * Reported only while no session is attached.
     */
    ScreenRuntime.Status ownStatus = ScreenRuntime.Status.IDLE; // estado local sem sessão
    /**
     * Volatile, so a deadline written by focus() is visible to readers on other threads.
     */
    private volatile long focusedUntil;

    // ---- contrato do device (geometria/som/fonte) ----

    abstract boolean alive();

    abstract void measure(Vec3 cam);

    abstract double score();

    abstract int wantedHeight();

    @Nullable
    abstract SourceRef resolveSource();

    abstract boolean hasScreen();

    abstract boolean muted();

    abstract boolean spatialSound();

    abstract int audioRange();

    /** Som por zona; desligado por padrão. */
    boolean zoneSound() {
        return false;
    }

    abstract Vec3 soundPosition();

    abstract float soundVolume(VideoSession video);

    /** Distância para alocação de canais de som. Padrão = distância geométrica. */
    double soundDistance() {
        return distance;
    }

    abstract String debugName();

    @Nullable
    public abstract MediaProgram program();

    // ---- API pública ao render/seletor ----

    public ScreenRuntime.Status status() {
        // An attached session's status always overrides ownStatus.
        return session != null ? session.status() : ownStatus;
    }

    public String message() {
        return session != null ? session.message() : "";
    }

    /** Progresso do download da sessão, ou -1 sem sessão. */
    public float downloadProgress() {
        return session != null ? session.downloadProgress() : -1f;
    }

    public long positionMs(long serverNow) {
        MediaProgram p = program();
        return p != null && p.hasMedia() ? p.position(serverNow) : 0;
    }

    /**
     * Duração para a interface: positiva quando conhecida, 0 em transmissão ao vivo (sem
     * barra), -1 quando desconhecida (sem barra até a engine informar).
     */
    public long durationMs() {
        MediaProgram p = program();
        if (p == null || !p.hasMedia()) return -1;
        long d = p.effectiveDuration(); // duração do programa prevalece sobre a do player
        if (d > 0) return d;
        if (session != null) {
            long len = session.playerLengthMs();
            if (len > 0) return len;
            // Live is reported only when the player has no positive length.
            if (session.isLive()) return 0;
        }
        return -1;
    }

    /** Título para a interface: item corrente do programa; sem ele, título do player. */
    public String title() {
        MediaProgram p = program();
        String t = p == null ? "" : p.currentTitle();
        // The player title is used only when the program gives an empty title.
        if (t.isEmpty() && session != null) t = session.title();
        return t;
    }

    public boolean isImage() {
        return session != null && session.isImage();
    }

    /** Espectro do áudio para efeitos visuais. false = inativo. */
    public boolean spectrum(float[] out) {
        // The session is read once into a local, so the null check and the use see the same
        // object.
        MediaSession s = session;
        VideoSession v = s == null ? null : s.video;
        return v != null && !v.player.released() && v.player.meter().read(System.currentTimeMillis(), out);
    }

    /** Marca o aparelho como em foco por 1,5s. */
    public void focus() {
        focusedUntil = System.currentTimeMillis() + 1500;
    }

    boolean focused() {
        return System.currentTimeMillis() < focusedUntil;
    }

    public long playerTimeMs() { // tempo LOCAL estimado do player (diagnóstico)
        MediaSession s = session;
        VideoSession v = s == null ? null : s.video;
        return v != null && !v.player.released() ? v.player.estimatedTimeMs() : -1;
    }

    public String debug() {
        return session == null
                ? ownStatus.name()
                : session.debug() + (sink.playing() ? " som=ativo" : " som=não");
    }

    // ---- acesso interno ----

    boolean visible() {
        return visible;
    }

    public boolean audible() {
        return audible;
    }

    boolean inRange() {
        return inRange;
    }

    public double distance() {
        return distance;
    }

    // ---- vínculo com a sessão ----

    void attach(@Nullable MediaSession s) {
        this.session = s;
    }

    @Nullable
    MediaSession session() {
        return session;
    }

    @Nullable
    public ScreenRuntime.Content content() {
        return session != null ? session.content() : null;
    }

    /** Para o som e solta a sessão. */
    void dispose() {
        // Only detaches. The session itself is disposed by MediaManager once it has no viewers for
        // long enough.
        sink.stop();
        session = null;
    }
}
