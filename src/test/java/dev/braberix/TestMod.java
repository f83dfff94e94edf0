/*
 * Brings the mod up without a running game, for tests that need only its blocks and configs.
 */
package dev.braberix;

import java.nio.file.Files;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/** Loads the mod once for the tests, in the host launcher's order, with a temporary game folder. */
public final class TestMod {
	/**
	 * Guarded inside the synchronized load, so the mod is built only once per JVM.
	 */
	private static boolean loaded;

	private TestMod() {}

	public static synchronized void load() throws Exception {
		if (loaded) return;
		loaded = true;
		// Files the mod writes, such as configs, go to a new temp folder.
		FMLPaths.gameDir = Files.createTempDirectory("braberix-test");
		// Set before construction, so registrations attach to this mod's id.
		ModLoadingContext.get().activeModId = BrabeRix.MOD_ID;
		new BrabeRix();
		IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
		RegisterEvent.postAll(modBus);
		// Configs load after the registries and before common setup.
		ModLoadingContext.get().configs.forEach(ModConfig::load);
		modBus.post(new FMLCommonSetupEvent());
	}
}
