/*
 * Checks that a projector block entity survives a save and load. The test changes settings,
 * access, the trusted list, paint and the solo flag, saves the entity, loads the tag into a fresh
 * entity, and compares the results.
 */
package dev.braberix.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braberix.CBRegistry;
import dev.braberix.TestMod;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.AudioMode;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ScreenBlockEntityTest {
	@Test
	void changedSettingsComeBackFromTheSavedTag() throws Exception {
		// Registers the blocks, so CBRegistry.block works without a game.
		TestMod.load();
		BlockPos pos = new BlockPos(4, 70, -9);
		BlockState state = CBRegistry.block(ScreenType.PROJETOR).m_49966_();
		ScreenBlockEntity be = (ScreenBlockEntity) CBRegistry.block(ScreenType.PROJETOR).m_142194_(pos, state);
		ScreenSettings s = be.settings();
		// Each value set here differs from its default, so one that is not restored would show up.
		s.name = "Cinema";
		s.width = 6f;
		s.offsetY = -0.5f;
		s.projectionDistance = 12f;
		s.autoFoco = false;
		s.showFrame = false;
		s.audioMode = AudioMode.ESTEREO;
		s.audioRange = 40;
		s.zone.custom = true;
		s.zone.hardness = 1f;
		be.setAccessMode(AccessMode.PRIVADO);
		be.addTrusted(UUID.fromString("0b7e1c55-1d0e-4f3a-8d41-5c9e2f7a6b10"), "Alex");
		be.pintar(14);
		be.setSolo(true);

		CompoundTag saved = be.saveWithoutMetadata();
		ScreenBlockEntity loaded = (ScreenBlockEntity) CBRegistry.block(ScreenType.PROJETOR).m_142194_(pos, state);
		loaded.m_142466_(saved);
		// Comparing whole tags catches any field that is saved but not read back, beyond the two
		// checked next.
		assertEquals(saved, loaded.saveWithoutMetadata());
		assertEquals("Cinema", loaded.settings().name);
		assertEquals(AccessMode.PRIVADO, loaded.access().mode);
	}
}
