// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity.player;

public class Abilities {
	/** Flying now. */
	public boolean f_35935_;
	/** Builds without using items up (creative). */
	public boolean f_35937_;
}
