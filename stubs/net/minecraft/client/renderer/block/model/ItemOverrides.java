// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemOverrides: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Picks the model for a stack; with no overrides, the model itself. */
public class ItemOverrides {
	protected ItemOverrides() {
	}

	public BakedModel m_173464_(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
		return model;
	}
}
