// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: holds only what BrabeRix calls; not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
	private final ResourceLocation location;

	private SoundEvent(ResourceLocation location) {
		this.location = location;
	}

	/** A sound whose range follows its volume. */
	public static SoundEvent m_262824_(ResourceLocation location) {
		return new SoundEvent(location);
	}

	public ResourceLocation getLocation() {
		return location;
	}

	@Override
	public String toString() {
		return location.toString();
	}
}
