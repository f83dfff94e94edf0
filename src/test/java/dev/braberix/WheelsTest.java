package dev.braberix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hold wheels, opened by a sneaking use while the use button is physically held and fired by letting it go. */
class WheelsTest {
	private Launcher game;

	@Test
	void theRemotesWheelOpensOnAHeldUseAndFiresTheZoneItIsLetGoOver(@TempDir Path run) throws Exception {
		start(run);
		act("place tv 2 0 3");
		act("give controle");
		act("hold 0");
		assertTrue(act("use 2 0 3").contains("Remote linked to 2, 0, 3"));
		act("sneak on");
		act("look 2 5 -10");
		// A click that is already up opens no wheel; the use is still the wheel's.
		String out = act("useitem");
		assertTrue(out.contains("use: taken by the client") && !out.contains("screen:"), out);
		act("key key.use down");
		assertTrue(act("useitem").contains("screen: dev.braberix.client.gui.player.RadialScreen"));
		out = act("click 600 180 1 up");
		assertTrue(out.contains("packet to server: C2SControl") && out.contains("screen: closed"), out);
		// Let go over the middle box, a screen block's wheel only closes.
		act("key key.use down");
		act("useitem");
		out = act("click 320 180 1 up");
		assertTrue(out.contains("screen: closed") && !out.contains("C2SControl"), out);
		// Let go over Volume up: the step goes out as the wheel closes.
		act("key key.use down");
		act("useitem");
		assertTrue(act("click 320 60 1 up").contains("packet to server: C2SControl"));
		act("tick");
		assertEquals(0.85f, TestGame.screen(2, 0, 3).settings().volume, 1e-4);
		// A step, then P in the same tick: the player replaces the wheel, and the step still goes out.
		act("key key.use down");
		act("useitem");
		act("key w");
		assertTrue(act("key p").contains("screen: dev.braberix.client.gui.player.PlayerScreen"));
		act("tick");
		assertEquals(0.9f, TestGame.screen(2, 0, 3).settings().volume, 1e-4);
		act("quit");
	}

	@Test
	void theMp3WheelOpensOnASneakingHeldUseOrTheHeldWheelKey(@TempDir Path run) throws Exception {
		start(run);
		act("give mp3");
		act("hold 0");
		assertTrue(act("tick 20").contains("S2CMp3Sync"));
		act("sneak on");
		act("key key.use down");
		assertTrue(act("useitem").contains("screen: dev.braberix.client.perapod.PodRoda"));
		// Let go over the ring's right slice: next track.
		String out = act("click 345 180 1 up");
		assertTrue(out.contains("packet to server: C2SMp3Control") && out.contains("screen: closed"), out);
		act("sneak off");
		act("key key.braberix.mp3_wheel down");
		assertTrue(act("tick").contains("screen: dev.braberix.client.perapod.PodRoda"));
		out = act("key key.braberix.mp3_wheel up");
		assertTrue(out.contains("packet to server: C2SMp3Control") && out.contains("screen: closed"), out);
		act("quit");
	}

	private void start(Path run) throws Exception {
		game = new Launcher(run);
		assertFalse(game.take().contains("error:"));
	}

	private String act(String line) {
		String out = game.act(line);
		assertFalse(out.contains("error:"), out);
		return out;
	}
}
