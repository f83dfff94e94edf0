/*
 * Sets up the mod when it loads: the constructor hands the mod event bus to CBRegistry so every
 * deferred register is attached, registers the server and client config specs, and subscribes
 * ServerEvents and WaterFramesImport to the Forge bus. Network channels are registered later, from
 * common setup. Debug handlers are subscribed only when their classes can be found and their own
 * switches are on, so the same constructor works with or without the dev package.
 */
package dev.braberix;

import com.mojang.logging.LogUtils;

import dev.braberix.compat.WaterFramesImport;
import dev.braberix.config.CBConfig;
import dev.braberix.dev.DevAutotest;
import dev.braberix.dev.DevMigrationTest;
import dev.braberix.dev.DevMpTest;
import dev.braberix.net.CBNetwork;
import dev.braberix.server.ServerEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/** Ponto de entrada do BrabeRix: registros, config e eventos. */
@Mod(BrabeRix.MOD_ID)
public final class BrabeRix {
	public static final String MOD_ID = "braberix";
	public static final Logger LOG = LogUtils.getLogger();

	public BrabeRix() {
		final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
		CBRegistry.register(modBus);
		modBus.addListener(this::commonSetup);
		ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, CBConfig.SERVER_SPEC);
		ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CBConfig.CLIENT_SPEC);
		MinecraftForge.EVENT_BUS.register(ServerEvents.class);
		MinecraftForge.EVENT_BUS.register(WaterFramesImport.class);
		// Ferramentas de depuração: só ligam se o pacote dev estiver presente e a flag de cada uma estiver ativa.
		if (temPacoteDev()) {
			if (DevAutotest.ENABLED) MinecraftForge.EVENT_BUS.register(DevAutotest.class);
			if (!DevMigrationTest.PHASE.isEmpty())
				MinecraftForge.EVENT_BUS.register(DevMigrationTest.class);
			if (DevMpTest.server()) MinecraftForge.EVENT_BUS.register(DevMpTest.class);
		}
	}

	/** O pacote dev existe no classpath? */
	private static boolean temPacoteDev() {
		try {
			// Passing false loads the class without running its static initializer, so the probe
			// runs no dev code. LinkageError is caught too, so a broken dev package also counts as
			// absent.
			Class.forName("dev.braberix.dev.DevAutotest", false, BrabeRix.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	private void commonSetup(FMLCommonSetupEvent event) {
		// enqueueWork defers CBNetwork.register to the main thread after the parallel setup phase.
		event.enqueueWork(CBNetwork::register);
	}

	public static ResourceLocation id(String path) { return new ResourceLocation(MOD_ID, path); }
}
