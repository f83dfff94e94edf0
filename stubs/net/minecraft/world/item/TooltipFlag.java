// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

/** Whether a tooltip shows advanced details (F3+H). */
public interface TooltipFlag {
}
