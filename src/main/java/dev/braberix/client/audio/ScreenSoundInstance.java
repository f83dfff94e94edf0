/*
 * Plays a ScreenAudioStream as a tickable game sound, so the audio comes from that stream and not
 * from a file. The constructor fixes the attenuation, the relative flag and the range, then calls
 * update, which copies the target's position and volume into the instance. Each tick repeats
 * update until the target reports it is no longer alive. At that point the stream is closed and
 * m_119609_ is called.
 */
package dev.braberix.client.audio;

import dev.braberix.BrabeRix;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;

/** Som de tela tocado a partir de um ScreenAudioStream: relativo ao ouvinte ou posicional. */
public final class ScreenSoundInstance extends AbstractTickableSoundInstance {
    private static final SoundEvent EVENT = SoundEvent.m_262824_(BrabeRix.id("tela"));

    /** De onde o som sai, com que volume e se ele ainda tem dono. */
    public interface Target {
        boolean alive();
        Vec3 position();
        float volume();
    }

    private final ScreenAudioStream stream;
    private final int range;
    private final boolean spatial;
    private final Target target;

    public ScreenSoundInstance(ScreenAudioStream stream, SoundSource source, int range,
                               boolean spatial, boolean zone, Target target) {
        super(EVENT, source, SoundInstance.m_235150_());
        this.stream = stream;
        // The range is clamped to at least 1, so a value of 0 or below becomes 1.
        this.range = Math.max(1, range);
        this.spatial = spatial;
        this.target = target;
        this.f_119578_ = false;
        this.f_119579_ = 0;
        // atenuação linear só para som posicional fora de zona
        this.f_119580_ = spatial && !zone ? SoundInstance.Attenuation.LINEAR : SoundInstance.Attenuation.NONE;
        this.f_119582_ = !spatial; // não posicional: relativo ao ouvinte
        update();
    }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        // Som próprio da instância, em stream, com alcance de atenuação range.
        this.f_119570_ = new Sound(m_7904_().toString(),
                ConstantFloat.m_146458_(1.0f), ConstantFloat.m_146458_(1.0f), 1, Sound.Type.FILE, true, false, range);
        return new WeighedSoundEvents(m_7904_(), null);
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        // Hands back the same stream object, already completed, so no asynchronous loading takes
        // place.
        return CompletableFuture.completedFuture(stream);
    }

    @Override
    public boolean m_7784_() { return true; }

    @Override
    public void m_7788_() {
        if (!target.alive()) {
            // Closing first makes any later pull from the stream return only zero bytes, since a
            // closed stream skips the ring and pads with silence.
            stream.close();
            m_119609_();
            return;
        }
        update();
    }

    private void update() {
        if (spatial) {
            Vec3 p = target.position();
            f_119575_ = p.f_82479_;
            f_119576_ = p.f_82480_;
            f_119577_ = p.f_82481_;
        } else {
            // A non-spatial sound stays at the origin, and with the relative flag set in the
            // constructor that places it at the listener.
            f_119575_ = 0;
            f_119576_ = 0;
            f_119577_ = 0;
        }
        // Volume is clamped to the range 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0.
        f_119573_ = Math.max(0f, Math.min(1f, target.volume()));
    }
}
