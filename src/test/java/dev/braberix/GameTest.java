package dev.braberix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game played through the host launcher, line by line as from its console, on one run folder started twice. */
class GameTest {
	private Launcher game;

	@Test
	void devicesCommandsAndThePlayerScreenLastAcrossARestart(@TempDir Path run) throws Exception {
		start(run);
		String out = act("place tv 2 0 3") + act("place telao 6 0 3");
		assertTrue(out.contains("block 6, 1, 2: Block{braberix:telao_parte}"), out);
		out = act("break 6 0 3");
		assertTrue(out.contains("block 6, 1, 2: Block{minecraft:air}") && out.contains("drop 1 braberix:telao"), out);
		// Right-clicking the TV's image opens its player; turned on (a click on the image) it shows what it plays.
		assertTrue(act("use 2 0 3").contains("screen: dev.braberix.client.gui.player.PlayerScreen"));
		assertTrue(act("click 300 150").contains("packet to server: C2SControl"));
		act("tick");
		assertTrue(act("screen").contains(" Nothing playing"));
		// Renamed through its name on the screen.
		act("click 82 42");
		act("type Sala");
		assertTrue(act("key enter").contains("packet to server: C2SEditScreen"));
		act("esc");
		assertTrue(act("/braberix whitelist listar").contains("answer: Whitelist"));
		assertTrue(act("/braberix info").contains("answer: tv"));
		out = act("quit");
		assertTrue(out.contains("saved") && out.contains("stopped"), out);

		start(run);
		out = act("use 2 0 3") + act("screen");
		assertTrue(out.contains(" Sala\n") && out.contains(" Nothing playing"), out);
		act("quit");
	}

	private void start(Path run) throws Exception {
		game = new Launcher(run);
		String out = game.take();
		assertFalse(out.contains("error:"), out);
	}

	private String act(String line) {
		String out = game.act(line);
		assertFalse(out.contains("error:"), out);
		return out;
	}
}
