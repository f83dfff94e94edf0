// Stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.valueproviders.SampledFloat;

/** One sound of an event: its file or event name, and whether it is streamed. */
public record Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Sound.Type type, boolean stream, boolean preload, int attenuationDistance) {
	public enum Type { FILE }
}
