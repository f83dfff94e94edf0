package dev.braberix;

import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.net.C2SChannelOp;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remote is linked to a device by using it there, then opens its editor, toggles or zaps from afar, in range. */
class RemoteTest {
	@Test
	void aLinkedRemoteOpensTogglesAndZapsInRangeAndIsRefusedOutOfIt(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		BlockPos tv = new BlockPos(2, 0, 3);
		game.act("place tv 2 0 3", "place tv 90 0 3", "give controle", "hold 0");
		assertTrue(game.act("useitem").contains("action bar: Remote unlinked"));
		assertTrue(game.act("use 90 0 3").contains("Remote linked to 90, 0, 3"));
		assertTrue(game.act("useitem").contains("action bar: The device is out of range"));
		// Used on a part of a telão, it links the telão.
		game.act("place telao 6 0 3 north");
		assertTrue(game.act("use 6 1 3").contains("Remote linked to 6, 0, 3"));
		assertTrue(game.act("use 2 0 3").contains("Remote linked to 2, 0, 3"));
		String out = game.act("useitem");
		assertTrue(out.contains("packet to client: S2COpenEditor") && out.contains("screen: dev.braberix.client.gui.player.PlayerScreen"), out);
		game.act("esc");
		// Sneaking, a player's remote toggles the device it is linked to (the local player's client opens its wheel instead).
		game.act("join Bob", "as Bob give controle", "as Bob hold 0", "as Bob use 2 0 3", "as Bob sneak on");
		assertFalse(screen(2, 0, 3).isOn());
		game.act("as Bob useitem");
		assertTrue(screen(2, 0, 3).isOn());
		// Tuned to a channel, it zaps to the next one.
		game.send(C2SChannelOp.create(tv, "Um"));
		game.send(C2SChannelOp.create(tv, "Dois"));
		assertEquals("dois", screen(2, 0, 3).channelId());
		game.act("as Bob useitem");
		assertEquals("um", screen(2, 0, 3).channelId());
		game.act("quit");
	}
}
