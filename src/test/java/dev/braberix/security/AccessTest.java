package dev.braberix.security;

import static dev.braberix.TestGame.player;
import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.net.C2SAccessEdit;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The owner sets the access mode and the trusted players; a second player acts only as they allow. */
class AccessTest {
	@Test
	void aSecondPlayerControlsAndEditsOnlyAsTheModeAndTheTrustedListAllow(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run, TestGame.FAST_EDITS);
		BlockPos radio = new BlockPos(-3, 0, -2), monitor = new BlockPos(0, 0, 4);
		game.act("place radio -3 0 -2 south", "place monitor 0 0 4 north", "join Bob", "as Bob give red_dye");
		// Bob presses the radio's play key with his hand empty, and dyes the monitor red.
		String[] key = {"as Bob hold 1", "as Bob use -3 0 -2"}, paint = {"as Bob hold 0", "as Bob use 0 0 4"};
		PlaylistUploader.send(radio, "", new MediaProgram.Edit(List.of(MediaItem.of("https://archive.org/a.mp3")), false, RepeatMode.TODOS, 10));
		game.act("tick");
		// By default others may control the owner's devices (a key of the radio pauses it) but not change them (no paint).
		game.act(key);
		assertFalse(screen(-3, 0, -2).program().clock().playing());
		assertTrue(game.act(paint).contains("packet to Bob: S2CFeedback"));
		assertEquals(-1, screen(0, 0, 4).cor());
		assertEquals(1, player("Bob").m_21205_().m_41613_());
		// Private: not even a key.
		assertTrue(game.send(C2SAccessEdit.setMode(radio, AccessMode.PRIVADO)).contains("action bar: Saved"));
		game.act(key);
		assertFalse(screen(-3, 0, -2).program().clock().playing());
		// Trusted, Bob does both; an offline name is refused.
		assertTrue(game.send(C2SAccessEdit.add(radio, "Bob")).contains("action bar: Bob is now trusted"));
		assertTrue(game.send(C2SAccessEdit.add(monitor, "Zed")).contains("action bar: Zed is not online"));
		game.send(C2SAccessEdit.add(monitor, "Bob"));
		game.act(key);
		game.act(paint);
		assertTrue(screen(-3, 0, -2).program().clock().playing());
		assertEquals(DyeColor.RED.m_41060_(), screen(0, 0, 4).cor());
		// No longer trusted, no longer let in.
		game.send(C2SAccessEdit.remove(radio, player("Bob").m_20148_()));
		game.act(key);
		assertTrue(screen(-3, 0, -2).program().clock().playing());
		game.act("quit");
	}
}
