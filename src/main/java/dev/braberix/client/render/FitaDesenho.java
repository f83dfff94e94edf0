package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Geometria e tempo da fita: de onde ela parte, o giro na mão, o relógio das
 * animações, curvas de suavização e as caixas/faces chapadas que a desenham.
 */
final class FitaDesenho {
    private FitaDesenho() {}

    /**
     * Ponto de onde a fita parte, a {@code dist} do alvo, na direção da âncora
     * da tela (ou de uma direção reserva), com z e y limitados para que venha
     * sempre da frente e um pouco de cima.
     */
    static Vector3f origem(ScreenBlockEntity be, Vector3f alvo, float dist) {
        Vec3 de = be.fitaDe();
        Vector3f d;
        if (de == null) {                       // sem âncora: direção reserva
            d = new Vector3f(0.0F, 0.35F, -1.0F);
        } else {
            // The anchor is brought into model space and scaled to pixels with the block centre at
            // 8, matching the units of alvo.
            Vector3f olho = paraModelo(be.facing(), de).mul(16.0F).add(8.0F, 8.0F, 8.0F);
            d = olho.sub(alvo);
        }
        // This forces the direction partly toward -z. The y limit then uses the length after that
        // change: d = (0, 0, 1) becomes (0, 0, -0.45), and y is raised to 0.045.
        d.z = Math.min(d.z, -0.45F * d.length());
        d.y = Mth.m_14036_(d.y, 0.10F * d.length(), 0.80F * d.length());
        // d must not be zero here, or normalize yields NaN.
        return d.normalize().mul(dist).add(alvo);
    }

    /** Mundo -> modelo pelo inverso da rotação do facing. */
    static Vector3f paraModelo(Direction facing, Vec3 w) {
        Vector3f v = new Vector3f((float) w.f_82479_, (float) w.f_82480_, (float) w.f_82481_);
        Quaternionf r = switch (facing) {
            case SOUTH -> new Quaternionf().rotationY((float) Math.PI);
            case EAST -> new Quaternionf().rotationY(-1.5707964F);
            case WEST -> new Quaternionf().rotationY(1.5707964F);
            case UP -> new Quaternionf().rotationX(1.5707964F);
            case DOWN -> new Quaternionf().rotationX(-1.5707964F);
            default -> new Quaternionf();
        };
        // The conjugate of a unit rotation is its inverse. NORTH, like any unlisted facing, uses
        // the identity.
        return r.conjugate().transform(v);
    }

    /** Giro da fita na mão: guinada parcial na direção de {@code de}, inclinada em x e z. */
    static Quaternionf giroNaMao(Vector3f de, Vector3f alvo) {
        Vector3f d = new Vector3f(de).sub(alvo);
        // Heading toward de, of which only 80% is applied.
        float guinada = (float) Math.atan2(-d.x, -d.z);
        return new Quaternionf().rotationY(guinada * 0.80f).rotateX(-0.42f).rotateZ(0.18F);
    }

    /** Por tela: último marco e instante local de entrada [0,1] e de saída [2,3]. */
    private static final Map<ScreenBlockEntity, long[]> VISTO = new WeakHashMap<>();

    /**
     * Milissegundos desde um marco do servidor, no relógio local. Marcos de até
     * 2,5 s atrás contam a partir de quando foram vistos aqui; mais velhos, pela
     * diferença para o relógio do servidor. Sem marco, devolve um valor enorme.
     */
    static long desde(ScreenBlockEntity be, long carimbo, boolean saida) {
        // A mark of 0 or below means none, and the returned quarter of Long.MAX_VALUE reads as
        // long ago.
        if (carimbo <= 0L) return Long.MAX_VALUE / 4;
        // Weak keys let an entry go once the block entity is no longer referenced elsewhere.
        long[] v = VISTO.computeIfAbsent(be, k -> new long[4]);
        int i = saida ? 2 : 0;                 // slot de entrada e o de saída
        long aqui = System.currentTimeMillis();
        if (v[i] != carimbo) {                 // marco novo: guarda o instante local
            v[i] = carimbo;
            long ja = ClientClock.serverNow() - carimbo;
            // A mark set no more than 2.5 s ago starts at the local now. Older marks are backdated
            // by ja. A negative ja also takes the backdated path, so the result stays negative
            // until local time catches up.
            v[i + 1] = (ja >= 0 && ja <= 2500) ? aqui : aqui - ja;
        }
        // The local start is stored, so repeat calls with the same mark keep counting from it.
        return aqui - v[i + 1];
    }

    /** progresso 0..1 de {@code t} numa janela [a, b]. */
    static float u(float t, float a, float b) {
        // a and b must differ. A t before a gives 0 and a t past b gives 1.
        return Mth.m_14036_((t - a) / (b - a), 0f, 1f);
    }

    /** smoothstep: acelera e freia sem bico. */
    static float suave(float x) {
        // Expects x in 0..1. At 0.5 it gives 0.5, and the slope is zero at both ends.
        return x * x * (3f - 2f * x);
    }

    /** saída: começa rápido e para devagar (cúbica). */
    static float sai(float x) {
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    /** chegada: começa rápido e assenta (quadrática). */
    static float chega(float x) {
        return 1f - (1f - x) * (1f - x);
    }

    /** entrada: começa devagar e acelera (cúbica). */
    static float entra(float x) {
        return x * x * x;
    }

    /** Mola amortecida: passa do alvo, oscila e assenta em 1. */
    static float mola(float x) {
        // Snaps to 1 at x ≥ 1, because the formula alone gives about 1.0014 there.
        if (x >= 1f) return 1f;
        return 1f - (float) (Math.exp(-6.5 * x) * Math.cos(9.0 * x));
    }

    // ---- geometria: caixas e faces chapadas ---------------------------

    /**
     * Caixa de 6 faces: a da frente com a região {@code frente} da textura, as
     * outras com a região {@code liso} tingida por {@code cor}.
     */
    static void caixa(VertexConsumer vc, PoseStack.Pose p, int light,
                      float hx, float hy, float hz, float[] frente, float[] liso,
                      int[] cor, float lado) {
        // Sizes are pixel half-extents. Scaling by 1/16 converts to blocks, so hx 8 gives half a
        // block.
        float s = 0.0625f;
        float x = hx * s, y = hy * s, z = hz * s;
        // face da frente (-z), sem tinta
        float u0 = frente[0] / lado, v0 = frente[1] / lado;
        float u1 = (frente[0] + frente[2]) / lado, v1 = (frente[1] + frente[3]) / lado;
        // u runs from u0 at +x to u1 at -x, so seen from -z the texture reads left to right.
        quad(vc, p, light, 0, 0, -1, 255, 255, 255,
            x, y, -z, u0, v0, x, -y, -z, u0, v1, -x, -y, -z, u1, v1, -x, y, -z, u1, v0);
        float a0 = liso[0] / lado, b0 = liso[1] / lado;
        float a1 = (liso[0] + liso[2]) / lado, b1 = (liso[1] + liso[3]) / lado;
        int r = cor[0], g = cor[1], b = cor[2];
        // demais faces: topo mais claro e base mais escura para dar volume
        quad(vc, p, light, 0, 0, 1, r, g, b, -x, y, z, a0, b0, -x, -y, z, a0, b1, x, -y, z, a1, b1, x, y, z, a1, b0);    // trás
        // r + 14 and r - 6 may leave 0..255; quad clamps them.
        quad(vc, p, light, 0, 1, 0, r + 14, g + 14, b + 14, -x, y, -z, a0, b0, -x, y, z, a0, b1, x, y, z, a1, b1, x, y, -z, a1, b0);
        quad(vc, p, light, 0, -1, 0, r - 6, g - 6, b - 6, -x, -y, z, a0, b0, -x, -y, -z, a0, b1, x, -y, -z, a1, b1, x, -y, z, a1, b0);
        quad(vc, p, light, 1, 0, 0, r, g, b, x, y, z, a0, b0, x, -y, z, a0, b1, x, -y, -z, a1, b1, x, y, -z, a1, b0);
        quad(vc, p, light, -1, 0, 0, r, g, b, -x, y, -z, a0, b0, -x, -y, -z, a0, b1, -x, -y, z, a1, b1, -x, y, z, a1, b0);
    }

    /** Face chapada virada para -z, com cor e alfa próprios. */
    static void frente(VertexConsumer vc, PoseStack.Pose p, int light,
                       float x0, float y0, float x1, float y1, float z,
                       float[] uv, int r, int g, int b, int a, float lado) {
        float s = 0.0625f;
        float u0 = uv[0] / lado, v0 = uv[1] / lado;
        float u1 = (uv[0] + uv[2]) / lado, v1 = (uv[1] + uv[3]) / lado;
        // The u mapping is mirrored as on the box front. Alpha a is kept, whereas quad always
        // writes 255.
        float[][] v = {{x1, y1, u0, v0}, {x1, y0, u0, v1}, {x0, y0, u1, v1}, {x0, y1, u1, v0}};
        for (float[] c : v) {
            vc.m_252986_(p.m_252922_(), c[0] * s, c[1] * s, z * s)
                .m_6122_(r, g, b, a).m_7421_(c[2], c[3])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(p.m_252943_(), 0f, 0f, -1f)
                .m_5752_();
        }
    }

    /** Face chapada virada para cima. */
    static void cima(VertexConsumer vc, PoseStack.Pose p, int light,
                     float x0, float z0, float x1, float z1, float y,
                     float[] uv, int r, int g, int b, float lado) {
        float s = 0.0625f;
        float u0 = uv[0] / lado, v0 = uv[1] / lado;
        float u1 = (uv[0] + uv[2]) / lado, v1 = (uv[1] + uv[3]) / lado;
        quad(vc, p, light, 0, 1, 0, r, g, b,
            x0 * s, y * s, z0 * s, u0, v0, x0 * s, y * s, z1 * s, u0, v1,
            x1 * s, y * s, z1 * s, u1, v1, x1 * s, y * s, z0 * s, u1, v0);
    }

    /** Quad de 4 vértices. {@code v} = x,y,z,u,v em sequência; a cor é limitada a 0..255. */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light,
                             float nx, float ny, float nz, int r, int g, int b, float... v) {
        r = net.minecraft.util.Mth.m_14045_(r, 0, 255);
        g = net.minecraft.util.Mth.m_14045_(g, 0, 255);
        b = net.minecraft.util.Mth.m_14045_(b, 0, 255);
        // Needs at least 20 floats. Extra values are ignored, and fewer throw.
        for (int i = 0; i < 20; i += 5) {
            vc.m_252986_(p.m_252922_(), v[i], v[i + 1], v[i + 2])
                .m_6122_(r, g, b, 255)
                .m_7421_(v[i + 3], v[i + 4])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(p.m_252943_(), nx, ny, nz)
                .m_5752_();
        }
    }
}
