// Stand-in for Forge's net.minecraftforge.common.loot.LootModifier: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A loot modifier that acts only when all its conditions hold. */
public abstract class LootModifier implements IGlobalLootModifier {
	protected final LootItemCondition[] conditions;

	protected LootModifier(LootItemCondition[] conditions) { this.conditions = conditions; }

	/**
	 * The conditions field of a modifier's JSON. No condition type is known to this host, so a modifier file must list
	 * none; one that names any is refused.
	 */
	protected static <T extends LootModifier> RecordCodecBuilder.Group<T, LootItemCondition[]> codecStart(RecordCodecBuilder.Instance<T> instance) {
		return instance.group(RecordCodecBuilder.field((JsonObject json) -> {
			JsonArray list = json.has("conditions") ? json.getAsJsonArray("conditions") : new JsonArray();
			if (!list.isEmpty()) throw new IllegalArgumentException("Unknown loot conditions: " + list);
			return new LootItemCondition[0];
		}));
	}

	@Override
	public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
		for (LootItemCondition condition : conditions)
			if (!condition.test(context)) return generatedLoot;
		return doApply(generatedLoot, context);
	}

	protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
