/*
 * Shows the contents of the pendrive in the screen's controller as a desktop-style file window
 * drawn in a fixed 540×330 reference space that Escala maps to the real window, and sends
 * C2STapeOp or C2SControl packets for each action. Each frame, the render method draws the side
 * column, the command bar, the paged grid, the now-playing strip and the dock in that order, and
 * registers clickable zones along the way. The click and scroll handlers read those same zones and
 * the shared page field. The tick method hands control back to PlayerScreen as soon as the
 * pendrive or its on-screen USB mode goes away.
 */
package dev.braberix.client.gui.player;

import com.mojang.math.Axis;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * USB no <b>monitor</b>, no jeito de um computador: uma janela de arquivos com a coluna do
 * pendrive à esquerda, a grade de arquivos paginada, a faixa do que está tocando agora, o menu
 * da barra de cima e o dock.
 */
public class UsbComputador extends CbScreen {

    // --- medidas na referência de 540×330 ------------------------------------------------------

    private static final int SX = 8, SY = 6, SW = 524;             // tela
    private static final int JX = 18, JY = 23, JW = 504, JH = 239; // janela de modal

    private static final int LATERAL = 112;                        // coluna esquerda
    private static final int GX = 140, GW = 372;                   // grade à direita

    /**
     * Grid geometry: cells are CW wide, with a TH-high thumbnail and text below it, for a CH-high
     * row, spaced VAO apart.
     */
    private static final int COLS = 4, VAO = 8, CW = 87, TH = 48, CH = 70;
    private static final int GRADE_Y = 60;
    private static final int MINI_Y = 231;
    /**
     * Rows per page that fit between GRADE_Y and the mini player: (231 - 4 - 60) / (70 + 8) = 167
     * / 78 = 2, so a page holds COLS * LINS = 8 files.
     */
    private static final int LINS = Math.max(1, (MINI_Y - 4 - GRADE_Y) / (CH + VAO));

    private final ScreenBlockEntity be;
    /**
     * Bit 1 of permissions enables playback controls (canControl) and bit 2 enables eject and
     * shuffle (canEdit); for example, 3 grants both and 2 grants only editing.
     */
    private final int permissions;
    private final boolean viaRemote, canControl, canEdit;
    private final Escala escala = new Escala(540, 330);

    private final Mesa m;
    /**
     * Thumbnails fetched for the grid and the strip; they are released when the screen is removed.
     */
    private final Covers covers = new Covers();
    /**
     * Zero-based grid page, shared by the command bar arrows, the grid and scrolling, and clamped
     * by botoes every frame.
     */
    private int page;
    private boolean menuAberto;
    /**
     * Bounds of the open menu as returned by m.menu, read by the click handler as x0, y0, x1, y1.
     */
    private int[] areaDoMenu = {0, 0, 0, 0};
    /**
     * Zone id under the mouse, and the moment it became that id, used for the tooltip delay.
     */
    private String dicaDe = "";
    private long dicaDesde;

    public UsbComputador(ScreenBlockEntity be, int permissions, boolean viaRemote) {
        super(Component.m_237115_("braberix.usb.title"));
        this.be = be;
        this.permissions = permissions;
        this.viaRemote = viaRemote;
        this.canControl = (permissions & 1) != 0;
        this.canEdit = (permissions & 2) != 0;
        // Mesa receives whether the controller's type is MONITOR_PRETO; its escuro flag picks the
        // colour variants used below.
        this.m = new Mesa(this, ctl().type() == ScreenType.MONITOR_PRETO);
    }

    /**
     * Every network call and state read goes through the controller when the block has one, so a
     * multi-block screen acts as a single unit.
     */
    private ScreenBlockEntity ctl() {
        return be.controller() != null ? be.controller() : be;
    }

    private @Nullable MediaProgram lista() {
        return ctl().tapeProgram();
    }

    /**
     * Looks up a translation under the braberix.pc. prefix and formats it with the given arguments
     * into a plain string.
     */
    private static String t(String chave, Object... a) {
        return Component.m_237110_("braberix.pc." + chave, a).getString();
    }

    // =============================================================================================
    // Ciclo de vida
    // =============================================================================================

    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        escala.medir(f_96543_, f_96544_);
    }

    public void m_86600_() {
        // Covers are ticked before the exit check, so pending thumbnails keep advancing on every
        // tick, including the one that leaves.
        covers.tick();
        // o pendrive saiu/sumiu no meio da mesa → de volta ao player (ele decide o estado)
        if (be.m_58901_() || !ctl().hasPendrive() || !ctl().usbNaTela()) {
            // PlayerScreen is given the same permissions and remote flag so that it reopens with
            // identical rights; when m_58901_ is true, null is passed instead.
            f_96541_.m_91152_(be.m_58901_() ? null : new PlayerScreen(be, permissions, viaRemote));
        }
    }

    @Override
    public void m_7861_() {
        // Releases thumbnail textures before the superclass teardown.
        covers.releaseAll();
        super.m_7861_();
    }

    // =============================================================================================
    // Rede
    // =============================================================================================

    private void usb(int op, int value) {
        // The server finds the tape by the controller's position, so a click on any block of the
        // screen reaches the same device.
        CBNetwork.sendToServer(new C2STapeOp(ctl().m_58899_(), op, value));
    }

    private void controle(ControlAction a, long value) {
        CBNetwork.sendToServer(new C2SControl(ctl().m_58899_(), a, value));
    }

    private void abrirPlayer() {
        f_96541_.m_91152_(new PlayerScreen(be, permissions, viaRemote));
    }

    /**
     * Returns the index of the playing file, or -1 when there is no program, no media, the USB
     * menu is showing, or the stored index falls outside the list, so callers can compare it with
     * grid indices without further checks.
     */
    private int tocandoIndex(@Nullable MediaProgram p) {
        if (p == null || !p.hasMedia() || ctl().usbMenu()) {
            return -1;
        }
        int i = p.index();
        return i >= 0 && i < p.size() ? i : -1;
    }

    // =============================================================================================
    // Render
    // =============================================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Mouse coordinates are converted to the reference space and floored before any zone is
        // registered, so hover tests and zones use the same units.
        beginFrame((int) Math.floor(escala.x(mx)), (int) Math.floor(escala.y(my)));
        m_280273_(g);
        // Everything after this push is drawn scaled, and the matching pop at the end of the
        // method restores the pose.
        g.m_280168_().m_85836_();
        escala.aplicar(g);

        Font f = this.f_96547_;
        MediaProgram p = lista();
        List<MediaItem> itens = p == null ? List.of() : p.items();
        int atual = tocandoIndex(p);
        String nome = UsbMenu.nameOf(ctl());

        m.fundo(g);
        m.barraDeMenus(g, f, menuAberto, () -> menuAberto = !menuAberto);
        Mesa.negrito(g, f, t("pen.arquivos"), SX + 22, SY + 2, m.barraTexto);

        // --- a janela do modal ------------------------------------------------------------------
        m.janela(g, f, JX, JY, JW, JH, t("pen.titulo", nome));
        m.semaforo(g, "j", JX + 5, JY + 3, this::abrirPlayer, null, null,
                Component.m_237115_("braberix.pc.aj.voltar"), null);

        lateral(g, f, nome, itens.size());
        // botoes must run before grade because it clamps page against the current file count;
        // otherwise, after files shrink, grade could start past the end of the list.
        botoes(g, f, p, itens);
        grade(g, f, itens, atual);
        tocando(g, f, p, atual);
        dock(g, f);

        // --- menu + dica (por último, para ficar em cima) ---------------------------------------
        if (menuAberto) {
            boolean ligado = ctl().isOn();
            List<Mesa.ItemDeMenu> menu = new ArrayList<>();
            menu.add(new Mesa.ItemDeMenu(t("aj.voltar"), this::abrirPlayer, true));
            menu.add(new Mesa.ItemDeMenu(Component.m_237115_("braberix.usb.eject").getString(),
                    () -> CBNetwork.sendToServer(new C2STapeOp(ctl().m_58899_())), canEdit));
            menu.add(Mesa.ItemDeMenu.fio());
            menu.add(new Mesa.ItemDeMenu(t(ligado ? "menu.desligar" : "menu.ligar"),
                    () -> controle(ControlAction.POWER, 0), canControl));
            areaDoMenu = m.menu(g, f, menu, () -> menuAberto = false);
        }

        Zone z = zoneAt(mouseX, mouseY);
        String id = z == null ? "" : z.id();
        long agora = System.currentTimeMillis();
        // A change of hovered zone restarts the timer, so a tooltip only shows after the mouse has
        // rested 450 ms on the same zone.
        if (!id.equals(dicaDe)) {
            dicaDe = id;
            dicaDesde = agora;
        }
        if (z != null && z.tip() != null && agora - dicaDesde >= 450) {
            m.dica(g, f, z.tip().getString());
        }
        g.m_280168_().m_85849_();
    }

    // --- coluna esquerda: o pendrive ----------------------------------------------------------

    private void lateral(GuiGraphics g, Font f, String nome, int quantos) {
        int x = JX, y = JY + 12;
        // The rounded panel is squared off on its right edge by a plain fill, and a one-unit
        // divider is drawn just beyond it.
        Mesa.redondo(g, x, y, LATERAL, JH - 12, 4, m.lateral, false, true);
        g.m_280509_(x + LATERAL - 4, y, x + LATERAL, JY + JH - 4, m.lateral);   // encosta a lista
        g.m_280509_(x + LATERAL, y, x + LATERAL + 1, JY + JH, m.fio);           // à divisa
        Mesa.texto(g, f, t("pen.aparelhos"), x + 8, y + 7, m.fraco);
        Mesa.redondo(g, x + 4, y + 18, LATERAL - 8, 17, 4, m.realce);
        Mesa.glifo(g, Glifo.USB, x + 9, y + 22, -1);
        // The pendrive name is cut to LATERAL - 46 units, which leaves room for the USB glyph on
        // the left and the eject button on the right.
        Mesa.texto(g, f, Mesa.cortar(f, nome, LATERAL - 46), x + 22, y + 23, -1);
        m.botaoGlifo(g, "ejetar", Glifo.EJETAR, x + LATERAL - 19, y + 22,
                () -> CBNetwork.sendToServer(new C2STapeOp(ctl().m_58899_())),
                Component.m_237115_("braberix.usb.eject"), canEdit, false, -1);

        // a pecinha, leve, dançando
        float tt = (System.currentTimeMillis() % 6000L) / 6000.0F * (float) (Math.PI * 2);
        Mesa.disco(g, x + LATERAL / 2, y + 92, 15, Draw.alpha(m.realce, 0.14F));
        g.m_280168_().m_85836_();
        // The pivot is moved to the centre of the halo disc and pushed forward in depth, then
        // scaled 3.6 times and pulled back by 150, and the tape is drawn offset by -8 on both axes
        // so that it turns around its own middle.
        g.m_280168_().m_252880_(x + LATERAL / 2f, y + 92, 120);
        g.m_280168_().m_252781_(Axis.f_252436_.m_252977_((float) Math.sin(tt) * 18));
        g.m_280168_().m_252781_(Axis.f_252529_.m_252977_((float) Math.cos(tt) * 6));
        g.m_280168_().m_85841_(3.6F, 3.6F, 3.6F);
        g.m_280168_().m_252880_(0, 0, -150);
        g.m_280480_(ctl().tape(), -8, -8);
        g.m_280168_().m_85849_();

        // Exactly one file uses the singular key; zero and any larger count use the counting key.
        Mesa.centro(g, f, Component.m_237110_(quantos == 1 ? "braberix.pendrive.one" : "braberix.pendrive.count", quantos).getString(),
                x + LATERAL / 2, y + 128, m.fraco);

        int ly = JY + JH - 36;
        // The hint text is wrapped to the column width minus margins, and each wrapped line moves
        // down 10 units from 36 above the window's bottom edge.
        for (FormattedCharSequence linha : f.m_92923_(Component.m_237113_(t("pen.encher")), LATERAL - 16)) {
            g.m_280649_(f, linha, x + 8, ly, m.apagado, false);
            ly += 10;
        }
    }

    // --- barra de comandos da mesa --------------------------------------------------------------

    private void botoes(GuiGraphics g, Font f, @Nullable MediaProgram p, List<MediaItem> itens) {
        int y = JY + 18, x = GX;

        String tudo = Component.m_237115_("braberix.usb.play_all").getString();
        int w = f.m_92895_(tudo) + 16;
        // Sends the same op and value as clicking the first file in the grid.
        m.botao(g, f, "tocar_tudo", x, y, w, tudo, 1, () -> usb(C2STapeOp.USB_PLAY, 0), null, canControl && !itens.isEmpty());
        x += w + 5;

        String continuar = UsbMenu.resumeLabel(ctl(), p);
        // The resume button appears only when UsbMenu gives a label, cut to 130 units, and it
        // pushes the shuffle toggle further right.
        if (continuar != null) {
            String c = Mesa.cortar(f, continuar, 130);
            w = f.m_92895_(c) + 14;
            m.botao(g, f, "continuar", x, y, w, c, 0, () -> usb(C2STapeOp.USB_RESUME, 0), null, canControl);
            x += w + 5;
        }

        // aleatório: um botãozinho de ligar/desligar
        boolean mistura = p != null && p.shuffle();
        String ale = Component.m_237115_("braberix.usb.shuffle").getString();
        w = f.m_92895_(ale) + 26;
        // m.zona registers the click zone and returns a hover factor from 0 to 1; the background
        // mixes up to 10% highlight into the button colour at full hover.
        float a = m.zona("aleatorio", x, y, x + w, y + 12, () -> controle(ControlAction.SHUFFLE, 0), null, canEdit && !itens.isEmpty());
        Mesa.caixa(g, x, y, w, 12, 3,
                mistura ? Draw.alpha(m.realce, 0.2F) : Draw.mix(m.botao, m.realce, 0.10F * a),
                mistura ? m.realce : m.campoBorda);
        Mesa.glifo(g, Glifo.ALEATORIO, x + 5, y + 2, mistura ? m.realce : (canEdit ? m.texto : m.apagado));
        Mesa.texto(g, f, ale, x + 18, y + 2, mistura ? m.realce : (canEdit && !itens.isEmpty() ? m.texto : m.apagado));

        // páginas à direita
        int por = COLS * LINS, paginas = Math.max(1, (itens.size() + por - 1) / por);
        page = Mth.m_14045_(page, 0, paginas - 1);
        if (paginas > 1) {
            // Arrows and the page label are anchored to the screen's right edge: next at 502,
            // previous at 488, and the label right-aligned at 482.
            int rx = SX + SW - 20;
            m.botaoGlifo(g, "pag_mais", Glifo.SEGUIR, rx - 10, y + 2, () -> page = Math.min(paginas - 1, page + 1),
                    Component.m_237115_("braberix.usb.next_page"), page < paginas - 1, false, m.texto);
            m.botaoGlifo(g, "pag_menos", Glifo.VOLTAR, rx - 24, y + 2, () -> page = Math.max(0, page - 1),
                    Component.m_237115_("braberix.usb.prev_page"), page > 0, false, m.texto);
            Mesa.direita(g, f, Component.m_237110_("braberix.usb.page", page + 1, paginas).getString(), rx - 30, y + 2, m.fraco);
        }
    }

    // --- a grade de arquivos (4 por linha) ----------------------------------------------------

    private void grade(GuiGraphics g, Font f, List<MediaItem> itens, int atual) {
        if (itens.isEmpty()) {
            Mesa.centro(g, f, Component.m_237115_("braberix.usb.empty").getString(),
                    GX + GW / 2, (GRADE_Y + MINI_Y) / 2 - 4, m.fraco);
            return;
        }
        int por = COLS * LINS;
        // Iterates over absolute list indices for the current page; for example, page 1 with 8 per
        // page covers indices 8 to 15, cut short at the list size.
        for (int i = page * por; i < Math.min(itens.size(), (page + 1) * por); i++) {
            MediaItem it = itens.get(i);
            // The column can use i % COLS directly because a page always holds a multiple of COLS
            // files; for example, i = 9 on page 1 lands at cx = 140 + 1 * 95 = 235 and cy = 60 +
            // (1 / 4) * 78 = 60.
            int cx = GX + (i % COLS) * (CW + VAO), cy = GRADE_Y + ((i - page * por) / COLS) * (CH + VAO);
            // Hover is tracked only with control rights, so without them the cells never light up.
            boolean em = canControl && mouseX >= cx - 2 && mouseX < cx + CW + 2 && mouseY >= cy - 2 && mouseY < cy + CH;
            float a = hover("item_" + i).to(em ? 1 : 0);
            if (i == atual) {
                Mesa.redondo(g, cx - 3, cy - 3, CW + 6, TH + 26, 3, Draw.alpha(m.realce, m.escuro ? .3F : .16F));
            } else if (a > 0.01F) {
                Mesa.redondo(g, cx - 3, cy - 3, CW + 6, TH + 26, 3, Draw.alpha(m.escuro ? -1 : 0xFF000000, .07F * a));
            }

            String tipo = UsbScreen.tipo(it);
            // Grid cells request 160-size thumbnails and the strip requests 64-size ones; until an
            // entry is READY, a flat box with a type glyph stands in.
            ImageCache.Entry e = covers.get(Covers.thumbOf(it), 160);
            if (e != null && e.status() == ImageCache.Status.READY) {
                float[] uv = Draw.coverUv(e.width(), e.height(), CW, TH);
                Draw.texRound(g, e.texture(), cx, cy, CW, TH, 0, uv[0], uv[1], uv[2], uv[3], -1);
            } else {
                g.m_280509_(cx, cy, cx + CW, cy + TH, m.escuro ? 0xFF1A1B20 : 0xFFD9DAE0);
                Mesa.glifo(g, "imagem".equals(tipo) ? Glifo.FOTO : ("música".equals(tipo) ? Glifo.MUSICA : Glifo.PLAY),
                        cx + CW / 2 - 4, cy + TH / 2 - 4, m.fraco);
            }
            if (i == atual) {
                g.m_280509_(cx, cy, cx + 17, cy + 13, 0xB0000000);
                for (int b = 0; b < 3; b++) {
                    // Three equaliser bars 150 ms per radian apart in phase, each with a height
                    // from 3 to 9 that grows upward from cy + 11.
                    int alto = 3 + (int) Math.round(3 + 3 * Math.sin(System.currentTimeMillis() / 150.0 + b * 1.9));
                    g.m_280509_(cx + 4 + b * 4, cy + 11 - alto, cx + 6 + b * 4, cy + 11, 0xFFFFFFFF);
                }
            }
            // A duration badge is shown only when the file carries a positive length hint.
            String dur = it.hintMs() > 0 ? UsbMenu.time(it.hintMs()) : "";
            if (!dur.isEmpty()) {
                g.m_280509_(cx + CW - f.m_92895_(dur) - 5, cy + TH - 11, cx + CW - 1, cy + TH - 1, 0xD9000000);
                Mesa.direita(g, f, dur, cx + CW - 3, cy + TH - 10, -1);
            }
            Mesa.texto(g, f, Mesa.cortar(f, UsbMenu.titleOf(it), CW), cx, cy + TH + 3, i == atual ? m.realce : m.texto);
            Mesa.texto(g, f, Component.m_237115_("braberix.usb.kind_" + ("imagem".equals(tipo) ? "image" : ("música".equals(tipo) ? "music" : "video"))).getString(), cx, cy + TH + 12, m.fraco);

            // The index is copied into a final local for the lambda; it is the absolute list
            // index, which USB_PLAY receives as its value.
            final int qual = i;
            zone("item_" + i, cx - 2, cy - 2, CW + 4, TH + 24,
                    () -> usb(C2STapeOp.USB_PLAY, qual), null, canControl);
        }
    }

    // --- a faixa de baixo: o que está tocando agora --------------------------------------------

    private void tocando(GuiGraphics g, Font f, @Nullable MediaProgram p, int atual) {
        int x = GX, y = MINI_Y, w = GW;
        Mesa.caixa(g, x, y, w, 26, 4, m.grupo, m.fio);
        // Without a valid playing index the strip shows only a prompt, and neither transport
        // buttons nor a seek zone are registered.
        if (p == null || atual < 0) {
            Mesa.centro(g, f, Component.m_237115_("braberix.usb.pick").getString(), x + w / 2, y + 9, m.fraco);
            return;
        }
        MediaItem it = p.items().get(atual);
        ImageCache.Entry e = covers.get(Covers.thumbOf(it), 64);
        if (e != null && e.status() == ImageCache.Status.READY) {
            float[] uv = Draw.coverUv(e.width(), e.height(), 32, 18);
            Draw.texRound(g, e.texture(), x + 4, y + 4, 32, 18, 0, uv[0], uv[1], uv[2], uv[3], -1);
        } else {
            Mesa.redondo(g, x + 4, y + 4, 32, 18, 2, m.realce);
            Mesa.glifo(g, Glifo.PLAY, x + 16, y + 9, -1);
        }
        ScreenRuntime rt = MediaManager.runtime(ctl());
        // Negative runtime positions are shown as zero, and the total is appended only when the
        // program reports a positive duration.
        long pos = Math.max(0, rt.positionMs(ClientClock.serverNow()));
        long dur = p.effectiveDuration();
        Mesa.texto(g, f, Mesa.cortar(f, UsbMenu.titleOf(it), 120), x + 41, y + 4, m.texto);
        Mesa.texto(g, f, UsbMenu.time(pos) + (dur > 0 ? " / " + UsbMenu.time(dur) : ""), x + 41, y + 14, m.fraco);

        // Pause is offered only while the clock runs and the device is powered; otherwise the
        // middle button shows play, and both send TOGGLE.
        boolean tocando = p.clock().playing() && ctl().isOn();
        int cx = x + 190;
        m.botaoGlifo(g, "m_volta", Glifo.ANTERIOR, cx - 22, y + 9, () -> controle(ControlAction.PREV, 0),
                Component.m_237115_("braberix.gui.prev"), canControl, false, m.texto);
        m.botaoGlifo(g, "m_toca", tocando ? Glifo.PAUSA : Glifo.PLAY, cx - 4, y + 9,
                () -> controle(ControlAction.TOGGLE, 0), null, canControl, false, m.texto);
        m.botaoGlifo(g, "m_vai", Glifo.PROXIMO, cx + 14, y + 9, () -> controle(ControlAction.NEXT, 0),
                Component.m_237115_("braberix.gui.next"), canControl, false, m.texto);

        // The seek bar runs from x + 224 to x + w - 12, which is 364 to 500 in reference units, so
        // it is 136 wide.
        int bx0 = cx + 34, bx1 = x + w - 12;
        if (dur > 0) {
            float parte = Mth.m_14036_((float) pos / dur, 0, 1);
            boolean em = mouseX >= bx0 - 4 && mouseX < bx1 + 4 && mouseY >= y + 6 && mouseY < y + 20;
            m.barrinha(g, bx0, y + 13, bx1 - bx0, parte, canControl, em);
            zone("tempo", bx0 - 4, y + 6, (bx1 - bx0) + 8, 14,
                    () -> controle(ControlAction.SEEK, (long) (Mesa.parteNaBarrinha(mouseX, bx0, bx1 - bx0) * dur)),
                    null, canControl);
        }
    }

    // --- o dock -------------------------------------------------------------------------------

    private void dock(GuiGraphics g, Font f) {
        boolean ligado = ctl().isOn();
        List<Mesa.NoDock> itens = new ArrayList<>();
        itens.add(new Mesa.NoDock("player", "player", t("player"), this::abrirPlayer, false, true));
        // The pendrive entry has an empty action because this window is already what it opens.
        itens.add(new Mesa.NoDock("pendrive", "pendrive", UsbMenu.nameOf(ctl()), () -> { }, true, true));
        itens.add(new Mesa.NoDock("energia", "energia",
                Component.m_237115_(ligado ? "braberix.player.power_off" : "braberix.player.power_on").getString(),
                () -> controle(ControlAction.POWER, 0), false, canControl));
        m.dock(g, f, itens);
    }

    // =============================================================================================
    // Input
    // =============================================================================================

    @Override
    public boolean m_6375_(double mxTela, double myTela, int button) {
        // Clicks are tested in reference units; any click outside 540×330 calls m_7379_ and is
        // consumed.
        double mx = escala.x(mxTela), my = escala.y(myTela);
        if (mx < 0 || mx >= 540.0 || my < 0 || my >= 330.0) {
            m_7379_();
            return true;
        }
        if (menuAberto) {
            // While the menu is open, only clicks inside its stored bounds or on the small
            // top-left strip of the menu bar reach a zone; any other click just closes the menu.
            if ((mx >= areaDoMenu[0] && mx < areaDoMenu[2] && my >= areaDoMenu[1] && my < areaDoMenu[3])
                    || (mx >= SX + 2 && mx < SX + 16 && my >= SY && my < SY + 12)) {
                Zone z = zoneAt(mx, my);
                // Only the left button runs actions, and disabled zones stay silent; every click
                // is still reported as handled.
                if (button == 0 && z != null && z.enabled()) {
                    Mesa.somMouse();
                    z.action().run();
                }
            } else {
                menuAberto = false;
            }
            return true;
        }
        Zone z = zoneAt(mx, my);
        if (button == 0 && z != null && z.enabled()) {
            Mesa.somMouse();
            z.action().run();
        }
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        MediaProgram p = lista();
        int por = COLS * LINS;
        int paginas = Math.max(1, ((p == null ? 0 : p.size()) + por - 1) / por);
        // Scrolling down (negative delta) moves to the next page and scrolling up to the previous
        // one, clamped with the same page count formula as botoes.
        page = Mth.m_14045_(page + (delta < 0 ? 1 : -1), 0, paginas - 1);
        return true;
    }
}
