// Stand-in for Forge's net.minecraftforge.client.event.RenderLivingEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
	private final LivingEntityRenderer<T, M> renderer;

	protected RenderLivingEvent(LivingEntityRenderer<T, M> renderer) {
		this.renderer = renderer;
	}

	public LivingEntityRenderer<T, M> getRenderer() { return renderer; }

	/** Posted on the game bus before a living entity is drawn. */
	public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
		public Pre(LivingEntityRenderer<T, M> renderer) {
			super(renderer);
		}
	}
}
