package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.block.ScreenBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * O liga/desliga do CRT: ao ligar, a imagem abre a partir de uma faixa central; ao desligar,
 * colapsa numa linha horizontal e depois num ponto que apaga.
 *
 * Detecção de borda por BE; o estado some junto com a blockentity.
 */
final class CrtLiga {

    private CrtLiga() {}

    private static final long LIGA_MS = 380L;
    private static final long DESLIGA_MS = 650L;

    /** Estado de borda por BE + o instante em que ela foi vista pela última vez. */
    private static final class Estado {
        boolean visto;
        boolean on;
        long liga;
        long desliga;
        long vistoEm;
    }

    /**
     * Keyed by the part, not the controller, so each part tracks its own edges while reading the
     * on state from the controller.
     */
    private static final Map<ScreenBlockEntity, Estado> ESTADO = new WeakHashMap<>();

    /**
     * Desenha o efeito de liga/desliga por cima da imagem. t=0 de cada fase é o instante da
     * borda; fora das janelas de tempo não desenha nada.
     */
    static void render(ScreenBlockEntity be, MultiBufferSource buffers, Matrix4f m, Vector3f up,
                       boolean fromBack, float x0, float y0, float x1, float y1, float z,
                       float dir, float eps, boolean emissive) {
        ScreenBlockEntity ctl = be.controller() != null ? be.controller() : be;
        Estado est = ESTADO.computeIfAbsent(be, k -> new Estado());
        boolean on = ctl.isOn();
        long now = System.currentTimeMillis();
        if (!est.visto || now - est.vistoEm > 1000L) {
            // Primeira vez vista ou sem ser vista há mais de 1 s: só registra o estado,
            // sem disparar um liga/desliga falso.
            est.visto = true;
        } else {
            // Edges count only between frames less than 1 s apart. Otherwise the branch above just
            // resyncs.
            if (on && !est.on) est.liga = now;
            if (!on && est.on) est.desliga = now;
        }
        est.on = on;
        est.vistoEm = now;

        float cx = (x0 + x1) / 2f;
        float cy = (y0 + y1) / 2f;
        float w = x1 - x0;
        float h = y1 - y0;

        VertexConsumer vc = buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, false, emissive));

        // Power on: faixas escuras cobrem cima e baixo, e a faixa central visível cresce
        // (ease-out) até cobrir tudo.
        long tl = now - est.liga;
        // liga > 0 skips a part that has never seen a power-on edge. The effect lasts 380 ms.
        if (on && est.liga > 0 && tl < LIGA_MS) {
            float f = tl / (float) LIGA_MS;
            // At halfway (f = 0.5), the open fraction is already 0.875.
            float k = 1f - (float) Math.pow(1f - f, 3.0); // ease-out cúbico
            // The visible strip is never thinner than 1.2% of h.
            float hh = Math.max(0.012f, k) * h / 2f;
            // Depth order in front of the image: dark bars at 2.6·eps, then the veil at 3.6·eps.
            // dir picks the side they are offset toward.
            float zc = z + dir * 2.6f * eps;
            ScreenRenderer.quad(vc, m, up, fromBack, x0, cy + hh, x1, y1, zc, 0, 0, 1, 1, 9, 10, 13, 255);
            ScreenRenderer.quad(vc, m, up, fromBack, x0, y0, x1, cy - hh, zc, 0, 0, 1, 1, 9, 10, 13, 255);
            // Véu branco sobre a faixa central, que se apaga enquanto ela abre.
            ScreenRenderer.quad(vc, m, up, fromBack, x0, cy - hh, x1, cy + hh, z + dir * 3.6f * eps,
                    0, 0, 1, 1, 235, 240, 255, Math.round((1f - f) * 160f));
        }

        // Power off: uma faixa branca encolhe até uma linha, a linha estreita até o centro
        // e vira um ponto que apaga.
        long td = now - est.desliga;
        if (!on && est.desliga > 0 && td < DESLIGA_MS) {
            float zc = z + dir * 3.6f * eps;
            // The phases last 160, 240 and 250 ms, adding up to DESLIGA_MS. Changing that constant
            // without these bounds desynchronizes them.
            if (td < 160) {                       // A: encolhimento vertical pra uma linha
                float f = td / 160f;
                float hh = (0.32f * (1f - f) + 0.012f) * h / 2f;
                ScreenRenderer.quad(vc, m, up, fromBack, x0, cy - hh, x1, cy + hh, zc, 0, 0, 1, 1, 230, 236, 255, 230);
            } else if (td < 400) {                // B: a linha estreita até o centro
                float f = (td - 160) / 240f;
                // The line stops narrowing at 3% of w.
                float hw = Math.max(0.03f, 1f - f) * w / 2f;
                float hh = 0.012f * h / 2f + 0.003f;
                ScreenRenderer.quad(vc, m, up, fromBack, cx - hw, cy - hh, cx + hw, cy + hh, zc, 0, 0, 1, 1, 240, 244, 255, 245);
            } else {                              // C: um ponto branco que some
                float f = (td - 400) / 250f;
                // The dot radius is 3.5% of the shorter screen side.
                float r = Math.min(w, h) * 0.035f;
                ScreenRenderer.quad(vc, m, up, fromBack, cx - r, cy - r, cx + r, cy + r, zc, 0, 0, 1, 1, 250, 252, 255, Math.round((1f - f) * 255f));
            }
        }
    }
}
