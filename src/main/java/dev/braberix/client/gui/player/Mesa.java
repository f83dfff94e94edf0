package dev.braberix.client.gui.player;

import dev.braberix.BrabeRix;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.peraos.Glifo;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

/**
 * O desenho comum das telas do monitor do Peraos: a textura, as cores de cada tema, a barra
 * de menus, os pedaços de janela (botões, abas, campos, o interruptor), a pera, o indicador
 * de espera, as dicas, o aviso de canto, o dock e os sons do mouse e da tecla.
 */
final class Mesa {
    // --- o monitor, e onde cabe a tela de verdade ---
    static final int W = 540, H = 330;
    /**
     * This is the screen area inside the monitor texture. It ends at x 532 and y 301, within the
     * 540x330 texture.
     */
    static final int SX = 8, SY = 6, SW = 524, SH = 295;

    static final int BARRA = 12;   // a barra de menus da casa
    static final int TITULO = 12;  // a barra de título de cada janela
    /**
     * The dock spans 268..298, so it stays inside the screen bottom at 301.
     */
    static final int DOCK_H = 30, DOCK_Y = 268;

    private static final SoundEvent MOUSE = SoundEvent.m_262824_(BrabeRix.id("aparelho.pc_mouse"));
    private static final SoundEvent TECLA = SoundEvent.m_262824_(BrabeRix.id("aparelho.pc_tecla"));

    /**
     * The pear is 9 rows of 7 columns, and each '#' is one pixel.
     */
    private static final String[] PERA = {"....#..", "...#...", "..###..", "..###..",
            ".#####.", "#######", "#######", "#######", ".#####."};

    // o gabarito de cada raio de quina (0..15), montado na primeira vez que é pedido
    private static final int[][] CANTOS = new int[16][];

    final CbScreen tela;
    final boolean escuro;
    private final ResourceLocation monitor, papel;

    // ------- as cores de cada tema -------
    final int janela, barraTitulo, bordaJanela, texto, fraco, apagado, fio, lateral, grupo,
            campo, campoBorda, botao, trilho, barraFundo, barraTexto, dockFundo, dockBorda,
            linhaMouse, linhaPar, balao, balaoBorda, realce, sobreRealce, perigo, certo;
    static final int VERMELHO = 0xFFFF5F57, AMARELO = 0xFFFEBC2E, VERDE = 0xFF28C840;

    /** A mesa com o realce padrão do tema. */
    Mesa(CbScreen tela, boolean escuro) {
        this(tela, escuro, 0);
    }

    /** A mesa com uma cor de realce própria (0 = a padrão do tema). */
    Mesa(CbScreen tela, boolean escuro, int realceProprio) {
        this.tela = tela;
        // A custom colour of 0 cannot be chosen, because 0 selects the theme default.
        this.realce = realceProprio != 0 ? realceProprio : escuro ? 0xFF3D8BFF : 0xFF2F7CF6;
        this.escuro = escuro;
        monitor = BrabeRix.id("textures/gui/mesa/monitor_" + (escuro ? "preto" : "prata") + ".png");
        papel = BrabeRix.id("textures/peraos/papel_" + (escuro ? "noite" : "aurora") + "_mesa.png");
        if (escuro) {
            janela = 0xFF26272C; barraTitulo = 0xFF32333A; bordaJanela = 0xFF0E0F12;
            texto = 0xFFF2F2F4; fraco = 0xFFA2A3AC; apagado = 0xFF63646E; fio = 0xFF3D3E46;
            lateral = 0xFF2C2D33; grupo = 0xFF303138; campo = 0xFF1B1C20; campoBorda = 0xFF4A4B54;
            botao = 0xFF45464E; trilho = 0xFF4A4B54; barraFundo = 0xD81A1B20; barraTexto = 0xFFF2F2F4;
            dockFundo = 0xA82A2B31; dockBorda = 0x50FFFFFF; linhaMouse = 0xFF34353C; linhaPar = 0xFF292A2F;
            balao = 0xF53A3B42; balaoBorda = 0xFF5A5B66; perigo = 0xFFFF6B63; certo = 0xFF3CD070;
        } else {
            janela = 0xFFF5F5F7; barraTitulo = 0xFFE6E6EA; bordaJanela = 0xFF9FA0A8;
            texto = 0xFF1D1D21; fraco = 0xFF6C6D76; apagado = 0xFFABACB4; fio = 0xFFD2D3D9;
            lateral = 0xFFE9E9ED; grupo = 0xFFFFFFFF; campo = 0xFFFFFFFF; campoBorda = 0xFFC2C3CA;
            botao = 0xFFFFFFFF; trilho = 0xFFCFD0D6; barraFundo = 0xD8F4F4F6; barraTexto = 0xFF1D1D21;
            dockFundo = 0xA8F2F2F5; dockBorda = 0x80FFFFFF; linhaMouse = 0xFFE7E8EC; linhaPar = 0xFFEFEFF2;
            balao = 0xF5FFFFFF; balaoBorda = 0xFFB4B5BD; perigo = 0xFFD9342B; certo = 0xFF1FA650;
        }
        this.sobreRealce = 0xFFFFFFFF;
    }

    // ------- desenho de pedaço: cantos redondos calculados, não passos de degrau -------

    /** Para cada linha do canto de raio r, quantos pixels ficam de fora do arco. */
    private static int[] canto(int r) {
        // The cache fills lazily and is indexed by radius, so callers must keep r within 0..15;
        // redondo clamps it before asking. Worked example for r = 2: the centre is at 1.5 and the
        // limit is 3.24. Row 0 first reaches the arc at x = 1 (2.5 ≤ 3.24), and row 1 at x = 0, so
        // the shape is {1, 0}.
        if (CANTOS[r] == null) {
            int[] v = new int[r];
            // centro do arco em r-0.5; o limite um pouco abaixo de r suaviza a última linha
            double c = r - 0.5, lim = (r - 0.2) * (r - 0.2);
            for (int i = 0; i < r; i++) {
                int x = 0;
                while (x < r && (x - c) * (x - c) + (i - c) * (i - c) > lim) x++;
                v[i] = x;
            }
            CANTOS[r] = v;
        }
        return CANTOS[r];
    }

    /** Retângulo de cantos redondos, com quina só em cima/baixo (pra barras coladas numa borda). */
    static void redondo(GuiGraphics g, int x, int y, int w, int h, int r, int cor, boolean cima, boolean baixo) {
        if (w <= 0 || h <= 0) return;
        // The radius is clamped to 0..15 so the CANTOS index stays valid, and to half the shorter
        // side so the top and bottom corner rows never overlap. A negative radius becomes 0 and
        // draws a plain rectangle.
        r = Math.max(0, Math.min(Math.min(r, 15), Math.min(w, h) / 2));
        if (r == 0 || (!cima && !baixo)) {
            g.m_280509_(x, y, x + w, y + h, cor);
            return;
        }
        int[] c = canto(r);
        // The middle block leaves out r rows only on the sides that get rounded, so the corner
        // rows below fill exactly the gap with no double-painted row.
        g.m_280509_(x, y + (cima ? r : 0), x + w, y + h - (baixo ? r : 0), cor);
        for (int i = 0; i < r; i++) {
            if (cima) g.m_280509_(x + c[i], y + i, x + w - c[i], y + i + 1, cor);
            if (baixo) g.m_280509_(x + c[i], y + h - 1 - i, x + w - c[i], y + h - i, cor);
        }
    }

    static void redondo(GuiGraphics g, int x, int y, int w, int h, int r, int cor) {
        redondo(g, x, y, w, h, r, cor, true, true);
    }

    /** Retângulo de cantos redondos com borda de 1px. */
    static void caixa(GuiGraphics g, int x, int y, int w, int h, int r, int fundo, int borda) {
        // The border is drawn first and the fill is inset by 1px with radius r - 1, so both arcs
        // stay parallel. At w or h ≤ 2 the fill has no area and is skipped, leaving a solid
        // border.
        redondo(g, x, y, w, h, r, borda);
        redondo(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), fundo);
    }

    /** Disco preenchido, pelo mesmo gabarito do canto. */
    static void disco(GuiGraphics g, int cx, int cy, int r, int cor) {
        // The size is 2r+1 so the disc has a centre pixel exactly at (cx, cy). Since (2r+1)/2 = r,
        // the radius is not clamped by size, only by the 15 cap.
        redondo(g, cx - r, cy - r, r * 2 + 1, r * 2 + 1, r, cor);
    }

    /** Sombra da janela — três halos com deslocamento pra baixo. */
    static void sombra(GuiGraphics g, int x, int y, int w, int h) {
        // Three overlapping layers at alpha 0x16 stack darker toward the window. Each layer grows
        // 1px per side and 1 in radius, and the whole shadow is shifted 3px down.
        for (int i = 1; i <= 3; i++)
            redondo(g, x - i, y - i + 3, w + i * 2, h + i * 2, 4 + i, 0x16000000);
    }

    // ------- helpers de escrita e de ícone -------

    /** Texto sem sombra. */
    static void texto(GuiGraphics g, Font font, String s, int x, int y, int cor) {
        g.m_280056_(font, s, x, y, cor, false);
    }

    static void centro(GuiGraphics g, Font font, String s, int cx, int y, int cor) {
        g.m_280056_(font, s, cx - font.m_92895_(s) / 2, y, cor, false);
    }

    static void direita(GuiGraphics g, Font font, String s, int x1, int y, int cor) {
        g.m_280056_(font, s, x1 - font.m_92895_(s), y, cor, false);
    }

    private static Component gordo(String s) {
        return Component.m_237113_(s).m_130948_(Style.f_131099_.m_131136_(true));
    }

    static int larguraNegrito(Font font, String s) { return font.m_92852_(gordo(s)); }

    /** Texto em negrito (nome de projeto, título de janela); quem centraliza usa a largura. */
    static void negrito(GuiGraphics g, Font font, String s, int x, int y, int cor) {
        g.m_280614_(font, gordo(s), x, y, cor, false);
    }

    /** Corta o texto com reticências para caber na largura (no mínimo 4px). */
    static String cortar(Font font, String s, int largura) {
        return dev.braberix.client.gui.Draw.ellipsize(font, s, Math.max(4, largura));
    }

    /** Corte cabendo o negrito: o texto gordo não sai da largura. */
    static String cortarNegrito(Font font, String s, int largura) {
        if (larguraNegrito(font, s) <= largura) return s;
        String r = s;
        // The loop keeps at least one character, so the result can still be wider than largura
        // when even one char plus "..." does not fit. stripTrailing keeps a space from sitting
        // before the dots.
        while (r.length() > 1 && larguraNegrito(font, r + "...") > largura)
            r = r.substring(0, r.length() - 1);
        return r.stripTrailing() + "...";
    }

    static void glifo(GuiGraphics g, Glifo gl, int x, int y, int cor) {
        gl.desenhar(g, x, y, 1f, cor);
    }

    /** A pera do Peraos desenhada pixel a pixel (7x9). */
    static void pera(GuiGraphics g, int x, int y, int cor) {
        for (int j = 0; j < PERA.length; j++) {
            String l = PERA[j];
            for (int i = 0; i < l.length(); i++)
                if (l.charAt(i) == '#') g.m_280509_(x + i, y + j, x + i + 1, y + j + 1, cor);
        }
    }

    /** Indicador de espera: 8 pontos girando, o da vez mais forte e os de trás se apagando. */
    static void esperando(GuiGraphics g, int cx, int cy, int cor) {
        // The spinner steps every 90ms, so a full turn takes 720ms. The current dot gets strength
        // 1, and each dot behind it loses 1/8, giving alpha between 0.3 and 1.
        int vez = (int) ((System.currentTimeMillis() / 90) % 8);
        for (int i = 0; i < 8; i++) {
            double a = 2 * Math.PI * i / 8;
            int x = cx + (int) Math.round(Math.cos(a) * 6), y = cy + (int) Math.round(Math.sin(a) * 6);
            float forca = 1f - Math.floorMod(vez - i, 8) / 8f;
            g.m_280509_(x - 1, y - 1, x + 1, y + 1, dev.braberix.client.gui.Draw.alpha(cor, 0.2f + 0.8f * forca));
        }
    }

    // -------------------------------------------------------------------------------------------
    //   a mesa em si: o monitor, a casa, as janelas, o dock, as dicas, o aviso
    // -------------------------------------------------------------------------------------------

    /** O monitor (a textura) e o papel de parede na área da tela. */
    void fundo(GuiGraphics g) {
        // The shadow reaches 4px past the right edge and down to H - 2, so the part the monitor
        // texture does not cover shows as a shadow on the right and bottom.
        g.m_280509_(SX - 4, SY, W + 4, H - 2, 0x40000000); // sombra assentada na mesa
        g.m_280163_(monitor, 0, 0, 0, 0, W, H, W, H);
        g.m_280163_(papel, SX, SY, 0, 0, SW, SH, SW, SH);
    }

    /** Relógio da casa: o tempo do jogo (24000 ticks por dia, o 6000 é meio-dia). */
    static String hora() {
        ClientLevel mundo = Minecraft.m_91087_().f_91073_;
        long dia = mundo == null ? 6000 : mundo.m_46468_() % 24000;
        // Day tick 0 reads as 06:00. For example, 6000 gives 12:00, 18000 gives 00:00, and 500
        // gives 06:30. With no world loaded the clock shows 12:00.
        return String.format(Locale.ROOT, "%02d:%02d", (dia / 1000 + 6) % 24, (dia % 1000) * 60 / 1000);
    }

    /** Barra de menus da casa: a pera, o clique nela e o relógio à direita. */
    int barraDeMenus(GuiGraphics g, Font font, boolean menuAberto, Runnable naPera) {
        g.m_280509_(SX, SY, SX + SW, SY + BARRA, barraFundo);
        float a = zona("pera", SX + 2, SY, SX + 16, SY + BARRA, naPera, null, true);
        // o fundo da pera acende de leve no hover e forte com o menu aberto
        if (menuAberto || a > 0.01f) {
            redondo(g, SX + 3, SY + 1, 13, 10, 2, Draw.alpha(realce, menuAberto ? 1f : 0.25f * a));
        }
        pera(g, SX + 6, SY + 1, menuAberto ? -1 : barraTexto);
        String h = hora();
        int hx = SX + SW - 7 - font.m_92895_(h);
        texto(g, font, h, hx, SY + 2, barraTexto);
        // The value returned is the right limit for anything else drawn on the bar, kept 8px clear
        // of the clock.
        return hx - 8; // até onde o resto da barra pode ir
    }

    /** Um item do menu que cresce da pera: o nome, o que faz, e se já pode apertar. */
    record ItemDeMenu(@Nullable String nome, @Nullable Runnable acao, boolean pode) {
        static ItemDeMenu fio() { return new ItemDeMenu(null, null, false); }
    }

    /** O menu que abre embaixo da pera: desenha a gaveta e devolve os limites {x0, y0, x1, y1}.
     *  Hover realça o item; o clique fecha o menu e roda a ação. */
    int[] menu(GuiGraphics g, Font font, List<ItemDeMenu> itens, Runnable fechar) {
        // The width is at least 60, or the widest name plus 20 of padding. The height is 6 plus 12
        // per item and 5 per divider, so two items and one divider give 35.
        int w = 60;
        for (ItemDeMenu it : itens)
            if (it.nome() != null) w = Math.max(w, font.m_92895_(it.nome()) + 20);
        int h = 6;
        for (ItemDeMenu it : itens) h += it.nome() == null ? 5 : 12;
        int x = SX + 3, y = SY + BARRA + 1; // colada embaixo da barra
        sombra(g, x, y, w, h);
        caixa(g, x, y, w, h, 4, balao, balaoBorda);
        // The background zone is registered before the item zones and fills the whole drawer.
        tela.zone("menu_fundo", x, y, w, h, () -> {}, null, true); // chão do menu não repassa clique
        int ly = y + 3;
        for (int i = 0; i < itens.size(); i++) {
            ItemDeMenu it = itens.get(i);
            if (it.nome() == null) { // o fio entre grupos do menu
                g.m_280509_(x + 6, ly + 2, x + w - 6, ly + 3, fio);
                ly += 5;
                continue;
            }
            // Only enabled items get the hover highlight, and the test uses the same box as the
            // item's zone below.
            boolean em = it.pode() && tela.mouseX >= x + 2 && tela.mouseX < x + w - 2
                    && tela.mouseY >= ly && tela.mouseY < ly + 12;
            if (em) redondo(g, x + 3, ly, w - 6, 12, 3, realce);
            texto(g, font, it.nome(), x + 9, ly + 2, !it.pode() ? apagado : em ? -1 : texto);
            final Runnable acao = it.acao();
            // Zone ids use the list index, dividers included, so an item keeps its id only while
            // the list order stays the same.
            tela.zone("menu_" + i, x + 2, ly, w - 4, 12, () -> {
                fechar.run();
                if (acao != null) acao.run();
            }, null, it.pode());
            ly += 12;
        }
        return new int[]{x, y, x + w, y + h};
    }

    /** Quadrado arredondado com sombra, borda, barra de título e o título centrado — o jeito
     *  comum de toda janela. O semáforo fica por conta de cada app. */
    void janela(GuiGraphics g, Font font, int x, int y, int w, int h, String titulo) {
        sombra(g, x, y, w, h);
        redondo(g, x - 1, y - 1, w + 2, h + 2, 5, bordaJanela);
        redondo(g, x, y, w, h, 4, janela);
        // The title bar is rounded only at the top so it joins the window body flat. The 1px line
        // below separates the two.
        redondo(g, x, y, w, TITULO, 4, barraTitulo, true, false); // só quinas de cima
        g.m_280509_(x, y + TITULO - 1, x + w, y + TITULO, fio);
        // corta o título pra caber na barra e centra ele na janela, sem começar em cima
        // das bolinhas do semáforo
        String t = cortarNegrito(font, titulo, w - 36);
        // The title is cut to w - 36 and never starts left of x + 30, where the traffic-light
        // discs sit.
        negrito(g, font, t, Math.max(x + 30, x + (w - larguraNegrito(font, t)) / 2), y + 2, fraco);
    }

    /**
     * O semáforo de uma janela, colado no canto: cada bolinha (vermelha, amarela, verde) é um
     * botão com a sua ação. Botão sem ação fica um disco cinza e não recebe clique.
     */
    void semaforo(GuiGraphics g, String id, int x, int y, @Nullable Runnable fechar,
                  @Nullable Runnable amarelo, @Nullable Runnable verde,
                  @Nullable Component dicaFechar, @Nullable Component dicaVerde) {
        // The "near" box covers all three discs plus 2px around them, so hovering any one of them
        // shows the signs on all three.
        boolean perto = tela.mouseX >= x - 2 && tela.mouseX < x + 26 && tela.mouseY >= y - 2 && tela.mouseY < y + 9;
        Runnable[] acoes = {fechar, amarelo, verde};
        int[] cores = {VERMELHO, AMARELO, VERDE};
        Component[] dicas = {dicaFechar, null, dicaVerde};
        for (int i = 0; i < 3; i++) {
            int cx = x + 2 + i * 8, cy = y + 3; // passo 8: o disco (r=2) não encosta no vizinho
            disco(g, cx, cy, 2, acoes[i] == null ? (escuro ? 0xFF4C4D55 : 0xFFCBCCD2) : cores[i]);
            if (acoes[i] != null) {
                if (perto) { // com o mouse perto, cada bolinha mostra o seu sinal
                    int sinal = 0x99000000;
                    if (i == 0) { // fechar ✕: um x de 3px no centro
                        g.m_280509_(cx - 1, cy - 1, cx, cy, sinal);  g.m_280509_(cx + 1, cy - 1, cx + 2, cy, sinal);
                        g.m_280509_(cx, cy, cx + 1, cy + 1, sinal);
                        g.m_280509_(cx - 1, cy + 1, cx, cy + 2, sinal); g.m_280509_(cx + 1, cy + 1, cx + 2, cy + 2, sinal);
                    } else if (i == 1) { // minimizar −
                        g.m_280509_(cx - 1, cy, cx + 2, cy + 1, sinal);
                    } else { // expandir +
                        g.m_280509_(cx - 1, cy, cx + 2, cy + 1, sinal);
                        g.m_280509_(cx, cy - 1, cx + 1, cy + 2, sinal);
                    }
                }
                // Each disc gets a 7x7 hit box centred on it. The yellow one never has a tooltip.
                tela.zone(id + "_" + i, cx - 3, cy - 3, 7, 7, acoes[i], dicas[i], true);
            }
        }
    }

    /** A zona clicável comum: devolve o hover suave (0→1) pro chamador pintar o botão. */
    float zona(String id, int x0, int y0, int x1, int y1, Runnable acao,
               @Nullable Component dica, boolean pode) {
        boolean em = pode && tela.mouseX >= x0 && tela.mouseX < x1 && tela.mouseY >= y0 && tela.mouseY < y1;
        // The hover animation and the zone share the same id, so every clickable element needs a
        // distinct id. A disabled zone always eases back to 0.
        float a = tela.hover(id).to(em ? 1f : 0f);
        tela.zone(id, x0, y0, x1 - x0, y1 - y0, acao, dica, pode);
        return a;
    }

    /** Botão comum: caixa arredondada que clareia no hover. estilo 0 = neutro,
     *  1 = primário (cor de realce), 2 = perigo. */
    void botao(GuiGraphics g, Font font, String id, int x, int y, int w, String nome, int estilo, Runnable acao,
               @Nullable Component dica, boolean pode) {
        float a = zona(id, x, y, x + w, y + 12, acao, dica, pode);
        if (estilo == 1 && pode) {
            redondo(g, x, y, w, 12, 3, Draw.mix(realce, 0xFFFFFFFF, 0.14f * a));
        } else {
            caixa(g, x, y, w, 12, 3, Draw.mix(botao, realce, 0.10f * a), campoBorda);
        }
        int cor = !pode ? apagado : estilo == 1 ? 0xFFFFFFFF
                : estilo == 2 ? perigo : texto;
        centro(g, font, cortar(font, nome, w - 6), x + w / 2, y + 2, cor);
    }

    /** Botão-ícone dentro da janela: fundo que clareia no hover. */
    float botaoGlifo(GuiGraphics g, String id, Glifo gl, int x, int y, Runnable acao,
                     @Nullable Component dica, boolean pode, boolean ligado, int cor) {
        float a = zona(id, x - 2, y - 2, x + 11, y + 11, acao, dica, pode);
        if (a > 0.01f) redondo(g, x - 2, y - 2, 13, 13, 3, dev.braberix.client.gui.Draw.alpha(escuro ? 0xFFFFFFFF : 0xFF000000, 0.10f * a));
        glifo(g, gl, x, y, !pode ? dev.braberix.client.gui.Draw.alpha(cor, 0.35f) : ligado ? realce : cor);
        return a;
    }

    /** Interruptor: a bolinha escorrega pro lado ligado e o trilho muda de cor (suave). */
    void interruptor(GuiGraphics g, String id, int x, int y, boolean ligado, Runnable acao, boolean pode) {
        // The knob position uses its own key, id + "_pos", so sliding the knob does not share
        // state with the hover of the zone id. The knob centre travels 7px, from x + 4 to x + 11,
        // inside the 16px track.
        float pos = tela.hover(id + "_pos").to(ligado ? 1f : 0f);
        zona(id, x - 2, y - 2, x + 18, y + 11, acao, null, pode);
        int fundo = Draw.mix(trilho, realce, pos);
        redondo(g, x, y, 16, 9, 4, pode ? fundo : Draw.alpha(fundo, 0.5f));
        disco(g, x + 4 + Math.round(7 * pos), y + 4, 3, 0xFFFFFFFF);
    }

    /**
     * Barrinha de progresso: a faixa, o pedaço pintado até a parte e a bolinha com sombra.
     *
     * @param pode    false tinge o pedaço andado de apagado em vez do realce
     * @param viva    a bolinha ganha um toque da cor de realce
     */
    void barrinha(GuiGraphics g, int x, int y, int w, float parte, boolean pode, boolean viva) {
        parte = Math.max(0f, Math.min(1f, parte));
        // Math.round rounds half up, so w = 100 and parte = 0.345 give a 35px filled part. The
        // knob is centred at x + cheio and can stick out 4px past either end.
        int cheio = Math.round(w * parte);
        redondo(g, x, y - 1, w, 3, 1, trilho); // a faixa
        if (cheio > 0) redondo(g, x, y - 1, cheio, 3, 1, pode ? realce : apagado); // o pedaço andado
        disco(g, x + cheio, y, 4, escuro ? 0x60000000 : 0x38000000); // sombra da bolinha
        disco(g, x + cheio, y, 3, viva ? Draw.mix(0xFFFFFFFF, realce, 0.18f) : 0xFFFFFFFF);
    }

    /** Onde o mouse está no trilho da barrinha, de 0 a 1. */
    static float parteNaBarrinha(double mx, int x, int w) {
        // Any width of 1 or less is treated as 1, which avoids dividing by zero. The result is
        // always within 0..1.
        return (float) Math.max(0, Math.min(1, (mx - x) / Math.max(1, w)));
    }

    /** Faixa de abas (navegação entre telas): a escolhida ganha a cor de realce. As dicas
     * seguem as abas na posição — uma por aba, ou null. */
    void abas(GuiGraphics g, Font font, String id, int x, int y, int w, String[] nomes, int escolhida,
              IntConsumer escolher, boolean pode, @Nullable Component[] dicas) {
        redondo(g, x, y, w, 12, 3, escuro ? 0xFF1C1D21 : 0xFFDFE0E5);
        int n = nomes.length;
        for (int i = 0; i < n; i++) {
            // Tab edges come from integer division of the full width, so the tabs tile w with no
            // gaps. For w = 100 and n = 3 the edges are 0, 33, 66 and 100.
            int x0 = x + w * i / n, x1 = x + w * (i + 1) / n;
            final int qual = i;
            // A non-null dicas array must have at least one entry per tab. An escolhida outside
            // 0..n-1 leaves every tab unhighlighted.
            float a = zona(id + "_" + i, x0, y, x1, y + 12, () -> escolher.accept(qual), dicas == null ? null : dicas[i], pode);
            if (i == escolhida) redondo(g, x0 + 1, y + 1, x1 - x0 - 2, 10, 2, pode ? realce : apagado);
            else if (a > 0.01f) redondo(g, x0 + 1, y + 1, x1 - x0 - 2, 10, 2, dev.braberix.client.gui.Draw.alpha(escuro ? 0xFFFFFFFF : 0xFF000000, 0.08f * a));
            centro(g, font, cortar(font, nomes[i], x1 - x0 - 4), (x0 + x1) / 2, y + 2, i == escolhida ? -1 : pode ? texto : apagado);
        }
    }

    /** Campo de busca/texto: fundo, borda sutil, borda de realce no foco. */
    void campo(GuiGraphics g, int x, int y, int w, int h, boolean foco) {
        caixa(g, x, y, w, h, 3, campo, foco ? realce : campoBorda);
    }

    /**
     * Área de digitação que não vaza: o texto do EditBox é desenhado na mão, a partir do
     * cursor. O trecho visível acompanha o cursor, a seleção é recortada ao que aparece e o
     * cursor pisca no lugar certo. Vazio e sem foco, mostra a dica.
     */
    static void campoDeTexto(GuiGraphics g, Font font, EditBox f, int x, int y, int w, String dica, int cor, int corDica) {
        // Position and width are pushed into the EditBox each frame, so its own mouse handling
        // matches where the text is drawn.
        f.m_252865_(x);
        f.m_253211_(y);
        f.m_93674_(w); // o corte de verdade é pela largura, abaixo
        String v = f.m_94155_();
        if (v.isEmpty() && !f.m_93696_()) {
            g.m_280056_(font, cortar(font, dica, w), x, y, corDica, false);
            return;
        }
        // The cursor is clamped to the text length so the substrings below cannot throw. The scan
        // moves the start right one char at a time until the text up to the cursor fits in w - 2,
        // which leaves room for the 1px cursor.
        int cur = Math.max(0, Math.min(f.m_94207_(), v.length()));
        // o começo é o primeiro ponto a partir do qual o texto até o cursor cabe inteiro
        int ini = 0;
        while (ini < cur && font.m_92895_(v.substring(ini, cur)) > w - 2) ini++;
        String vis = font.m_92834_(v.substring(ini), w); // o resto, clipado pra caber na borda direita
        String sel = f.m_94173_();
        if (!sel.isEmpty() && f.m_93696_()) {
            // a seleção é procurada colada atrás do cursor; se não estiver lá, começa nele
            int a = cur - sel.length() >= 0 && v.startsWith(sel, cur - sel.length()) ? cur - sel.length() : cur;
            // The highlight is clipped to [ini, ini + vis.length()), so a selection running off
            // either edge paints only its visible part.
            int s0 = Math.max(a, ini), s1 = Math.min(a + sel.length(), ini + vis.length());
            if (s1 > s0) // fundo translúcido, pra não brigar com a leitura
                g.m_280509_(x + font.m_92895_(v.substring(ini, s0)), y - 1,
                        x + font.m_92895_(v.substring(ini, s1)), y + 9, 0x663C6EDC);
        }
        g.m_280056_(font, vis, x, y, cor, false);
        if (f.m_93696_() && (System.currentTimeMillis() / 300L) % 2 == 0) {
            // The cursor column is clamped into the visible slice, so a cursor before ini or past
            // the clipped end still lands on a valid substring.
            int cx = x + font.m_92895_(v.substring(ini, Math.max(ini, Math.min(cur, ini + vis.length()))));
            g.m_280509_(cx, y - 1, cx + 1, y + 9, cor);
        }
    }

    /** Contorno tracejado de um retângulo. */
    static void tracejado(GuiGraphics g, int x, int y, int w, int h, int cor) {
        // Dashes are 4px long every 7px. They start 4px in and stop before the last 6px, leaving
        // the corners open. With w = 30, the dashes start at 4, 11 and 18.
        for (int i = 4; i < w - 6; i += 7) { // as arestas de cima e de baixo
            g.m_280509_(x + i, y, x + i + 4, y + 1, cor);
            g.m_280509_(x + i, y + h - 1, x + i + 4, y + h, cor);
        }
        for (int i = 4; i < h - 6; i += 7) { // esquerda e direita
            g.m_280509_(x, y + i, x + 1, y + i + 4, cor);
            g.m_280509_(x + w - 1, y + i, x + w, y + i + 4, cor);
        }
    }

    /** Um ícone do dock: id, textura do ícone, nome, ação, se está aberto e se pode clicar. */
    record NoDock(String id, String icone, String nome, Runnable acao, boolean aberto, boolean pode) {}

    /** O dock da base do monitor: a pílula arredondada com os ícones, que sobem no hover,
     * e o balão com o nome quando o mouse encosta. */
    void dock(GuiGraphics g, Font font, List<NoDock> itens) {
        int n = itens.size();
        // Icons are 24px wide with 6px gaps and 6px of padding per side, so 5 icons give a pill
        // 156px wide, centred on the screen.
        int w = n * 24 + (n - 1) * 6 + 12, x = SX + (SW - w) / 2, y = DOCK_Y;
        redondo(g, x - 1, y - 1, w + 2, DOCK_H + 2, 8, dockBorda);
        redondo(g, x, y, w, DOCK_H, 7, dockFundo);
        for (int i = 0; i < n; i++) {
            NoDock it = itens.get(i);
            int ix = x + 6 + i * 30;
            // Each hit box runs from ix - 3 to ix + 27, which is 30px, the same as the icon pitch,
            // so neighbouring zones touch with no dead gap.
            float a = zona("dock_" + it.id(), ix - 3, y, ix + 27, y + DOCK_H, it.acao(), null, it.pode());
            int sobe = Math.round(3 * a);
            g.m_280163_(BrabeRix.id("textures/peraos/app/" + it.icone() + ".png"), ix, y + 2 - sobe, 0, 0, 24, 24, 24, 24);
            if (!it.pode()) redondo(g, ix, y + 2, 24, 24, 6, Draw.alpha(dockFundo, 0.6f));
            if (it.aberto()) g.m_280509_(ix + 11, y + DOCK_H - 3, ix + 13, y + DOCK_H - 1,
                    escuro ? 0xFFE8E8EC : 0xFF3A3B42); // o pinguinho do app aberto
            if (a > 0.5f) { // o nome num balão em cima do ícone
                // The name bubble is centred over the icon but clamped 2px inside the screen
                // edges.
                int tw = font.m_92895_(it.nome()) + 10, tx = Math.max(SX + 2, Math.min(SX + SW - tw - 2, ix + 12 - tw / 2));
                caixa(g, tx, y - 17, tw, 13, 4, balao, balaoBorda);
                texto(g, font, it.nome(), tx + 5, y - 14, texto);
            }
        }
    }

    /** A dica perto do mouse, presa à tela do monitor. */
    void dica(GuiGraphics g, Font font, String texto) {
        dica(g, font, texto, SX, SY, SX + SW, SY + SH);
    }

    /** A dica presa a uma área específica. */
    void dica(GuiGraphics g, Font font, String texto, int x0, int y0, int x1, int y1) {
        int tw = font.m_92895_(texto) + 10;
        int tx = Math.max(x0 + 2, Math.min(x1 - tw - 2, tela.mouseX - tw / 2));
        // The tip goes 12px below the mouse unless it would pass y1, since 12 offset plus 13
        // height plus 1 is 26. In that case it goes 16px above.
        int ty = tela.mouseY + 26 > y1 ? tela.mouseY - 16 : tela.mouseY + 12;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400); // por cima das outras janelinhas da mesa
        caixa(g, tx, ty, tw, 13, 4, balao, balaoBorda);
        texto(g, font, texto, tx + 5, ty + 3, this.texto);
        g.m_280168_().m_85849_();
    }

    /** Aviso de canto que desliza da direita: até 3 linhas, com um ponto na cor de
     * certo (ok) ou de perigo (erro). */
    void aviso(GuiGraphics g, Font font, Component aviso, boolean ok, long desde) {
        List<FormattedCharSequence> linhas = font.m_92923_(aviso, 150); // quebra em 150px
        // Only the first 3 wrapped lines are shown, and the rest are dropped. The width fits the
        // widest shown line plus 22 (16 before the text for the dot, 6 after), never less than 22.
        int n = Math.min(3, linhas.size());
        int w = 22, h = 8 + n * 10;
        for (int i = 0; i < n; i++) w = Math.max(w, font.m_92724_(linhas.get(i)) + 22);
        float entra = dev.braberix.client.gui.Draw.ease(Math.min(1f, desde / 220f));
        // Over the first 220ms the box slides from w + 10 to the right of its resting spot, eased,
        // and then stays put.
        int x = SX + SW - w - 6 + Math.round((1f - entra) * (w + 10)); // desliza da borda
        int y = SY + 17;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300); // acima do conteúdo da janela, abaixo das dicas
        sombra(g, x, y, w, h);
        caixa(g, x, y, w, h, 5, balao, balaoBorda);
        disco(g, x + 9, y + h / 2, 2, ok ? certo : perigo);
        for (int i = 0; i < n; i++)
            g.m_280649_(font, linhas.get(i), x + 16, y + 4 + i * 10, texto, false);
        g.m_280168_().m_85849_();
    }

    // ------- o som do mouse e da tecla -------

    static void somMouse() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(MOUSE, 1f, 0.55f));
    }

    static void somTecla() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(TECLA, 1f, 0.5f));
    }
}
