/*
 * Checks how screen blocks group into walls. Monitors join through a wall operation only when
 * neighbours facing the same way fill a rectangle, and any member can dissolve the wall. Quadros
 * join as they are placed, can be separated and joined again, and after a break the remaining ones
 * regroup and keep the name. Each test builds a TestGame in its own subfolder, drives it with
 * commands and packets, and checks action-bar replies and screen state, while the after-each hook
 * quits the game.
 */
package dev.braberix.block;

import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.net.C2SEditScreen;
import dev.braberix.net.C2SWallOp;
import dev.braberix.screen.ScreenSettings;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TV and monitor walls formed and dissolved; quadros joined, separated and merged again after a break. */
class WallsTest {
	/**
	 * Static, so both tests share one temporary directory and each resolves its own subfolder
	 * under it.
	 */
	@TempDir
	static Path root;
	private TestGame game;

	@AfterEach
	void quit() {
		game.act("quit");
	}

	@Test
	void monitorsFormAWallOfAFullRectangleAndDissolveIt() throws Exception {
		game = new TestGame(root.resolve("monitores"), TestGame.FAST_EDITS);
		// Monitors at x 0–1 and y 0–1 would make a 2×2, but the one at (1,1) is left out, so one
		// is missing; (4,0) has no north-facing neighbour because (5,0) faces south.
		game.act("place monitor 0 0 4 north", "place monitor 1 0 4 north", "place monitor 0 1 4 north", "place monitor 4 0 4 north",
				"place monitor 5 0 4 south");
		assertTrue(game.send(new C2SWallOp(new BlockPos(0, 0, 4), true)).contains("action bar: The wall must be a full rectangle (1 missing)"));
		// A monitor with none of its kind beside it facing the same way stays alone.
		assertTrue(game.send(new C2SWallOp(new BlockPos(4, 0, 4), true)).contains("action bar: No devices next to it to form a wall"));
		game.act("place monitor 1 1 4 north");
		assertTrue(game.send(new C2SWallOp(new BlockPos(1, 1, 4), true)).contains("action bar: Wall formed: 2×2"));
		ScreenBlockEntity master = screen(1, 1, 4);
		// Every member, the master included, must name the screen at (1,1) as its controller and
		// share its wall id.
		for (int[] p : new int[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
			assertSame(master, screen(p[0], p[1], 4).controller());
			assertEquals(master.wall().id(), screen(p[0], p[1], 4).wall().id());
		}
		// Dissolved from any of its screens.
		assertTrue(game.send(new C2SWallOp(new BlockPos(0, 0, 4), false)).contains("action bar: Wall dissolved"));
		for (int[] p : new int[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) assertFalse(screen(p[0], p[1], 4).inWall());
	}

	@Test
	void quadrosSeparateJoinAgainAndMergeWhatIsLeftAfterABreak() throws Exception {
		game = new TestGame(root.resolve("quadros"), TestGame.FAST_EDITS);
		game.act("place quadro 0 0 4 north", "place quadro 1 0 4 north");
		// Placing the third quadro of the row joins all three without any wall operation.
		assertTrue(game.act("place quadro 2 0 4 north").contains("action bar: Frames joined: 3 × 1"));
		assertTrue(game.send(new C2SWallOp(new BlockPos(1, 0, 4), false)).contains("action bar: Frames separated"));
		for (int x = 0; x < 3; x++) assertTrue(!screen(x, 0, 4).inWall() && screen(x, 0, 4).solo());
		assertTrue(game.send(new C2SWallOp(new BlockPos(0, 0, 4), true)).contains("action bar: Frames joined: 3 × 1"));
		for (int x = 0; x < 3; x++) assertTrue(screen(x, 0, 4).inWall() && !screen(x, 0, 4).solo());
		// The master's settings are the wall's: named, then broken, its heir keeps the name and leads the other two.
		ScreenSettings s = screen(0, 0, 4).settings().copy();
		// The name goes into a copy of the master's settings and reaches the block only through
		// the edit packet.
		s.name = "Galeria";
		game.send(new C2SEditScreen(new BlockPos(0, 0, 4), s));
		game.act("break 0 0 4");
		assertTrue(screen(1, 0, 4).inWall() && screen(2, 0, 4).inWall());
		assertEquals(screen(1, 0, 4).wall().id(), screen(2, 0, 4).wall().id());
		assertEquals("Galeria", screen(2, 0, 4).displayName().getString());
		// Broken again, what is left stands alone.
		game.act("break 1 0 4");
		// With one quadro left there is nothing to join it to.
		assertFalse(screen(2, 0, 4).inWall());
	}
}
