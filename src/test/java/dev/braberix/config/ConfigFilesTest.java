/*
 * Starts a game and checks that both config files were written with their default values. It then
 * turns the whitelist on and adds a site by command, and checks that the server file text holds
 * both changes.
 */
package dev.braberix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server and client config files, written with their defaults at the start, set and saved by the commands. */
class ConfigFilesTest {
	@Test
	void bothConfigFilesAreWrittenWithTheirDefaultsAndTheCommandsSaveTheServerOne(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		Path server = run.resolve("config/braberix-server.toml"), client = run.resolve("config/braberix-client.toml");
		assertTrue(Files.readString(server).contains("desligarSozinhaMin = 5"));
		assertTrue(Files.readString(client).contains("volumePessoal = 100"));
		game.act("/braberix whitelist ligar", "/braberix whitelist adicionar radio.example");
		String saved = Files.readString(server);
		assertTrue(saved.contains("restringir = true") && saved.contains("\"radio.example\""), saved);
		// Read back from the file.
		ModLoadingContext.get().configs.forEach(ModConfig::unload);
		ModLoadingContext.get().configs.forEach(ModConfig::load);
		assertTrue(CBConfig.WHITELIST_ENABLED.get());
		// The new site is read from the end of the list, so entries already present by default do
		// not matter.
		assertEquals("radio.example", CBConfig.WHITELIST.get().get(CBConfig.WHITELIST.get().size() - 1));
		game.act("quit");
	}
}
