package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaProgram;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Os Ajustes do PC. Coluna lateral com a identidade do PC e as partes (Tela/Som/Quem mexe/Canais),
 *  o conteudo ao lado, o player como mini-janela a direita, e a barra do topo com o Menu.
 *
 *  <p>Toda a mecanica vive nos Ajustes comuns ({@code AjustesEmGrupos}): aqui so se desenha e se
 *  escolhe a geometria.</p>
 *
 *  Controles:
 *  <ul>
 *    <li>Tab/Shift+Tab trocam a parte (fora de um campo de texto).</li>
 *    <li>Esc fecha o menu, se aberto.</li>
 *    <li>Espaco toca/pausa. O Menu na barra do topo leva a Area e a energia.</li>
 *  </ul>
 */
public final class AjustesComputador extends AjustesEmGrupos {

    public AjustesComputador(ScreenBlockEntity be, int permissions, boolean viaRemote,
                             @Nullable Screen parent, boolean escuro) {
        super(be, permissions, viaRemote, parent, 540, 330, escuro, 0, 140, 256, 55, 262);
        // Kept here as well so outra() can build the copy with the same theme.
        this.escuro = escuro;
    }

    /** Copia desta janela, mantendo a parte em que o usuario estava. */
    @Override
    AjustesProprios outra() {
        AjustesComputador copia = new AjustesComputador(be, permissions, viaRemote, parent, escuro);
        // Only the current part is carried over; the copy starts with the menu closed.
        copia.parte = parte;
        return copia;
    }

    // ---------------------------------------------------------------------------------- Layout
    private static final int SX = 8;   // ceu da tela
    private static final int SY = 6;
    private static final int SW = 524;

    private static final int JX = 18;            // janela dos Ajustes
    private static final int JY = 23;
    private static final int JW = 388;
    private static final int JH = 239;

    /** Largura da coluna lateral. */
    private static final int LATERAL = 112;
    private static final int MX = 414;   // mini-player, a direita
    private static final int MY = 23;
    private static final int MW = 110;
    private static final int MVH = 60;   // quadro de video
    private static final int MH = 106;

    // -------------------------------------------------------------------------------- Estado
    private static final String[] PARTES  = {"aj.tela", "aj.som", "aj.quem", "aj.canais"};
    private static final Glifo[] GLIFOS   = {Glifo.MONITOR, Glifo.VOLUME, Glifo.PESSOA, Glifo.TRANSMITIR};
    private static final int[] CORES      = {0xFF3D8BFF, 0xFFFF4F7B, 0xFF34C759, 0xFFFF9F0A};

    private final boolean escuro;
    private int parte;
    private boolean menuAberto;
    private int[] areaDoMenu = {0, 0, 0, 0};

    // ------------------------------------------------------------------------------------ Estrutura

    @Override
    void desenhar(GuiGraphics gui) {
        Font fonte = this.f_96547_;
        comecar();
        m.fundo(gui);
        m.barraDeMenus(gui, fonte, menuAberto, () -> menuAberto = !menuAberto);
        Mesa.negrito(gui, fonte, t("ajustes"), SX + 22, SY + 2, m.barraTexto);

        m.janela(gui, fonte, JX, JY, JW, JH, t("ajustes"));
        m.semaforo(gui, "ja", JX + 5, JY + 3, this::m_7379_, null, null, Component.m_237115_("braberix.pc.aj.voltar"), null);
        lateral(gui, fonte);
        // Titulo da parte atual.
        Mesa.negrito(gui, fonte, t(PARTES[parte]), GX, JY + 19, m.texto);

        switch (parte) {
            case 0 -> parteTela(gui, fonte);
            case 1 -> parteSom(gui, fonte);
            case 2 -> parteQuemMexe(gui, fonte);
            // Part 3 (Canais) falls here, along with any out-of-range value.
            default -> parteCanais(gui, fonte);
        }
        playerPequeno(gui, fonte);
        dock(gui, fonte);

        if (menuAberto) {
            boolean ligado = be.isOn();
            List<Mesa.ItemDeMenu> itens = new ArrayList<>();
            itens.add(new Mesa.ItemDeMenu(t("aj.voltar"), this::m_7379_, true));
            itens.add(new Mesa.ItemDeMenu(t("menu.area"), this::abrirArea, true));
            itens.add(Mesa.ItemDeMenu.fio());
            itens.add(new Mesa.ItemDeMenu(t(ligado ? "menu.desligar" : "menu.ligar"),
                    () -> controle(ControlAction.POWER), canControl));
            // The menu rectangle is refreshed every frame it is drawn. apertou reads it only while
            // menuAberto is true, so the stale value left after closing is harmless.
            areaDoMenu = m.menu(gui, fonte, itens, () -> menuAberto = false);
        }
    }

    /** Coluna lateral: identidade do PC e as partes, cada uma com o seu glifo colorido. */
    private void lateral(GuiGraphics gui, Font fonte) {
        int x = JX;
        int y = JY + 12;
        Mesa.redondo(gui, x, y, LATERAL, 227, 4, m.lateral, false, true);
        // Covers the rounded right corners so the column meets the panel with straight edges.
        gui.m_280509_(x + LATERAL - 4, y, x + LATERAL, JY + JH - 4, m.lateral); // quinas retas contra o painel
        gui.m_280509_(x + LATERAL, y, x + LATERAL + 1, JY + JH, m.fio);

        Mesa.negrito(gui, fonte, Mesa.cortarNegrito(fonte, be.displayName().getString(), LATERAL - 16), x + 8, y + 7, m.texto);
        // An empty owner name is shown as a dash.
        String dono = be.access().ownerName.isEmpty() ? "—" : be.access().ownerName;
        Mesa.glifo(gui, Glifo.PESSOA, x + 8, y + 17, m.fraco);
        Mesa.texto(gui, fonte, Mesa.cortar(fonte, dono, LATERAL - 30), x + 21, y + 18, m.fraco);
        gui.m_280509_(x + 8, y + 31, x + LATERAL - 8, y + 32, m.fio);

        for (int i = 0; i < PARTES.length; i++) {
            int ly = y + 38 + i * 18;
            int qual = i;
            float r = m.zona("parte_" + i, x + 4, ly, x + LATERAL - 4, ly + 17, () -> irPara(qual), null, true);
            if (i == parte) Mesa.redondo(gui, x + 4, ly, LATERAL - 8, 17, 4, m.realce);
            else if (r > 0.01F) Mesa.redondo(gui, x + 4, ly, LATERAL - 8, 17, 4, Draw.alpha(m.escuro ? 0xFFFFFFFF : 0xFF000000, 0.07F * r));
            Mesa.redondo(gui, x + 8, ly + 2, 13, 13, 3, CORES[i]);
            Mesa.glifo(gui, GLIFOS[i], x + 10, ly + 4, 0xFFFFFFFF);
            Mesa.texto(gui, fonte, t(PARTES[i]), x + 26, ly + 5, i == parte ? 0xFFFFFFFF : m.texto);
        }
    }

    private void irPara(int qual) {
        parte = qual;
        // Dropping the field focus when the part changes lets keyboard shortcuts work again at
        // once.
        focar(null);
    }

    /** O player como mini-janela, a direita: quadro de video, titulo e transportes. */
    private void playerPequeno(GuiGraphics gui, Font fonte) {
        m.janela(gui, fonte, MX, JY, MW, MH, t("player"));
        m.semaforo(gui, "jm", MX + 5, JY + 3, null, null, null, null, null);

        int x = MX + 1, y = JY + 12, w = MW - 2, h = MVH;
        gui.m_280509_(x, y, x + w, y + h, 0xFF000000);
        boolean ligado = be.isOn();
        MediaProgram prog = rt.program();
        boolean tem = prog != null && prog.hasMedia();
        // Shows as playing only while the block is on, even if the clock still runs.
        boolean tocando = tem && prog.clock().playing() && ligado;
        ScreenRuntime.Content content = ligado ? rt.content() : null;
        if (content != null) {
            // The image is fitted inside the video frame with its aspect kept. Math.max(1, ...)
            // prevents division by zero when the height is 0. For example, 1920x1080 gives 1.78,
            // so 108 wide needs 60.75 tall, which exceeds 60; the height becomes 60 and the width
            // about 106.7, centred.
            float proporcao = (float) content.width() / Math.max(1, content.height());
            float larguraImg = w, alturaImg = w / proporcao;
            if (alturaImg > h) { alturaImg = h; larguraImg = h * proporcao; }
            // Brightness is clamped to [0.05, 1], so the preview never goes fully black. At 0.5
            // each channel of the tint is 128.
            int brilho = Math.round(255f * Math.max(0.05f, Math.min(1f, draft.brightness)));
            // Swapping the start and end texture coordinates mirrors the image on that axis.
            Draw.texRound(gui, content.texture(), x + (w - larguraImg) / 2f, y + (h - alturaImg) / 2f,
                    larguraImg, alturaImg, 0f,
                    draft.flipX ? 1f : 0f, draft.flipY ? 1f : 0f,
                    draft.flipX ? 0f : 1f, draft.flipY ? 0f : 1f,
                    0xFF000000 | (brilho << 16) | (brilho << 8) | brilho);
        } else {
            Mesa.glifo(gui, ligado ? (tem ? Glifo.MUSICA : Glifo.PLAY) : Glifo.LIGAR, x + w / 2 - 4, y + h / 2 - 4, 0xFF5A5B66);
        }

        String nome = tem ? rt.title() : Component.m_237115_(ligado ? "braberix.player.empty_title" : "braberix.pc.desligado").getString();
        // The title is cut at " — " only when the separator is not at index 0, so a title that
        // starts with it is kept whole.
        int corte = nome.indexOf(" — ");
        Mesa.texto(gui, fonte, Mesa.cortar(fonte, corte > 0 ? nome.substring(0, corte) : nome, w - 10), x + 5, y + h + 5, m.texto);

        // Transportes centralizados no mini-player
        int cx = x + w / 2;
        int by = y + h + 18;
        m.botaoGlifo(gui, "prev", Glifo.ANTERIOR, cx - 26, by, () -> controle(ControlAction.PREV), Component.m_237115_("braberix.gui.prev"), canControl, false, m.texto);
        m.botaoGlifo(gui, "toggle", tocando ? Glifo.PAUSA : Glifo.PLAY, cx - 4, by, () -> controle(ControlAction.TOGGLE), Component.m_237115_(tocando ? "braberix.player.pause" : "braberix.player.play"), canControl, false, m.texto);
        m.botaoGlifo(gui, "next", Glifo.PROXIMO, cx + 18, by, () -> controle(ControlAction.NEXT), Component.m_237115_("braberix.gui.next"), canControl, false, m.texto);
    }

    /** Dock: player, Ajustes (foco), a Area e a energia. */
    private void dock(GuiGraphics gui, Font fonte) {
        boolean ligado = be.isOn();
        List<Mesa.NoDock> itens = new ArrayList<>();
        itens.add(new Mesa.NoDock("player", "player", t("player"), this::m_7379_, true, true));
        // Settings is the screen already open, so its dock entry does nothing.
        itens.add(new Mesa.NoDock("ajustes", "ajustes", t("ajustes"), () -> {}, true, true));
        itens.add(new Mesa.NoDock("area", "area_som", Component.m_237115_("braberix.zone.title").getString(), this::abrirArea, false, true));
        itens.add(new Mesa.NoDock("energia", "energia", Component.m_237115_(ligado ? "braberix.player.power_off" : "braberix.player.power_on").getString(), () -> controle(ControlAction.POWER), false, canControl));
        m.dock(gui, fonte, itens);
    }

    @Override void desenharAviso(GuiGraphics gui, Component aviso, boolean ok, long desde) { m.aviso(gui, this.f_96547_, aviso, ok, desde); }
    @Override void desenharDica(GuiGraphics gui, String texto) { m.dica(gui, this.f_96547_, texto); }

    @Override
    boolean apertou(double mx, double my, int botao) {
        // A click outside the open menu closes it and is consumed. The menu button area is
        // excluded so that click reaches the menu bar's "pera" zone, which toggles the menu itself.
        // Otherwise the menu would close and reopen on the same click.
        if (menuAberto && !dentro(mx, my, areaDoMenu[0], areaDoMenu[1], areaDoMenu[2], areaDoMenu[3])
                && !dentro(mx, my, SX + 2, SY, 24, 18)) {
            menuAberto = false; // clicar fora fecha o menu (nao atravessa a barra)
            return true;
        }
        return pegarBarra(mx, my);
    }

    @Override
    boolean rolou(double mx, double my, double delta) {
        return rolouNosGrupos(mx, my, delta, parte == 2, parte == 3);
    }

    @Override
    public boolean m_7933_(int tecla, int scan, int mods) {
        // Shortcuts apply only while no text field has focus, so Tab, space and Esc typed into a
        // field reach the field instead.
        EditBox campo = campoFocado();
        if (campo == null) {
            if (tecla == GLFW.GLFW_KEY_ESCAPE && menuAberto) { menuAberto = false; return true; } // Esc fecha o menu primeiro
            // Shift is bit 1 of the modifiers and reverses the direction. floorMod wraps both
            // ways, so Shift+Tab from Tela (0) goes to Canais (3), and Tab from Canais goes back
            // to Tela.
            if (tecla == GLFW.GLFW_KEY_TAB) { irPara(Math.floorMod(parte + ((mods & 1) != 0 ? -1 : 1), PARTES.length)); Mesa.somTecla(); return true; } // Tab troca a parte
            if (tecla == GLFW.GLFW_KEY_SPACE && canControl) { controle(ControlAction.TOGGLE); return true; } // espaco toca/pausa
        }
        return super.m_7933_(tecla, scan, mods);
    }

    @Override void som(String zona) { Mesa.somMouse(); }
    @Override void digitou() { Mesa.somTecla(); }
}
