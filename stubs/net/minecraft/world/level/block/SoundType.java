// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

/**
 * A block's sounds. The events are read only when played, so registry-backed suppliers work; the
 * host plays the place and break sounds (walking, hits and falls are not simulated).
 */
public class SoundType {
	private final float volume, pitch;
	private final Supplier<SoundEvent> breakSound, placeSound;

	public SoundType(float volume, float pitch, Supplier<SoundEvent> breakSound, Supplier<SoundEvent> stepSound,
			Supplier<SoundEvent> placeSound, Supplier<SoundEvent> hitSound, Supplier<SoundEvent> fallSound) {
		this.volume = volume;
		this.pitch = pitch;
		this.breakSound = breakSound;
		this.placeSound = placeSound;
	}

	public float getVolume() { return volume; }

	public float getPitch() { return pitch; }

	public SoundEvent getBreakSound() { return breakSound.get(); }

	public SoundEvent getPlaceSound() { return placeSound.get(); }
}
