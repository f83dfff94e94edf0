package dev.braberix.block;

import static dev.braberix.TestGame.level;
import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.net.C2SBotao;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2SEditScreen;
import dev.braberix.net.C2STapeRecord;
import dev.braberix.net.C2SWallOp;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.TvTamanho;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 12, 13 and 14: devices placed and broken, painted, played with their keys and knobs, and driven by redstone. */
class DevicesTest {
	@TempDir
	static Path root;
	private TestGame game;

	@AfterEach
	void quit() {
		game.act("quit");
	}

	@Test
	void everyDevicePlacesAndBreaksWithItsPartsAndWhatIsInside() throws Exception {
		game = new TestGame(root.resolve("colocar"), TestGame.FAST_EDITS);
		String[] types = {"quadro", "tv", "monitor", "monitor_preto", "telao", "projetor", "tv_crt", "radio", "caixa_som", "suporte"};
		for (int i = 0; i < types.length; i++) {
			String out = game.act("place " + types[i] + " " + (4 * i - 18) + " 0 12 north");
			assertTrue(out.contains("block " + (4 * i - 18) + ", 0, 12: Block{braberix:" + types[i] + "}[facing=north"), out);
		}
		// The telão stands on five parts, the 65" TV on two; the placer owns each device.
		for (int[] p : new int[][] {{-3, 0}, {-1, 0}, {-3, 1}, {-2, 1}, {-1, 1}})
			assertEquals("Block{braberix:telao_parte}", level().m_8055_(new BlockPos(p[0], p[1], 12)).m_60734_().toString());
		assertEquals("Block{braberix:tv_parte}", level().m_8055_(new BlockPos(-15, 0, 12)).m_60734_().toString());
		assertEquals("Dev", screen(-2, 0, 12).access().ownerName);
		// A recorded cassette in the radio drops with it.
		game.act("give fita_cassete", "hold 0");
		game.send(new C2STapeRecord(InteractionHand.MAIN_HAND, "Rag", "https://archive.org/download/rag.mp3"));
		game.act("use 10 0 12");
		assertFalse(screen(10, 0, 12).tape().m_41619_());
		for (int i = 0; i < types.length; i++) {
			// The telão is broken through one of its upper parts.
			String out = game.act(i == 4 ? "break -1 1 12" : "break " + (4 * i - 18) + " 0 12");
			assertTrue(out.contains("drop 1 braberix:" + types[i] + " "), out);
			if (i == 7) assertTrue(out.contains("drop 1 braberix:fita_cassete "), out);
		}
		assertTrue(level().blockStates().isEmpty(), level().blockStates()::toString);

		// A telão is refused where one of its parts would not fit; the quadro joins its neighbour unless the player sneaks.
		game.act("place radio 1 1 6 north");
		assertFalse(game.act("place telao 0 0 6 north").contains("braberix:telao"));
		game.act("place quadro 5 0 3 north");
		assertTrue(game.act("place quadro 6 0 3 north").contains("action bar: Frames joined: 2 × 1"));
		game.act("sneak on", "place quadro 7 0 3 north", "sneak off");
		assertTrue(screen(5, 0, 3).inWall() && screen(6, 0, 3).inWall() && !screen(7, 0, 3).inWall() && screen(7, 0, 3).solo());
	}

	@Test
	void theTvTakesThePartsOfItsSizeWhereTheyFit() throws Exception {
		game = new TestGame(root.resolve("tv"), TestGame.FAST_EDITS);
		game.act("place tv 0 0 4 north");
		ScreenSettings s = screen(0, 0, 4).settings().copy();
		s.width = TvTamanho.escala(120);
		game.send(new C2SEditScreen(new BlockPos(0, 0, 4), s));
		for (int[] p : new int[][] {{-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}})
			assertEquals("Block{braberix:tv_parte}", level().m_8055_(new BlockPos(p[0], p[1], 4)).m_60734_().toString());
		s.width = TvTamanho.escala(43);
		game.send(new C2SEditScreen(new BlockPos(0, 0, 4), s));
		assertEquals(1, level().blockStates().size());
		// Something above: the largest size that fits, 65", with its lower parts alone.
		game.act("place radio 0 1 4 north");
		s.width = TvTamanho.escala(120);
		game.send(new C2SEditScreen(new BlockPos(0, 0, 4), s));
		assertEquals(65, TvTamanho.polegadas(screen(0, 0, 4).settings().width));
		assertEquals("Block{braberix:tv_parte}", level().m_8055_(new BlockPos(1, 0, 4)).m_60734_().toString());
		assertNull(level().m_7702_(new BlockPos(1, 1, 4)));
		assertEquals(4, level().blockStates().size());
	}

	@Test
	void aDyeRecoloursTheWholeWallForOneDyeAndThePaintLeavesWithTheItem() throws Exception {
		game = new TestGame(root.resolve("pintar"), TestGame.FAST_EDITS);
		game.act("place monitor 0 0 4 north", "place monitor 1 0 4 north");
		game.send(new C2SWallOp(new BlockPos(0, 0, 4), true));
		String out = game.act("give red_dye 2", "hold 0", "use 1 0 4");
		assertTrue(out.contains("slot 0: 1 minecraft:red_dye") && out.contains("sound minecraft:item.dye.use"), out);
		assertEquals(DyeColor.RED.m_41060_(), screen(0, 0, 4).cor());
		assertEquals(DyeColor.RED.m_41060_(), screen(1, 0, 4).cor());
		// The same colour again spends nothing; light gray takes the paint off.
		assertFalse(game.act("use 0 0 4").contains("slot 0"));
		assertTrue(game.act("give light_gray_dye", "hold 1", "use 0 0 4").contains("slot 1: empty"));
		assertEquals(-1, screen(0, 0, 4).cor());
		assertEquals(-1, screen(1, 0, 4).cor());
		// A radio takes no paint: the click opens its player and the dye stays.
		out = game.act("place radio 3 0 4 north", "hold 0", "use 3 0 4", "esc");
		assertTrue(out.contains("S2COpenEditor") && !out.contains("slot 0"), out);
		// A painted TV, broken and placed again against the radio behind it, keeps its paint.
		game.act("place tv -3 0 6 north", "use -3 0 6", "break -3 0 6", "place radio -3 0 7 north", "sneak on");
		assertTrue(game.act("pickup").contains("slot 0: 1 braberix:tv"));
		assertTrue(game.act("use -3 0 7").contains("block -3, 0, 6: Block{braberix:tv}"));
		assertEquals(DyeColor.RED.m_41060_(), screen(-3, 0, 6).cor());
	}

	@Test
	void theRadioKeysAndKnobsAndTheCrtDialActOnWhatPlays() throws Exception {
		game = new TestGame(root.resolve("teclas"), TestGame.FAST_EDITS);
		BlockPos radio = new BlockPos(-3, 0, -2), crt = new BlockPos(-1, 0, -4);
		game.act("place radio -3 0 -2 south", "place tv_crt -1 0 -4 south");
		for (BlockPos p : List.of(radio, crt)) PlaylistUploader.send(p, "", new MediaProgram.Edit(
				List.of(MediaItem.of("https://archive.org/a.mp3"), MediaItem.of("https://archive.org/b.mp3")), false, RepeatMode.TODOS, 10));
		game.act("tick");
		// The radio plays what it got; its play key, pressed from above past a neighbour's cube, pauses it, with its sound.
		game.act("place radio -2 0 -2 south");
		assertTrue(screen(-3, 0, -2).program().clock().playing());
		assertTrue(game.act("use -3 0 -2").contains("sound braberix:aparelho.radio_tocar"));
		assertFalse(screen(-3, 0, -2).program().clock().playing());
		// Its volume knob turned by the mouse wheel, five points a notch.
		String out = game.act("look -2.328 0.275 -1.297", "tick", "scroll 320 180 1");
		assertTrue(out.contains("packet to server: C2SBotao") && out.contains("sound braberix:aparelho.radio_volume"), out);
		assertEquals(0.85f, screen(-3, 0, -2).settings().volume, 1e-4);
		// The CRT's dial, a notch: the next item.
		out = game.act("look -0.203 0.734 -3.156", "tick", "scroll 320 180 1");
		assertTrue(out.contains("sound braberix:aparelho.tv_dial"), out);
		assertEquals(1, screen(-1, 0, -4).program().index());
		// A key is no knob, and with something in hand nothing turns.
		game.send(new C2SBotao(radio, Controles.Part.TOCAR.ordinal(), 5));
		game.act("give red_dye", "hold 0");
		game.send(new C2SBotao(radio, Controles.Part.VOLUME.ordinal(), 5));
		assertEquals(0.85f, screen(-3, 0, -2).settings().volume, 1e-4);
		assertFalse(screen(-3, 0, -2).program().clock().playing());
	}

	@Test
	void aRisingEdgeTogglesPlayAndTheComparatorFollows() throws Exception {
		game = new TestGame(root.resolve("redstone"), TestGame.FAST_EDITS);
		BlockPos pos = new BlockPos(0, 0, 4);
		game.act("place radio 0 0 4 north");
		PlaylistUploader.send(pos, "", new MediaProgram.Edit(List.of(MediaItem.of("https://archive.org/a.mp3")), false, RepeatMode.TODOS, 10));
		game.act("tick");
		// Playing something of a length not known yet: 15; paused: 1.
		assertTrue(game.act("comparator 0 0 4").contains("comparator: 15"));
		assertTrue(game.act("power 0 0 4 on").contains("powered=true"));
		assertFalse(screen(0, 0, 4).program().clock().playing());
		assertTrue(game.act("comparator 0 0 4").contains("comparator: 1\n"));
		// Losing the signal toggles nothing; the next edge plays, and one within 250 ms of it is let go.
		game.act("power 0 0 4 off");
		Thread.sleep(300);
		game.act("power 0 0 4 on", "power 0 0 4 off", "power 0 0 4 on");
		assertTrue(screen(0, 0, 4).program().clock().playing());
		assertTrue(game.act("comparator 0 0 4").contains("comparator: 15"));
		// Switched off: 0.
		game.send(new C2SControl(pos, ControlAction.POWER, 0));
		assertTrue(game.act("comparator 0 0 4").contains("comparator: 0"));
		// Placed again where the signal is still on, it starts powered: a neighbour placed later toggles nothing.
		game.act("break 0 0 4", "place radio 0 0 4 north");
		PlaylistUploader.send(pos, "", new MediaProgram.Edit(List.of(MediaItem.of("https://archive.org/a.mp3")), false, RepeatMode.TODOS, 10));
		game.act("tick", "place radio 1 0 4 north");
		assertTrue(screen(0, 0, 4).program().clock().playing());
	}
}
