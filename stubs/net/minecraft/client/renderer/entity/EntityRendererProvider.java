// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.Entity;

/** Makes the renderer of an entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
	EntityRenderer<T> create(Context context);

	class Context {
		private final ItemInHandRenderer itemInHand;

		public Context(ItemInHandRenderer itemInHand) {
			this.itemInHand = itemInHand;
		}

		public ItemInHandRenderer m_234598_() {
			return itemInHand;
		}
	}
}
