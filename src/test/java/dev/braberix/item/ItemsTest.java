package dev.braberix.item;

import static dev.braberix.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.block.Pintura;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemsTest {
	@Test
	void pendriveNameLosesFormattingAndControlsAndIsCut() {
		assertEquals("aMeu pen", PendriveItem.cleanName("  \u00a7aMeu\u0007 pen\n "));
		assertEquals("", PendriveItem.cleanName(null));
		assertEquals("Pendrive de musicas da festa jun", PendriveItem.cleanName("Pendrive de musicas da festa junina"));
	}

	@Test
	void peraPodTurnsBlackOrSilverWithOneDye(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		game.act("give mp3", "give mp3", "give black_dye 2", "give light_gray_dye", "give red_dye", "give pendrive");
		UUID id = UUID.fromString("6a0d3b8e-52c4-4f7e-9d1a-0e3c7b2f9a55");
		Mp3Item.setId(first("braberix:mp3"), id);
		game.act("tick");
		refuses(game,
				"craft mp3 light_gray_dye", // already that colour: no dye spent
				"craft mp3 red_dye",
				"craft black_dye",
				"craft mp3 black_dye black_dye",
				"craft mp3 mp3 black_dye",
				"craft mp3 black_dye pendrive");
		assertTrue(game.act("craft mp3 black_dye").contains("craft: 1 braberix:mp3"));
		ItemStack black = first("braberix:mp3");
		assertTrue(Mp3Item.preto(black));
		assertEquals(id, Mp3Item.id(black)); // same state, so the same music
		game.act("craft mp3 light_gray_dye");
		assertFalse(Mp3Item.preto(first("braberix:mp3")));
		game.act("quit");
	}

	@Test
	void paintableDeviceTakesTheDyeColour(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		game.act("give tv", "give red_dye 2", "give light_gray_dye", "give blue_dye", "give monitor", "give black_dye", "give white_dye",
				"give radio", "give quadro", "give pendrive");
		refuses(game,
				"craft monitor black_dye", // a monitor is never painted black
				"craft radio red_dye", // not paintable
				"craft tv",
				"craft tv red_dye blue_dye",
				"craft tv quadro red_dye",
				"craft tv pendrive red_dye");
		assertTrue(game.act("craft tv red_dye").contains("craft: 1 braberix:tv"));
		assertEquals(14, Pintura.doItem(first("braberix:tv"))); // red's dye id
		refuses(game, "craft tv red_dye"); // already that colour: no dye spent
		game.act("craft tv light_gray_dye");
		assertEquals(Pintura.PRATA, Pintura.doItem(first("braberix:tv")));
		assertTrue(game.act("craft monitor white_dye").contains("craft: 1 braberix:monitor"));
		game.act("quit");
	}

	private static void refuses(TestGame game, String... crafts) {
		for (String line : crafts) {
			String out = game.act(line);
			assertTrue(out.contains("craft: no recipe") && !out.contains("slot"), out);
		}
	}

	/** The first stack of the item in the local player's inventory. */
	private static ItemStack first(String id) {
		Inventory inventory = player("Dev").m_150109_();
		for (int i = 0; ; i++)
			if (inventory.m_8020_(i).m_41720_().toString().equals(id)) return inventory.m_8020_(i);
	}
}
