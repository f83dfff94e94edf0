// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import javax.sound.sampled.AudioFormat;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * There is no sound device. Sounds played and stopped are kept in order for the host to print;
 * {@link #tick()}, called by the host once a game tick, ticks the playing sounds, drops the stopped
 * ones, and reads a tick's worth of audio (1/20 s) from each streamed sound, which is discarded.
 * A sound that is neither tickable nor streamed ends after the tick that follows its start. {@link #audible} counts the
 * bytes read from streams that were not silence, so a run can tell that sound reached the engine.
 */
public class SoundManager {
	public final List<SoundInstance> played = new ArrayList<>(), stopped = new ArrayList<>();
	/** Playing sounds, each with its audio stream (null when not streamed). */
	private final Map<SoundInstance, AudioStream> playing = new LinkedHashMap<>();
	private final SoundBufferLibrary library = new SoundBufferLibrary();
	public long audible;

	public void m_120367_(SoundInstance sound) {
		if (playing.containsKey(sound) || sound.m_6775_(this) == null) return;
		played.add(sound);
		Sound s = sound.m_5891_();
		AudioStream stream = null;
		if (s != null && s.stream()) {
			try {
				stream = sound.getStream(library, s, sound.m_7775_()).join();
			} catch (RuntimeException e) {
				return;
			}
		}
		playing.put(sound, stream);
	}

	public void m_120399_(SoundInstance sound) {
		if (!playing.containsKey(sound)) return;
		close(playing.remove(sound));
		stopped.add(sound);
	}

	public boolean m_120403_(SoundInstance sound) {
		return playing.containsKey(sound);
	}

	public void tick() {
		for (SoundInstance s : List.copyOf(playing.keySet())) {
			AudioStream stream = playing.get(s);
			boolean done;
			if (s instanceof TickableSoundInstance t) {
				if (!t.m_7801_()) t.m_7788_();
				done = t.m_7801_();
			} else done = stream == null;
			if (!done && stream != null) done = !read(stream);
			if (done && playing.containsKey(s)) m_120399_(s);
		}
	}

	private boolean read(AudioStream stream) {
		AudioFormat f = stream.m_6206_();
		int bytes = (int) (f.getSampleRate() / 20) * f.getFrameSize();
		try {
			for (int got = 0; got < bytes; ) {
				ByteBuffer b = stream.m_7118_(bytes - got);
				int n = b.remaining();
				if (n == 0) return false;
				for (int i = b.position(); i < b.limit(); i++) if (b.get(i) != 0) audible++;
				got += n;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void close(@Nullable AudioStream stream) {
		try {
			if (stream != null) stream.close();
		} catch (IOException ignored) {
		}
	}
}
