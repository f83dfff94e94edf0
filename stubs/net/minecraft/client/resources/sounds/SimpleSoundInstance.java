// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
	private SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch) {
		super(event, source, SoundInstance.m_235150_());
		this.f_119573_ = volume;
		this.f_119574_ = pitch;
		this.f_119580_ = SoundInstance.Attenuation.NONE;
		this.f_119582_ = true;
	}

	/** A user-interface sound: heard as is, wherever the player stands. */
	public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
		return new SimpleSoundInstance(event, SoundSource.MASTER, volume, pitch);
	}
}
