// Stand-in for Minecraft's net.minecraft.world.level.block.SimpleWaterloggedBlock: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.block;

/** A block that can hold water (its state's waterlogged flag). */
public interface SimpleWaterloggedBlock {
}
