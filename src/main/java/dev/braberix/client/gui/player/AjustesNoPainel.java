/*
 * Draws a device settings screen as a panel with a sidebar of selectable parts, a bottom stack of
 * exit keys and an optional live preview of the screen content. Each frame, desenhar draws the
 * subclass scene, the panel, the sidebar, the selected part's title and then that part's body,
 * chosen through the parallel arrays built in the constructor. Clicking a sidebar row or pressing
 * Tab changes parte. Scrolling, mouse presses, hints and notices are routed to the shared group
 * logic in the superclass.
 */
package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.screen.ControlAction;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Base dos ajustes mostrados num painel com lateral de partes: cena, painel,
 * lateral, aviso, rolagem e teclas. Cada subclasse cuida só do que é do seu
 * aparelho.
 */
abstract class AjustesNoPainel extends AjustesEmGrupos {

    /** Cores da interface, para as partes só desenharem o que lhes é próprio. */
    static final int BRANCO = 0xFFFFFFFF, CLARO = 0xFFD8DAE4, FRACO = 0xFF9A9CA8, TINTA = 0xFF10111A;

    // Geometria do painel, dada pela subclasse.
    final int PX, PY, PW, PH, LATERAL;
    /**
     * Accent colour. It fills the selected sidebar row and tints the back key.
     */
    final int realce;

    /**
     * These three arrays are parallel, so index i of each describes the same sidebar row, and
     * parte indexes all of them.
     */
    private final String[] partes;
    private final Glifo[] glifos;
    private final int[] tipos;

    /** Tipos de parte da lateral. */
    private static final int PROPRIA = -1, IMAGEM = 0, SOM = 1, QUEM = 2, CANAIS = 3;

    boolean comPrevia;
    /**
     * Index of the selected part. It starts at 0, the first row, and stays within the array bounds
     * because the only writer, irPara, gets either a row index or a Tab result wrapped by
     * floorMod.
     */
    int parte;

    /** Uma tecla abaixo da lista de partes, como «voltar». */
    record Extra(String id, Glifo glifo, String nome, Runnable acao, @Nullable Component dica, boolean pode) {}

    AjustesNoPainel(ScreenBlockEntity be, int permissions, boolean viaRemote, @Nullable Screen parent,
                    int w, int h, int realce, int px, int py, int pw, int ph, int lateral, boolean comPrevia) {
        this(be, permissions, viaRemote, parent, w, h, realce, px, py, pw, ph, lateral, comPrevia, null, null);
    }

    AjustesNoPainel(ScreenBlockEntity be, int permissions, boolean viaRemote, @Nullable Screen parent,
                    int w, int h, int realce, int px, int py, int pw, int ph, int lateral, boolean comPrevia,
                    @Nullable String chavePropria, @Nullable Glifo glifoProprio) {
        // The content area passed up starts 10 pixels right of the sidebar and leaves 8 pixels on
        // the right. It runs from 22 pixels below the panel top, under the title, to 6 above the
        // bottom.
        super(be, permissions, viaRemote, parent, w, h, true, realce,
                px + lateral + 10, pw - lateral - 18, py + 22, py + ph - 6);
        this.PX = px; this.PY = py; this.PW = pw; this.PH = ph; this.LATERAL = lateral;
        this.realce = realce; this.comPrevia = comPrevia;
        var nomes = new ArrayList<String>();
        var sinais = new ArrayList<Glifo>();
        var quais = new ArrayList<Integer>();
        // Row order is the own part first, then image if there is a preview, then sound, who and
        // channels, which always close the list. With both options present, SOM sits at index 2.
        if (chavePropria != null) { nomes.add(chavePropria); sinais.add(glifoProprio); quais.add(PROPRIA); }
        if (comPrevia) { nomes.add("mod.imagem"); sinais.add(Glifo.SOL); quais.add(IMAGEM); }
        nomes.addAll(List.of("pc.aj.som", "pc.aj.quem", "pc.aj.canais"));
        sinais.addAll(List.of(Glifo.VOLUME, Glifo.PESSOA, Glifo.TRANSMITIR));
        quais.addAll(List.of(SOM, QUEM, CANAIS));
        this.partes = nomes.toArray(String[]::new);
        this.glifos = sinais.toArray(Glifo[]::new);
        this.tipos = quais.stream().mapToInt(Integer::intValue).toArray();
        this.chave3d = "braberix.mod.s3d";
    }

    /**
     * Puts the braberix. prefix before the key and resolves it, with arguments, to a plain string.
     */
    static String tp(String chave, Object... args) {
        return Component.m_237110_("braberix." + chave, args).getString();
    }

    // ---- o esqueleto, que todo aparelho herda --------------------------

    /** A cena do aparelho, desenhada por trás do painel. */
    abstract void cena(GuiGraphics g, long agora);

    /** Mostrar o que pertence ao mundo e não ao painel. */
    void foraDoPainel(GuiGraphics g, Font f, long agora) {}

    /** A parte exclusiva deste aparelho, quando existe uma. */
    void partePropria(GuiGraphics g, Font f) {}

    /** Na parede o tamanho não se muda aqui. */
    @Override Component motivo(String zona) {
        // Only the size zone is blocked, and only when the user could otherwise edit and the block
        // is in a wall. Every other case uses the inherited reason.
        return zona.equals("tamanho") && canEdit && be.inWall()
                ? Component.m_237115_("braberix.mod.na_parede") : super.motivo(zona);
    }

    /** As saídas que a subclasse acrescenta acima de «voltar». */
    List<Extra> extras() { return List.of(); }

    /**
     * O quadro móvel, ou {@code false} quando o conteúdo não veio.
     */
    boolean quadro(GuiGraphics g, float x, float y, float w, float h) {
        // Nothing is shown while the block is off, even if content is loaded.
        ScreenRuntime.Content conteudo = be.isOn() ? this.rt.content() : null;
        if (conteudo == null) return false;
        // Fits the content inside the box while keeping its aspect ratio. For 1920x1080 in an
        // 88x49 box, the ratio is 1.78 and the height is 49.5, which is too tall. The height is
        // clamped to 49 and the width becomes 87.1, centred with a small margin on each side.
        // Math.max guards against a zero height.
        float ta = (float) conteudo.width() / Math.max(1, conteudo.height());
        float bw = w;
        float bh = bw / ta;
        if (bh > h) { bh = h; bw = bh * ta; }
        // Brightness is clamped to 0.05..1, so the preview never goes fully black. It is then
        // applied as an equal grey tint on all three channels.
        int b = Math.round(255f * Math.max(0.05f, Math.min(1f, draft.brightness)));
        // Flipping is done by swapping the texture coordinates on the flipped axis, not by
        // mirroring the geometry.
        Draw.texRound(g, conteudo.texture(), x + (w - bw) / 2f, y + (h - bh) / 2f, bw, bh, 0,
                draft.flipX ? 1 : 0, draft.flipY ? 1 : 0,
                draft.flipX ? 0 : 1, draft.flipY ? 0 : 1, 0xFF000000 | (b << 16) | (b << 8) | b);
        return true;
    }

    @Override
    void desenhar(GuiGraphics g) {
        var f = this.f_96547_;
        long agora = System.currentTimeMillis();
        comecar();
        cena(g, agora);
        Sala.painel(g, PX, PY, PW, PH, 0.92f);
        lateral(g, f);
        Mesa.negrito(g, f, tp(partes[parte]), GX, PY + 9, BRANCO);
        // Any type other than the four listed, which in practice means CANAIS, falls to the
        // channels part.
        switch (tipos[parte]) {
            case PROPRIA -> partePropria(g, f);
            case IMAGEM -> parteTela(g, f);
            case SOM -> parteSom(g, f);
            case QUEM -> parteQuemMexe(g, f);
            default -> parteCanais(g, f);
        }
        foraDoPainel(g, f, agora);
    }

    private void lateral(GuiGraphics g, Font f) {
        int x = PX, y = PY;
        Mesa.redondo(g, x + 1, y + 1, LATERAL, PH - 2, 4, 0xFF15161D);
        g.m_280509_(x + LATERAL - 3, y + 1, x + LATERAL + 1, y + PH - 1, 0xFF15161D);
        g.m_280509_(x + LATERAL + 1, y + 1, x + LATERAL + 2, y + PH - 1, 0x26FFFFFF);
        int passo = 18;
        int altura = 17;
        int raio = 5;
        int ytxt = 4;
        for (int i = 0; i < partes.length; i++) {
            // Rows are 18 pixels apart and 17 tall, leaving a one-pixel gap. The first row starts
            // 6 pixels below the panel top.
            int ly = y + 6 + i * passo;
            int indice = i;
            // The returned value is the hover amount. It fades in the highlight of unselected
            // rows, and rows under 0.01 get no highlight.
            float a = m.zona("parte_" + i, x + 4, ly, x + LATERAL - 2, ly + altura, () -> irPara(indice), null, true);
            if (i == parte) Mesa.redondo(g, x + 4, ly, LATERAL - 6, altura, raio, realce);
            else if (a > 0.01f) Mesa.redondo(g, x + 4, ly, LATERAL - 6, altura, raio, Draw.alpha(0xFFFFFFFF, 0.09f * a));
            int cor = i == parte ? TINTA : CLARO;
            Mesa.glifo(g, glifos[i], x + 10, ly + ytxt, cor);
            Mesa.texto(g, f, Mesa.cortar(f, tp(partes[i]), LATERAL - 30), x + 24, ly + ytxt + 1, cor);
        }
        // As saídas ancoram-se no rodapé.
        var teclas = new ArrayList<Extra>(extras());
        // The back key is always appended last, so it sits at the very bottom under any extras.
        teclas.add(new Extra("voltar", Glifo.VOLTAR, tp("mod.voltar"), this::m_7379_, null, true));
        // Keys stack upward from 6 pixels above the panel bottom. With one extra, the first key
        // starts 34 pixels above that point.
        int ty = y + PH - 6 - teclas.size() * 17;
        int livre0 = y + 6 + partes.length * passo + 4;
        int livre1 = ty - 6;
        // The preview keeps a 16:9 frame. With a sidebar width of 100, it is 88 wide and 49 tall
        // after integer division.
        int pw = LATERAL - 12, ph = pw * 9 / 16;
        // The preview is skipped when the gap between the last row and the first key is smaller
        // than its height. When it fits, it is centred vertically in that gap.
        if (comPrevia && livre1 - livre0 >= ph) {
            int px = x + 7;
            int py = livre0 + (livre1 - livre0 - ph) / 2;
            Mesa.redondo(g, px - 1, py - 1, pw + 2, ph + 2, 2, 0x40FFFFFF);
            g.m_280509_(px, py, px + pw, py + ph, 0xFF050506);
            // When no frame is available, a small placeholder mark is drawn in the centre instead.
            if (!quadro(g, px, py, pw, ph)) Mesa.pera(g, px + pw / 2 - 3, py + ph / 2 - 4, 0xFF3A3B44);
        }
        for (var e : teclas) {
            boolean voltar = e.id().equals("voltar");
            float a = m.zona(e.id(), x + 5, ty, x + LATERAL - 3, ty + 14,
                    e.acao(), e.dica(), e.pode());
            Mesa.redondo(g, x + 5, ty, LATERAL - 8, 14, 5, Draw.alpha(0xFFFFFFFF, voltar ? 0.30f : 0.16f));
            Mesa.redondo(g, x + 6, ty + 1, LATERAL - 10, 12, 4,
                    voltar ? Draw.mix(realce, BRANCO, 0.12f * a) : Draw.mix(0xFF22232B, 0xFF34363F, a));
            // Disabled keys are greyed out first, whatever their id.
            int cor = !e.pode() ? 0xFF5E6069 : voltar ? TINTA : 0xFFE9EAF0;
            Mesa.glifo(g, e.glifo(), x + 11, ty + 2, cor);
            Mesa.texto(g, f, Mesa.cortar(f, e.nome(), LATERAL - 34), x + 25, ty + 3, cor);
            ty += 17;
        }
    }

    /**
     * Switching parts also clears focus, so a text field from the previous part does not keep
     * receiving keys.
     */
    private void irPara(int qual) { this.parte = qual; focar(null); }

    // ---- métricas ------------------------------------------------------

    /** Onde o aviso é desenhado; a subclasse pode mudar o lugar. */
    int[] lugarDoAviso() { return new int[]{GX + GW / 2, PY + PH - 24}; }

    @Override void desenharAviso(GuiGraphics g, Component aviso, boolean ok, long desde) {
        int[] a = lugarDoAviso();
        PeleModerna.aviso(g, this.f_96547_, aviso, ok, desde, a[0], a[1]);
    }

    @Override void desenharDica(GuiGraphics g, String texto) {
        m.dica(g, this.f_96547_, texto, 0, 0, escala.W, escala.H);
    }

    /**
     * Any press goes to the scrollbar grab. This screen adds no other press handling.
     */
    @Override boolean apertou(double mx, double my, int botao) { return pegarBarra(mx, my); }

    /**
     * Only the who and channels parts are flagged as having scrollable groups.
     */
    @Override boolean rolou(double mx, double my, double delta) {
        return rolouNosGrupos(mx, my, delta, tipos[parte] == QUEM, tipos[parte] == CANAIS);
    }

    /**
     * Tab and space are handled here only while no text field has focus. Otherwise they reach the
     * field through the superclass.
     */
    @Override public boolean m_7933_(int tecla, int scan, int mods) {
        EditBox campo = campoFocado();
        if (campo == null) {
            if (tecla == GLFW.GLFW_KEY_TAB) {
                // Bit 1 is the shift modifier, so Shift+Tab goes back. floorMod wraps the ends:
                // going back from 0 with five parts lands on 4.
                irPara(Math.floorMod(parte + ((mods & 1) != 0 ? -1 : 1), partes.length));
                PeleModerna.som();
                return true;
            }
            // Space toggles playback only for users with control permission. Without it, the key
            // falls through to the superclass.
            if (tecla == GLFW.GLFW_KEY_SPACE && canControl) { controle(ControlAction.TOGGLE); return true; }
        }
        return super.m_7933_(tecla, scan, mods);
    }

    @Override void som(String id) { PeleModerna.som(); }
}
