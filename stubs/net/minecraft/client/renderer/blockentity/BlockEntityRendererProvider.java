// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer of a block entity type. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
	BlockEntityRenderer<T> create(Context context);

	class Context {
		private final Font font;

		public Context(Font font) {
			this.font = font;
		}

		public Font m_173586_() {
			return font;
		}
	}
}
