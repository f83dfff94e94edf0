// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelAccessor;

/** A fluid kind; there is no fluid flow here, only the states blocks report. */
public class Fluid {
	private final String name;
	private final int tickDelay;
	private final FluidState source, falling;

	Fluid(String name, int tickDelay) {
		this.name = name;
		this.tickDelay = tickDelay;
		this.source = new FluidState(this, false);
		this.falling = new FluidState(this, true);
	}

	/** The source state, or the falling one. */
	public FluidState m_76068_(boolean isFalling) {
		return isFalling ? falling : source;
	}

	public FluidState defaultFluidState() {
		return source;
	}

	/** Ticks between two spread steps. */
	public int m_6718_(LevelAccessor level) {
		return tickDelay;
	}

	@Override
	public String toString() {
		return name;
	}
}
