// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

/** A condition a loot roll must meet. */
public interface LootItemCondition extends Predicate<LootContext> {
}
