// Stand-in for Minecraft's net.minecraft.world.entity.Pose: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity;

public enum Pose {
	STANDING, CROUCHING
}
