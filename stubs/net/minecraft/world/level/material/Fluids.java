// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.material;

public final class Fluids {
	public static final Fluid EMPTY = new Fluid("empty", 0);
	/** Water. */
	public static final Fluid f_76193_ = new Fluid("water", 5);
}
