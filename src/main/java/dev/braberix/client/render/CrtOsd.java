package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.braberix.block.Controles;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.screen.MediaProgram;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * On-screen display do CRT, estilo TV analógica, em verde: número do canal, "PLAY ▶" e a
 * barra de volume com percentual.
 */
final class CrtOsd {

    /** Tempo de exibição do OSD após uma tecla. */
    static final long MOSTRA_MS = 2600L;
    /** Duração do chiado após uma tecla (ver {@link #chiado}). */
    static final long CHIADO_MS = 300L;

    private CrtOsd() {}

    private static final int VERDE = 0xFF7CFF8A;   // light green CRT
    private static final int[] VERDE_RGB = {124, 255, 138};
    private static final int[] SOMBRA_RGB = {31, 63, 34};

    /** Por controlador: o último lastKeyTime visto e o instante local em que ele mudou. */
    private static final Map<ScreenBlockEntity, long[]> VISTO = new WeakHashMap<>();

    /**
     * ms desde a última tecla desta parte, ou MAX_VALUE se nenhuma mudança foi vista ainda ou
     * a última tecla é de outra parte.
     */
    static long desde(ScreenBlockEntity ctl, Controles.Part part, long agora) {
        // Seeded with the current lastKeyTime and MIN_VALUE, so a key pressed before this
        // controller was first seen shows no OSD.
        long[] v = VISTO.computeIfAbsent(ctl, k -> new long[]{ctl.lastKeyTime(), Long.MIN_VALUE});
        if (v[0] != ctl.lastKeyTime()) {
            // Tecla nova: marca o instante local em que a mudança foi percebida.
            v[0] = ctl.lastKeyTime();
            v[1] = agora;
        }
        // Matches the key code by Part ordinal, so reordering Controles.Part changes which part
        // reacts.
        return v[1] != Long.MIN_VALUE && ctl.lastKey() == part.ordinal() ? agora - v[1] : Long.MAX_VALUE;
    }

    /** Força do chiado por tempo desde a tecla: 255 na primeira metade, cai a 0 até o fim da fase. */
    static int chiado(long ms) {
        if (ms >= CHIADO_MS) return 0;
        // CHIADO_MS / 2 is integer 150. For example, at ms = 225 the strength is 255 × 75 / 150 =
        // 127.5, which rounds to 128.
        return ms < CHIADO_MS / 2 ? 255 : Math.round(255f * (CHIADO_MS - ms) / (CHIADO_MS / 2f));
    }

    /** "PLAY ▶" no topo da tela. */
    static void play(PoseStack pose, MultiBufferSource buffers,
                     float x0, float y0, float x1, float y1, float z, boolean fromBack) {
        float h = y1 - y0;
        float margem = h * 0.08f;
        // Placed on the opposite top corner from the channel number. The corners swap when the
        // screen is seen from behind.
        texto(pose, buffers, "PLAY ▶", fromBack ? x0 + margem : x1 - margem, y1 - margem, z,
                escala(h), fromBack, false);
    }

    /** Número do canal no topo da tela. {@code programa} null ou vazio = "--". */
    static void canal(PoseStack pose, MultiBufferSource buffers, @Nullable MediaProgram programa,
                      float x0, float y0, float x1, float y1, float z, boolean fromBack) {
        float h = y1 - y0;
        float margem = h * 0.08f;
        // Shown one-based and padded to two digits: index 0 gives "01". Indexes above 98 give
        // three digits.
        String n = programa == null || programa.size() == 0
                ? "--"
                : String.format("%02d", programa.index() + 1);
        // O canal entra 1,5× maior que os outros textos.
        texto(pose, buffers, "CH " + n, fromBack ? x1 - margem : x0 + margem, y1 - margem, z,
                escala(h) * 1.5f, fromBack, true);
    }

    /**
     * Volume: barra de 20 traços no pé da tela (cheios com sombra, vazios apagados) e, acima
     * dela, "VOLUME" e o percentual.
     */
    static void volume(PoseStack pose, MultiBufferSource buffers, Matrix4f m, Vector3f up, float volume,
                       float x0, float y0, float x1, float y1, float z, float zSombra, boolean fromBack, boolean emissive) {
        float h = y1 - y0;
        float margem = h * 0.08f;
        float esc = escala(h);
        // Início e fim da barra, espelhados quando vista por trás.
        float esq = fromBack ? x0 + margem : x1 - margem;
        float dir = fromBack ? x1 - margem : x0 + margem;
        // lado is ±1, the direction the bar fills from esq. From the front it fills from x1 toward
        // x0.
        float lado = Math.signum(dir - esq);

        int n = 20;
        // Rounded to whole dashes: 0.52 gives 10.4, which becomes 10. The loop stops at 20 even if
        // cheios is larger.
        int cheios = Math.round(volume * n);
        float passo = Math.abs(dir - esq) / n;
        // Each dash is 60% of its step, leaving a 40% gap.
        float traco = passo * 0.6f;
        float b0 = y0 + h * 0.10f;
        float b1 = b0 + h * 0.055f;

        VertexConsumer vc = buffers.m_6299_(
                CBRenderTypes.screen(ScreenRenderer.WHITE, false, emissive));

        for (int i = 0; i < n; i++) {
            float a = esq + lado * i * passo;
            float b = a + lado * traco;
            float lo = Math.min(a, b);
            float hi = Math.max(a, b);
            if (i < cheios) {
                // Traço cheio com sombra deslocada um pixel de fonte, atrás.
                ScreenRenderer.quad(vc, m, up, fromBack, lo + lado * esc, b0 - esc, hi + lado * esc, b1 - esc, zSombra,
                        0, 0, 1, 1, SOMBRA_RGB[0], SOMBRA_RGB[1], SOMBRA_RGB[2], 255);
                ScreenRenderer.quad(vc, m, up, fromBack, lo, b0, hi, b1, z,
                        0, 0, 1, 1, VERDE_RGB[0], VERDE_RGB[1], VERDE_RGB[2], 255);
            } else {
                ScreenRenderer.quad(vc, m, up, fromBack, lo, b0, hi, b1, z,
                        0, 0, 1, 1, VERDE_RGB[0], VERDE_RGB[1], VERDE_RGB[2], 56);
            }
        }

        // Text sits 3.5% of h above the bar plus 8 scaled font units.
        float topo = b1 + h * 0.035f + 8f * esc;
        texto(pose, buffers, "VOLUME", esq, topo, z, esc, fromBack, false);
        texto(pose, buffers, String.valueOf(Math.round(volume * 100f)), dir, topo, z, esc, fromBack, true);
    }

    /** Escala da fonte proporcional à altura da tela, com um mínimo. */
    private static float escala(float altura) {
        // Scales so a 9-unit font line is 7.5% of h tall. For h = 1 the scale is about 0.00833.
        // The minimum applies below h = 0.144.
        return Math.max(0.0012f, altura * 0.075f / 9f);
    }

    private static void texto(PoseStack pose, MultiBufferSource buffers, String s,
                              float x, float topo, float z, float escala, boolean fromBack, boolean direita) {
        Font font = Minecraft.m_91087_().f_91062_;
        pose.m_85836_();
        pose.m_252880_(x, topo, z);
        // Rotated only for the front view, so the text reads correctly from both sides.
        if (!fromBack) pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        // The negative y scale flips font coordinates, whose y grows downward, into the screen's
        // upward y.
        pose.m_85841_(escala, -escala, escala);
        font.m_272077_(Component.m_237113_(s), direita ? -font.m_92895_(s) : 0f,
                0f, VERDE, true, pose.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.m_85849_();
    }

}
