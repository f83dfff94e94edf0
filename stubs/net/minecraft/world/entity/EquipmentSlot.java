// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity;

public enum EquipmentSlot {
	MAINHAND, OFFHAND, HEAD
}
