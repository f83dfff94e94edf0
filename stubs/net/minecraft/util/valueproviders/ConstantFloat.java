// Stand-in for Minecraft's net.minecraft.util.valueproviders.ConstantFloat: holds only what BrabeRix calls; not the real class.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public final class ConstantFloat implements SampledFloat {
	private final float value;

	private ConstantFloat(float value) { this.value = value; }

	/** of */
	public static ConstantFloat m_146458_(float value) { return new ConstantFloat(value); }

	@Override
	public float sample(RandomSource random) { return value; }
}
