package dev.braberix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.net.C2SFoco;
import dev.braberix.net.C2SInspecionar;
import dev.braberix.net.CBNetwork;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Inspecting a held item and the phone's focus are relayed to the players who see the player, when the hand allows it. */
class HandVisualsTest {
	@Test
	void anInspectionAndThePhonesFocusReachTheOthersOnlyForWhatTheHandHolds(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		game.act("join Bob", "give mp3", "hold 0", "tick 20");
		String out = game.act("key key.braberix.inspecionar", "tick");
		assertTrue(out.contains("packet to server: C2SInspecionar") && out.contains("packet to Bob: S2CInspecionar"), out);
		// In third person no hand is drawn to move the clip on, yet the inspection ends with its time, and the key inspects
		// again.
		game.act("key key.togglePerspective", "tick");
		Thread.sleep(1100);
		out = game.act("key key.braberix.inspecionar", "tick");
		assertTrue(out.contains("packet to server: C2SInspecionar"), out);
		game.act("key key.togglePerspective", "key key.togglePerspective", "tick");
		// Bob inspects from the client as Bob, once Dev's client has ended its own: the server relays it, and Dev's client
		// turns Bob's arm.
		game.act("as Bob give mp3", "as Bob hold 0");
		String still = game.act("frame").lines().filter(l -> l.startsWith("player Bob:")).findFirst().orElseThrow();
		long end = System.currentTimeMillis() + 3000;
		do {
			assertTrue(System.currentTimeMillis() < end, out);
			Thread.sleep(20);
			out = game.act("frame") + game.act("as Bob key key.braberix.inspecionar", "as Bob tick");
		} while (!out.contains("packet to client: S2CInspecionar"));
		while (game.act("frame").contains(still)) {
			assertTrue(System.currentTimeMillis() < end, still);
			Thread.sleep(20);
		}
		// The server checks the hand: nothing to inspect in an empty one, no focus without a phone.
		game.act("hold 2");
		CBNetwork.sendToServer(new C2SInspecionar(true, 1));
		out = game.send(new C2SFoco(true, true));
		assertFalse(toBob(out), out);
		out = game.act("give perafone", "hold 1", "tick 20", "useitem");
		assertTrue(out.contains("packet to server: C2SFoco") && out.contains("packet to Bob: S2CFoco"), out);
		// Told again, nothing changes; one who starts seeing the player then is told at once.
		out = game.send(new C2SFoco(true, true));
		assertFalse(toBob(out), out);
		assertTrue(game.act("join Carol").contains("packet to Carol: S2CFoco"));
		// Closing the phone puts it down, then the focus ends for the others too.
		game.act("esc");
		out = "";
		end = System.currentTimeMillis() + 5000;
		while (Minecraft.m_91087_().f_91080_ != null) {
			assertTrue(System.currentTimeMillis() < end, "the phone stays open");
			out += game.act("frame");
			Thread.sleep(20);
		}
		out += game.act("tick");
		assertTrue(out.contains("packet to Bob: S2CFoco") && out.contains("packet to Carol: S2CFoco"), out);
		game.act("quit");
	}

	/** Whether anything but the clock's heartbeat, which goes to every player each 2 s, was sent to Bob. */
	private static boolean toBob(String out) {
		return out.lines().anyMatch(l -> l.startsWith("packet to Bob") && !l.equals("packet to Bob: S2CClockSync"));
	}
}
