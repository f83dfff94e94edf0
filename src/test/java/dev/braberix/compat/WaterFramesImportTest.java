/*
 * Builds a saved world in the other screen mod's format, with a TV, a frame and their block
 * entities, and writes it compressed into the run folder. The game then starts on that world, and
 * the test checks that each block became a BrabeRix device with its playlist, playback state,
 * volume, owner, size and opacity carried over. A second start on the same folder shows the
 * converted data was written back in BrabeRix's own form and still loads the same.
 */
package dev.braberix.compat;

import static dev.braberix.TestGame.level;
import static dev.braberix.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.screen.ScreenSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world saved with the other screen mod's blocks opens with BrabeRix devices holding their data. */
class WaterFramesImportTest {
	private static final UUID ALEX = UUID.fromString("0b7e1c55-1d0e-4f3a-8d41-5c9e2f7a6b10");

	@Test
	void theOtherModsTvAndFrameBecomeDevicesWithTheirSettingsAndPlaylist(@TempDir Path run) throws Exception {
		// Each block tag and its entity tag share x and z, so the TV is found at (2, 0, 3) and the
		// frame at (5, 0, 3) below.
		CompoundTag tv = block("waterframes:tv", 2), tvData = entity("waterframes:tv", 2), frame = block("waterframes:frame", 5),
				frameData = entity("waterframes:frame", 5);
		// The list has an empty middle entry, so uri_index 2 names the second real item; once the
		// blank is dropped that item is index 1, shown as item 2/2 in the info line.
		tvData.m_128359_("uri_list", "https://archive.org/a.mp4\n\nhttps://archive.org/b.mp4");
		tvData.m_128405_("uri_index", 2);
		tvData.m_128405_("volume", 50);
		tvData.m_128379_("paused", true);
		// 100 ticks at 50 ms each give the 5000 ms position asserted below, and a volume of 50
		// becomes 0.5.
		tvData.m_128356_("tick", 100);
		tvData.m_128379_("active", false);
		tvData.m_128362_("player_uuid", ALEX);
		frameData.m_128344_("data_v", (byte) 2);
		frameData.m_128359_("url", "https://i.imgur.com/x.png");
		// The crop from 0.25 to 0.75 gives a width of 0.5, and an alpha of 51 out of 255 gives an
		// opacity of 0.2.
		frameData.m_128350_("min_x", 0.25f);
		frameData.m_128350_("max_x", 0.75f);
		frameData.m_128350_("min_y", 0f);
		frameData.m_128350_("max_y", 1f);
		frameData.m_128405_("alpha", 51);
		CompoundTag chunk = new CompoundTag();
		chunk.m_128365_("blocks", list(tv, frame));
		chunk.m_128365_("block_entities", list(tvData, frameData));
		CompoundTag world = new CompoundTag();
		world.m_128365_("chunks", list(chunk));
		Files.createDirectories(run.resolve("world"));
		NbtIo.writeCompressed(world, run.resolve("world/blocks.dat").toFile());

		TestGame game = new TestGame(run);
		assertEquals("Block{braberix:tv}", level().m_8055_(new BlockPos(2, 0, 3)).m_60734_().toString());
		assertEquals("Block{braberix:quadro}", level().m_8055_(new BlockPos(5, 0, 3)).m_60734_().toString());
		ScreenBlockEntity s = screen(2, 0, 3);
		// The blank line is dropped and the index kept on the same item; paused 100 ticks in, switched off, owned.
		assertEquals(List.of("https://archive.org/a.mp4", "https://archive.org/b.mp4"), s.program().items().stream().map(i -> i.url()).toList());
		assertEquals(1, s.program().index());
		assertFalse(s.program().clock().playing() || s.isOn());
		assertEquals(5000, s.program().position(0));
		assertEquals(0.5f, s.settings().volume);
		assertEquals(ALEX, s.access().owner);
		ScreenSettings f = screen(5, 0, 3).settings();
		assertEquals(0.5f, f.width);
		assertEquals(0.2f, f.opacity);
		assertEquals("https://i.imgur.com/x.png", screen(5, 0, 3).program().currentUrl());
		assertTrue(game.act("look 2.5 0.3 3.5", "/braberix info").contains("answer: tv | source: própria | item 2/2: https://archive.org/b.mp4"));
		game.act("quit");

		// Saved as BrabeRix's own data, it loads as it was.
		game = new TestGame(run);
		assertEquals(0.5f, screen(2, 0, 3).settings().volume);
		assertEquals(0.5f, screen(5, 0, 3).settings().width);
		game.act("quit");
	}

	private static CompoundTag block(String name, int x) {
		CompoundTag tag = at(x), props = new CompoundTag();
		tag.m_128359_("Name", name);
		props.m_128359_("facing", "north");
		tag.m_128365_("Properties", props);
		return tag;
	}

	private static CompoundTag entity(String id, int x) {
		CompoundTag tag = at(x);
		tag.m_128359_("id", id);
		return tag;
	}

	/**
	 * No y is written, and the assertions find both devices at y 0.
	 */
	private static CompoundTag at(int x) {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("x", x);
		tag.m_128405_("z", 3);
		return tag;
	}

	private static ListTag list(CompoundTag... tags) {
		ListTag list = new ListTag();
		list.addAll(List.of(tags));
		return list;
	}
}
