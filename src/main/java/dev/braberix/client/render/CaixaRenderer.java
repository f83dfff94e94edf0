package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Partes animadas da caixa de som, dois quads do atlas 64×64:
 *   - cone: recua com o grave do áudio;
 *   - brilho: alpha segue o nível do áudio, só com o bloco LIT.
 */
final class CaixaRenderer {

    private CaixaRenderer() {}

    private static final ResourceLocation TEX = BrabeRix.id("textures/block/caixa_partes.png");

    // Frente e centro das peças no modelo, em px.
    private static final float Z0 = 10.5f;
    /**
     * In model px. Z0 is the front plane that the cone and glow are placed just behind.
     */
    private static final float CX = 8f, CY = 4.9f;
    // Raios dos quads e recortes (u,v,w,h) no atlas.
    private static final float CONE_R = 3.13f, BRILHO_R = 3.98f;
    /**
     * Rectangles in atlas px, divided by 64 in quadN. The cone takes the top-left 32×32 and the
     * glow the top-right 32×32.
     */
    private static final float[] CONE   = {0, 0, 32, 32};
    private static final float[] BRILHO = {32, 0, 32, 32};

    /** Estado de animação por BE: grave suavizado, nível do áudio e instante do último quadro. */
    private static final class Anim {
        float grave, nivel;
        long last;
    }

    /**
     * Weak keys, so animation state goes away with the block entity.
     */
    private static final Map<ScreenBlockEntity, Anim> ANIM = new WeakHashMap<>();
    /**
     * Scratch buffer shared by every box. It is read only right after spectrum() returns true.
     */
    private static final float[] BANDS = new float[16];

    static void render(ScreenBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light) {
        ScreenRuntime rt = MediaManager.runtime(be);
        boolean playing = rt.status() == ScreenRuntime.Status.PLAYING;
        Anim anim = ANIM.computeIfAbsent(be, k -> new Anim());
        long now = System.nanoTime();
        // The first frame gets dt = 0, so the state stays unchanged. dt is capped at 0.1 s so a
        // long pause does not jump the smoothing.
        float dt = anim.last == 0 ? 0f : Math.min(0.1f, (now - anim.last) / 1_000_000_000f);
        anim.last = now;

        // Grave e nível suavizados: sobem rápido, descem devagar.
        float grave = 0f, nivel = 0f;
        if (playing && rt.spectrum(BANDS)) {
            // Bass is the peak of the first four bands only.
            for (int i = 0; i < 4; i++) grave = Math.max(grave, BANDS[i]);
            float soma = 0;
            for (float v : BANDS) soma += v * v;
            // RMS of all bands, scaled by 1.6 and clamped. With every band at 0.5, the RMS is 0.5
            // and nivel is 0.8.
            nivel = Math.min(1f, (float) Math.sqrt(soma / BANDS.length) * 1.6f);
        }
        // Frame-rate-independent exponential approach. At dt = 1/60 s, rising closes 1 − e^−0.5 ≈
        // 39% of the gap per frame, and falling closes 1 − e^−0.15 ≈ 14%.
        anim.grave += (grave - anim.grave) * (1f - (float) Math.exp(-dt * (grave > anim.grave ? 30f : 9f)));
        anim.nivel += (nivel - anim.nivel) * (1f - (float) Math.exp(-dt * (nivel > anim.nivel ? 18f : 5f)));

        // Must stay paired with the pop at the end. orient and deitar change the pose only inside
        // this push.
        pose.m_85836_();
        ScreenRenderer.orient(pose, be.facing());
        deitar(pose, be);

        // Cone: logo atrás da frente, recua com o grave.
        float z = Z0 - 0.06f - anim.grave * 0.18f;
        // The cone sits 0.06 px behind the front and recedes up to 0.18 px more. That is z = 10.44
        // at rest and 10.26 at full bass.
        quadN(buffers.m_6299_(RenderType.m_110452_(TEX)), pose.m_85850_(), light,
                CX - CONE_R, CY - CONE_R, CX + CONE_R, CY + CONE_R, z, CONE, 255);

        // Brilho: luz cheia, alpha pelo nível do áudio. Só com a caixa ligada.
        if (be.m_58900_().m_61143_(ScreenBlock.LIT) && anim.nivel > 0.02f) {
            // Drawn at full light regardless of world light, and only while the nivel is above
            // 0.02. Alpha tops out at 220. For example, nivel 0.5 gives 0.6 × 220 = 132.
            quadN(buffers.m_6299_(RenderType.m_234338_(TEX)), pose.m_85850_(), LightTexture.FULL_BRIGHT,
                    CX - BRILHO_R, CY - BRILHO_R, CX + BRILHO_R, CY + BRILHO_R, Z0 - 0.035f,
                    BRILHO, Math.round(Math.min(1f, anim.nivel * 1.2f) * 220f));
        }
        pose.m_85849_();
    }

    /** Caixa deitada: desloca e gira 90° as partes junto com o modelo. */
    static void deitar(PoseStack pose, ScreenBlockEntity be) {
        BlockState state = be.m_58900_();
        // Leaves the pose untouched unless both DEITADA checks pass. The shift is 15/16 block
        // across and −3.5 px (−0.21875 block) down.
        if (!state.m_61138_(ScreenBlock.Caixa.DEITADA) || !state.m_61143_(ScreenBlock.Caixa.DEITADA)) return;
        pose.m_252880_(15f / 16f, -0.21875f, 0f);
        pose.m_252781_(Axis.f_252403_.m_252977_(90f));
    }

    /** Quad texturizado em coordenadas de px (1/16 de bloco), UV no atlas 64×64. */
    private static void quadN(VertexConsumer vc, PoseStack.Pose pose, int light,
                              float x0, float y0, float x1, float y1, float z,
                              float[] uv, int alpha) {
        // Converts px to block units, where one block is 16 px.
        float s = 1f / 16f;
        float u0 = uv[0] / 64f, v0 = uv[1] / 64f;
        float u1 = (uv[0] + uv[2]) / 64f, v1 = (uv[1] + uv[3]) / 64f;
        // u runs opposite to x: x1 takes u0 and x0 takes u1, so the atlas image is mirrored along
        // x. The normal below points toward −z.
        float[] v = {
                x1 * s, y1 * s, z * s, u0, v0,
                x1 * s, y0 * s, z * s, u0, v1,
                x0 * s, y0 * s, z * s, u1, v1,
                x0 * s, y1 * s, z * s, u1, v0,
        };
        for (int i = 0; i < v.length; i += 5) {
            vc.m_252986_(pose.m_252922_(), v[i], v[i + 1], v[i + 2])
                    .m_6122_(0xFF, 0xFF, 0xFF, alpha)
                    .m_7421_(v[i + 3], v[i + 4])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(pose.m_252943_(), 0f, 0f, -1f)
                    .m_5752_();
        }
    }
}
