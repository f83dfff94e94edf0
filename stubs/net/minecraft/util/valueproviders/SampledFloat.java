// Stand-in for Minecraft's net.minecraft.util.valueproviders.SampledFloat: holds only what BrabeRix calls; not the real class.
package net.minecraft.util.valueproviders;

public interface SampledFloat {
}
