/*
 * Starts the game through the host launcher in a fresh folder and checks what the mod set up: the
 * login packets, how many entries it owns in four registries, its block entity type and tab, both
 * config files, a client key mapping, a drawn block entity and a command's answer. The ours helper
 * counts a registry's entries whose key reads braberix.
 */
package dev.braberix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher loads the mod: its registries, both configs, the network channel and its event subscribers. */
class LoadTest {
	@Test
	void theLauncherLoadsRegistriesConfigsTheChannelAndTheSubscribers(@TempDir Path run) throws Exception {
		Launcher game = new Launcher(run);
		// Logged in, the player got the clock, the policy and the channels through the mod's channel.
		String out = game.take();
		// The three sync packets are matched as one newline-joined string, so they must arrive
		// back to back in this order.
		assertTrue(out.contains("packet to client: S2CClockSync\npacket to client: S2CPolicySync\npacket to client: S2CChannelSync")
				&& !out.contains("error:"), out);
		// These counts are exact: any block, item, sound or serializer added or removed needs its
		// number changed here.
		assertEquals(12, ours(ForgeRegistries.BLOCKS));
		assertEquals(17, ours(ForgeRegistries.ITEMS));
		assertEquals(35, ours(ForgeRegistries.SOUND_EVENTS));
		assertEquals(2, ours(ForgeRegistries.RECIPE_SERIALIZERS));
		assertNotNull(ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(new ResourceLocation("braberix:tela")));
		assertNotNull(CBRegistry.TAB.get());
		assertTrue(Files.exists(run.resolve("config/braberix-server.toml")) && Files.exists(run.resolve("config/braberix-client.toml")));
		// The client's key mappings and renderers, and the commands.
		assertTrue(Arrays.stream(Minecraft.m_91087_().f_91066_.keyMappings).map(KeyMapping::getName).anyMatch("key.braberix.screen_buttons"::equals));
		// A placed TV counted in the frame shows the client renderer draws its block entity.
		assertTrue((game.act("place tv 0 0 4 north") + game.act("frame")).contains("frame: 1 block entities drawn"));
		assertTrue(game.act("/braberix whitelist listar").contains("answer: Whitelist"));
		game.act("quit");
	}

	private static <V> long ours(IForgeRegistry<V> registry) {
		return registry.getValues().stream().filter(v -> registry.getKey(v).m_135827_().equals("braberix")).count();
	}
}
