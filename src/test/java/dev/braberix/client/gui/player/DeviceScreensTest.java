package dev.braberix.client.gui.player;

import static dev.braberix.TestGame.player;
import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.client.ClientChannels;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.config.CBConfig;
import dev.braberix.item.PendriveItem;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.AudioMode;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.SoundZone;
import dev.braberix.screen.TvTamanho;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 3, 5, 6, 7 and 10 as a player does them on the device screens: each type's player and settings pages, the zone editor,
 * the TV size screen, bars and knobs dragged, channels and access from a settings page, and the pendrive's screens. Clicks land
 * in the middle of the zone of the given id as the open screen last drew it.
 */
class DeviceScreensTest {
	@TempDir
	static Path root;
	private TestGame game;

	@AfterEach
	void quit() {
		game.act("quit");
	}

	@Test
	void everyDevicesPlayerAndSettingsPagesOpenAndDraw() throws Exception {
		game = new TestGame(root.resolve("tipos"), TestGame.FAST_EDITS);
		String picture = "parte_1 Brightness", sound = "parte_2 Spatial", who = "parte_3 Trusted players", channels = "parte_4 Channel name";
		String[] four = {"parte_0 Brightness", "parte_1 Spatial", "parte_2 Trusted players", "parte_3 Channel name"};
		// Each type: its settings key on the player, then the zone clicked on the settings and a text the page then draws.
		String[][] types = {
				{"quadro", "ajustes", "parte_0 Both sides", picture, sound, who, channels, "tamanho Resize"},
				{"tv", "ajustes", four[0], four[1], four[2], four[3], "tamanho TV size"},
				{"monitor", "dock_ajustes", four[0], four[1], four[2], four[3]},
				{"monitor_preto", "dock_ajustes", four[0], four[1], four[2], four[3]},
				{"telao", "ajustes", four[0], four[1], four[2], four[3]},
				{"projetor", "ajustes", "parte_0 Project onto", picture, sound, who, channels, "resize Resize"},
				{"tv_crt", "settings", "parte_0 Brightness", "parte_1 Spatial", "parte_2 Trusted", "parte_3 New channel"},
				{"radio", "settings", "- Range", "- Trusted", "- Antenna"},
				{"caixa_som", "ajustes", "parte_0 On its back", four[1], four[2], four[3]},
				{"suporte", "settings", "tab_IMAGEM Smooth picture", "tab_SOM Stereo", "tab_ACESSO Trusted:", "tab_CANAL Create channel"}};
		for (String[] t : types) {
			game.act("place " + t[0] + " 2 0 3 north");
			if (t[0].equals("suporte")) game.act("give tablet", "hold 0", "use 2 0 3", "hold 1");
			assertTrue(game.act("use 2 0 3").contains("screen: dev.braberix.client.gui.player.PlayerScreen"), t[0]);
			click(t[1]);
			for (int i = 2; i < t.length; i++) {
				String[] step = t[i].split(" ", 2);
				if (!step[0].equals("-")) click(step[0]);
				String out = game.act("screen");
				assertTrue(out.contains(" " + step[1]), t[0] + ": " + out);
			}
			for (int i = 0; i < 4 && Minecraft.m_91087_().f_91080_ != null; i++) game.act("esc");
			game.act("break 2 0 3");
		}
		// A frame drawn on both sides opens its player from behind, aimed at its picture's back.
		for (int i = 0; i < 9; i++) game.act("place quadro " + (2 + i % 3) + " " + (1 + i / 3) + " 6 south");
		game.act("use 3 2 6");
		click("ajustes");
		click("dois_lados");
		settle();
		for (int i = 0; i < 4 && Minecraft.m_91087_().f_91080_ != null; i++) game.act("esc");
		assertTrue(screen(2, 1, 6).settings().bothSides);
		assertTrue(game.act("look 3.7 2.5 6.05", "useitem").contains("screen: dev.braberix.client.gui.player.PlayerScreen"));
	}

	@Test
	void aZoneDrawnInTheZoneEditorReachesTheServerAndSurvivesARestart() throws Exception {
		game = new TestGame(root.resolve("zona"), TestGame.FAST_EDITS);
		game.act("place tv 2 0 3 north", "use 2 0 3");
		click("ajustes");
		click("parte_1");
		// Heard in an area, then drawn: a cylinder made wider by dragging its size field.
		click("onde_1");
		assertTrue(click("desenhar").contains("screen: dev.braberix.client.gui.player.ZoneEditorScreen"));
		click("seg_forma_2");
		drag("drag:fld:sx", 20);
		assertTrue(click("done").contains("packet to server: C2SEditScreen"));
		// The camera flies back to the player, then the settings page is back.
		frames(() -> Minecraft.m_91087_().f_91080_ instanceof AjustesTV);
		SoundZone zone = screen(2, 0, 3).settings().zone;
		assertTrue(zone.custom && zone.shape == SoundZone.Shape.CILINDRO && zone.sx > 12, () -> zone.save(new CompoundTag()).toString());
		CompoundTag drawn = zone.save(new CompoundTag());
		game.act("quit");

		game = new TestGame(root.resolve("zona"));
		assertEquals(drawn, screen(2, 0, 3).settings().zone.save(new CompoundTag()));
	}

	@Test
	void theTvSizeScreenSendsTheSizeChosenRefusesOnesThatDoNotFitAndItsRangeSlider() throws Exception {
		game = new TestGame(root.resolve("tamanho"), TestGame.FAST_EDITS);
		// Something right above the 65" TV: the larger sizes do not fit.
		game.act("place tv 2 0 3 north", "place radio 2 1 3 north", "use 2 0 3");
		click("ajustes");
		assertTrue(click("tamanho").contains("screen: dev.braberix.client.gui.player.TvTamanhoScreen"));
		click("passo_6");
		assertFalse(settle().contains("C2SEditScreen"));
		assertEquals(65, TvTamanho.polegadas(screen(2, 0, 3).settings().width));
		game.act("break 2 1 3");
		click("passo_6");
		String out = settle();
		assertTrue(out.contains("packet to server: C2SEditScreen") && out.contains("block 2, 1, 3: Block{braberix:tv_parte}"), out);
		assertEquals(100, TvTamanho.polegadas(screen(2, 0, 3).settings().width));
		// The range slider, dragged from its start to its middle.
		double[] slider = zone("alcance");
		double x0 = slider[0] - slider[2] / 2 + 4, x1 = slider[0] + slider[2] / 2 - 4;
		game.act("click " + x0 + " " + slider[1] + " 0 down", "click " + (x0 + x1) / 2 + " " + slider[1] + " 0 up");
		settle();
		int max = CBConfig.limits().maxAudioRange();
		assertEquals(Math.round(2 + (max - 2) / 2f), screen(2, 0, 3).settings().audioRange);
	}

	@Test
	void barsKnobsAndSlidersSendTheValueDraggedToOnlyOnceLetGo() throws Exception {
		game = new TestGame(root.resolve("barras"), TestGame.FAST_EDITS);
		game.act("place quadro 2 0 3 north", "use 2 0 3");
		click("ajustes");
		click("parte_1");
		// The brightness bar held and dragged to its left end: nothing is sent mid-drag, 5% once let go.
		game.act("screen");
		AjustesEmGrupos page = (AjustesEmGrupos) Minecraft.m_91087_().f_91080_;
		AjustesEmGrupos.Barra bar = page.barras.stream().filter(b -> b.id().equals("brilho")).findFirst().orElseThrow();
		double[] at = gui(page.escala, bar.x() + bar.w() / 2f, bar.y());
		game.act("click " + at[0] + " " + at[1] + " 0 down", "move " + (at[0] - 80) + " " + at[1]);
		assertFalse(settle().contains("C2SEditScreen"));
		game.act("click " + (at[0] - 80) + " " + at[1] + " 0 up");
		assertTrue(settle().contains("packet to server: C2SEditScreen"));
		assertEquals(0.05f, screen(2, 0, 3).settings().brightness, 1e-4);
		// Another edit (the bar's middle), saved as the server's echo of the first comes back, then Escape: the edit stays.
		game.act("click " + at[0] + " " + at[1]);
		settle();
		game.act("esc");
		assertEquals(0.55f, screen(2, 0, 3).settings().brightness, 1e-4);
		for (int i = 0; i < 3 && Minecraft.m_91087_().f_91080_ != null; i++) game.act("esc");
		game.act("break 2 0 3");
		// The radio's range knob, taken at its top (the middle of the range) and turned to its right: 80 blocks.
		game.act("place radio 2 0 3 north", "use 2 0 3");
		click("settings");
		Escala e = ((AjustesProprios) Minecraft.m_91087_().f_91080_).escala;
		at = gui(e, 46, 122);
		double[] right = gui(e, 58, 132);
		game.act("click " + at[0] + " " + at[1] + " 0 down", "click " + right[0] + " " + right[1] + " 0 up");
		settle();
		assertEquals(80, screen(2, 0, 3).settings().audioRange);
		for (int i = 0; i < 3 && Minecraft.m_91087_().f_91080_ != null; i++) game.act("esc");
		game.act("break 2 0 3");
		// The tablet stand's settings dock: its volume slider dragged to the far left.
		game.act("place suporte 2 0 3 north", "give tablet", "hold 0", "use 2 0 3", "hold 1", "use 2 0 3");
		click("settings");
		click("tab_SOM");
		at = zone("sl:vol");
		game.act("click " + at[0] + " " + at[1] + " 0 down", "click 0 " + at[1] + " 0 up");
		settle();
		assertEquals(0f, screen(2, 0, 3).settings().volume);
		// Stereo, saved as the echo of the volume comes back, then Escape: Stereo stays.
		click("seg_amode_1");
		settle();
		game.act("esc");
		assertEquals(AudioMode.ESTEREO, screen(2, 0, 3).settings().audioMode);
	}

	@Test
	void channelsAndAccessFromASettingsPage() throws Exception {
		game = new TestGame(root.resolve("canais"), TestGame.FAST_EDITS);
		BlockPos tv = new BlockPos(2, 0, 3);
		game.act("place tv 2 0 3 north");
		PlaylistUploader.send(tv, "", new MediaProgram.Edit(List.of(MediaItem.of("https://archive.org/a.mp4")), false, RepeatMode.TODOS, 10));
		game.act("tick", "use 2 0 3");
		click("ajustes");
		click("parte_3");
		// A name typed in the channel field and Enter: the channel is made and the TV tuned to it.
		AjustesProprios page = (AjustesProprios) Minecraft.m_91087_().f_91080_;
		type(page, page.campoCanal, "Sala");
		assertEquals("sala", screen(2, 0, 3).channelId());
		// Deleting takes a second click: the first only asks.
		assertFalse(click("apagar").contains("C2SChannelOp"));
		assertTrue(game.act("screen").contains(" Sure? Click again"));
		// The server's notice drops onto the page.
		assertTrue(click("apagar").contains("packet to server: C2SChannelOp"));
		assertTrue(game.act("screen").contains(" Channel Sala deleted"));
		assertNull(ClientChannels.get("sala"));
		// Who: the owner-only mode, and a trusted name that is not online.
		click("parte_2");
		assertTrue(click("acesso_2").contains("packet to server: C2SAccessEdit"));
		assertEquals(AccessMode.PRIVADO, screen(2, 0, 3).access().mode);
		assertTrue(type(page, page.campoAmigo, "Zed").contains("packet to server: C2SAccessEdit"));
		assertTrue(game.act("screen").contains(" Zed is not online"));
	}

	@Test
	void aPendriveWrittenOnItsScreenPlaysAndEjectsFromTheUsbScreen() throws Exception {
		game = new TestGame(root.resolve("pendrive"), TestGame.FAST_EDITS);
		game.act("give pendrive", "hold 0", "look 0.5 30 0.6");
		assertTrue(game.act("useitem").contains("screen: dev.braberix.client.gui.player.PendriveScreen"));
		// Its link field, then its name field and Done, where the window sits on a 640 by 360 screen.
		game.act("click 325 74", "type https://archive.org/download/festa.mp3", "key enter");
		frames(() -> game.act("screen").contains(" archive.org\n"));
		game.act("click 153 147", "type Festa", "click 506 297");
		assertEquals(1, PendriveItem.items(player("Dev").m_21205_()).size());
		assertEquals("Festa", PendriveItem.name(player("Dev").m_21205_()));
		// Plugged into a TV, its USB screen lists it; a click plays it, Eject gives it back and the player shows again.
		game.act("place tv 2 0 3 north", "use 2 0 3", "hold 1");
		assertTrue(game.act("use 2 0 3").contains("screen: dev.braberix.client.gui.player.UsbScreen"));
		assertTrue(game.act("screen").contains(" Festa\n"));
		click("item_0");
		assertTrue(screen(2, 0, 3).tapeProgram().clock().playing());
		String out = click("eject") + game.act("tick");
		assertTrue(out.contains(": 1 braberix:pendrive") && out.contains("screen: dev.braberix.client.gui.player.PlayerScreen"), out);
	}

	/** Clicks the middle of a zone; what came of it. */
	private String click(String id) throws InterruptedException {
		double[] at = zone(id);
		return game.act("click " + at[0] + " " + at[1]);
	}

	/** Drags a zone's middle by dx to the right. */
	private void drag(String id, double dx) throws InterruptedException {
		double[] at = zone(id);
		game.act("click " + at[0] + " " + at[1] + " 0 down", "click " + (at[0] + dx) + " " + at[1] + " 0 up");
	}

	/** Clicks into a settings page's field, types the text and Enter; what came of it. */
	private String type(AjustesProprios page, EditBox field, String text) {
		game.act("screen");
		double[] at = gui(page.escala, field.m_252754_() + 2, field.m_252907_() + 3);
		return game.act("click " + at[0] + " " + at[1], "type " + text, "key enter", "tick");
	}

	/**
	 * The GUI middle and width of the zone of that id, once the open screen, drawn again and again, holds it still (screens
	 * slide in).
	 */
	private double[] zone(String id) throws InterruptedException {
		double[] last = null;
		for (int i = 0; i < 100; i++) {
			game.act("screen");
			double[] at = null;
			Screen s = Minecraft.m_91087_().f_91080_;
			Escala e = s instanceof PlayerScreen p && p.pele != null ? p.pele.escala : s instanceof AjustesProprios a ? a.escala : null;
			if (s instanceof CbScreen cb) for (CbScreen.Zone z : cb.zones)
				if (z.id().equals(id)) at = e == null ? new double[] {z.x() + z.w() / 2, z.y() + z.h() / 2, z.w()}
						: new double[] {e.ox + (z.x() + z.w() / 2) * e.k, e.oy + (z.y() + z.h() / 2) * e.k, z.w() * e.k};
			if (at != null && last != null && at[0] == last[0] && at[1] == last[1]) return at;
			last = at;
			Thread.sleep(15);
		}
		throw new AssertionError("No zone " + id + " on " + Minecraft.m_91087_().f_91080_);
	}

	private static double[] gui(Escala e, float x, float y) {
		return new double[] {e.ox + x * e.k, e.oy + y * e.k};
	}

	/** Past the screens' wait before they save (450 ms), a tick; what came of it. */
	private String settle() throws InterruptedException {
		Thread.sleep(600);
		return game.act("tick");
	}

	/** Frames a little real time apart until done (ten seconds at most). */
	private void frames(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			game.act("frame", "tick");
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean(), "timed out");
	}
}
