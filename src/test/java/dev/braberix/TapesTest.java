/*
 * Drives tapes and pendrives end to end through a TestGame made with FAST_EDITS, since each test
 * sends several edits in quick succession. Each test acts as the client with act commands, sends
 * client packets with send, and then reads the server's state through the static player and screen
 * helpers. Steps depend on what the previous step left in the player's hand or in the device, so
 * they must stay in order. Every test ends with quit.
 */
package dev.braberix;

import static dev.braberix.TestGame.player;
import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.config.CBConfig;
import dev.braberix.item.PendriveItem;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2SPendriveName;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.C2STapeRecord;
import dev.braberix.screen.MediaItem;
import dev.braberix.server.ServerClock;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 and 10: tapes recorded, played and ejected with their place, tapes in chest loot; pendrives and their USB menu. */
class TapesTest {
	/**
	 * The link recorded on every tape; the pendrive test appends "1" and "2" to it to make three
	 * distinct items.
	 */
	private static final String URL = "https://www.youtube.com/watch?v=aqz-KE-bpKQ";
	/**
	 * The device position each test places its player at, and the one that C2STapeOp packets name.
	 */
	private static final BlockPos AT = new BlockPos(2, 0, 3);
	private TestGame game;

	@Test
	void aTapeRecordedOnItsScreenPlaysInTheCrtAndComesOutKeepingItsPlace(@TempDir Path run) throws Exception {
		game = new TestGame(run, TestGame.FAST_EDITS);
		// Using a blank VHS opens its TapeScreen on the client, so the click and typing that
		// follow land in its link field.
		assertTrue(game.act("give fita_vhs", "hold 0", "useitem").contains("screen: dev.braberix.client.gui.player.TapeScreen"));
		// A link typed in its field (at the top), then Enter.
		String out = game.act("click 300 68", "type " + URL, "key enter");
		assertTrue(out.contains("packet to server: C2STapeRecord") && out.contains("Tape recorded"), out);
		assertEquals(URL, TapeItem.url(player("Dev").m_21205_()));
		game.act("place tv_crt 2 0 3");
		out = game.act("use 2 0 3");
		// An untitled tape: the message names nothing.
		assertTrue(out.contains("action bar: Tape inserted: \n") && out.contains("sound braberix:fita.vhs_entra") && player("Dev").m_21205_().m_41619_(), out);
		// Still while it goes in, then it plays.
		assertTrue(game.act("/braberix info").contains("| source: fita | item 1/1: " + URL));
		// Playback follows the wall clock, so the game is ticked in real time until the play sign
		// shows; the line before it only saw the source.
		game.until(() -> game.act("/braberix info").contains("▶"));
		// The sleep ensures at least 1500 ms have played before the eject, which is the lower
		// bound checked for kept.
		Thread.sleep(1500);
		// The eject button of the CRT's player.
		assertTrue(game.send(new C2STapeOp(AT)).contains("sound braberix:fita.vhs_sai"));
		long kept = TapeItem.position(player("Dev").m_21205_());
		// Kept must cover the 1500 ms slept and stay under ten seconds, so a position in the wrong
		// unit would fail.
		assertTrue(kept >= 1500 && kept < 10_000, "kept " + kept);
		game.act("use 2 0 3");
		// Reinserting resumes from the stored position, so the server clock can only read it or
		// later.
		assertTrue(screen(2, 0, 3).tapeProgram().position(ServerClock.now()) >= kept);
		game.act("quit");
	}

	@Test
	void tapesAreRecordedOneOffAStackErasedAndRefusedWhereTheyDoNotGo(@TempDir Path run) throws Exception {
		game = new TestGame(run, TestGame.FAST_EDITS);
		// Three cassettes test splitting the stack; the CRT is there to show a cassette being
		// refused.
		game.act("give fita_cassete 3", "hold 0", "place radio 2 0 3", "place tv_crt 5 0 3");
		assertTrue(game.act("use 2 0 3").contains("This tape is blank: record it first"));
		// The refused blank tape leaves the stack at three.
		assertEquals(3, player("Dev").m_21205_().m_41613_());
		// One tape of the three is recorded; its title loses the colour sign and the spaces around.
		game.send(new C2STapeRecord(InteractionHand.MAIN_HAND, " \u00a7aMix tape ", URL));
		// Recording takes one tape off the stack, which leaves two blank tapes in hand and the
		// recorded one in slot 1.
		assertEquals(2, player("Dev").m_21205_().m_41613_());
		assertFalse(TapeItem.isRecorded(player("Dev").m_21205_()));
		ItemStack mix = player("Dev").m_150109_().m_8020_(1);
		assertEquals("aMix tape", TapeItem.title(mix));
		game.act("hold 1");
		assertTrue(game.act("use 5 0 3").contains("Cassettes go in the radio"));
		assertTrue(game.act("use 2 0 3").contains("Tape inserted: aMix"));
		// An empty link erases.
		game.send(new C2STapeOp(AT));
		// An empty title with a blank link erases, and the stack is left with no tag at all.
		assertTrue(game.send(new C2STapeRecord(InteractionHand.MAIN_HAND, "", " ")).contains("Tape erased"));
		assertNull(player("Dev").m_21205_().m_41783_());
		game.act("quit");
	}

	@Test
	void chestLootGetsBlankAndRecordedTapesOnlyWhileTurnedOn(@TempDir Path run) throws Exception {
		game = new TestGame(run, TestGame.FAST_EDITS);
		// Chests rolled as the game rolls them, the mod's modifier applied from its data: at most one tape each.
		int recorded = 0, blank = 0;
		// 400 rolls make it very likely that both kinds of tape turn up; zombie loot must never
		// get one.
		for (int i = 0; i < 400; i++) {
			String out = game.act("chest chests/simple_dungeon");
			// Splitting on the item prefix yields at most two pieces only when at most one tape is
			// named in the roll.
			assertTrue(out.split("braberix:fita_").length <= 2, out);
			if (out.contains(" Tape: ")) recorded++;
			else if (out.contains(" Tape)")) blank++;
			assertTrue(game.act("chest entities/zombie").contains(": empty"));
		}
		// Tapes must appear in fewer than 100 of the 400 chests, that is under a quarter.
		assertTrue(recorded > 0 && blank > 0 && recorded + blank < 100, recorded + " recorded, " + blank + " blank");
		// Configs load once per process, so the flag is restored in finally for any later game in
		// the same run.
		CBConfig.TAPE_LOOT.set(false);
		try {
			for (int i = 0; i < 100; i++)
				assertTrue(game.act("chest chests/simple_dungeon").contains(": empty"));
		} finally {
			CBConfig.TAPE_LOOT.set(true);
		}
		game.act("quit");
	}

	@Test
	void aPendriveWrittenAndNamedPlaysFromTheUsbMenuAndResumesWhereItStopped(@TempDir Path run) throws Exception {
		game = new TestGame(run, TestGame.FAST_EDITS);
		game.act("give pendrive", "hold 0", "place tv 2 0 3", "place tv_crt 6 0 3");
		assertTrue(game.act("use 2 0 3").contains("The pendrive is empty"));
		assertTrue(game.act("useitem").contains("screen: dev.braberix.client.gui.player.PendriveScreen"));
		game.act("esc");
		// What its screen sends: the list, then the name.
		PlaylistUploader.sendPendrive(InteractionHand.MAIN_HAND, List.of(MediaItem.of(URL), MediaItem.of(URL + "1"), MediaItem.of(URL + "2")));
		// The name goes in its own packet; trimming and dropping the colour sign leave "cFesta".
		game.send(new C2SPendriveName(InteractionHand.MAIN_HAND, " \u00a7cFesta "));
		ItemStack pen = player("Dev").m_21205_();
		assertEquals(3, PendriveItem.items(pen).size());
		assertEquals("cFesta", PendriveItem.name(pen));
		assertTrue(game.act("use 6 0 3").contains("This device has no USB port"));
		assertTrue(game.act("use 2 0 3").contains("Pendrive plugged in: cFesta"));
		ScreenBlockEntity tv = screen(2, 0, 3);
		// A plugged-in pendrive opens the USB menu, paused.
		assertTrue(tv.usbMenu() && game.act("/braberix info").contains("⏸"));
		// The menu: play the second, back to the menu, another page, resume.
		game.send(new C2STapeOp(AT, C2STapeOp.USB_PLAY, 1));
		assertTrue(game.act("/braberix info").contains("item 2/3: " + URL + "1"));
		Thread.sleep(1200);
		// Going back to the menu stores the stopped position on the pendrive held in the device,
		// which is then read through tv.tape().
		game.send(new C2STapeOp(AT, C2STapeOp.USB_MENU, 0));
		game.send(new C2STapeOp(AT, C2STapeOp.USB_PAGE, 1));
		assertTrue(tv.usbMenu() && tv.usbPage() == 1);
		long stopped = PendriveItem.lastPosition(tv.tape());
		assertTrue(stopped >= 1200, "stopped at " + stopped);
		// USB_RESUME continues the last item, index 1, from the stored position.
		game.send(new C2STapeOp(AT, C2STapeOp.USB_RESUME, 0));
		assertTrue(!tv.usbMenu() && tv.tapeProgram().index() == 1 && tv.tapeProgram().clock().playing());
		assertTrue(tv.tapeProgram().position(ServerClock.now()) >= stopped);
		game.send(new C2STapeOp(AT));
		ItemStack back = player("Dev").m_21205_();
		// The ejected pendrive carries its last index and position back to the hand.
		assertTrue(PendriveItem.is(back) && PendriveItem.lastIndex(back) == 1 && PendriveItem.lastPosition(back) >= stopped);
		game.act("quit");
	}
}
