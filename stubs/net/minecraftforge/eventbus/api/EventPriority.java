// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.eventbus.api;

/** Listener order on a bus, first to last. */
public enum EventPriority {
	HIGHEST, NORMAL, LOWEST
}
