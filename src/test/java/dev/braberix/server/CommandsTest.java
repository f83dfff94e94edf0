/*
 * Runs the operator commands end to end, each checked by its reply text and by the packets and
 * config it changes. They add and remove whitelist sites, switch the whitelist on and off, list
 * and delete channels, hand out a tape and ask a looked-at device for info. A second player
 * without operator rights gets only failures.
 */
package dev.braberix.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SChannelOp;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /braberix commands, for operators alone. */
class CommandsTest {
	@Test
	void operatorsManageTheWhitelistChannelsAndTapesAndOthersAreRefused(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		// The mixed-case site is stored lower-cased, and adding it sends S2CPolicySync to the
		// client.
		String out = game.act("/braberix whitelist adicionar Example.ORG");
		assertTrue(out.contains("answer: Added example.org to the whitelist") && out.contains("packet to client: S2CPolicySync"), out);
		assertTrue(CBConfig.WHITELIST.get().contains("example.org"));
		assertTrue(game.act("/braberix whitelist adicionar http://x y").contains("failure: Not a valid site: http://x y"));
		assertTrue(game.act("/braberix whitelist remover example.org").contains("answer: Removed example.org from the whitelist"));
		// Removing the same site a second time answers that it is absent instead of failing.
		assertTrue(game.act("/braberix whitelist remover example.org").contains("answer: example.org is not on the whitelist"));
		assertFalse(CBConfig.WHITELIST.get().contains("example.org"));
		out = game.act("/braberix whitelist ligar");
		assertTrue(out.contains("answer: Whitelist turned on") && out.contains("packet to client: S2CPolicySync") && CBConfig.WHITELIST_ENABLED.get(), out);
		assertTrue(game.act("/braberix whitelist desligar").contains("answer: Whitelist turned off"));
		assertFalse(CBConfig.WHITELIST_ENABLED.get());
		// Channels listed and deleted.
		assertTrue(game.act("/braberix canal listar").contains("answer: No channels"));
		game.act("place tv 0 0 4 north");
		game.send(C2SChannelOp.create(new BlockPos(0, 0, 4), "Jornal"));
		// The channel named Jornal is listed under the id jornal with 0 items, and deleting it by
		// that id sends S2CChannelSync.
		assertTrue(game.act("/braberix canal listar").contains("answer: jornal: Jornal (owner Dev, SO_CONTROLE, 0 items)"));
		assertTrue(game.act("/braberix canal apagar outro").contains("failure: No channel with that id"));
		out = game.act("/braberix canal apagar jornal");
		assertTrue(out.contains("answer: Channel jornal deleted") && out.contains("packet to client: S2CChannelSync"), out);
		// A recorded tape from the config's list; info needs a device looked at.
		out = game.act("/braberix fita");
		assertTrue(out.contains("answer: Gave tape: ") && out.contains("slot 0: 1 braberix:fita_"), out);
		// Aiming where no device is makes info fail instead of answering.
		assertTrue(game.act("look 0.5 9 0.5", "/braberix info").contains("failure: Look at a device first"));
		// Aimed at a part of the TV, the TV answers.
		assertTrue(game.act("look 1.1 0.3 4.5", "/braberix info").contains("answer: tv | "));
		// Not an operator.
		game.act("join Bob");
		out = game.act("as Bob /braberix whitelist desligar", "as Bob /braberix fita");
		// Each of the second player's commands must fail, and none may answer.
		assertTrue(out.contains("[Bob] failure:") && !out.contains("[Bob] answer:"), out);
		game.act("quit");
	}
}
