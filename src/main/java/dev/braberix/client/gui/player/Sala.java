package dev.braberix.client.gui.player;

import dev.braberix.BrabeRix;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.peraos.Glifo;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Cenário do projetor: o fundo da sala, o feixe de luz aditivo, os LEDs do
 * aparelho e os painéis/teclas desenhados por cima.
 */
final class Sala {
    private Sala() {}

    /**
     * Matches the size of sala.png, which fundo draws 1:1 at the origin.
     */
    static final int W = 540;
    static final int H = 330;

    // Área interna da tela + ponto da lente do projetor.
    static final int IX = 62;
    static final int IY = 10;
    static final int IW = 416;
    static final int IH = 234;
    /**
     * These are exclusive edges: the screen spans x 62..478 and y 10..244.
     */
    static final int IX1 = IX + IW;
    static final int IY1 = IY + IH;
    static final int LENTE_X = 270;
    static final int LENTE_Y = 264;

    // LED de power e porta USB do aparelho.
    private static final int LED_X = 304;
    private static final int LED_Y = 290;
    private static final int USB_X = 256;
    private static final int USB_Y = 302;

    // Paleta.
    static final int REALCE = 0xFF8C9BFF;
    static final int LUZ = 0xFFC8D2FF;   // cor da luz do feixe

    // Fundo da sala, desenhado em tamanho natural.
    static void fundo(GuiGraphics g) {
        g.m_280163_(FUNDO, 0, 0, 0f, 0f, W, H, W, H);
    }

    // === Efeitos do feixe ==================================================

    /**
     * O feixe: halo na moldura da tela, cone degradê saindo da lente, poeira
     * flutuando no cone e brilho da lente. {@code agora} em ms.
     */
    static void luz(GuiGraphics g, float forca, long agora) {
        // Below 1% strength the whole beam is skipped.
        if (forca <= 0.01f) return;
        // Halo de luz em volta da moldura da tela.
        float[] dentro = {IX, IY, IX1, IY, IX1, IY1, IX, IY1};
        // The halo reaches 18px past each side, 16px above and 12px below. It fades to LUZ at zero
        // alpha, so the gradient does not darken.
        float[] fora = {IX - 18f, IY - 16f, IX1 + 18f, IY - 16f, IX1 + 18f, IY1 + 12f, IX - 18f, IY1 + 12f};
        Draw.band(g, dentro, fora,
                Draw.alpha(LUZ, 0.15f * forca), 0x00C8D2FF);
        // Cone da lente até a borda de baixo da tela, esvaindo.
        int perto = Draw.alpha(LUZ, 0.30f * forca);   // perto da lente
        int longe = Draw.alpha(LUZ, 0.035f * forca);  // na tela
        // The cone opens from an 8px mouth at the lens to the full bottom edge of the screen.
        Draw.quad(g, new float[]{LENTE_X - 4, LENTE_Y, LENTE_X + 4, LENTE_Y,
                IX1, IY1, IX, IY1}, new int[]{perto, perto, longe, longe});
        // Miolo mais estreito do feixe.
        Draw.quad(g, new float[]{LENTE_X - 2, LENTE_Y, LENTE_X + 2, LENTE_Y, 380, IY1, 160, IY1},
                new int[]{perto, perto, 0x00C8D2FF, 0x00C8D2FF});
        // Partículas de poeira subindo pelo cone, cada uma no seu ritmo.
        final int particulas = 16;
        for (int i = 0; i < particulas; i++) {
            double fase = i * 2.399963;   // ângulo áureo: espalha sem alinhar
            // u: posição ao longo da largura da tela; v: quanto já subiu.
            float u = (float) (0.5 + 0.46 * Math.sin(fase * 3.1 + agora / (5200.0 + i * 310)));
            // v stays within [0.18, 0.98) and wraps back near the lens. Particle 0 climbs the 0.8
            // span in 20.8 s, and each later one is slower.
            float v = (float) (0.18 + (i * 0.618034 + agora / (26000.0 + i * 1900)) % 0.8);
            // v = 0 is the lens and v = 1 is the bottom edge of the screen. For example, u 0.5
            // with v 0.5 gives (270, 254).
            float x = LENTE_X + (IX + IW * u - LENTE_X) * v;
            float y = LENTE_Y + (IY1 - LENTE_Y) * v;
            // The flicker stays between 0.05 and 0.65, and it fades as v rises.
            float brilho = (float) (0.35 + 0.3 * Math.sin(agora / 700.0 + fase * 5.0))
                    * (1.1f - v) * forca;   // some enquanto sobe
            // Nearly invisible pixels are skipped. Opacity is capped at 0.7.
            if (brilho > 0.03f) {
                g.m_280509_(Math.round(x), Math.round(y),
                        Math.round(x) + 1, Math.round(y) + 1, Draw.alpha(0xFFFFFFFF, Math.min(0.7f, brilho)));
            }
        }
        // Brilho pulsante da lente: meio-anel externo, miolo branco e risco horizontal.
        float pulso = 1f + 0.03f * (float) Math.sin(agora / 900.0);
        // pulso swings the ring radii by ±3%.
        Draw.ring(g, LENTE_X, LENTE_Y - 0f, 0f, 34f * pulso,
                (float) Math.PI, (float) (Math.PI * 2f), Draw.alpha(0xFF8C9BFF, 0.34f * forca), 0x008C9BFF);
        Draw.ring(g, LENTE_X, LENTE_Y - 0f, 0f, 15f * pulso,
                (float) Math.PI, (float) (Math.PI * 2f), Draw.alpha(0xFFFFFFFF, 0.85f * forca), 0x00FFFFFF);
        // A 60px, 1px-tall streak sits on the row just above the lens center.
        g.m_280509_(LENTE_X - 30, LENTE_Y - 1, LENTE_X + 30, LENTE_Y, Draw.alpha(0xFFFFFFFF, 0.55f * forca));
    }

    // === Aparelho ===================================

    static void aparelho(GuiGraphics g, boolean ligado, int corDoPendrive,
                                boolean lendo, long agora) {
        // LED de power + pendrive na porta USB.
        int led = ligado ? 0xFF5CE08C : 0xFFC0463C;
        // A 3x3 glow at 22% is drawn behind the single LED pixel.
        g.m_280509_(LED_X - 1, LED_Y - 1, LED_X + 2, LED_Y + 2, Draw.alpha(led, 0.22f));
        g.m_280509_(LED_X, LED_Y, LED_X + 1, LED_Y + 1, led);
        // A value of 0 means no pendrive. The alpha is forced opaque, so plain RGB colors work,
        // but pure black can't be shown.
        if (corDoPendrive != 0) {
            int c = 0xFF000000 | (corDoPendrive & 0xFFFFFF);
            g.m_280509_(USB_X - 2, USB_Y - 2, USB_X + 10, USB_Y + 7, 0x70000000);
            g.m_280509_(USB_X - 1, USB_Y - 1, USB_X + 9, USB_Y + 5, c);
            g.m_280509_(USB_X - 1, USB_Y - 1, USB_X + 9, USB_Y, Draw.mix(c, 0xFFFFFFFF, 0.35f));
            g.m_280509_(USB_X - 1, USB_Y + 4, USB_X + 9, USB_Y + 5, Draw.mix(c, 0xFF000000, 0.35f));
            // LED minúsculo do pendrive pisca enquanto lê.
            boolean aceso = !lendo || ((agora / 160) % 2) == 0;
            g.m_280509_(USB_X + 6, USB_Y + 1, USB_X + 8, USB_Y + 3,
                    aceso ? 0xFF7CFFB0 : 0xFF1E3A2A);
        }
    }

    // === Painéis e teclas =========================================

    static void painel(GuiGraphics g, int x, int y, int w, int h, float forca) {
        // Three layers: a shadow scaled by forca, a faint white outline, and a dark body inset
        // 1px.
        Mesa.redondo(g, x, y, w, h, 5, Draw.alpha(0xFF000000, 0.35f * forca));
        Mesa.redondo(g, x, y, w, h, 5, Draw.alpha(0xFFFFFFFF, 0.13f));
        Mesa.redondo(g, x + 1, y + 1, w - 2, h - 2, 4, Draw.alpha(0xFF0D0E13, forca));
    }

    static float tecla(Mesa m, GuiGraphics g, Font font, String id,
                              int x, int y, int w, @Nullable Glifo gl, String nome,
                              Runnable acao, @Nullable Component dica, boolean pode, boolean ligada) {
        // The returned amount blends the background and is also handed back to the caller. The key
        // is always 14px tall.
        float a = m.zona(id, x, y, x + w, y + 14, acao, dica, pode);
        int fundo = ligada ? Draw.mix(0xFF8C9BFF, 0xFFFFFFFF, 0.12f * a)
                : Draw.mix(0xFF22232B, 0xFF34363F, a);
        // A disabled key takes the gray text even when it is lit.
        int cor = !pode ? 0xFF5E6069 : ligada ? 0xFF10111A : 0xFFE9EAF0;
        Mesa.redondo(g, x, y, w, 14, 5, Draw.alpha(0xFFFFFFFF, ligada ? 0.30f : 0.16f));
        Mesa.redondo(g, x + 1, y + 1, w - 2, 12, 4, pode ? fundo : 0xFF1A1B20);   // tecla indisponível fica escura
        // A glyph takes 11px: the 7px cell plus a gap.
        int tw = (gl != null ? 11 : 0) + font.m_92895_(nome);
        // Content is centered but kept at least 4px from the left edge. Wider content starts at x
        // + 4 and the name is cut.
        int tx = x + Math.max(4, (w - tw) / 2);
        if (gl != null) {
            Mesa.glifo(g, gl, tx, y + 2, cor);
            tx += 11;
        }
        // The name may run up to 4px short of the right edge.
        Mesa.texto(g, font, Mesa.cortar(font, nome, x + w - 4 - tx),
                    tx, y + 3, cor);
        return a;
    }

    // === Aviso da sala ==========================================================

    static void aviso(GuiGraphics g, Font font, Component aviso, boolean ok,
                                 long desde, int cx) {
        // Lines wrap at 200px, and only the first three are shown.
        List<FormattedCharSequence> linhas =
                font.m_92923_(aviso, 200);
        int n = Math.min(3, linhas.size());
        // 16px on the left holds the dot and 8px pads the right. Two lines give h = 28.
        int w = 22, h = 8 + n * 10;
        for (int i = 0; i < n; i++) {
            w = Math.max(w, font.m_92724_(linhas.get(i)) + 24);
        }
        // Slides down 12px over 220ms, landing at y 40.
        float entra = Draw.ease(Math.min(1f, desde / 220f));
        // Only the left edge is clamped, to x 66.
        int x = Math.max(IX + 4, cx - w / 2);
        int y = 40 - Math.round((1f - entra) * 12f);
        // Push and pop must stay paired, or the z lift leaks into everything drawn afterward.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 300f);   // desenha por cima do resto
        painel(g, x, y, w, h, 0.96f);
        // Green when ok, red otherwise.
        Mesa.disco(g, x + 9, y + h / 2, 2, ok ? 0xFF3CD070 : 0xFFFF6B63);
        for (int i = 0; i < n; i++) {
            g.m_280649_(font, linhas.get(i), x + 16, y + 4 + i * 10, 0xFFFFFFFF, false);
        }
        g.m_280168_().m_85849_();
    }

    /** Som de tecla da sala. */
    static void som() {
        // Every sala key uses the same volume, 0.45.
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(TECLA, 1f, 0.45f));
    }

    private static final ResourceLocation FUNDO = BrabeRix.id("textures/gui/projetor/sala.png");
    private static final SoundEvent TECLA = SoundEvent.m_262824_(
            BrabeRix.id("controle.tecla"));
}
