// Stand-in for Minecraft's net.minecraft.world.level.GameType: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level;

public enum GameType {
	SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
