// Stand-in for Minecraft's net.minecraft.client.sounds.SoundBufferLibrary: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.sounds;

/** The loaded sound files; none are loaded here. */
public class SoundBufferLibrary {
}
