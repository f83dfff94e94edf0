// Stand-in for Forge's net.minecraftforge.common.loot.IGlobalLootModifier: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.common.loot;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Changes the loot of every table it is applied to; the host calls apply after rolling a table. */
public interface IGlobalLootModifier {
	ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

	Codec<? extends IGlobalLootModifier> codec();
}
