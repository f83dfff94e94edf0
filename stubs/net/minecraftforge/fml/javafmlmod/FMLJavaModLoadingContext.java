// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** The one mod's loading context; its bus carries registry, setup and client registration events. */
public class FMLJavaModLoadingContext {
	private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
	private final IEventBus modBus = new EventBus();

	public static FMLJavaModLoadingContext get() { return INSTANCE; }

	public IEventBus getModEventBus() { return modBus; }
}
