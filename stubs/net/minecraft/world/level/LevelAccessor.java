// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends BlockGetter {
	boolean m_5776_();

	/** Asks for a fluid update at pos after delay ticks. */
	void m_186469_(BlockPos pos, Fluid fluid, int delay);
}
