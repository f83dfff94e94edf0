/*
 * Places two adjacent frames and a projector, then sends edited settings for one frame and for the
 * projector as a client would. It checks that the server stored cleaned values and shared the
 * frame flag with the neighbouring frame. After a restart, both devices must produce the same
 * saved tags as before.
 */
package dev.braberix.screen;

import static dev.braberix.TestGame.level;
import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.braberix.TestGame;
import dev.braberix.block.ScreenBlock;
import dev.braberix.net.C2SEditScreen;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A device's settings edited from the client, sanitised by the server, pushed to the wall and kept with the world. */
class SettingsTest {
	@Test
	void editedSettingsAreSanitisedSharedWithTheWallAndKeptAcrossARestart(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		game.act("place quadro 0 0 4 north", "place quadro 1 0 4 north", "place projetor 4 0 4 north");
		ScreenSettings s = screen(0, 0, 4).settings().copy();
		s.name = "\u00a7cSala\t de   TV";
		s.brightness = Float.NaN;
		s.volume = 3f;
		s.renderDistance = 2;
		s.fit = FitMode.ESTICAR;
		s.showFrame = false;
		game.send(new C2SEditScreen(new BlockPos(0, 0, 4), s));
		ScreenSettings got = screen(0, 0, 4).settings();
		// The formatting code and the tab are removed and the run of spaces collapsed, leaving
		// Sala de TV.
		assertEquals("Sala de TV", got.name);
		// A NaN brightness becomes 1, a volume of 3 is capped at 1, and a render distance of 2 is
		// raised to 8.
		assertEquals(1f, got.brightness);
		assertEquals(1f, got.volume);
		assertEquals(8, got.renderDistance);
		assertEquals(FitMode.ESTICAR, got.fit);
		// The frame is the whole wall's.
		assertFalse(screen(1, 0, 4).settings().showFrame);
		assertFalse(level().m_8055_(new BlockPos(1, 0, 4)).m_61143_(ScreenBlock.Omni.FRAME));
		// A projector's geometry within the server's limits (32 blocks by default).
		s = screen(4, 0, 4).settings().copy();
		s.width = 1000f;
		s.offsetY = -99f;
		s.rotation = 400f;
		s.autoFoco = false;
		s.projectionDistance = 500f;
		game.send(new C2SEditScreen(new BlockPos(4, 0, 4), s));
		got = screen(4, 0, 4).settings();
		assertEquals(32f, got.width);
		assertEquals(-32f, got.offsetY);
		// A rotation of 400 comes back as 40, one full 360 turn removed, while width, offset and
		// projection distance are clamped to plus or minus 32.
		assertEquals(40f, got.rotation);
		assertEquals(32f, got.projectionDistance);
		CompoundTag quadro = screen(0, 0, 4).settings().save(new CompoundTag()), projetor = got.save(new CompoundTag());
		game.act("quit");

		game = new TestGame(run);
		assertEquals(quadro, screen(0, 0, 4).settings().save(new CompoundTag()));
		assertEquals(projetor, screen(4, 0, 4).settings().save(new CompoundTag()));
		game.act("quit");
	}
}
