package dev.braberix.client.gui.player;

import dev.braberix.BrabeRix;
import dev.braberix.client.gui.Draw;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Primitivas do visual retrô do aparelho: tabletes com relevo, texto,
 * etiquetas de fita, placas de latão, botões giratórios, texto de tela e
 * pictogramas pixelados.
 *
 * <p>Peças prontas (cassete, luzes, alavanca, teclas) vêm do atlas
 * {@code pecas.png} ({@link #PECAS}); o resto é desenhado à mão aqui.
 */
final class Retro {
    /**
     * Holds only static drawing helpers and is never instantiated.
     */
    private Retro() {}

    // === Pintura de superfície ------------------------------------------

    static void ret(GuiGraphics g, int x0, int y0, int x1, int y1, int cor) {
        // Plain fill where x1 and y1 are exclusive, as in every helper here: relevo puts the last
        // column at x1 - 1.
        g.m_280509_(x0, y0, x1, y1, cor);
    }

    /** Relevo chanfrado de 1px (chanfro claro no topo/esquerda, sombra embaixo/direita). */
    static void relevo(GuiGraphics g, int x0, int y0, int x1, int y1, int clara, int escura) {
        // The light edges go down first and the dark edges last. The top-right and bottom-left
        // corner pixels therefore end up in the shadow color.
        g.m_280509_(x0, y0, x1, y0 + 1, clara);
        g.m_280509_(x0, y0, x0 + 1, y1, clara);
        g.m_280509_(x0, y1 - 1, x1, y1, escura);
        g.m_280509_(x1 - 1, y0, x1, y1, escura);
    }

    /** Tablete com relevo — a unidade de construção do material. */
    static void caixa(GuiGraphics g, int x0, int y0, int x1, int y1, int cor, int clara, int escura) {
        // The body is filled before the bevel so the bevel stays visible on top of it.
        g.m_280509_(x0, y0, x1, y1, cor);
        relevo(g, x0, y0, x1, y1, clara, escura);
    }

    static void texto(GuiGraphics g, Font font, String s, int x, int y, int cor) {
        g.m_280056_(font, s, x, y, cor, false);
    }

    static void centro(GuiGraphics g, Font font, String s, int cx, int y, int cor) {
        // Half the width uses integer division, so odd widths sit one pixel left. For example, a
        // 13px string starts 6px left of cx.
        g.m_280056_(font, s, cx - font.m_92895_(s) / 2, y, cor, false);
    }

    static void direita(GuiGraphics g, Font font, String s, int x1, int y, int cor) {
        g.m_280056_(font, s, x1 - font.m_92895_(s), y, cor, false);
    }

    /**
     * Corta {@code s} com reticências até caber em {@code largura}px (no
     * mínimo 4px), via {@link Draw#ellipsize}.
     */
    static String cortar(Font font, String s, int largura) {
        // The 4px floor keeps a zero or negative width from reaching ellipsize when the space runs
        // out.
        return Draw.ellipsize(font, s, Math.max(4, largura));
    }

    /**
     * Etiqueta de estado com fita colorida; com {@code largura} &lt;= 0 a
     * largura segue o texto. Devolve o x da borda direita.
     */
    static int etiqueta(GuiGraphics g, Font font, int x, int y, String texto, int fita, int largura) {
        // With no fixed width, 6px of padding is added to the text width. For example, 20px of
        // text gives a 26px ribbon.
        int w = largura > 0 ? largura : font.m_92895_(texto) + 6;
        // The ribbon is 11px tall, with a lighter top row and a darker bottom row painted over the
        // fill.
        g.m_280509_(x, y, x + w, y + 11, fita);
        g.m_280509_(x, y, x + w, y + 1, Draw.mix(fita, 0xFFFFFFFF, 0.28f));
        g.m_280509_(x, y + 10, x + w, y + 11, Draw.mix(fita, 0xFF000000, 0.40f));
        // Text is centered in the ribbon, nudged 1px right and placed 2px down from the top.
        g.m_280056_(font, texto, x + (w - font.m_92895_(texto)) / 2 + 1, y + 2, LETRA_FITA, false);
        return x + w;
    }

    /** Placa de latão com um pino em cada ponta; {@code acesa} clareia o fundo. */
    static void placa(GuiGraphics g, int x0, int y0, int x1, int y1, float acesa) {
        // acesa is used as a 0..1 amount. At 1 the body is mixed 45% toward LATAO_C, and at 0 it
        // stays LATAO.
        caixa(g, x0, y0, x1, y1,
                Draw.mix(LATAO, LATAO_C, 0.45f * acesa), LATAO_C, LATAO_E);
        // Each pin is a single dark pixel on the vertical middle, 3px in from its edge.
        int my = (y0 + y1) / 2;
        ret(g, x0 + 3, my, x0 + 4, my + 1, LATAO_E);   // pinos
        ret(g, x1 - 4, my, x1 - 3, my + 1, LATAO_E);
    }

    /** Cursor-tijolo do fader (claro, com chanfro). */
    static void cursor(GuiGraphics g, int x, int y, float pos, int w) {
        // The brick starts 1px after pos * w. For example, pos 0.5 with w 10 gives a brick from x
        // + 6 to x + 14, 5px tall.
        int cx = x + Math.round(pos * w);
        caixa(g, cx + 1, y + 1, cx + w - 1, y + 6, CROMO, CROMO_C, CROMO_E);
    }

    /** Botão giratório: disco cromado, chanfro, calota e índice preto. */
    static void botao(GuiGraphics g, float cx, float cy, float r, float graus, float acesa) {
        // The discs are drawn largest first, and each one covers the previous, so reordering them
        // flattens the knob.
        Draw.disc(g, cx + 1f, cy + 2f, r, 0x50000000);          // sombra de contato
        Draw.disc(g, cx, cy, r, CROMO_E);
        Draw.disc(g, cx, cy, r - 1f, Draw.mix(CROMO, CROMO_C, 0.5f * acesa));
        // This disc is offset up-left before the center is refilled, which leaves a bright
        // crescent on the upper-left.
        Draw.disc(g, cx - 1f, cy - 1f, r - 3f, CROMO_C);
        Draw.disc(g, cx, cy, r - 4f, CROMO);
        // The cap radius is floored at 2px so knobs with r below 10 still show a cap.
        Draw.disc(g, cx, cy, Math.max(2f, r - 8f), GRAFITE);    // calota
        // Subtracting 90 puts 0 degrees straight up. Screen y grows downward, so larger angles
        // turn clockwise.
        double a = Math.toRadians(graus - 90f);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        // The index runs from 2px off center to 2px short of the rim.
        Draw.line(g, cx + c * 2f, cy + s * 2f, cx + c * (r - 2f), cy + s * (r - 2f), 2f, PRETO);
        Draw.line(g, cx + c * (r - 6f), cy + s * (r - 6f), cx + c * (r - 2f), cy + s * (r - 2f),
                1f, 0xFFFFFFFF);                                 // realce do índice
    }

    // === Atlas de peças ---------------------------------------------------

    /** Atlas de peças, 256x128. */
    static final ResourceLocation PECAS = BrabeRix.id("textures/gui/retro/pecas.png");
    /**
     * These must match the real size of pecas.png, because the blit divides the pixel u/v by them.
     */
    private static final int PECAS_W = 256;
    private static final int PECAS_H = 128;

    /** Recorte de uma peça do atlas {@code pecas.png}; u/v em pixels do atlas. */
    static void peca(GuiGraphics g, int x, int y, int u, int v, int w, int h) {
        g.m_280163_(PECAS, x, y, u, v, w, h, PECAS_W, PECAS_H);
    }

    // === Paleta ------------------------------------------------------------
    // Madeira do rack e do balcão.
    static final int MAD_E = 0xFF341F12;   // sombra profunda (recessos)
    static final int MAD = 0xFF674126;
    static final int MAD_C = 0xFF805432;   // bisel claro
    static final int CHAMP = 0xFFCEC2A8;   // champanhe de placa
    static final int CHAMP_E = 0xFFA4987E;
    static final int CHAMP_C = 0xFFE4DAC4;
    static final int AMBAR = 0xFFF2A73D;
    static final int AMBAR_C = 0xFFFAD696;
    static final int AMBAR_E = 0xFFB0701E;
    static final int TINTA = 0xFF342212;   // escrita escura
    static final int VERMELHO = 0xFFD6463C;
    static final int VERMELHO_E = 0xFF961E1A;
    static final int CROMO = 0xFFCBCDD3;   // alumínio escovado
    static final int CROMO_E = 0xFF7A7E86;
    static final int CROMO_C = 0xFFF6F7FA;
    static final int PRETO = 0xFF141416;   // botões, bordas
    static final int GRAFITE = 0xFF282A30;   // calota que gira
    static final int GRAFITE_C = 0xFF40424A;
    static final int TECLA = 0xFFE2DAC4;
    static final int TECLA_C = 0xFFF6F1E5;
    static final int TECLA_E = 0xFF928C7C;
    static final int LATAO = 0xFFC4A054;
    static final int LATAO_E = 0xFF785C28;
    static final int LATAO_C = 0xFFEED48C;
    static final int PAPEL = 0xFFF0E8D0;   // etiqueta escrita à mão / papel de rascunho
    static final int PAPEL_BRANCO = 0xFFFAF8F0;
    static final int PAPEL_E = 0xFFC6BA9C;
    static final int PAPEL_LINHA = 0xFFB0BED0;
    static final int AZUL_TINTA = 0xFF28366F;   // caneta
    static final int LAPIS = 0xFF6E685C;   // rabisco a lápis
    static final int LAPIS_CLARO = 0xFF9A9486;
    static final int FITA_PRETA = 0xFF141416;   // fita adesiva como faixa
    static final int FITA_VERMELHA = 0xFFAA2822;
    static final int LETRA_FITA = 0xFFF4F4F4;
    // Telas de estado.
    static final int VFD_VERDE = 0xFF78FFA0;
    static final int VFD_AMBAR = 0xFFFFB040;
    static final int VFD_FUNDO = 0xFF0A1610;
    static final int OSD_VERDE = 0xFF7CFF8A;
    static final int OSD_AZUL = 0xFF122296;
    static final int OSD_AMARELO = 0xFFFFE85A;
    static final int OSD_CIANO = 0xFF6EF0FF;
    static final int OSD_SOMBRA = 0xFF1F3F22;
    static final int OSD_APAGADO = 0xFF1E5028;
    static final int OSD_BRANCO = 0xFFF0F0F0;
    // Bege do gabinete do projetor.
    static final int BEGE = 0xFFD6CCB4;
    static final int BEGE_E = 0xFFA0967E;
    static final int BEGE_C = 0xFFECE4D0;
    // Fita VHS e a etiqueta onde o nome se lê.
    static final int VHS = 0xFF1E1E22;
    static final int ETIQUETA = 0xFFFAF8F0;

    // === Peças do atlas (pecas.png) ----------------------------------------
    // Cada recorte é {u, v, largura, altura}.
    static final int[] CASSETE = {0, 0, 92, 42};
    static final int[] ALAVANCA_ON = {200, 44, 12, 22};
    static final int[] ALAVANCA_OFF = {214, 44, 12, 22};
    static final int[] LUZ_AMBAR = {230, 44, 7, 7};
    static final int[] LUZ_VERMELHA = {238, 44, 7, 7};
    static final int[] LUZ_VERDE = {246, 44, 7, 7};
    static final int[] CORACAO = {200, 68, 13, 13};        // favorito ligado
    static final int[] CORACAO_VAZIO = {214, 68, 13, 13};
    static final int[] LUZ_APAGADA = {230, 52, 7, 7};

    /**
     * p must hold at least four entries in the order u, v, width, height.
     */
    static void peca(GuiGraphics g, int x, int y, int[] p) {
        peca(g, x, y, p[0], p[1], p[2], p[3]);
    }

    /** Tecla alta apertada; {@code qual} escolhe o recorte na fileira do atlas. */
    static void teclaApertada(GuiGraphics g, int x, int y, int qual) {
        // Tall keys are 26px wide on a 27px stride. qual 8 is the last one that fits: it starts at
        // u 216 and ends at 242.
        peca(g, x, y, qual * 27, 44, 26, 40);
    }

    /** Tecla pequena apertada; {@code qual} escolhe o recorte na fileira do atlas. */
    static void teclinhaApertada(GuiGraphics g, int x, int y, int qual) {
        // Small keys start at u 166 on a 16px stride. qual 4 ends at u 245, and qual 5 would run
        // past 256.
        peca(g, x, y, 166 + qual * 16, 44, 15, 15);
    }

    /** Tecla de VCR; {@code qual} escolhe o recorte na fileira do atlas. */
    static void teclaVcr(GuiGraphics g, int x, int y, int qual) {
        // VCR keys are 14px wide on a 15px stride along v 88. qual 16 is the last that fits.
        peca(g, x, y, qual * 15, 88, 14, 16);
    }

    // === Telas de estado ----------------------------------------------------

    /** Texto de tela com sombra deslocada 1px. */
    static void osd(GuiGraphics g, Font font, String s, int x, int y, int cor, int sombra) {
        // The shadow is drawn first so the main text lands on top of it.
        g.m_280056_(font, s, x + 1, y + 1, sombra, false);
        g.m_280056_(font, s, x, y, cor, false);
    }

    /** osd() com a cor/sombra padrão da tela. */
    static void osd(GuiGraphics g, Font font, String s, int x, int y) {
        osd(g, font, s, x, y, OSD_VERDE, OSD_SOMBRA);
    }

    /** Toca um som de interface. */
    static void som(SoundEvent s, float volume) {
        // The pitch is fixed at 1, and only the volume varies.
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(s, 1f, volume));
    }

    /** Glifo pixelado 7x7 — os pictogramas das teclas (sem fontes/PNG). */
    static void simbolo(GuiGraphics g, char qual, int x, int y, int cor) {
        // Draws a 7x7 cell with (x, y) at its top-left corner. Any other character draws nothing.
        switch (qual) {
            case '+' -> {
                g.m_280509_(x, y + 3, x + 7, y + 4, cor);
                g.m_280509_(x + 3, y, x + 4, y + 7, cor);
            }
            case 'f' -> {
                g.m_280509_(x, y + 1, x + 7, y + 2, cor);
                g.m_280509_(x, y + 3, x + 7, y + 4, cor);
                g.m_280509_(x, y + 5, x + 7, y + 6, cor);
            }
            case 'x' -> {
                // The two diagonals cross at the center pixel (3, 3).
                for (int i = 0; i < 7; i++) {
                    g.m_280509_(x + i, y + i, x + i + 1, y + i + 1, cor);
                    g.m_280509_(x + 6 - i, y + i, x + 7 - i, y + i + 1, cor);
                }
            }
            case 'l' -> { // lupa
                g.m_280509_(x + 1, y, x + 4, y + 1, cor);
                g.m_280509_(x, y + 1, x + 1, y + 4, cor);
                g.m_280509_(x + 4, y + 1, x + 5, y + 4, cor);
                g.m_280509_(x + 1, y + 4, x + 4, y + 5, cor);
                g.m_280509_(x + 4, y + 4, x + 5, y + 5, cor);
                g.m_280509_(x + 5, y + 5, x + 6, y + 6, cor);
                g.m_280509_(x + 6, y + 6, x + 7, y + 7, cor);
            }
            case 'c' -> { // coração
                g.m_280509_(x + 1, y, x + 3, y + 1, cor);
                g.m_280509_(x + 4, y, x + 6, y + 1, cor);
                g.m_280509_(x, y + 1, x + 7, y + 3, cor);
                g.m_280509_(x + 1, y + 3, x + 6, y + 4, cor);
                g.m_280509_(x + 2, y + 4, x + 5, y + 5, cor);
                g.m_280509_(x + 3, y + 5, x + 4, y + 6, cor);
            }
            case 'r' -> { // relógio
                g.m_280509_(x + 2, y, x + 5, y + 1, cor);
                g.m_280509_(x + 2, y + 6, x + 5, y + 7, cor);
                g.m_280509_(x, y + 2, x + 1, y + 5, cor);
                g.m_280509_(x + 6, y + 2, x + 7, y + 5, cor);
                g.m_280509_(x + 1, y + 1, x + 2, y + 2, cor);
                g.m_280509_(x + 5, y + 1, x + 6, y + 2, cor);
                g.m_280509_(x + 1, y + 5, x + 2, y + 6, cor);
                g.m_280509_(x + 5, y + 5, x + 6, y + 6, cor);
                // The hands run from the center up and from the center to the right.
                g.m_280509_(x + 3, y + 2, x + 4, y + 4, cor);
                g.m_280509_(x + 3, y + 3, x + 5, y + 4, cor);
            }
            default -> {
            }
        }
    }
}
