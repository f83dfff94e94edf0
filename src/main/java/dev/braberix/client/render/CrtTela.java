package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Imagem desenhada como tela de tubo: cantos curvos, vinheta, faixa de
 * tracking e linhas de varredura que aparecem ao chegar perto.
 */
final class CrtTela {
    /**
     * Eight columns give the per-vertex vignette enough samples across the width to read as a
     * curve.
     */
    private static final int COLUNAS = 8;
    private static final int LINHAS = 36;
    /** fileiras usadas de longe, sem linhas de varredura. */
    private static final int FILEIRAS_LONGE = 8;
    private static final float LINHA_ESCURA = 0.80F;
    private static final float LINHA_FRACAO = 0.45F;

    /** distância em que as linhas de varredura ficam no máximo. */
    private static final float PERTO = 2.5F;
    /** distância a partir da qual as linhas somem. */
    private static final float LONGE = 6.0F;
    private static final float VINHETA = 0.36F;
    private static final float CANTO = 0.11F;
    private static final int PEDACOS_CANTO = 6;

    private CrtTela() {}

    /**
     * Um retângulo [x0,x1]×[y0,y1] (no plano da borda) virando a imagem
     * exibida dentro do quadro [sx0,sx1]×[sy0,sy1].
     */
    static void imagem(VertexConsumer vc, Matrix4f m, Vector3f n, boolean deTras,
                       float sx0, float sy0, float sx1, float sy1,
                       float x0, float y0, float x1, float y1, float z,
                       float u0, float v0, float u1, float v1,
                       int r, int g, int b, int a, double dist,
                       float tracking, long agora) {
        // O tracking desloca o v da imagem inteira numa oscilação lenta.
        if (tracking > 0f) {
            // The shift is 12% of the v span times tracking squared. At tracking 0.5 with sin at
            // 1, a span of 1 moves by 0.03. Both edges move together, so the visible window keeps
            // its size.
            float dv = (v1 - v0) * 0.12f * tracking * tracking
                * (float) Math.sin(agora * 0.021);
            v0 += dv;
            v1 += dv;
        }
        // Scanline strength is 1 at PERTO or closer and 0 at LONGE or beyond, linear in between.
        // For example, dist 4.25 gives 0.5.
        float forca = (float) Mth.m_14008_((LONGE - dist) / (LONGE - PERTO), 0f, 1f);
        // Factor for the dark strip: 0.80 at full strength and 1.0 at zero, so 0.90 at forca 0.5.
        float escura = 1f - (1f - LINHA_ESCURA) * forca;
        // Past the 0.01 threshold (dist about 5.97) the row count drops from 36 to 8. Each row is
        // then one plain strip instead of a bright/dark pair.
        int fileiras = forca > 0.01f ? LINHAS : FILEIRAS_LONGE;

        float sw = sx1 - sx0;
        float sh = sy1 - sy0;
        // u varia da esquerda para a direita de quem olha: a ordem das bordas
        // inverte entre a frente e o lado de trás.
        float esq = deTras ? x0 : x1;
        float dir = deTras ? x1 : x0;

        for (int i = 0; i < fileiras; i++) {
            float ga = (float) i / fileiras;
            float gb = (float) (i + 1) / fileiras;
            if (forca > 0.01f) {
                // The bright strip covers the upper 55% of each row and the dark strip the
                // remaining 45%.
                float gm = ga + (gb - ga) * 0.55f;
                // Both strips of a row share one horizontal shift, so the jitter moves whole rows.
                float du = tremor(i, tracking, agora) * (u1 - u0);
                // fileira brilhante de cima
                fileira(vc, m, n, deTras, esq, dir, y0, y1, sx0, sw, sy0, sh,
                    ga, gm, z, u0 + du, v0, u1 + du, v1, r, g, b, a, 1f);
                // fileira escura logo abaixo: as "linhas" do monitor
                fileira(vc, m, n, deTras, esq, dir, y0, y1, sx0, sw, sy0, sh,
                    gm, gb, z, u0 + du, v0, u1 + du, v1, r, g, b, a, escura);
            } else {
                float du = tremor(i, tracking, agora) * (u1 - u0);
                fileira(vc, m, n, deTras, esq, dir, y0, y1, sx0, sw, sy0, sh,
                    ga, gb, z, u0 + du, v0, u1 + du, v1, r, g, b, a, 1f);
            }
        }
    }

    /** Deslocamento horizontal por fileira: ondulação suave mais um sacolejo que cresce com o tracking. */
    private static float tremor(int fileira, float tracking, long agora) {
        // With no tracking the shift is exactly zero, so a still picture keeps its UVs.
        if (tracking <= 0f) return 0f;
        // The jitter value holds for 45 units of agora and then jumps.
        long quadro = agora / 45L;
        // Hash of row and frame mapped to [-0.5, 0.5); row 0 at frame 0 gives -0.5. It stays in
        // that range only while agora is non-negative.
        float sacode = ((fileira * 7919L + quadro * 104729L) % 97L) / 97f - 0.5f;
        // The result is a fraction of the u span. At tracking 1 it stays within about ±0.0475
        // (0.030 + 0.035 × 0.5).
        return tracking * (0.030f * (float) Math.sin(fileira * 0.85 + agora * 0.04)
            + 0.035f * sacode * tracking);
    }

    /**
     * Faixa de tracking deslizando pelo quadro: uma janela de 16% da altura,
     * posicionada por {@code onde} (0..1) e recortada nas bordas do quadro.
     */
    static void faixa(VertexConsumer vc, Matrix4f m, Vector3f n, boolean deTras,
                      float sx0, float sy0, float sx1, float sy1, float z,
                      float onde, double dist) {
        float h = (sy1 - sy0) * 0.16f;                  // janela (fração do quadro)
        // The centre runs from h/2 before sy0 (onde 0) to h/2 past sy1 (onde 1), so the band
        // enters and leaves completely. With sy0 0 and sy1 1, h is 0.16 and onde 0.5 gives
        // 0.42..0.58.
        float meio = sy0 - h / 2f + (sy1 - sy0 + h) * onde;
        float fy0 = Math.max(sy0, meio - h / 2f);
        float fy1 = Math.min(sy1, meio + h / 2f);
        // At either end the clipped band is empty, so nothing is drawn.
        if (fy1 - fy0 < 1e-4f) return;
        // a janela desenhada em cinza, sem tracking
        imagem(vc, m, n, deTras, sx0, sy0, sx1, sy1, sx0, fy0, sx1, fy1, z,
            0f, 0f, 1f, 1f, 175, 175, 175, 255, dist, 0f, 0L);
    }

    private static void fileira(VertexConsumer vc, Matrix4f m, Vector3f n, boolean deTras,
                                float esq, float dir, float y0, float y1,
                                float sx0, float sw, float sy0, float sh,
                                float ga, float gb, float z,
                                float u0, float v0, float u1, float v1,
                                int r, int g, int b, int a, float k) {
        // y de cima para baixo, como o quadro
        float ya = y1 + (y0 - y1) * ga;
        // Rows run from y1 toward y0 while v runs from v0 to v1, so v0 lands on the top edge.
        float yb = y1 + (y0 - y1) * gb;
        float va = v0 + (v1 - v0) * ga;
        float vb = v0 + (v1 - v0) * gb;
        for (int j = 0; j < COLUNAS; j++) {
            float fa = (float) j / COLUNAS;
            float fb = (float) (j + 1) / COLUNAS;
            // colunas de lado a lado: u varia 0->1 para quem olha
            float xa = esq + (dir - esq) * fa;
            float xb = esq + (dir - esq) * fb;
            float ua = u0 + (u1 - u0) * fa;
            float ub = u0 + (u1 - u0) * fb;
            // Brightness is the strip factor k times the vignette at each corner, and the quad
            // interpolates between the corners.
            vertice(vc, m, n, xa, ya, z, ua, va, r, g, b, a, k * vinheta(xa, ya, deTras, sx0, sw, sy0, sh));
            vertice(vc, m, n, xa, yb, z, ua, vb, r, g, b, a, k * vinheta(xa, yb, deTras, sx0, sw, sy0, sh));
            vertice(vc, m, n, xb, yb, z, ub, vb, r, g, b, a, k * vinheta(xb, yb, deTras, sx0, sw, sy0, sh));
            vertice(vc, m, n, xb, ya, z, ub, va, r, g, b, a, k * vinheta(xb, ya, deTras, sx0, sw, sy0, sh));
        }
    }

    /** Multiplicador de brilho: 1 no meio do quadro, escurecendo para as bordas. */
    private static float vinheta(float x, float y, boolean deTras,
                                 float sx0, float sw, float sy0, float sh) {
        // sw and sh must be non-zero, or the brightness is not finite.
        float fx = (x - sx0) / sw;
        float fy = (y - sy0) / sh;
        if (!deTras) fx = 1f - fx;              // reflexo: o lado do olho muda
        // 0 no centro, 1 na borda
        float dx = Math.abs(fx * 2f - 1f);
        float dy = Math.abs(fy * 2f - 1f);
        // At the centre the result is 1.0. At the middle of an edge k is 1, giving 0.64. At a
        // corner k is 2, capped at 1.6, giving 0.424.
        float k = (float) (Math.pow(dx, 2.5) + Math.pow(dy, 2.5));
        return 1f - VINHETA * Math.min(k, 1.6f);
    }

    /** Preenchimento escuro em cada canto: a silhueta arredondada de um CRT. */
    static void cantos(VertexConsumer vc, Matrix4f m, Vector3f n, boolean deTras,
                       float sx0, float sy0, float sx1, float sy1, float z) {
        // The corner radius is 11% of the frame height, e.g. 0.11 for a height of 1.
        float rr = (sy1 - sy0) * CANTO;
        // cada canto: a aresta horizontal e a vertical vindas do MESMO vértice
        cantoEm(vc, m, n, deTras, deTras ? sx0 : sx1, sy1, deTras ? 1f : -1f, -1f, rr, z);
        cantoEm(vc, m, n, deTras, deTras ? sx1 : sx0, sy1, deTras ? -1f : 1f, -1f, rr, z);
        cantoEm(vc, m, n, deTras, deTras ? sx0 : sx1, sy0, deTras ? 1f : -1f, 1f, rr, z);
        cantoEm(vc, m, n, deTras, deTras ? sx1 : sx0, sy0, deTras ? -1f : 1f, 1f, rr, z);
    }

    private static void cantoEm(VertexConsumer vc, Matrix4f m, Vector3f n, boolean deTras,
                                float px, float py, float sx, float sy, float rr, float z) {
        // The arc centre sits rr inward on both axes. The arc runs from the vertical edge (angle
        // 0) to the horizontal edge (angle π/2), so the fan fills only the area outside the
        // circle.
        float cx = px + sx * rr;
        float cy = py + sy * rr;
        for (int k = 0; k < PEDACOS_CANTO; k++) {
            // Six slices of 15 degrees each.
            double a0 = Math.PI / 2 * k / PEDACOS_CANTO;
            double a1 = Math.PI / 2 * (k + 1) / PEDACOS_CANTO;
            // dois pontos consecutivos do arco; o triângulo fecha no vértice do canto (px,py)
            float ax = cx - sx * rr * (float) Math.cos(a0);
            float ay = cy - sy * rr * (float) Math.sin(a0);
            float bx = cx - sx * rr * (float) Math.cos(a1);
            float by = cy - sy * rr * (float) Math.sin(a1);
            // ordem dos vértices escolhida para o triângulo ficar de frente para quem olha
            float cruz = (ax - px) * (by - py) - (ay - py) * (bx - px);
            // The cross product sign gives the winding, and flipping it by deTras keeps the
            // triangle facing the viewer from either side.
            if ((cruz < 0f) != deTras) tri(vc, m, n, px, py, ax, ay, bx, by, z);
            else tri(vc, m, n, px, py, bx, by, ax, ay, z);
        }
    }

    private static void tri(VertexConsumer vc, Matrix4f m, Vector3f n,
                            float x0, float y0, float x1, float y1, float x2, float y2, float z) {
        // Faces go out as four vertices, so the last one repeats and the quad collapses into this
        // triangle.
        vertice(vc, m, n, x0, y0, z, 0f, 0f, 6, 6, 7, 255, 1f);
        vertice(vc, m, n, x1, y1, z, 0f, 1f, 6, 6, 7, 255, 1f);
        vertice(vc, m, n, x2, y2, z, 1f, 1f, 6, 6, 7, 255, 1f);
        vertice(vc, m, n, x2, y2, z, 1f, 0f, 6, 6, 7, 255, 1f);
    }

    private static void vertice(VertexConsumer vc, Matrix4f m, Vector3f n,
                                float x, float y, float z, float u, float v,
                                int r, int g, int b, int a, float k) {
        // Only colour is scaled by k; alpha passes through unchanged.
        vc.m_252986_(m, x, y, z)
            .m_6122_(Math.round(r * k), Math.round(g * k), Math.round(b * k), a)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(LightTexture.FULL_BRIGHT)
            .m_5601_(n.x(), n.y(), n.z())
            .m_5752_();
    }
}
