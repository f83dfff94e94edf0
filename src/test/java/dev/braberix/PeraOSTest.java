package dev.braberix;

import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.braberix.client.peraos.Preferencias;
import dev.braberix.client.peraos.Relogio;
import dev.braberix.client.peraos.Zoom;
import dev.braberix.config.CBConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The phone's apps as a player taps them on the flat phone, its alarms and its quick zoom. */
class PeraOSTest {
	private static final String URL = "https://example.com/clip.mp4";

	@Test
	void theAppsSaveSettingsRingAnAlarmAndCastATypedLinkAndTheQuickZoomShoots(@TempDir Path run) throws Exception {
		Files.createDirectories(run.resolve("config"));
		Files.writeString(run.resolve("config/braberix-client.toml"), "[visual]\ncelular3d = false\n");
		TestGame game = new TestGame(run);
		game.act("place tv 2 0 3", "give perafone", "hold 0", "tick 5", "useitem");
		// The cover swiped up, then Settings: held up to the face goes to the client config file, autoplay to the phone's own.
		game.act("click " + at(75, 250) + " 0 down", "click " + at(75, 100) + " 0 up");
		settle(game);
		tap(game, "Settings", 5, 2);
		tap(game, "Hold up to the face", 98, 2);
		tap(game, "Autoplay", 98, 2);
		assertTrue(CBConfig.PHONE_3D.get() && Files.readString(run.resolve("config/braberix-client.toml")).contains("celular3d = true"));
		assertTrue(Files.readString(run.resolve("braberix/peraos.json")).contains("\"automatico\": false"));
		// The clock's alarms: a new one five minutes on (five notches of its minute wheel), saved; it rings at that world time.
		game.act("esc");
		settle(game);
		tap(game, "Clock", 5, 2);
		tap(game, "Alarms", 5, 2);
		tap(game, "My alarms", 126, 4);
		for (int i = 0; i < 5; i++) tap(game, "Cancel", 90, 57, "scroll", " -1");
		tap(game, "Save", 4, 3);
		int minute = Preferencias.alarmes.get(0).minuto;
		assertEquals(Relogio.minuto() + 5, minute);
		long left = Math.floorMod(Relogio.ticks(minute) - Relogio.relogio(), 24_000);
		assertFalse(game.act("tick " + (left - 2)).contains("Alarm"));
		String out = game.act("tick 4");
		assertTrue(out.contains("action bar: Alarm: " + Relogio.hhmm(minute)) && out.contains("note_block.bell"), out);
		// Cast: a link typed into its field is read, then sent to the TV picked from those nearby.
		game.act("esc");
		settle(game);
		tap(game, "Cast", 5, 2);
		tap(game, "Link or search", 5, 2);
		game.act("type " + URL);
		game.until(() -> game.act("screen").contains(" clip\n"));
		tap(game, "clip", 5, 4);
		assertTrue(tap(game, "TV", 5, 4).contains("action bar: Casting to TV"));
		assertEquals(URL, screen(2, 0, 3).effectiveProgram().currentUrl());
		// Quick zoom, the phone anywhere in the inventory: the key held zooms in and slows the mouse; attack takes a photo.
		Minecraft mc = Minecraft.m_91087_();
		assertTrue(game.act("hold 1", "tick").contains("screen: closed"));
		double sensitivity = mc.f_91066_.m_231964_().m_231551_();
		game.act("key key.braberix.zoom_celular down", "tick");
		settle(game);
		game.act("tick");
		assertTrue(Zoom.atual() == 3 && mc.f_91066_.m_231964_().m_231551_() < sensitivity);
		assertTrue(game.act("break 2 0 3").contains("break: taken by the client"));
		game.until(() -> (game.act("frame") + game.ticked).contains("action bar: Photo saved to the Gallery"));
		try (var photos = Files.list(run.resolve("braberix/galeria"))) {
			assertEquals(1, photos.count());
		}
		game.act("key key.braberix.zoom_celular up", "tick");
		assertEquals(sensitivity, mc.f_91066_.m_231964_().m_231551_());
		game.act("quit");
	}

	/** A point of the flat phone's 150 by 320 screen in GUI coordinates: drawn 1.017 times as large from 243.7, 17.3. */
	private static String at(double x, double y) {
		return String.format(Locale.ROOT, "%.1f %.1f", 243.7 + x * 1.0171, 17.3 + y * 1.0171);
	}

	/** A second of frames, as the game draws them between a player's actions: the phone's springs settle. */
	private static void settle(TestGame game) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			game.act("frame");
			Thread.sleep(50);
		}
	}

	private static String tap(TestGame game, String text, int dx, int dy) throws InterruptedException {
		return tap(game, text, dx, dy, "click", "");
	}

	/** A click (or a scroll) at the first text of the phone's screen that starts so, moved by dx, dy; then the springs settle. */
	private static String tap(TestGame game, String text, int dx, int dy, String action, String rest) throws InterruptedException {
		for (String line : game.act("screen").split("\n")) {
			Matcher m = Pattern.compile("(-?\\d+),(-?\\d+) " + Pattern.quote(text) + ".*").matcher(line);
			if (!m.matches()) continue;
			String out = game.act(action + " " + at(Integer.parseInt(m.group(1)) + dx, Integer.parseInt(m.group(2)) + dy) + rest);
			settle(game);
			return out;
		}
		return fail("No " + text + " on the phone");
	}
}
