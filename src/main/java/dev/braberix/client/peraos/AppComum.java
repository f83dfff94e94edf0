package dev.braberix.client.peraos;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.screen.ScreenType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;

/**
 * Base for apps that route their own gestures. Handles (barras) take a press before scroll areas,
 * and scroll areas take one before a tap reaches the zones. Every hit target is rebuilt on each
 * call to desenhar, so only what was drawn in the current frame can be touched.
 */
public abstract class AppComum extends App {
    protected static final float K = 0.6666667F;
    protected static final int BRANCO = 0xFFFFFFFF;
    protected static final int CINZA = 0xFFAAAAAA;
    protected static final int CARTAO = 0xFF212121;
    protected static final int ESCURO = 0xFF0F0F0F;
    protected static final int CLARAO = 0x17FFFFFF;

    /**
     * Per-frame state. It is set at the start of every desenhar, so the helpers below read the
     * current frame's size and pointer.
     */
    protected Tela t;
    protected int W;
    protected int Y0;
    protected int H;
    protected int telaH;
    protected int mx;
    protected int my;

    protected interface Arraste {
        void mover(int x, int y);
        default void soltar(int x, int y) {}
    }

    /**
     * Bounds are half-open, from x up to but not including x + w. A deitada area scrolls with dx
     * instead of dy.
     */
    private record Area(int x, int y, int w, int h, Rolagem rol, boolean deitada) {
        boolean tem(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    private record Barra(int x, int y, int w, int h, Arraste arraste) {
        boolean tem(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** Quando falso, zonas, rolagens e arrastes novos são descartados. */
    protected boolean vivo = true;
    private final Zonas zonas = new Zonas();
    private final List<Area> areas = new ArrayList<>();
    private final List<Barra> barras = new ArrayList<>();

    /**
     * The value -1 means no press yet. apertado also needs toqueVivo, so old coordinates never
     * highlight anything.
     */
    protected int toqueX = -1;
    protected int toqueY = -1;
    private boolean toqueVivo;
    /**
     * True when the press caught a list that was still moving. The tap that follows then only
     * stops the list.
     */
    private boolean toqueParou;
    @Nullable
    private Area rolando;
    @Nullable
    private Arraste arrastando;

    private final TrocaPagina troca = new TrocaPagina();
    /** Quanto a página da frente já foi puxada para revelar a de trás. */
    private final Mola folha = new Mola(0.30f, 1.0f, 0.0f);
    /** Página de trás desenhada enquanto o puxar pra trás está em andamento. */
    @Nullable
    private Runnable tras;
    /**
     * These hold an edge-pull candidate from the press until the drag direction confirms it or
     * cancels it.
     */
    private boolean trasDeBaixo;
    private boolean puxando;
    private boolean talvezPuxar;
    private int puxaX0;
    private int puxaY0;

    @Override
    public final void desenhar(Tela t, int x0, int y0, int w, int h, int mx, int my, float pt) {
        this.t = t;
        this.W = w;
        this.Y0 = y0;
        this.H = h;
        this.telaH = alturaTela();
        this.mx = mx;
        this.my = my;
        // Targets are cleared before anything is drawn, so taps only hit what this frame painted.
        // vivo is reset because paginas and the back-pull switch it off while drawing.
        zonas.limpar();
        areas.clear();
        barras.clear();
        vivo = true;

        // Durante o puxar pra trás, as duas páginas são desenhadas sem zonas.
        Runnable r = tras;
        if (r != null) {
            float p = folha.get();
            // The back page is dropped only after release, once the spring aims at 0 and has
            // settled within 0.002.
            if (!puxando && folha.alvo() <= 0f && folha.chegou(0.002f)) {
                tras = null; // voltou por inteiro: só a página da frente segue
            } else {
                // While the pull is in progress neither page registers targets. The early return
                // also skips quadro, so nothing is touchable.
                vivo = false;
                // -2 means pulled from the top and -1 from the left edge. soltou passes the same
                // codes to troca.continuar so the swap keeps its direction.
                TrocaPagina.desenhar(t, trasDeBaixo ? -2 : -1, p, W, telaH,
                        (dx, dy) -> desenharEm(() -> quadro(pt), dx, dy),
                        (dx, dy) -> desenharEm(r, dx, dy));
                vivo = true;
                return;
            }
        }
        quadro(pt);
    }

    protected abstract void quadro(float p);

    // ---- cama de zonas ----

    protected void zona(int x, int y, int w, int h, Runnable acao) {
        if (vivo) zonas.zona(x, y, w, h, acao);
    }

    protected void cortarZonas(int x, int y, int w, int h) {
        zonas.cortar(x, y, w, h);
    }

    protected void soltarZonas() {
        zonas.soltar();
    }

    /** Faixa rolável: gestos em cima dela (em qualquer z) rolam ela e nada mais. */
    protected void area(int x, int y, int w, int h, Rolagem rol, boolean deitada) {
        if (vivo) areas.add(new Area(x, y, w, h, rol, deitada));
    }

    /** Alça de arraste (fader, barra): captura toda a trilha enquanto o toque durar. */
    protected void barra(int x, int y, int w, int h, Arraste a) {
        if (vivo) barras.add(new Barra(x, y, w, h, a));
    }

    /** A mão está em cima deste retângulo agora? (para feedback de toque). */
    protected boolean apertado(int x, int y, int w, int h) {
        return vivo && toqueVivo && toqueX >= x && toqueX < x + w && toqueY >= y && toqueY < y + h;
    }

    /**
     * This compares identity, so it is true only for the instance that captured the press.
     */
    protected boolean arrastando(Arraste a) {
        return arrastando == a;
    }

    // ---- troca de páginas e folhas ----

    protected void deslizar(int dir) {
        troca.comecar(dir);
        rolando = null; // nada rola por cima de uma página que está indo embora
        arrastando = null;
    }

    /**
     * Pinta a troca de página em andamento entre {@code velha} e {@code nova}, ou só a {@code nova} se não houver
     * troca (ou página velha).
     */
    protected void paginas(@Nullable Runnable velha, Runnable nova) {
        if (velha != null && troca.andando()) {
            float s = troca.andamento();
            // vivo is restored rather than set to true, so a call nested inside a back-pull stays
            // inert.
            boolean antes = vivo;
            vivo = false; // durante a troca nada é tocável
            TrocaPagina.desenhar(t, troca.dir(), s, W, telaH,
                    (dx, dy) -> desenharEm(velha, dx, dy),
                    (dx, dy) -> desenharEm(nova, dx, dy));
            vivo = antes;
            return;
        }
        nova.run();
    }

    /** Há uma troca de página em andamento? */
    protected boolean trocando() {
        return troca.andando();
    }

    /** Página de trás a revelar ao puxar pela borda; nula se não houver. */
    @Nullable
    protected Runnable paginaDeTras() {
        return null;
    }

    /** O puxar pra trás começa no topo e desce, em vez de vir da borda esquerda. */
    protected boolean paginaDeBaixo() {
        return false;
    }

    private void desenharEm(Runnable r, int dx, int dy) {
        t.g().m_280168_().m_85836_();
        t.g().m_280168_().m_252880_(dx, dy, 0f);
        r.run();
        t.g().m_280168_().m_85849_();
    }

    /**
     * Folha que sobe de baixo e pode ser puxada pra baixo: véu escuro atrás que, tocado, fecha a folha. A mola dá
     * quanto dela está à vista. Devolve o topo da folha, ou {@link Integer#MIN_VALUE} se a folha está toda
     * recolhida — quem chamou pula.
     */
    protected int folha(Mola mola, int fw, int altura, int cor, Runnable fechar) {
        float f = mola.get();
        // Both conditions must hold, so a sheet that is starting to open from 0 is still drawn.
        if (f <= 0.002f && mola.alvo() <= 0f) return Integer.MIN_VALUE;
        // The clamp applies only to the veil alpha; the position uses the raw f, so spring
        // overshoot shows. With fc = 0.5 the alpha is round(57.5) = 58.
        float fc = Math.max(0f, Math.min(1f, f));
        t.ret(0, 0, W, telaH, (Math.round(fc * 115f) << 24));
        zona(0, 0, W, telaH, fechar);

        int x = (W - fw) / 2;
        // With f = 1 the top sits at telaH - altura, and with f = 0 it sits at telaH, off screen.
        // The 14 extra pixels keep the bottom covered while the spring overshoots by up to 14 px.
        int y = Math.round(telaH - altura * f);
        t.arred(x, y, fw, altura + 14, 10, cor);
        t.arred(x + fw / 2 - 12, y + 4, 24, 3, 1, 0x4DFFFFFF); // puxador
        zona(x, y, fw, altura + 14, () -> {});
        // Only the top 24 px drag the sheet. A new instance is made every frame, but the one
        // captured at press keeps its y0 for the whole gesture.
        barra(x, y, fw, 24, new ArrasteFolha(mola, altura, fechar));
        return y;
    }

    /**
     * The first mover only records y0. After a 3 px dead zone the spring is held at 1 -
     * drop/altura, and upward drags count as 0. With altura 200 and a 60 px drop it is held at
     * 0.7.
     */
    private final class ArrasteFolha implements Arraste {
        private final Mola mola;
        private final int altura;
        private final Runnable fechar;
        private int y0 = Integer.MIN_VALUE;
        private boolean andou;

        ArrasteFolha(Mola mola, int altura, Runnable fechar) {
            this.mola = mola;
            this.altura = altura;
            this.fechar = fechar;
        }

        @Override
        public void mover(int x, int y) {
            if (y0 == Integer.MIN_VALUE) { y0 = y; return; }
            if (!andou && Math.abs(y - y0) > 3) andou = true;
            if (andou) mola.segurar(1f - (float) Math.max(0, y - y0) / altura);
        }

        @Override
        public void soltar(int x, int y) {
            if (!andou) {
                if (zonas.tocar(x, y)) clique(); // um toquinho vale como toque na zona
                return;
            }
            // The sheet closes past 30% of altura (61 px when altura is 200) or on a fast downward
            // fling. Otherwise it springs back fully open.
            if ((float) (y - y0) / altura > 0.30f || mola.vel() < -2.2f) fechar.run();
            else mola.soltar(1f);
        }
    }

    // ---- primitivas compartilhadas pelos apps ----

    protected static String txt(String chave, Object... args) {
        return Component.m_237110_(chave, args).getString();
    }

    /** Estado vazio padrão: glifo grande e mensagem centralizada. */
    protected void vazio(int y0, int y1, String msg, Glifo g) {
        // The glyph sits at least 16 px below y0. With y0 = 0 and y1 = 200, cy = 70.
        int cy = y0 + Math.max(16, (y1 - y0) / 2 - 30);
        g.desenhar(t, W / 2f - 9f, cy, 2f, 0x59FFFFFF);
        List<String> ls = t.quebrar(msg, W - 36, K, 3);
        for (int i = 0; i < ls.size(); i++)
            t.texto(ls.get(i), (W - t.largura(ls.get(i), K)) / 2f, cy + 26 + i * 8, CINZA, K);
    }

    /** Pílula de ação (ícone + texto) que estica pro conteúdo. Devolve a largura ocupada. */
    protected int pilula(int x, int y, Glifo g, String texto, boolean ativa, boolean pode, Runnable acao) {
        // The zone is 1 px taller than the pill on each side, for an easier hit.
        int w = (int) Math.ceil(t.largura(texto, K)) + 22;
        boolean ap = pode && apertado(x, y, w, 14);
        int fundo = ativa ? BRANCO : (ap ? 0xFF3A3A3A : CARTAO);
        int cor = ativa ? ESCURO : BRANCO;
        if (!pode) {
            fundo = Tela.mistura(fundo, 0, 0.45f);
            cor = Tela.mistura(cor, 0, 0.55f);
        }
        t.arred(x, y, w, 14, 6, fundo);
        g.desenhar(t, x + 4, y + 3, cor);
        t.texto(texto, x + 16, y + 5, cor, K);
        if (pode) zona(x, y - 1, w, 16, acao);
        return w;
    }

    /** Barrinha (movimento/volume): trilho translúcido, preenchimento e, se {@code bolinha}, a cabecinha. */
    protected void barrinha(int x, int y, int w, float f, int cor, boolean bolinha) {
        f = Math.max(0f, Math.min(1f, f));
        t.ret(x, y, w, 2, 0x40FFFFFF);
        t.ret(x, y, Math.round(w * f), 2, cor);
        if (bolinha) t.arred(x + Math.round(w * f) - 2, y - 1, 5, 4, 2, cor);
    }

    /** Linha de aparelho (cartão inteiro): ladrilho do tipo, nome, status, distância e barrinhas. */
    protected void linhaAparelho(ScreenBlockEntity be, int x, int y, int cw, Runnable acao) {
        // The highlight and the zone share the same 30 px rectangle with 2 px of side margin.
        if (apertado(x - 2, y, cw + 4, 30)) t.arred(x - 2, y, cw + 4, 30, 5, CLARAO);
        ladrilho(be.type(), x + 2, y + 5, 20, !be.isOn());
        String d = Math.round(Aparelhos.distancia(be)) + " m";
        int dw = (int) Math.ceil(t.largura(d, K));
        t.texto(t.cabe(be.displayName().getString(), cw - 28 - dw - 6, K), x + 28, y + 7, BRANCO, K);
        t.texto(t.cabe(Aparelhos.status(be), cw - 28 - 12, K), x + 28, y + 16, CINZA, K);
        t.texto(d, x + cw - dw - 2, y + 7, CINZA, K);
        if (Aparelhos.tocando(be)) barrinhasTocando(x + cw - 7, y + 15, 0xFF3DDC84);
        zona(x - 2, y, cw + 4, 30, acao);
    }

    /** Ladrilho e glifo de um tipo de aparelho; {@code apagado} deixa o ladrilho e o glifo embotados. */
    protected void ladrilho(ScreenType tipo, int x, int y, int d, boolean apagado) {
        int cor = Aparelhos.cor(tipo);
        if (apagado) cor = Tela.mistura(cor, 0xFF2A2C33, 0.55f);
        t.arred(x, y, d, d, 5, cor);
        Aparelhos.glifo(tipo).desenhar(t, x + (d - 9) / 2f, y + (d - 9) / 2f,
                apagado ? 0xB3FFFFFF : BRANCO);
    }

    /** Barrinhas de equalizador animadas ("aquilo está tocando"). */
    protected void barrinhasTocando(int x, int y, int cor) {
        // The animation steps every 140 ms. Each bar is 1 to 5 px tall, bottom-aligned at y + 5,
        // and varies by its own multiplier and offset.
        long f = Util.m_137550_() / 140L;
        for (int i = 0; i < 3; i++) {
            int hh = 1 + (int) ((f * (i + 2) + i * 3) % 5);
            t.ret(x + i * 2, y + 5 - hh, 1, hh, cor);
        }
    }

    // ---- gestos: este é o roteador central do app ----

    @Override
    public boolean apertou(int x, int y) {
        // Every press resets the state of the previous gesture.
        toqueX = x;
        toqueY = y;
        toqueVivo = true;
        toqueParou = false;
        rolando = null;
        arrastando = null;
        talvezPuxar = false;
        // Sem puxar novo enquanto há volta ou troca em andamento.
        if (tras == null && !troca.andando()) {
            // Puxar pra trás pela borda: decide-se no arraste, pra um toquinho seguir valendo.
            boolean deBaixo = paginaDeBaixo();
            // A pull from the top must start within 34 px of Y0, and a pull from the side within 7
            // px of the left edge.
            if (deBaixo ? y < Y0 + 34 : x <= 7)
                if (paginaDeTras() != null) {
                    talvezPuxar = true;
                    trasDeBaixo = deBaixo;
                    puxaX0 = x;
                    puxaY0 = y;
                }
        }
        // Targets are searched from the last one registered, so the topmost wins. A handle
        // consumes the press; an area does not.
        for (int i = barras.size() - 1; i >= 0; i--)
            if (barras.get(i).tem(x, y)) {
                arrastando = barras.get(i).arraste;
                barras.get(i).arraste.mover(x, y);
                return true;
            }
        for (int i = areas.size() - 1; i >= 0; i--)
            if (areas.get(i).tem(x, y)) {
                rolando = areas.get(i);
                toqueParou = rolando.rol.pegar();
                break;
            }
        return false;
    }

    @Override
    public boolean arrastou(int x, int y, float dx, float dy) {
        toqueVivo = false;
        if (talvezPuxar && !puxando) {
            int ax = x - puxaX0;
            int ay = y - puxaY0;
            // A pull needs more than 6 px in the pull direction, more than the sideways motion. It
            // is cancelled by moving back over 6 px or sideways past max(6, forward). Anything in
            // between stays undecided.
            boolean certo = trasDeBaixo ? ay > 6 && ay > Math.abs(ax) : ax > 6 && ax > Math.abs(ay);
            boolean outro = trasDeBaixo ? ay < -6 || Math.abs(ax) > Math.max(6, ay) : ax < -6 || Math.abs(ay) > Math.max(6, ax);
            if (certo) {
                // The back page is asked for again here, since it may have changed since the
                // press.
                Runnable r = paginaDeTras();
                if (r != null) {
                    puxando = true;
                    tras = r;
                    folha.ir(0f);
                    if (rolando != null) rolando.rol.soltar(0f); // a lista que rolava para de uma vez
                    rolando = null;
                    arrastando = null;
                }
                talvezPuxar = false;
            } else if (outro) {
                talvezPuxar = false; // foi pro outro lado: é da página da frente
            }
        }
        if (puxando) {
            // Progress is a fraction of screen width or height: a 50 px drag on W = 200 gives
            // 0.25.
            float p = trasDeBaixo ? (float) (y - puxaY0) / telaH : (float) (x - puxaX0) / W;
            folha.segurar(Math.max(0f, Math.min(1f, p)));
            return true;
        }
        if (arrastando != null) {
            arrastando.mover(x, y);
            return true;
        }
        if (rolando != null) {
            rolando.rol.arrastar(rolando.deitada ? dx : dy);
            return true;
        }
        return false;
    }

    @Override
    public boolean soltou(int x, int y, float vy) {
        toqueVivo = false;
        talvezPuxar = false;
        if (puxando) {
            puxando = false;
            folha.soltar(folha.valor());
            float p = folha.valor();
            float v = folha.vel();
            // The pull commits past a third of the way or on a fast release. The swap then
            // continues from p with the release speed, so it does not jump.
            if (p > 0.33f || v > 1.1f) {
                // Vingou: volta de verdade e a troca segue de onde o dedo deixou.
                tras = null;
                folha.ir(0f);
                if (voltar()) troca.continuar(trasDeBaixo ? -2 : -1, p, v);
            } else folha.alvo(0f);
            return true;
        }
        if (arrastando != null) {
            Arraste a = arrastando;
            // The capture is cleared first, so soltar runs with no handle active.
            arrastando = null;
            a.soltar(x, y);
            return true;
        }
        if (rolando != null) {
            rolando.rol.soltar(rolando.deitada ? 0f : vy); // deitadas soltam sem velocidade
            rolando = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean toque(int x, int y) {
        toqueVivo = false;
        talvezPuxar = false;
        Area r = rolando;
        rolando = null;
        if (r != null) r.rol.soltar(0f); // toquinho na lista em movimento: para, e não abre item
        if (toqueParou) return false; // o toque de frear a lista não abre o que estava embaixo
        return zonas.tocar(x, y);
    }

    @Override
    public boolean rolou(int x, int y, double delta) {
        // The wheel scrolls only the topmost area under the pointer.
        for (int i = areas.size() - 1; i >= 0; i--)
            if (areas.get(i).tem(x, y)) {
                areas.get(i).rol.rodinha(delta, 30f);
                return true;
            }
        return false;
    }
}
