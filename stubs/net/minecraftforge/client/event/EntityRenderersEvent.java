// Stand-in for Forge's net.minecraftforge.client.event.EntityRenderersEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus while entity and block entity renderers are made. */
public class EntityRenderersEvent extends Event {
	/** Renderers for block entity types; the host keeps what is registered. */
	public static class RegisterRenderers extends EntityRenderersEvent {
		public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();

		public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
			blockEntityRenderers.put(type, provider);
		}
	}

	/** The player renderers, by skin model name, for listeners to change their layers. */
	public static class AddLayers extends EntityRenderersEvent {
		private final Map<String, LivingEntityRenderer<?, ?>> skins;
		private final EntityRendererProvider.Context context;

		public AddLayers(Map<String, LivingEntityRenderer<?, ?>> skins, EntityRendererProvider.Context context) {
			this.skins = skins;
			this.context = context;
		}

		public Set<String> getSkins() { return skins.keySet(); }

		@Nullable
		public LivingEntityRenderer<?, ?> getSkin(String name) { return skins.get(name); }

		public EntityRendererProvider.Context getContext() { return context; }
	}
}
