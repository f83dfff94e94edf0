// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** A sound to play: what it is, where, how loud; a streamed one hands over its audio stream. */
public interface SoundInstance {
	enum Attenuation { NONE, LINEAR }

	static RandomSource m_235150_() { return RandomSource.m_216327_(); }

	ResourceLocation m_7904_();

	@Nullable
	WeighedSoundEvents m_6775_(SoundManager manager);

	@Nullable
	Sound m_5891_();

	boolean m_7775_();

	default boolean m_7784_() { return false; }

	/** Forge: the stream of a streamed sound; there is no sound library here to read one from. */
	default CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
		return CompletableFuture.failedFuture(new java.io.FileNotFoundException(sound.location()));
	}
}
