/*
 * Draws the screen's body from the block's baked model, scaled by the factor that
 * ScreenGeometry.escala derives from the block type and the runtime settings. It pushes the pose,
 * scales around the bottom centre when needed, tessellates the model once per render type the
 * model reports, then pops the pose.
 */
package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.MediaManager;
import dev.braberix.screen.ScreenGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.model.data.ModelData;

/** Desenha o corpo da tela pelo modelo do bloco, com a escala da tela aplicada. */
final class TvCorpo {
    private TvCorpo() {}

    static void render(ScreenBlockEntity be, PoseStack pose, MultiBufferSource buffers) {
        Level level = be.m_58904_();
        if (level == null) return;
        BlockState state = be.m_58900_();
        BlockRenderDispatcher br = Minecraft.m_91087_().m_91289_();
        BakedModel model = br.m_110910_(state);
        BlockPos pos = be.m_58899_();
        float k = ScreenGeometry.escala(be.type(), MediaManager.runtime(be).settings());
        // One seed from state and position feeds both the render-type query and tessellation, so
        // both see the same model variant.
        long seed = state.m_60726_(pos);

        pose.m_85836_();
        // escala a partir do centro do bloco (na base)
        if (Math.abs(k - 1f) > 1e-4f) {
            pose.m_85837_(0.5, 0, 0.5);
            pose.m_85841_(k, k, k);
            pose.m_85837_(-0.5, 0, -0.5);
        }
        for (RenderType rt : model.getRenderTypes(state, RandomSource.m_216335_(seed), ModelData.EMPTY)) {
            br.m_110937_().tesselateBlock(level, model, state, pos, pose,
                buffers.m_6299_(RenderTypeHelper.getMovingBlockRenderType(rt)),
                false, RandomSource.m_216327_(), seed, OverlayTexture.f_118083_,
                ModelData.EMPTY, rt);
        }
        // Matches the push above, so the scale does not leak into what is drawn next.
        pose.m_85849_();
    }
}
