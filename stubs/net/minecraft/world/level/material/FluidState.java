// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.material;

public final class FluidState {
	private final Fluid fluid;
	private final boolean falling;

	FluidState(Fluid fluid, boolean falling) {
		this.fluid = fluid;
		this.falling = falling;
	}

	public Fluid m_76152_() {
		return fluid;
	}

	@Override
	public String toString() {
		return fluid + (falling ? "[falling]" : "");
	}
}
