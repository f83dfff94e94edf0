/*
 * Shows that CBConfig.safe returns the caller's fallback while the config files are unloaded, and
 * the file's value once server and client TOML files are written and loaded again.
 */
package dev.braberix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braberix.TestMod;

import java.nio.file.Files;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class CBConfigTest {
	@Test
	void safeGivesTheFallbackUntilTheFileIsLoaded() throws Exception {
		TestMod.load();
		var configs = ModLoadingContext.get().configs;
		// Unloading every registered config first puts both specs in the not-loaded state that the
		// fallback is for.
		configs.forEach(ModConfig::unload);
		assertEquals(7, CBConfig.safe(CBConfig.MAX_AUDIO_RANGE, 7));
		assertEquals(5, CBConfig.safe(CBConfig.PERSONAL_VOLUME, 5));

		Files.writeString(FMLPaths.CONFIGDIR.get().resolve("braberix-server.toml"),
				"[limites]\nalcanceSomMax = 40\n");
		Files.writeString(FMLPaths.CONFIGDIR.get().resolve("braberix-client.toml"), "[som]\nvolumePessoal = 30\n");
		configs.forEach(ModConfig::load);
		assertEquals(40, CBConfig.safe(CBConfig.MAX_AUDIO_RANGE, 7));
		assertEquals(30, CBConfig.safe(CBConfig.PERSONAL_VOLUME, 5));
	}
}
