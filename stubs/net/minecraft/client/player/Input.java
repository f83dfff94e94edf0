// Stand-in for Minecraft's net.minecraft.client.player.Input: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.player;

/** This tick's movement keys and the impulses made from them. */
public class Input {
	public float f_108566_, f_108567_;
	public boolean f_108568_, f_108569_, f_108570_, f_108571_, f_108572_, f_108573_;
}
