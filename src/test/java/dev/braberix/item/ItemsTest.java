package dev.braberix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.BrabeRix;
import dev.braberix.CBRegistry;
import dev.braberix.TestMod;
import dev.braberix.block.Pintura;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ItemsTest {
	private static final ItemStack EMPTY = ItemStack.f_41583_;

	@BeforeAll
	static void load() throws Exception { TestMod.load(); }

	@Test
	void pendriveNameLosesFormattingAndControlsAndIsCut() {
		assertEquals("aMeu pen", PendriveItem.cleanName("  \u00a7aMeu\u0007 pen\n "));
		assertEquals("", PendriveItem.cleanName(null));
		assertEquals("Pendrive de musicas da festa jun", PendriveItem.cleanName("Pendrive de musicas da festa junina"));
	}

	@Test
	void peraPodTurnsBlackOrSilverWithOneDye() {
		PeraPodCorRecipe r = CBRegistry.PERAPOD_COR.get().create(BrabeRix.id("perapod_cor"), CraftingBookCategory.MISC);
		ItemStack pod = item("braberix:mp3");
		UUID id = UUID.fromString("6a0d3b8e-52c4-4f7e-9d1a-0e3c7b2f9a55");
		Mp3Item.setId(pod, id);
		ItemStack black = r.assemble(grid(EMPTY, pod, EMPTY, item("black_dye")), null);
		assertTrue(Mp3Item.preto(black));
		assertEquals(id, Mp3Item.id(black)); // same state, so the same music
		assertFalse(Mp3Item.preto(pod));
		assertFalse(Mp3Item.preto(r.assemble(grid(black, item("light_gray_dye")), null)));
		refuses(r,
				grid(pod, item("light_gray_dye")), // already that colour: no dye spent
				grid(pod, item("red_dye")),
				grid(item("black_dye")),
				grid(pod, item("black_dye"), item("black_dye")),
				grid(pod, item("braberix:mp3"), item("black_dye")),
				grid(pod, item("black_dye"), item("braberix:pendrive")));
	}

	@Test
	void paintableDeviceTakesTheDyeColour() {
		PintarAparelhoRecipe r = CBRegistry.PINTAR_APARELHO.get().create(BrabeRix.id("pintar_aparelho"), CraftingBookCategory.MISC);
		ItemStack tvs = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("braberix:tv")), 2);
		ItemStack red = r.assemble(grid(tvs, EMPTY, item("red_dye")), null);
		assertEquals(1, red.m_41613_());
		assertEquals(14, Pintura.doItem(red)); // red's dye id
		assertEquals(Pintura.PRATA, Pintura.doItem(tvs));
		assertEquals(Pintura.PRATA, Pintura.doItem(r.assemble(grid(red, item("light_gray_dye")), null)));
		assertTrue(r.matches(grid(item("braberix:monitor"), item("white_dye")), null));
		refuses(r,
				grid(item("braberix:monitor"), item("black_dye")), // a monitor is never painted black
				grid(red, item("red_dye")), // already that colour: no dye spent
				grid(item("braberix:radio"), item("red_dye")), // not paintable
				grid(tvs),
				grid(tvs, item("red_dye"), item("blue_dye")),
				grid(tvs, item("braberix:quadro"), item("red_dye")),
				grid(tvs, item("braberix:pendrive"), item("red_dye")));
	}

	private static void refuses(CustomRecipe r, CraftingContainer... grids) {
		for (CraftingContainer g : grids) {
			assertFalse(r.m_5818_(g, null));
			assertTrue(r.m_5874_(g, null).m_41619_());
		}
	}

	private static ItemStack item(String id) {
		return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
	}

	private static CraftingContainer grid(ItemStack... slots) {
		return new CraftingContainer() {
			@Override
			public int m_6643_() { return slots.length; }

			@Override
			public ItemStack m_8020_(int slot) { return slots[slot]; }
		};
	}
}
