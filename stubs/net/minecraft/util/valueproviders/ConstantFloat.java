// Stand-in for Minecraft's net.minecraft.util.valueproviders.ConstantFloat: holds only what BrabeRix calls; not the real class.
package net.minecraft.util.valueproviders;

/** A fixed value; nothing samples it here. */
public final class ConstantFloat implements SampledFloat {
	/** of */
	public static ConstantFloat m_146458_(float value) { return new ConstantFloat(); }
}
