// Stand-in for Forge's net.minecraftforge.common.util.ForgeSoundType: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;

/** A SoundType whose events are looked up only when played, so registry entries can back it before they exist. */
public class ForgeSoundType extends SoundType {
	public ForgeSoundType(float volume, float pitch, Supplier<SoundEvent> breakSound, Supplier<SoundEvent> stepSound,
			Supplier<SoundEvent> placeSound, Supplier<SoundEvent> hitSound, Supplier<SoundEvent> fallSound) {
		super(volume, pitch, breakSound, stepSound, placeSound, hitSound, fallSound);
	}
}
