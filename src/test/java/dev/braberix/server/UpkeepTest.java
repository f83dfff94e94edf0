package dev.braberix.server;

import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2SControl;
import dev.braberix.screen.ControlAction;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Idle TVs switch off, projectors focus on what is before them, the clock beats, and a player joining is brought up to date. */
class UpkeepTest {
	@Test
	void idleTvsSwitchOffProjectorsFocusTheClockBeatsAndJoinersAreSynced(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run, "[aparelhos]\ndesligarSozinhaMin = 1\n");
		BlockPos tv = new BlockPos(0, 0, 4);
		game.act("place tv 0 0 4 north");
		game.send(new C2SControl(tv, ControlAction.POWER, 0));
		assertTrue(screen(0, 0, 4).isOn());
		// The clock to every player every two seconds; a TV left with nothing to play for a minute switches itself off.
		assertEquals(1, game.act("tick 40").split("packet to client: S2CClockSync", -1).length - 1);
		game.act("tick 1100");
		assertTrue(screen(0, 0, 4).isOn());
		game.act("tick 100");
		assertFalse(screen(0, 0, 4).isOn());
		// A projector focuses on the wall of frames before it, and again when the wall is moved two blocks back.
		game.act("place projetor 0 0 9 north");
		for (int y = 0; y < 2; y++) for (int x = -1; x < 2; x++) game.act("place quadro " + x + " " + y + " 5 south");
		game.act("tick 20");
		float near = screen(0, 0, 9).settings().projectionDistance;
		assertTrue(near > 3 && near < 5, "" + near);
		for (int y = 0; y < 2; y++) for (int x = -1; x < 2; x++) game.act("break " + x + " " + y + " 5", "place quadro " + x + " " + y + " 3 south");
		game.act("tick 20");
		assertEquals(near + 2, screen(0, 0, 9).settings().projectionDistance, 1e-3);
		// Joining: the clock, the policy, then the channels (the whole list after a reset).
		game.send(C2SChannelOp.create(tv, "Jornal"));
		String out = game.act("join Bob");
		int clock = out.indexOf("packet to Bob: S2CClockSync"), policy = out.indexOf("packet to Bob: S2CPolicySync");
		assertTrue(clock >= 0 && policy > clock && out.indexOf("packet to Bob: S2CChannelSync") > policy, out);
		assertEquals(2, out.split("packet to Bob: S2CChannelSync", -1).length - 1);
		game.act("quit");
	}
}
