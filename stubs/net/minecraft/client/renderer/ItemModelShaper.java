// Stand-in for Minecraft's net.minecraft.client.renderer.ItemModelShaper: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Finds an item's model: the baked one of its inventory variant, else the missing model. */
public class ItemModelShaper {
	private final ModelManager models;

	public ItemModelShaper(ModelManager models) {
		this.models = models;
	}

	public BakedModel m_109406_(ItemStack stack) {
		return models.getModel(new ModelResourceLocation(ForgeRegistries.ITEMS.getKey(stack.m_41720_()), "inventory"));
	}
}
