package dev.braberix.client.gui.player;

import dev.braberix.client.gui.Draw;
import dev.braberix.screen.ScreenType;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A <b>pele</b> do aparelho: desenha a casca e a tela dentro do canvas {@code W×H} escalado
 * e decide o que é área clicável via {@link #zona}.
 */
abstract class Pele {

    final PlayerScreen s;
    final int W;
    final int H;
    final Escala escala;

    /** Posição do campo de texto. */
    int campoX, campoY, campoW;

    Pele(PlayerScreen s, int w, int h) {
        this.s = s;
        this.W = w;
        this.H = h;
        this.escala = new Escala(w, h);
    }

    /** O molde do aparelho conforme o tipo; null se o tipo não tem pele. */
    @Nullable
    static Pele para(PlayerScreen s, @Nullable ScreenType type) {
        // Order matters: monitor types are tested through isMonitor() before the remaining exact
        // matches, and a null type falls through to null.
        if (type == ScreenType.RADIO) return new PeleRadio(s);
        if (type == ScreenType.TV_CRT) return new PeleTubo(s);
        if (type != null && type.isMonitor()) return new PeleComputador(s, type == ScreenType.MONITOR_PRETO);
        if (type == ScreenType.PROJETOR) return new PeleProjetor(s);
        if (type == ScreenType.TV) return new PeleTV(s);
        if (type == ScreenType.TELAO) return new PeleTelao(s);
        if (type == ScreenType.QUADRO) return new PeleQuadro(s);
        if (type == ScreenType.CAIXA_SOM) return new PeleCaixa(s);
        return null;
    }

    Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    // ---- canvas ---------------------------------------------------------------------------

    void escalar(int largura, int altura) {
        escala.medir(largura, altura);
    }

    /** Tela real → px lógicos do canvas. */
    double mx(double tela) {
        return escala.x(tela);
    }

    double my(double tela) {
        return escala.y(tela);
    }

    void aplicar(GuiGraphics g) {
        escala.aplicar(g);
    }

    /** Recorte numa região lógica do canvas. */
    void recortar(GuiGraphics g, int x0, int y0, int x1, int y1) {
        escala.recortar(g, x0, y0, x1, y1);
    }

    boolean dentro(double mx, double my, int x0, int y0, int x1, int y1) {
        // Half-open rectangle: x1 and y1 are outside, so adjacent zones never both match a point.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    // ---- contrato -------------------------------------------------------------------------

    abstract void layout();

    abstract void desenhar(GuiGraphics g);

    /** Desenhado por último, por cima do resto. */
    abstract void porCima(GuiGraphics g);

    abstract int corDoCampo();

    abstract boolean noCampo(double mx, double my);

    /** Altura de uma linha da lista. */
    abstract int alturaDaLinha();

    /** Se a lista de faixas é desenhada. */
    boolean listaVisivel() {
        return true;
    }

    abstract int abas(GuiGraphics g, PlayerList lista, int x, int y, int largura);

    abstract void linha(GuiGraphics g, PlayerList lista, PlayerList.Linha l, int i, int x, float yy, int w,
            boolean atual, boolean levantada, boolean mouse);

    abstract void listaVazia(GuiGraphics g, PlayerList lista, int x, int y, int w, int h);

    abstract void rolagem(GuiGraphics g, int x, int y, int w, int h, float parte, float onde);

    abstract void limpar(GuiGraphics g, PlayerList lista, int x, float yy, int w);

    abstract float parteDoTempo(double x);

    // ---- input ----------------------------------------------------------------------------

    /** Clicou uma zona (id, ou null). */
    abstract void clique(@Nullable String id);

    void digitou() {}

    boolean mouseClicked(double mx, double my, int botao) {
        return false;
    }

    boolean mouseDragged(double mx, double my, int botao) {
        return false;
    }

    boolean mouseReleased(double mx, double my, int botao) {
        return false;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        return false;
    }

    boolean tecla(int tecla, int mods) {
        return false;
    }

    // ---- utilitários ----------------------------------------------------------------------

    /**
     * Registra a zona clicável e devolve o hover. Desabilitada, a zona continua registrada,
     * só sem hover.
     */
    float zona(String id, int x0, int y0, int x1, int y1, Runnable acao, @Nullable Component dica, boolean pode) {
        // A disabled zone never gets hover, but it is still registered below with pode passed on.
        boolean em = pode && dentro(s.mouseX, s.mouseY, x0, y0, x1, y1);
        float a = s.hover(id).to(em ? 1f : 0f);
        // zone() takes width and height, so the corner coordinates are converted here.
        s.zone(id, x0, y0, x1 - x0, y1 - y0, acao, dica, pode);
        return a;
    }

    /**
     * O campo de texto: a dica quando vazio e sem foco; senão o trecho visível até o cursor,
     * a faixa da seleção atrás do texto e o cursor piscando. Recortado na largura dada.
     */
    void campoDeTexto(GuiGraphics g, EditBox f, int x, int y, int w, String dica, int cor, int corDica) {
        Font font = font();
        String v = f.m_94155_();
        if (v.isEmpty() && !f.m_93696_()) {
            g.m_280056_(font, Draw.ellipsize(font, dica, Math.max(4, w)), x, y, corDica, false);
            return;
        }
        // The cursor is clamped into the text, since the box's cursor may be past the current
        // value.
        int cur = Math.max(0, Math.min(f.m_94207_(), v.length()));
        int ini = 0;
        while (ini < cur && font.m_92895_(v.substring(ini, cur)) > w - 2) ini++;
        String vis = font.m_92834_(v.substring(ini), w);

        String sel = f.m_94173_();
        if (!sel.isEmpty() && f.m_93696_()) {
            // If the text just before the cursor equals the selection, the selection ends at the
            // cursor; otherwise it is taken to start there.
            int a = cur - sel.length() >= 0 && v.startsWith(sel, cur - sel.length()) ? cur - sel.length() : cur;
            // The selection is clipped to the visible window [ini, ini+vis.length()] before
            // measuring.
            int s0 = Math.max(a, ini);
            int s1 = Math.min(a + sel.length(), ini + vis.length());
            if (s1 > s0) {
                g.m_280509_(x + font.m_92895_(v.substring(ini, s0)), y - 1,
                        x + font.m_92895_(v.substring(ini, s1)), y + 9, 0x663C6EDC);
            }
        }
        g.m_280056_(font, vis, x, y, cor, false);
        // Blinks with 300 ms on and 300 ms off, only while focused.
        if (f.m_93696_() && System.currentTimeMillis() / 300 % 2 == 0) {
            // The cursor index is clamped to the visible slice so substring never runs past it.
            int cx = x + font.m_92895_(v.substring(ini, Math.max(ini, Math.min(cur, ini + vis.length()))));
            g.m_280509_(cx, y - 1, cx + 1, y + 9, cor);
        }
    }

    /**
     * Letreiro: texto que não cabe rola de um lado ao outro, parado um pouco em cada ponta;
     * texto que cabe pode ser centralizado ({@code centro}). Ao rolar, recorta na largura.
     */
    void letreiro(GuiGraphics g, Font font, String texto, int x, int y, int largura, int cor, int sombra,
            boolean centro) {
        int tw = font.m_92895_(texto);
        int dx = 0;
        boolean rola = tw > largura;
        if (!rola) {
            dx = centro ? (largura - tw) / 2 : 0;
        } else {
            // Example: tw=150, largura=100 gives sobra 56 and periodo 5120 ms. In a 10240 ms cycle
            // it holds 1.3 s, scrolls until 5120, holds until 6420, then scrolls back to 0.
            float sobra = tw - largura + 6;
            long periodo = (long) (2600 + sobra * 45); // parado · ida · parado · volta
            long tt = System.currentTimeMillis() % (periodo * 2);
            float pp = tt < 1300 ? 0f
                    : tt < periodo ? (tt - 1300f) / (periodo - 1300f)
                    : tt < periodo + 1300 ? 1f : 1f - (tt - periodo - 1300f) / (periodo - 1300f);
            dx = -Math.round(Draw.ease(Math.max(0f, Math.min(1f, pp))) * sobra);
            // The clip box is one pixel above and below the 9 px text row, so the shadow at y+1
            // still fits.
            recortar(g, x, y - 1, x + largura, y + 10);
        }
        if (sombra != 0) g.m_280056_(font, texto, x + dx + 1, y + 1, sombra, false);
        g.m_280056_(font, texto, x + dx, y, cor, false);
        // The scissor is closed only when this call opened one.
        if (rola) g.m_280618_();
    }
}
