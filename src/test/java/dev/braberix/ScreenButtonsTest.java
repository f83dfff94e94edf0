package dev.braberix;

import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ScreenButtons;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aiming at a screen shows its caption; holding the key shows its buttons on its face, and a click presses them. */
class ScreenButtonsTest {
	private static final String KEY = "key key.braberix.screen_buttons ";
	private TestGame game;

	@Test
	void holdingTheKeyAtAScreenShowsButtonsThatClicksAndTheWheelPress(@TempDir Path run) throws Exception {
		game = new TestGame(run);
		BlockPos at = new BlockPos(2, 0, 3);
		game.act("place tv 2 0 3", "place tv -2 0 3");
		aim(at, "play");
		// The caption shows after a moment's aim.
		game.until(() -> game.act("frame").contains(" Off\nhud 169,285 Use to open the player  ·  Hold Left Control for the screen buttons"));
		game.act(KEY + "down", "frame");
		assertTrue(ScreenButtons.visible());
		String out = game.act("click 320 180");
		assertTrue(out.contains("press: taken by the client") && out.contains("packet to server: C2SControl"), out);
		assertTrue(screen(2, 0, 3).isOn());
		game.until(() -> game.act("frame").contains(" Nothing playing\n"));
		float volume = screen(2, 0, 3).settings().volume;
		assertTrue(game.act("scroll 320 180 -1").contains("scroll: taken by the client"));
		game.act("frame", "tick");
		assertEquals(volume - 0.05f, screen(2, 0, 3).settings().volume, 1e-4);
		// Another screen's wheel, right after, steps from that screen's own volume.
		aim(new BlockPos(-2, 0, 3), "play");
		assertTrue(game.act("frame", "scroll 320 180 -1").contains("scroll: taken by the client"));
		// Volume packets go out 150 ms apart.
		Thread.sleep(150);
		game.act("frame", "tick");
		assertEquals(volume - 0.05f, screen(-2, 0, 3).settings().volume, 1e-4);
		aim(at, "mudo");
		game.act("frame", "click 320 180");
		assertTrue(screen(2, 0, 3).settings().muted);
		// Let go, the buttons go and a click is the world's again.
		game.act(KEY + "up", "frame");
		assertFalse(ScreenButtons.visible());
		assertFalse(game.act("click 320 180").contains("taken by the client"));
		game.act("quit");
	}

	@Test
	void beyondHandReachOnlyARemoteLinkedToTheScreenBringsItsButtons(@TempDir Path run) throws Exception {
		game = new TestGame(run);
		BlockPos far = new BlockPos(2, 0, 24);
		game.act("place tv 2 0 24", KEY + "down");
		aim(far, "play");
		game.act("frame");
		assertFalse(ScreenButtons.visible());
		game.act("give controle", "hold 0", "use 2 0 24");
		aim(far, "play");
		game.act("frame");
		assertTrue(ScreenButtons.visible());
		assertTrue(game.act("click 320 180").contains("packet to server: C2SControl"));
		assertTrue(screen(2, 0, 24).isOn());
		game.act(KEY + "up", "quit");
	}

	/** The player looks at a point of the screen's face, as the buttons lay it out. */
	private void aim(BlockPos at, String what) {
		Vec3 p = ScreenButtons.autotestPoint((ScreenBlockEntity) Minecraft.m_91087_().f_91073_.m_7702_(at), what);
		game.act("look " + p.f_82479_ + " " + p.f_82480_ + " " + p.f_82481_);
	}
}
