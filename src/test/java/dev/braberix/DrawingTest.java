package dev.braberix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.player.ZoneEditorScreen;
import dev.braberix.net.C2SControl;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;

import host.Launcher;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod draws, as the host's frames and hands show it. */
class DrawingTest {
	private Launcher game;

	@Test
	void devicesZonesBreakEffectsHandsItemsAndTheHud(@TempDir Path run) throws Exception {
		game = new Launcher(run);
		assertFalse(game.take().contains("error:"));
		BlockPos pos = new BlockPos(2, 0, 3);
		act("place tv 2 0 3");
		act("look 2.5 0.5 3.5");
		act("tick");
		Thread.sleep(400); // the caption waits for the aim to settle
		// The screen's renderer draws the placed TV, and the aim caption names its state, off and then on.
		String out = act("frame");
		assertTrue(out.contains("frame: 1 block entities drawn; vertices braberix_screen") && out.contains(" Off\n"), out);
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.POWER, 0));
		act("tick 10");
		out = act("frame");
		assertTrue(out.contains("braberix_screen") && out.contains(" Nothing playing\n"), out);
		// The zone editor, opened as the player screen opens it, draws the sound area in the world while it is open.
		Minecraft mc = Minecraft.m_91087_();
		ScreenBlockEntity be = (ScreenBlockEntity) mc.f_91073_.m_7702_(pos);
		mc.m_91152_(new ZoneEditorScreen(be, be.settings(), true, (device, latest) -> mc.m_91152_(null)));
		act("frame");
		out = act("frame");
		assertTrue(out.contains("braberix_zone_fill") && out.contains("braberix_zone_lines"), out);
		act("esc");
		Thread.sleep(500);
		assertFalse(act("frame").contains("braberix_zone"));
		// Mined, the TV chips at each hit, then bursts into debris that falls and is gone a few seconds later.
		act("key key.attack down");
		act("tick");
		assertTrue(act("frame").contains("terrain_sheet"));
		act("tick 9");
		act("key key.attack up");
		out = act("frame");
		assertTrue(out.contains("frame: 0 block entities drawn") && out.contains("terrain_sheet"), out);
		act("tick 100");
		assertFalse(act("frame").contains("terrain_sheet"));
		// The phone is drawn tinted with its screen lit, and by the mod's own hand; the MP3 in hand brings up its HUD.
		assertFalse(act("frame").contains("hand "));
		act("give perafone");
		out = act("hold 0");
		assertTrue(out.contains("holding: 1 braberix:perafone, tint ff") && out.contains(", braberix:tela 1.0"), out);
		act("tick 10");
		assertTrue(act("frame").contains("hand main_hand: taken by the mod"));
		act("give mp3");
		act("hold 1");
		act("tick 10");
		assertTrue(act("frame").contains(" Empty\n"));
		// Item properties pick a tape's model: recorded and named, or blank.
		act("give fita_vhs");
		assertTrue(act("hold 2").contains("braberix:gravada 0.0, braberix:nomeada 0.0"));
		act("/braberix fita");
		assertTrue(act("hold 3").contains("braberix:gravada 1.0, braberix:nomeada 1.0"));
		// Seen from behind, the player and one who joined are drawn, their arms posed by what they hold, a recorded tape labelled
		// (a VHS on its face, a cassette on its A side).
		act("join Bob");
		act("as Bob give mp3");
		act("key key.togglePerspective");
		act("tick");
		out = act("frame");
		assertTrue(out.contains("player Dev: right arm ITEM") && out.contains("player Bob: right arm BRABERIX_SEGURAR")
				&& out.matches("(?s).*in the world: (VHS|A)\n.*"), out);
		act("quit");
	}

	private String act(String line) {
		String out = game.act(line);
		assertFalse(out.contains("error:"), out);
		return out;
	}
}
