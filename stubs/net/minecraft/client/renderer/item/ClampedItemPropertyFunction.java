// Stand-in for Minecraft's net.minecraft.client.renderer.item.ClampedItemPropertyFunction: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A numeric item property read by model overrides. */
@FunctionalInterface
public interface ClampedItemPropertyFunction {
	float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);
}
