// Stand-in for Minecraft's net.minecraft.client.sounds.AudioStream: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** PCM audio read in pieces by the sound engine. */
public interface AudioStream extends Closeable {
	AudioFormat m_6206_();

	ByteBuffer m_7118_(int size) throws IOException;
}
