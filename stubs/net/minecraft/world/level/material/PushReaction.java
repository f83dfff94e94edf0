// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.material;

/** How pistons treat a block: NORMAL moves it, BLOCK refuses to. */
public enum PushReaction {
	NORMAL, BLOCK
}
