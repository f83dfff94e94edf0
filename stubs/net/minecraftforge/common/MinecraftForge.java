// Stand-in for Forge's net.minecraftforge.common.MinecraftForge: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
	/** The game bus: ticks, players, server lifecycle, commands, client input and rendering. */
	public static final IEventBus EVENT_BUS = new EventBus();
}
