package dev.braberix.client.media;

import dev.braberix.BrabeRix;
import dev.braberix.client.audio.PcmRing;
import dev.braberix.client.audio.ScreenAudioStream;
import dev.braberix.client.audio.ScreenSoundInstance;
import dev.braberix.client.vlc.VlcPlayer;
import dev.braberix.config.CBConfig;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * O caminho do som do dispositivo: um {@link PcmRing} fica pendurado no
 * player da sessão e um {@link ScreenSoundInstance} lê dali e toca na
 * posição do dispositivo.
 *
 * A posição e o volume saem do device pela interface
 * {@link ScreenSoundInstance.Target}.
 */
final class AudioSink {
    private final MediaDevice device;
    @Nullable
    private PcmRing ring;
    /** A sessão à qual o ring está pendurado. */
    @Nullable
    private VideoSession attached;
    @Nullable
    private ScreenSoundInstance sound;
    /** O stream que lê o anel; dá o instante do primeiro som. */
    @Nullable
    private ScreenAudioStream stream;
    /** Se o último tick permitiu som. */
    private boolean allowedLastTick;
    /** Parâmetros do som instalado — mudou algo aqui, o som é recriado. */
    private int range = -1;
    private boolean spatial;
    private boolean zone;
    /**
     * Sound builds are attempted at most once every 2 s.
     */
    private long retryAt;
    /** Quando o anel foi pendurado na sessão atual. */
    private long attachedAt;

    AudioSink(MediaDevice device) {
        this.device = device;
    }

    /**
     * Reconcilia o som com a sessão viva e com a permissão de tocar dada
     * pelo device neste tick.
     */
    void tick(@Nullable VideoSession session, boolean allowed) {
        // Recorded before any early return, so wantsAudio reflects this tick even while waiting to
        // retry.
        allowedLastTick = allowed;
        SoundManager sm = Minecraft.m_91087_().m_91106_();

        if (allowed && session != null && session.audioActive()) {
            // Reference comparison: any other session, or a ring cleared by stop, gets a fresh
            // ring. The old ring is removed from its player first.
            if (attached != session || ring == null) {
                // sessão nova: o anel antigo sai e um novo é pendurado
                stop("trocou de player");
                ring = new PcmRing(768000, VlcPlayer.AUDIO_BPS);
                session.player.addSink(ring);
                attached = session;
                attachedAt = System.currentTimeMillis();
            }
            PcmRing pcm = ring;
            boolean wantSpatial = device.spatialSound();
            int wantRange = device.audioRange();
            boolean wantZone = device.zoneSound();
            if (sound != null
                    && (range != wantRange || spatial != wantSpatial
                        || zone != wantZone)) {
                stopSound(sm); // 3D↔2D, alcance novo ou troca de zona:
                // o instance precisa ser refeito com os parâmetros novos
            }
            // A sound that is no longer active in the manager is also rebuilt, not only a missing
            // one.
            if (sound == null || !sm.m_120403_(sound)) {
                long now = System.currentTimeMillis();
                if (now < retryAt) return; // espera antes de tentar de novo
                // anel ainda vazio logo após pendurar: espera o áudio chegar
                if (pcm.available() == 0 && now - attachedAt < 1500) return;
                // Set before building, so a sound that fails or ends at once is not rebuilt for
                // another 2 s.
                retryAt = now + 2000;
                if (sound != null) sm.m_120399_(sound);
                // o atraso do som é configurável (padrão 200 ms)
                ScreenAudioStream stream = new ScreenAudioStream(pcm, VlcPlayer.AUDIO_RATE, VlcPlayer.AUDIO_CHANNELS,
                        wantSpatial ? 1 : 2,
                        CBConfig.safe(CBConfig.AUDIO_DELAY_MS, 200));
                this.stream = stream;
                // Captured so alive() turns false once this sink attaches elsewhere or stops. An
                // old instance then ends by itself.
                VideoSession owner = session;
                sound = new ScreenSoundInstance(stream, category(),
                        wantRange, wantSpatial, wantZone,
                        new ScreenSoundInstance.Target() {
                            @Override
                            public boolean alive() {
                                return attached == owner && !owner.player.released()
                                        && device.alive();
                            }

                            @Override
                            public Vec3 position() {
                                return device.soundPosition();
                            }

                            @Override
                            public float volume() {
                                return device.soundVolume(owner);
                            }
                        });
                range = wantRange;
                spatial = wantSpatial;
                zone = wantZone;
                sm.m_120367_(sound);
            }
            return;
        }

        // Any other case tears down both the sound and the ring.
        stop(!allowed ? "sem vaga/alcance"
                : session == null ? "sem player"
                : "player parado (estado " + session.state() + ")");
    }

    /** Se o último {@link #tick} permitiu som. */
    boolean wantsAudio() {
        return allowedLastTick;
    }

    /**
     * O som desta sessão já começou: o stream registrou o primeiro som e
     * esse instante já chegou.
     */
    boolean soundStartedFor(VideoSession v) {
        ScreenAudioStream s = stream;
        long at = s == null ? 0 : s.firstSoundAt();
        // An at of 0 means no stream, or no first sound recorded yet.
        return attached == v && at > 0
                && System.currentTimeMillis() >= at;
    }

    /** O instance está ativo no SoundManager agora. */
    boolean playing() {
        return sound != null
                && Minecraft.m_91087_().m_91106_().m_120403_(sound);
    }

    void stop() {
        stop("");
    }

    private void stop(String why) {
        // com braberix.debugvlc, registra quanto áudio ficou no anel
        PcmRing r = ring;
        if (r != null && attached != null
                && Boolean.getBoolean("braberix.debugvlc") && r.available() > 0) {
            // Milliseconds left in the ring: 96000 bytes at 192000 bytes per second logs 500 ms.
            BrabeRix.LOG.info("[BrabeRix] som parado com {} ms ainda no anel: {} ({})",
                    r.available() * 1000L / r.bytesPerSecond(), device.debugName(), why);
        }
        stopSound(Minecraft.m_91087_().m_91106_());
        // The ring is detached from its player before the references are cleared.
        if (attached != null && ring != null) attached.player.removeSink(ring);
        attached = null;
        ring = null;
    }

    private void stopSound(SoundManager sm) {
        if (sound != null) sm.m_120399_(sound);
        sound = null;
        stream = null;
        range = -1;
    }

    private static SoundSource category() {
        return switch (CBConfig.safe(CBConfig.SOUND_CATEGORY, CBConfig.SoundCategoryChoice.RECORDS)) {
            case MUSIC -> SoundSource.MUSIC;
            case BLOCKS -> SoundSource.BLOCKS;
            case AMBIENT -> SoundSource.AMBIENT;
            case MASTER -> SoundSource.MASTER;
            // RECORDS covers its own choice and any choice not listed above.
            default -> SoundSource.RECORDS;
        };
    }
}
