// Stand-in for Minecraft's net.minecraft.client.ParticleStatus: holds only what BrabeRix calls; not the real class.
package net.minecraft.client;

public enum ParticleStatus { ALL, DECREASED }
