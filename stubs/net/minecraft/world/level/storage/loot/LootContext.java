// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** The loot table being rolled and its random source. */
public class LootContext {
	@Nullable
	private final ResourceLocation table;
	private final RandomSource random;

	/** Host: a roll of table with random. */
	public LootContext(@Nullable ResourceLocation table, RandomSource random) {
		this.table = table;
		this.random = random;
	}

	/** Forge: the id of the table being rolled. */
	@Nullable
	public ResourceLocation getQueriedLootTableId() {
		return table;
	}

	public RandomSource m_230907_() {
		return random;
	}
}
