// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: holds only what BrabeRix calls; not the real class.
package net.minecraft.sounds;

public enum SoundSource {
	MASTER, MUSIC, RECORDS, BLOCKS, PLAYERS, AMBIENT
}
