package dev.braberix;

import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.net.C2SPhoneCast;
import dev.braberix.net.C2STapeRecord;
import dev.braberix.screen.MediaItem;
import dev.braberix.server.ServerClock;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The phone opens on use and casts to a device, never over a tape; the tablet goes on the stand. */
class PhoneTest {
	private static final String URL = "https://www.youtube.com/watch?v=aqz-KE-bpKQ";

	@Test
	void thePhoneOpensAndCastsToATvButNotOverATape(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run, TestGame.FAST_EDITS);
		BlockPos tv = new BlockPos(2, 0, 3), crt = new BlockPos(5, 0, 3);
		game.act("place tv 2 0 3", "place tv_crt 5 0 3", "give fita_vhs", "hold 0");
		game.send(new C2STapeRecord(InteractionHand.MAIN_HAND, "", URL));
		assertTrue(game.act("use 5 0 3").contains("Tape inserted"));
		// Without a phone in hand a cast is ignored.
		assertFalse(game.send(new C2SPhoneCast(tv, MediaItem.of(URL), 0)).contains("Casting"));
		assertTrue(game.act("give perafone", "tick 20", "useitem").contains("screen: dev.braberix.client.peraos.PeraScreen"));
		// What its cast app sends: the item and where it is in it.
		game.send(new C2SPhoneCast(tv, MediaItem.of(URL), 30_000));
		ScreenBlockEntity be = screen(2, 0, 3);
		assertTrue(be.effectiveProgram().currentUrl().equals(URL) && be.effectiveProgram().position(ServerClock.now()) >= 30_000);
		assertTrue(game.send(new C2SPhoneCast(crt, MediaItem.of(URL), 0)).contains("A tape is playing there: eject it first"));
		game.act("quit");
	}

	@Test
	void aTabletGoesOnTheStandWhichIsEmptyWithoutOne(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run, TestGame.FAST_EDITS);
		assertTrue(game.act("place suporte 2 0 3", "use 2 0 3").contains("The stand is empty"));
		assertTrue(game.act("give tablet", "hold 0", "use 2 0 3").contains("Tablet placed on the stand"));
		assertTrue(screen(2, 0, 3).hasTablet());
		game.act("quit");
	}
}
