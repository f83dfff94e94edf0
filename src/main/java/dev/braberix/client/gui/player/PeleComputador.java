/*
 * Draws the "computer" skin of the player screen on a fixed 540 by 330 canvas: a top menu bar, a
 * video window with its own transport controls, a library window whose list and search field are
 * placed by layout(), and a dock. desenhar runs every frame, reads playback state from the runtime
 * and registers zones with their actions as it draws; porCima then paints overlays such as the
 * import card, the open menu, toasts and hover tips. The drawing pass saves geometry in fields:
 * the time-bar ends, the volume-bar ends and the menu rectangle. The mouse handlers read those
 * fields later, so input hit-testing matches the last frame drawn. A fullscreen flag replaces the
 * whole layout with just the video, and its controls hide after 2.6 s without mouse movement.
 */
package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.library.Recommendations;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A pele do COMPUTADOR: barra de menus no topo, janela de vídeo à esquerda com semáforo
 * próprio, janela da biblioteca à direita e o dock embaixo. Tem tela cheia própria.
 */
final class PeleComputador extends Pele {

    /** Retângulo do vídeo em tela cheia. */
    private static final int SX = 8, SY = 6, SW = 524, SH = 295;

    // Janela do vídeo:
    private static final int PX = 16, PY = 23, PW = 330, PH = 239;
    /**
     * The video sits 1 px inside the window and 12 px below its top edge, leaving room for the
     * title strip. 12 + 185 = 197, which is exactly the CY offset, so the controls begin where the
     * picture ends.
     */
    private static final int VX = PX + 1, VY = PY + 12, VW = 328, VH = 185;
    /**
     * CY = 23 + 197 = 220, which equals VY + VH.
     */
    private static final int CY = PY + 197;                    // controles abaixo do vídeo
    // Janela da biblioteca:
    private static final int BX = PX + PW + 8, BY = PY, BW = 170, BH = PH;
    /**
     * ABAS_Y = 56 puts the tab rail just below the search box, which spans y 39 to 52.
     */
    private static final int ABAS_Y = PY + 33;
    /**
     * LINHAS_FIM = 23 + 239 - 4 = 258, so the list gets 258 - 56 = 202 px of height in layout().
     */
    private static final int LINHAS_FIM = PY + BH - 4;

    final Mesa m;

    /**
     * telaCheia is set by the menu, the window's traffic-light button, a double click and F/F11.
     * Esc and digitou() clear it. arrastandoVolume lasts from a press on the volume bar until
     * mouseReleased.
     */
    private boolean telaCheia, menuAberto, arrastandoVolume;
    /**
     * All are System.currentTimeMillis() stamps. ultimoQuadro == 0 marks "no frame yet".
     * cliqueNoVideoEm is reset to 0 after a double click so that a third quick click starts a new
     * pair instead of toggling again.
     */
    private long ultimoQuadro, mouseMexeuEm, volumeEm, cliqueNoVideoEm;
    /**
     * Starting at -1 makes the first frame count as movement, so fullscreen controls appear for
     * 2.6 s right away.
     */
    private int mouseAntesX = -1, mouseAntesY = -1;
    /**
     * Rectangle (x0, y0, x1, y1) returned by the last menu draw in porCima. mouseClicked uses it
     * to tell clicks inside the open menu from clicks outside it.
     */
    private int[] areaDoMenu = new int[4];
    /**
     * Placeholders until controles() first runs and overwrites them with the real bar ends.
     * parteDoTempo, mouseClicked and mouseScrolled all read these values.
     */
    private int tempoX0 = 100, tempoX1 = 200, volX0, volX1, volY;

    /**
     * Overwritten by the runtime's spectrum() each frame that has audio data.
     */
    private final float[] faixas = new float[16];      // espectro vivo
    /**
     * Eased copy of faixas. It keeps its values between frames so the bars move smoothly.
     */
    private final float[] faixasVistas = new float[16]; // espectro suavizado na tela
    /**
     * Id of the zone under the mouse and when the mouse first reached it. porCima uses the pair to
     * delay tooltips.
     */
    private String dicaDe = "";
    private long dicaDesde;

    /**
     * The 540 and 330 go to the superclass and come back as W and H in layout().
     */
    PeleComputador(PlayerScreen s, boolean escuro) {
        super(s, 540, 330);
        m = new Mesa(s, escuro);
    }

    @Override
    void layout() {
        // The skin owns the whole canvas: origin at 0,0 and full width and height.
        s.left = 0;
        s.top = 0;
        s.W = W;
        s.H = H;
        // Lista no painel da biblioteca, a partir das abas:
        s.listX = BX + 6;
        // The list starts at the tab rail. abas() draws the rail and returns y + 15 so the rows
        // begin below it.
        s.listY = ABAS_Y;
        s.listW = BW - 16;
        s.listH = LINHAS_FIM - ABAS_Y;
        // barY is set 16 px below the library window top, inside its title area.
        s.barY = BY + 16;
        // Campo de busca no topo da biblioteca:
        campoX = 374; campoY = 42; campoW = 97;
    }

    @Override
    int corDoCampo() {
        return m.texto;
    }

    @Override
    boolean noCampo(double mx, double my) {
        // In fullscreen the field is not drawn, so it must not capture clicks either.
        return !telaCheia && dentro(mx, my, 360, 39, 471, 52);
    }

    @Override
    boolean listaVisivel() {
        // The list is hidden in fullscreen.
        return !telaCheia;
    }

    @Override
    float parteDoTempo(double mx) {
        // Maps a mouse x to a 0..1 fraction along the time bar as it was last drawn. For example,
        // with tempoX0 = 60 and tempoX1 = 260, x = 110 is about 0.25.
        return Mesa.parteNaBarrinha(mx, tempoX0, tempoX1 - tempoX0);
    }

    private static String t(String chave, Object... args) {
        // Prefixes every key with "braberix.pc.", so t("player") looks up "braberix.pc.player".
        return Component.m_237110_("braberix.pc." + chave, args).getString();
    }

    @Override
    void desenhar(GuiGraphics g) {
        Font font = font();
        long agora = System.currentTimeMillis();
        // Frame time in seconds, 0 on the first frame and capped at 0.1 s. After a 2 s stall the
        // spectrum easing therefore advances by only 0.1 s instead of snapping to its target.
        float dt = ultimoQuadro == 0 ? 0f : Math.min(0.100f, (agora - ultimoQuadro) / 1000f);
        ultimoQuadro = agora;
        // Any change in mouse position refreshes the "mouse moved" stamp that controls fullscreen
        // controls, the video hover button and the volume-bar hit test.
        if (s.mouseX != mouseAntesX || s.mouseY != mouseAntesY) {
            mouseMexeuEm = agora;
        }
        mouseAntesX = s.mouseX;
        mouseAntesY = s.mouseY;
        m.fundo(g);
        MediaItem cur = s.currentItem();
        boolean ctl = s.canControlPlayback();

        // Tela cheia: só o vídeo; os controles aparecem com o mouse mexendo ou fora do play.
        if (telaCheia) {
            video(g, font, SX, SY, SW, SH, true, cur, dt, agora);
            // Fullscreen controls stay visible for 2.6 s after movement, and also while paused or
            // stopped, during a seek drag, or while the volume is being dragged, so a drag never
            // loses its bar.
            boolean mostra = agora - mouseMexeuEm < 2600L || !s.playing() || s.dragSeek || arrastandoVolume;
            if (mostra) {
                // Dark gradient band from y 239 to 301 behind the controls, which start at 257.
                g.m_280024_(SX, 239, SX + SW, 301, 0, 0xE6000000);
                controles(g, font, SX + 12, 257, SW - 24, true, cur, ctl);
                Mesa.redondo(g, SX + 6, SY + 6, 15, 15, 4, 0x99000000);
                // The exit-fullscreen button sits on a translucent rounded square in the top-left
                // corner.
                m.botaoGlifo(g, "cheia_sair", Glifo.SAIR_TELA_CHEIA, SX + 9, SY + 9, () -> telaCheia = false,
                        Component.m_237115_("braberix.pc.sair_cheia"), true, false, 0xFFFFFFFF);
            }
            // Fullscreen draws nothing else: no menu bar, no library and no dock.
            return;
        }

        barraDeMenus(g, font);

        m.janela(g, font, PX, PY, PW, PH, t("player"));
        // Semáforo da janela do vídeo: fechar e tela cheia.
        m.semaforo(g, "jp", PX + 5, PY + 3, s::m_7379_, null,
                () -> telaCheia = true,
                Component.m_237115_("braberix.gui.close"), Component.m_237115_("braberix.pc.cheia"));

        video(g, font, VX, VY, VW, VH, false, cur, dt, agora);
        controles(g, font, VX, CY, VW, false, cur, ctl);

        m.janela(g, font, BX, BY, BW, BH, t("biblioteca"));
        // Every action is null, so the library window's traffic lights are only decoration.
        m.semaforo(g, "jb", BX + 5, BY + 3, null, null, null, null, null);
        busca(g, font, agora);

        dock(g, font);
    }

    /** Barra de menus: menus à esquerda, o nome do player (renomeável) e, à direita, mudo
     *  mais o canal ou o pendrive inserido. */
    private void barraDeMenus(GuiGraphics g, Font font) {
        // The menu bar returns the x where its right-hand content ends. The mute, channel and
        // pendrive items are laid out leftward from that value.
        int fim = m.barraDeMenus(g, font, menuAberto, () -> menuAberto = !menuAberto);
        int y = 8;
        // While renaming, the name field is moved into a 120 px box at the left of the bar in
        // place of the bold name.
        if (s.renaming && s.nameField != null) {
            m.campo(g, 27, 6, 120, 12, true);
            s.nameField.m_252865_(31); s.nameField.m_253211_(y); s.nameField.m_93674_(112);
            campoDeTexto(g, s.nameField, 31, y, 112, "", m.texto, m.apagado);
        } else {
            // The name is cut to 150 px in bold before its width is measured, so the rename
            // highlight fits the drawn text.
            String nome = Mesa.cortarNegrito(font, s.be.displayName().getString(), 150);
            int nw = Mesa.larguraNegrito(font, nome);
            // The rename zone exists only when editing is allowed. Its return value is a hover
            // amount (0..1) that fades the highlight in; without edit permission it stays 0 and no
            // highlight is drawn.
            float a = s.canEdit ? m.zona("rename", 27, 6, 33 + nw, 18,
                    s::startRename, Component.m_237115_("braberix.player.rename"), true) : 0f;
            if (a > 0.01f) {
                Mesa.redondo(g, 27, 7, nw + 6, 10, 2, Draw.alpha(m.realce, 0.22f * a));
            }
            Mesa.negrito(g, font, nome, 30, y, m.barraTexto);
        }

        // The mute glyph also shows when the volume is 0, not only when the device is muted.
        boolean mudo = s.deviceMuted() || s.volume() == 0;
        // x walks leftward: the mute button, then an 8 px gap, then the source-specific items.
        int x = fim - 9;
        m.botaoGlifo(g, "mute", mudo ? Glifo.MUDO : Glifo.VOLUME, x, 7, () -> s.send(ControlAction.MUTE, 0L),
                Component.m_237115_("braberix.gui.mute"), s.canControl, false, m.barraTexto);
        x -= 8;
        ScreenBlockEntity be = s.be;
        // On a channel the bar shows next/previous zap buttons and the channel name. A missing
        // channel falls back to a translated "missing" label.
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
            Channel c = s.channel();
            m.botaoGlifo(g, "zap_next", Glifo.SEGUIR, x - 9, 7,
                    () -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), 1)),
                    Component.m_237115_("braberix.gui.zap_next"), s.canControl, false, m.barraTexto);
            m.botaoGlifo(g, "zap_prev", Glifo.VOLTAR, x - 22, 7,
                    () -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), -1)),
                    Component.m_237115_("braberix.gui.zap_prev"), s.canControl, false, m.barraTexto);
            String nome = Mesa.cortar(font,
                    c == null ? Component.m_237115_("braberix.gui.source.channel_missing").getString() : c.name, 90);
            Mesa.direita(g, font, nome, x - 27, y, m.barraTexto);
            // The broadcast glyph goes left of the right-aligned name: its right end is at x - 27,
            // and the glyph starts the name width plus 12 px further left.
            Mesa.glifo(g, Glifo.TRANSMITIR, x - 27 - font.m_92895_(nome) - 12, 7, m.realce);
        } else if (be.hasPendrive()) {
            // dele decides whether the name zone opens the USB screen or goes back to it, and
            // whether the USB menu button appears.
            boolean dele = s.pendrive();
            m.botaoGlifo(g, "usb_ejetar", Glifo.EJETAR, x - 9, 7,
                    () -> CBNetwork.sendToServer(new C2STapeOp(be.m_58899_())),
                    Component.m_237115_("braberix.gui.eject"), s.canEdit, false, m.barraTexto);
            // When the USB-menu button is present it takes 13 px, so the name shifts further left.
            int px = x - 22;
            if (dele) {
                m.botaoGlifo(g, "usb_menu", Glifo.FILA, px, 7,
                        () -> CBNetwork.sendToServer(new C2STapeOp(be.m_58899_(), C2STapeOp.USB_MENU, 0)),
                        Component.m_237115_("braberix.buttons.usb_menu"), s.canControl && !be.usbMenu(), be.usbMenu(),
                        m.barraTexto);
                px -= 13;
            }
            String nome = Mesa.cortar(font, UsbMenu.nameOf(be), 90);
            // Right-aligns the name so it ends 8 px right of px.
            int nx = px + 8 - font.m_92895_(nome);
            // The zone covers both the USB glyph (13 px left of the name) and the name, so either
            // opens pendrive().
            float a = m.zona("usb_ver", nx - 13, 6, px + 9, 18, this::pendrive,
                    Component.m_237115_(dele ? "braberix.usb.open_usb" : "braberix.usb.back_to_usb"), s.canControl);
            if (a > 0.01f) {
                Mesa.redondo(g, nx - 14, 7, px + 11 - (nx - 14), 10, 2, Draw.alpha(m.realce, 0.22f * a));
            }
            Mesa.texto(g, font, nome, nx, y, m.barraTexto);
            Mesa.glifo(g, Glifo.USB, nx - 11, 7, dele ? m.realce : m.barraTexto);
        }
    }

    /** Abre a tela do pendrive ou volta para ele. */
    private void pendrive() {
        // Chooses between opening a new USB screen with the same block, permissions and remote
        // flag, and going back to the pendrive view.
        if (s.pendrive()) {
            Minecraft.m_91087_().m_91152_(UsbScreen.nova(s.be, s.permissions, s.viaRemote));
        } else {
            s.voltarAoUsb();
        }
    }

    /** O vídeo. {@code cheia = true} é a tela cheia: o retângulo cobre o corpo inteiro. */
    private void video(GuiGraphics g, Font font, int x, int y, int w, int h, boolean cheia,
                       @Nullable MediaItem cur, float dt, long agora) {
        // A black base is always painted first, so letterboxing and the empty states all sit on
        // black.
        g.m_280509_(x, y, x + w, y + h, 0xFF000000);
        boolean power = s.be.isOn();
        ScreenRuntime.Status st = s.rt.status();
        // These three statuses show the failure panel instead of content.
        boolean falha = st == ScreenRuntime.Status.ERROR || st == ScreenRuntime.Status.BLOCKED
                || st == ScreenRuntime.Status.NO_VLC;
        boolean tocando = st == ScreenRuntime.Status.PLAYING || st == ScreenRuntime.Status.PAUSED;
        // Content is read only while the block is on, so a powered-off screen never draws a stale
        // frame.
        ScreenRuntime.Content conteudo = power ? s.rt.content() : null;
        int cx = x + w / 2, cy = y + h / 2;
        boolean emCima = dentro(s.mouseX, s.mouseY, x, y, x + w, y + h);
        // Play/pause is allowed with either playback-control or general control permission.
        boolean podeLigar = s.canControlPlayback() || s.canControl;

        // Powered off returns early, so none of the toggle zone, live badge or volume notice is
        // drawn.
        if (!power) {
            // Desligado: botão de ligar no meio.
            g.m_280509_(x, y, x + w, y + h, 0xFF07080A);
            float a = m.zona("pv_power", cx - 12, cy - 18, cx + 13, cy + 7,
                    () -> s.send(ControlAction.POWER, 0L),
                    Component.m_237115_("braberix.player.power_on"), s.canControl);
            Mesa.disco(g, cx, cy - 6, 11, Draw.alpha(0xFFFFFFFF, 0.10f + 0.14f * a));
            Mesa.glifo(g, Glifo.LIGAR, cx - 4, cy - 10, Draw.mix(0xFF9A9BA4, 0xFFFFFFFF, a));
            Mesa.centro(g, font, t("desligado"), cx, cy + 12, 0xFF9A9BA4);
            return;
        }
        if (conteudo != null && !falha) {
            // Imagem com a proporção mantida, centrada.
            float ta = (float) conteudo.width() / Math.max(1, conteudo.height());
            float bw = w, bh = w / ta;
            if (bh > h) { bh = h; bw = h * ta; }
            Draw.texRound(g, conteudo.texture(), x + (w - bw) / 2f, y + (h - bh) / 2f,
                    bw, bh, 0, 0, 0, 1, 1, 0xFFFFFFFF);
        } else if (tocando && cur != null) {
            // Playing or paused with no picture, for example audio only, shows the cover and the
            // spectrum instead.
            somSemImagem(g, font, x, y, w, h, cur, dt);
        } else if (st == ScreenRuntime.Status.LOADING) {
            Mesa.esperando(g, cx, cy - 6, 0xFFFFFFFF);
            // A negative progress means unknown and shows the plain "loading" text. 0.427 shows
            // "43%".
            float baixou = s.rt.downloadProgress();
            String pct = baixou >= 0 ? Component.m_237110_("braberix.player.loading_file",
                    Math.round(baixou * 100f) + "%").getString() : t("carregando");
            Mesa.centro(g, font, pct, cx, cy + 10, 0xFFB8B9C2);
        } else if (falha) {
            // Bloqueado / sem VLC / erro: mostra o motivo.
            Mesa.glifo(g, Glifo.AVISO, cx - 4, cy - 26, 0xFFFFC857);
            // No VLC shows the engine's hint key, blocked shows a fixed text, and any other error
            // shows the runtime's own message.
            String motivo = st == ScreenRuntime.Status.NO_VLC
                    ? Component.m_237115_(VlcEngine.hintKey()).getString()
                    : st == ScreenRuntime.Status.BLOCKED
                        ? Component.m_237115_("braberix.status.blocked").getString()
                        : s.rt.message();
            Mesa.centro(g, font, t("nao_abriu"), cx, cy - 12, 0xFFFFFFFF);
            int ly = cy + 1;
            for (net.minecraft.util.FormattedCharSequence ln : font.m_92923_(
                    Component.m_237113_(motivo), w - 40)) {
                // Wrapped lines stop 14 px above the bottom edge, so a long message is cut rather
                // than overflowing.
                if (ly > y + h - 14) break; // não passa da borda de baixo
                g.m_280649_(font, ln, cx - font.m_92724_(ln) / 2, ly, 0xFFB8B9C2, false);
                ly += 10;
            }
        } else if (cheia || st == ScreenRuntime.Status.OFF_AIR || !s.canEditQueue()
                || !recomendacoes(g, font, x, y, w, h)) {
            // Nada para mostrar (ou fora do ar): aviso com dica.
            boolean fora = st == ScreenRuntime.Status.OFF_AIR;
            Mesa.disco(g, cx, cy - 16, 11, 0x1FFFFFFF);
            Mesa.glifo(g, fora ? Glifo.TRANSMITIR : Glifo.PLAY, cx - 4 + (fora ? 0 : 1), cy - 20, 0xFFD0D1D8);
            Mesa.centro(g, font, Component.m_237115_(fora ? "braberix.status.off_air" : "braberix.player.empty_title")
                            .getString(),
                    cx, cy + 2, 0xFFFFFFFF);
            int ly = cy + 15;
            String dica = Component.m_237115_(fora ? "braberix.player.offair_hint"
                    : s.canEditQueue() ? "braberix.pc.vazio" : "braberix.player.empty_ro").getString();
            for (net.minecraft.util.FormattedCharSequence ln : font.m_92923_(
                    Component.m_237113_(dica), w - 60)) {
                g.m_280649_(font, ln, cx - font.m_92724_(ln) / 2, ly, 0xFF9A9BA4, false);
                ly += 10;
            }
        }

        // O vídeo inteiro alterna play/pause; o botão central aparece parado ou com o mouse em cima.
        if (tocando || st == ScreenRuntime.Status.STANDBY) {
            s.zone("pv_toggle", x, y, w, h, s::togglePlay, null, podeLigar);
            boolean pausado = st == ScreenRuntime.Status.PAUSED;
            // The hover overlay fades in only when the mouse is over the video, not in fullscreen,
            // and has moved within 2.6 s. Resting the mouse hides it again.
            float a = s.hover("pv_hover").to(emCima && !cheia && agora - mouseMexeuEm < 2600L ? 1f : 0f);
            // Paused forces full strength, so the play button stays visible without hover.
            float forca = pausado ? 1f : a;
            if (forca > 0.01f) {
                g.m_280509_(x, y, x + w, y + h, Draw.alpha(0xFF000000, 0.30f * forca));
                Mesa.disco(g, cx, cy, 12, Draw.alpha(0xFFFFFFFF, 0.90f * forca));
                Mesa.glifo(g, s.playing() ? Glifo.PAUSA : Glifo.PLAY, cx - 4 + (s.playing() ? 0 : 1), cy - 4,
                        Draw.alpha(0xFF101114, forca));
            }
        }
        // "Ao vivo" (duração 0 tocando).
        if (s.rt.durationMs() == 0 && st == ScreenRuntime.Status.PLAYING) {
            String aovivo = Component.m_237115_("braberix.player.live").getString();
            int lw = font.m_92895_(aovivo) + 16;
            Mesa.redondo(g, x + 8, y + 8, lw, 12, 4, 0xFFE5342B);
            // The dot blinks: it is visible for 500 ms, hidden for 500 ms.
            if ((agora / 500L) % 2L == 0) Mesa.disco(g, x + 15, y + 14, 2, 0xFFFFFFFF);
            Mesa.texto(g, font, aovivo, x + 22, y + 10, 0xFFFFFFFF);
        }
        // Aviso breve de volume depois de um ajuste (some em 1,4 s).
        long desdeAjuste = agora - volumeEm;
        if (desdeAjuste < 1400L) {
            // Fully opaque for 1.1 s, then a linear fade over 0.3 s. At 1250 ms af = 1 - 150/300 =
            // 0.5.
            float af = desdeAjuste < 1100L ? 1f : 1f - (desdeAjuste - 1100L) / 300f;
            int v = s.deviceMuted() ? 0 : s.volume();
            // In fullscreen the notice sits 76 px from the bottom to clear the controls band;
            // otherwise 28 px.
            int bx2 = cx - 60, by2 = y + h - (cheia ? 76 : 28);
            Mesa.redondo(g, bx2, by2, 120, 17, 6, Draw.alpha(0xFF101114, 0.86f * af));
            Mesa.glifo(g, v == 0 ? Glifo.MUDO : Glifo.VOLUME, bx2 + 7, by2 + 4, Draw.alpha(0xFFFFFFFF, af));
            Mesa.redondo(g, bx2 + 22, by2 + 7, 64, 3, 1, Draw.alpha(0xFFFFFFFF, 0.25f * af));
            // The fill is proportional to a 64 px track, so volume 50 gives 32 px and volume 100
            // fills it.
            Mesa.redondo(g, bx2 + 22, by2 + 7, Math.round(64 * v / 100f), 3, 1, Draw.alpha(0xFFFFFFFF, af));
            Mesa.direita(g, font, v + "%", bx2 + 114, by2 + 5, Draw.alpha(0xFFFFFFFF, af));
        }
    }

    /** Som sem imagem: a capa (ou um glifo de música) e o espectro suavizado embaixo. */
    private void somSemImagem(GuiGraphics g, Font font, int x, int y, int w, int h, MediaItem cur,
                              float dt) {
        // Vertical gradient background behind the cover.
        g.m_280024_(x, y, x + w, y + h, 0xFF16171C, 0xFF07080A);
        // The cover side is the smaller of h - 56 and 124. Both the windowed video (185 - 56 =
        // 129) and fullscreen (239) end up at 124.
        int lado = Math.min(h - 56, 124), cx = x + w / 2, cx0 = cx - lado / 2, cy0 = y + 14;
        // Requests the cover at 256 px. Until it is READY, the placeholder below is drawn.
        ImageCache.Entry e = s.covers.get(Covers.thumbOf(cur), 256);
        if (e != null && e.status() == ImageCache.Status.READY) {
            Mesa.redondo(g, cx0 - 1, cy0 - 1, lado + 2, lado + 2, 2, 0xFF2A2B32);
            float[] uv = Draw.coverUv(e.width(), e.height(), lado, lado);
            Draw.texRound(g, e.texture(), cx0, cy0, lado, lado, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
        } else {
            // Without a ready cover, a rounded square with an enlarged music glyph stands in for
            // it.
            Mesa.redondo(g, cx0, cy0, lado, lado, 8, 0xFF23242A);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx - 18, cy0 + lado / 2f - 18f, 0);
            g.m_280168_().m_85841_(4f, 4f, 1f);
            Mesa.glifo(g, Glifo.MUSICA, 0, 0, 0xFF5A5B66);
            g.m_280168_().m_85849_();
        }
        // Sem espectro, as barras descem até o mínimo.
        boolean tem = s.rt.spectrum(faixas);
        // 16 bars at a 7 px pitch span about 112 px, starting 54 px left of centre.
        int bx = cx - 54, base = y + h - 10;
        for (int i = 0; i < faixas.length; i++) {
            float alvo = tem ? faixas[i] : 0f;
            // Exponential easing with a rise rate of 26/s and a fall rate of 6/s. At 60 fps a rise
            // covers about 35% of the gap per frame and a fall about 9.5%, so peaks jump up and
            // decay slowly.
            faixasVistas[i] += (alvo - faixasVistas[i])
                    * (1f - (float) Math.exp(-dt * (alvo > faixasVistas[i] ? 26f : 6f)));
            // Height is 2..26 px. Values of 0.625 and above saturate at the full 24 px extra.
            int alto = 2 + Math.round(Math.min(1f, faixasVistas[i] * 1.6f) * 24f);
            Mesa.redondo(g, bx + i * 7, base - alto, 4, alto, 1, m.realce);
        }
    }

    /** Grade de recomendações: tocar agora clicando no cartão, ou pôr na fila pelo "+".
     *  Devolve false quando não há nada para mostrar. */
    private boolean recomendacoes(GuiGraphics g, Font font, int x, int y, int w, int h) {
        // The list and loading flag are read once per frame, so the grid draws a consistent
        // snapshot.
        List<Recommendations.Rec> recs = Recommendations.get();
        boolean loading = Recommendations.loading();
        // The grid shows when there are recommendations, or while loading with seeds. An empty,
        // idle list, or loading without seeds, returns false so the caller shows the empty notice.
        if (recs.isEmpty() && (!loading || !Recommendations.hasSeeds())) return false;

        Mesa.negrito(g, font, Component.m_237115_("braberix.player.recs_title").getString(), x + 10, y + 8, 0xFFFFFFFF);
        if (loading) Mesa.esperando(g, x + w - 34, y + 12, 0xFFFFFFFF);
        m.botaoGlifo(g, "recs_refresh", Glifo.VIRAR, x + w - 20, y + 7, Recommendations::refresh,
                Component.m_237115_("braberix.player.recs_refresh"), !loading, false, 0xFFD0D1D8);

        // Grade 3×2 de miniaturas 16:9.
        int cols = 3, gap = 8, cw = (w - 20 - gap * (cols - 1)) / cols, th = cw * 9 / 16, ch = th + 22;
        // At most 6 cards. When the list is still empty, all 6 slots are drawn as loading
        // placeholders.
        int n = Math.min(cols * 2, recs.isEmpty() ? cols * 2 : recs.size());
        for (int i = 0; i < n; i++) {
            int cx = x + 10 + (i % cols) * (cw + gap), cy = y + 24 + (i / cols) * (ch + 6);
            // Slots past the end of the list show grey blocks for the picture and the title
            // instead of a card.
            if (i >= recs.size()) { // placeholder enquanto carrega
                g.m_280509_(cx, cy, cx + cw, cy + th, 0xFF1B1C21);
                g.m_280509_(cx, cy + th + 4, cx + cw * 3 / 4, cy + th + 10, 0xFF1B1C21);
                continue;
            }
            Recommendations.Rec rec = recs.get(i);
            // Without queue-edit permission, cards get no hover effect and their zones are
            // disabled.
            boolean ok = s.canEditQueue();
            boolean overCard = ok && dentro(s.mouseX, s.mouseY, cx - 2, cy - 2, cx + cw + 2, cy + ch);
            // Each slot has its own hover animation id, so cards fade independently.
            float ha = s.hover("rec_" + i).to(overCard ? 1f : 0f);
            if (ha > 0.01f) Mesa.redondo(g, cx - 3, cy - 3, cw + 6, ch + 4, 3, Draw.alpha(0xFFFFFFFF, 0.10f * ha));
            ImageCache.Entry e = s.covers.get(rec.thumb(), 320);
            if (e != null && e.status() == ImageCache.Status.READY) {
                float[] uv = Draw.coverUv(e.width(), e.height(), cw, th);
                Draw.texRound(g, e.texture(), cx, cy, cw, th, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
            } else {
                g.m_280509_(cx, cy, cx + cw, cy + th, 0xFF1B1C21);
                Mesa.glifo(g, Glifo.PLAY, cx + cw / 2 - 4, cy + th / 2 - 4, 0xFF4A4B54);
            }
            // A label is shown only for positive durations, so live or unknown items have none.
            if (rec.durationMs() > 0) { // duração numa etiqueta escura
                String dur = PlayerScreen.fmt(rec.durationMs());
                g.m_280509_(cx + cw - font.m_92895_(dur) - 5, cy + th - 11, cx + cw - 1, cy + th - 1, 0xD9000000);
                Mesa.direita(g, font, dur, cx + cw - 3, cy + th - 10, 0xFFFFFFFF);
            }
            Mesa.texto(g, font, Mesa.cortar(font, rec.title(), cw), cx, cy + th + 3, 0xFFFFFFFF);
            Mesa.texto(g, font, Mesa.cortar(font, rec.channel(), cw), cx, cy + th + 12, 0xFF9A9BA4);
            // Clicking a card plays that one item immediately.
            s.zone("rec_" + i, cx - 2, cy - 2, cw + 4, ch + 2,
                    () -> s.playNow(List.of(rec.toItem()), false),
                    Component.m_237110_("braberix.player.recs_play", rec.title()), ok);
            // The "+" enqueue button appears only while the card is hovered, in its top-right
            // corner.
            if (ha > 0.01f) {
                Mesa.redondo(g, cx + cw - 14, cy + 2, 12, 12, 3, Draw.alpha(0xFF101114, 0.90f * ha));
                m.botaoGlifo(g, "rec_" + i + "_add", Glifo.MAIS, cx + cw - 13, cy + 3,
                        () -> s.enqueue(List.of(rec.toItem())), Component.m_237115_("braberix.player.recs_add"),
                        ok, false, 0xFFFFFFFF);
            }
        }
        return true;
    }

    /** Barra de tempo + título + transporte + modos + volume. {@code noVideo}: cores claras sobre o
     *  vídeo (tela cheia). */
    private void controles(GuiGraphics g, Font font, int x, int y, int w, boolean noVideo,
                           @Nullable MediaItem cur, boolean ctl) {
        // In fullscreen (noVideo) fixed light colours are used over the dark band; windowed uses
        // the skin's text colours.
        int clar = noVideo ? 0xFFFFFFFF : m.texto;
        int fr = noVideo ? 0xFFC4C5CE : m.fraco;

        ScreenRuntime.Status st = s.rt.status();
        MediaProgram prog = s.rt.program();
        long dur = s.rt.durationMs();
        // Position is computed at the server-synchronised time, so every viewer sees the same
        // progress.
        long pos = s.rt.positionMs(ClientClock.serverNow());
        // During a seek drag the preview replaces the real position. A preview of 0.25 on a 200000
        // ms item shows 50000 ms, or 0:50.
        if (s.dragSeek && s.seekPreview >= 0f && dur > 0) {
            pos = (long) (s.seekPreview * dur);
        }
        // Without a current item, or with a negative duration, the left label is "0:00".
        String au = cur != null && dur >= 0 ? PlayerScreen.fmt(Math.max(0, pos)) : "0:00";
        // The right label shows the duration, the "live" text for a zero duration while playing,
        // or "--:--" when unknown.
        String dir = dur > 0 ? PlayerScreen.fmt(dur)
                : dur == 0 && st == ScreenRuntime.Status.PLAYING
                ? Component.m_237115_("braberix.player.live").getString() : "--:--";
        Mesa.texto(g, font, au, x + 8, y + 5, fr);
        Mesa.direita(g, font, dir, x + w - 8, y + 5, fr);
        // The bar runs between the two labels with 7 px gaps. These ends are saved for
        // parteDoTempo and mouseScrolled.
        tempoX0 = x + 8 + font.m_92895_(au) + 7;
        tempoX1 = x + w - 8 - font.m_92895_(dir) - 7;
        // The fraction is clamped to 0..1 and is 0 when the duration is unknown or live.
        float hor = dur > 0 ? Math.max(0f, Math.min(1f, (float) pos / dur)) : 0f;
        if (s.dragSeek && s.seekPreview >= 0f) {
            hor = s.seekPreview; // prévia enquanto arrasta
        }
        boolean hoverTempo = dentro(s.mouseX, s.mouseY, tempoX0 - 3, y + 3, tempoX1 + 3, y + 15);
        // Seeking is enabled only with control permission and a positive duration.
        m.barrinha(g, tempoX0, y + 9, tempoX1 - tempoX0, hor, ctl && dur > 0, hoverTempo || s.dragSeek);
        // Só marca a área; o arrasto é tratado pela tela (parteDoTempo).
        s.zone("seekbar", tempoX0 - 4, y + 3, tempoX1 - tempoX0 + 8, 12, () -> { }, null,
                ctl && dur > 0);

        // Texto à esquerda, transporte no centro, modos e volume à direita.
        int my = y + 27;
        if (cur != null) {
            String[] p = s.splitTitle(cur);
            // The title and subtitle are each cut to half the width minus 52 px, so they never
            // reach the transport buttons in the centre.
            Mesa.negrito(g, font, Mesa.cortarNegrito(font, p[0], w / 2 - 52), x + 8, y + 18, clar);
            String sub = p[1];
            // The queue position is appended only for programs with more than one item and not in
            // tape mode. Index 2 of 5 shows the arguments 3 and 5.
            if (prog != null && prog.size() > 1 && !s.fita()) {
                // posição na fila somada ao subtítulo
                String onde = Component.m_237110_("braberix.player.position",
                        prog.index() + 1, prog.size()).getString();
                sub = sub.isEmpty() ? onde : sub + " \u00b7 " + onde;
            }
            Mesa.texto(g, font, Mesa.cortar(font, sub, w / 2 - 52), x + 8, y + 28, fr);
        } else {
            Mesa.texto(g, font, Component.m_237115_("braberix.player.empty_title").getString(),
                    x + 8, y + 23, fr);
        }

        int cxT = x + w / 2;
        boolean playing = s.playing();
        // Play/pause uses the wider permission, while prev/next need playback control.
        boolean podeToque = ctl || s.canControl;
        m.botaoGlifo(g, "prev", Glifo.ANTERIOR, cxT - 31, my - 4, () -> s.send(ControlAction.PREV, 0L), Component.m_237115_("braberix.gui.prev"), ctl, false, clar);
        float at = m.zona("toggle", cxT - 10, my - 10, cxT + 11, my + 11, s::togglePlay,
                Component.m_237115_(playing ? "braberix.player.pause" : "braberix.player.play"), podeToque);
        // The disc goes grey without permission. Otherwise hover tints it toward the accent colour
        // in fullscreen, or toward white when windowed.
        Mesa.disco(g, cxT, my, 9, !podeToque ? m.apagado
                : noVideo ? Draw.mix(0xFFFFFFFF, m.realce, 0.25f * at)
                          : Draw.mix(m.realce, 0xFFFFFFFF, 0.16f * at));
        Mesa.glifo(g, playing ? Glifo.PAUSA : Glifo.PLAY, cxT - 4 + (playing ? 0 : 1), my - 4,
                noVideo ? 0xFF101114 : 0xFFFFFFFF);
        m.botaoGlifo(g, "next", Glifo.PROXIMO, cxT + 22, my - 4, () -> s.send(ControlAction.NEXT, 0L), Component.m_237115_("braberix.gui.next"), ctl, false, clar);

        // Modos: só com permissão de editar a fila.
        boolean mistura = prog != null && prog.shuffle();
        RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
        // Shuffle is enabled only outside tape mode and with more than one queued item.
        boolean varias = !s.fita() && s.queue.size() > 1;
        boolean habilitaModo = s.canEditQueue();
        // Modes and volume are anchored 112 px from the right edge. In the video window mx = 17 +
        // 328 - 112 = 233.
        int mx = x + w - 112;
        m.botaoGlifo(g, "shuffle", Glifo.ALEATORIO, mx, my - 4, () -> s.send(ControlAction.SHUFFLE, 0L),
                Component.m_237115_(mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
                habilitaModo && varias, mistura, clar);
        m.botaoGlifo(g, "repeat", Glifo.REPETIR, mx + 16, my - 4, () -> s.send(ControlAction.REPEAT, 0L),
                Component.m_237115_("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)),
                habilitaModo && !s.fita(), rep != RepeatMode.NENHUM, clar);
        // Repeat-one adds an accent dot and a short white stroke over the repeat glyph.
        if (rep == RepeatMode.UM) {
            Mesa.disco(g, mx + 26, my - 4, 2, m.realce);
            g.m_280509_(mx + 26, my - 6, mx + 27, my - 2, 0xFFFFFFFF);      // o "1" de repetir uma
        }

        // Volume: ícone + barrinha (clicar/arrastar é tratado em mouseClicked/mouseDragged).
        boolean mudoAgora = s.deviceMuted() || s.volume() == 0;
        Mesa.glifo(g, mudoAgora ? Glifo.MUDO : Glifo.VOLUME, mx + 34, my - 4,
                s.canControl ? clar : Draw.alpha(clar, 0.35f));
        // Saved for the mouse handlers. Windowed, volX0 = 281, volX1 = 333 and volY = 247.
        volX0 = mx + 48; volX1 = x + w - 12; volY = my;
        boolean hoverVolume = dentro(s.mouseX, s.mouseY, volX0 - 4, my - 6, volX1 + 4, my + 7);
        // A muted or zero volume draws an empty bar. Otherwise the fill is volume / 100.
        m.barrinha(g, volX0, my, volX1 - volX0, mudoAgora ? 0f : s.volume() / 100f,
                s.canControl, hoverVolume || arrastandoVolume);
    }

    /** Campo de busca/URL da biblioteca com os botões de tocar agora e pôr na fila. */
    private void busca(GuiGraphics g, Font font, long agora) {
        // The box position is fixed in canvas coordinates and does not depend on layout().
        int bx = 360, by = 39, bw = 124;
        m.campo(g, bx, by, bw, 13, s.field.m_93696_());
        String txtBusca = s.field.m_94155_().strip();
        if (s.importBusy() || s.searchBusy()) {
            // While busy, three dots light in turn, advancing every 120 ms.
            int pos = (int) ((agora / 120) % 3);
            for (int k = 0; k < 3; k++) {
                g.m_280509_(bx + 4 + k * 3, by + 6, bx + 6 + k * 3, by + 8,
                        k == pos ? m.realce : m.apagado);
            }
        } else if (!txtBusca.isEmpty() && PlayerScreen.looksLikeUrl(txtBusca)) {
            // URL: bolinha na cor da fonte detectada
            Mesa.disco(g, bx + 8, by + 6, 3, 0xFF000000 | (UiTheme.brandColor(MusicSource.detect(txtBusca)) & 0xFFFFFF));
        } else {
            Mesa.glifo(g, Glifo.BUSCA, bx + 4, by + 2, m.fraco);
        }
        campoDeTexto(g, s.field, campoX, campoY, campoW,
                t(s.pendrive() ? "campo_pendrive" : "campo"), m.texto, m.apagado);
        m.botaoGlifo(g, "paste", Glifo.COLAR, bx + bw - 12, by + 2, s::pasteClipboard,
                Component.m_237115_("braberix.gui.paste"), !s.fita(), false, m.fraco);

        // Tocar: quem edita a fila, ou quem busca texto que não é link.
        boolean edit = s.canEditQueue();
        // Outside tape mode, play is allowed for queue editors, or for anyone with non-link text
        // to search.
        boolean podeTocar = !s.fita() && (edit || (!txtBusca.isEmpty() && !PlayerScreen.looksLikeUrl(txtBusca)));
        int btX = bx + bw + 3;
        // submit(1) plays now and submit(2) adds to the queue. The queue button needs queue-edit
        // permission.
        float a1 = m.zona("bar_play", btX, by, btX + 15, by + 13,
                () -> s.submit(1), Component.m_237115_("braberix.pc.tocar_dica"), podeTocar);
        Mesa.redondo(g, btX, by, 15, 13, 3, podeTocar ? Draw.mix(m.realce, 0xFFFFFFFF, 0.14f * a1) : m.trilho);
        Mesa.glifo(g, Glifo.PLAY, btX + 4, by + 2, podeTocar ? 0xFFFFFFFF : m.apagado);
        float a2 = m.zona("bar_queue", btX + 17, by, btX + 32, by + 13,
                () -> s.submit(2), Component.m_237115_("braberix.pc.fila_dica"), edit);
        Mesa.caixa(g, btX + 17, by, 15, 13, 3, Draw.mix(m.botao, m.realce, 0.10f * a2), m.campoBorda);
        Mesa.glifo(g, Glifo.MAIS, btX + 20, by + 2, edit ? m.texto : m.apagado);
    }

    /** Dock: player, ajustes, área de som, pendrive (se houver) e energia. */
    private void dock(GuiGraphics g, Font font) {
        // The list is rebuilt every frame, so the pendrive item and the power label follow the
        // current state.
        List<Mesa.NoDock> itens = new ArrayList<>();
        boolean energia = s.be.isOn();
        itens.add(new Mesa.NoDock("player", "player", t("player"), () -> s.list.showQueue(), true, true));
        itens.add(new Mesa.NoDock("ajustes", "ajustes", t("ajustes"),
                s::openSettings, false, true));
        itens.add(new Mesa.NoDock("area", "area_som",
                Component.m_237115_("braberix.zone.title").getString(),
                s::openZone, false, true));
        // The pendrive entry exists only while one is inserted and is marked active when it is
        // being viewed.
        if (s.be.hasPendrive()) {
            itens.add(new Mesa.NoDock("pendrive", "pendrive", UsbMenu.nameOf(s.be), this::pendrive, s.pendrive(),
                    s.canControl));
        }
        itens.add(new Mesa.NoDock("energia", "energia",
                Component.m_237115_(energia ? "braberix.player.power_off" : "braberix.player.power_on").getString(),
                () -> s.send(ControlAction.POWER, 0L), false, s.canControl));
        m.dock(g, font, itens);
    }

    @Override int alturaDaLinha() { return 22; }

    /** Abas num trilho arredondado; quando não cabem, as inativas viram só glifo. */
    @Override int abas(GuiGraphics g, PlayerList lista, int x, int y, int w) {
        // The rail has a fixed width of 158 px no matter what w is passed in.
        Font font = font();
        List<PlayerList.Tab> abas = lista.tabs();
        int n = abas.size();
        int tw = 158;
        Mesa.redondo(g, x, y, tw, 12, 3, m.escuro ? 0xFF1C1D21 : 0xFFDFE0E5);
        int tar = 0;
        // tar sums each label's natural width plus 10 px of padding.
        for (PlayerList.Tab a : abas) tar += font.m_92895_(lista.nomeDaAba(a)) + 10;
        // If the labels do not fit, inactive tabs collapse to glyphs and the active one keeps its
        // text.
        boolean iconico = tar > tw;
        // Inativas iconizadas ficam com 17px; as demais dividem o que sobra.
        int[] tws = new int[n];
        int sobra = tw, flex = 0;
        for (int i = 0; i < n; i++) {
            boolean ativa = abas.get(i) == lista.tab();
            // -1 marks a tab that shares the leftover width.
            tws[i] = iconico && !ativa ? 17 : -1;
            if (tws[i] > 0) sobra -= tws[i]; else flex++;
        }
        int tx = x;
        for (int i = 0; i < n; i++) {
            PlayerList.Tab a = abas.get(i);
            boolean ativa = a == lista.tab();
            // Fixed tabs take 17 px. Shared tabs split the remainder, and the last shared tab
            // takes whatever is left so rounding leaves no gap. With four text tabs: 39, 39, 39
            // and 158 - 117 = 41.
            int w2 = tws[i] > 0 ? tws[i] : (i == n - 1 ? x + tw - tx : sobra / Math.max(1, flex));
            String nome = lista.nomeDaAba(a);
            float am = m.zona("tab_" + a, tx, y, tx + w2, y + 12,
                    () -> lista.switchTo(a), tws[i] > 0 ? Component.m_237113_(nome) : null, true);
            if (ativa) {
                Mesa.redondo(g, tx + 1, y + 1, w2 - 2, 10, 2, m.realce);
            } else if (am > 0.01f) {
                int base = m.escuro ? 0xFFFFFFFF : 0xFF000000;
                Mesa.redondo(g, tx + 1, y + 1, w2 - 2, 10, 2, Draw.alpha(base, 0.08f * am));
            }
            if (tws[i] > 0) { // iconizada
                Mesa.glifo(g, switch (a) {
                    case SEARCH -> Glifo.BUSCA;
                    case QUEUE -> Glifo.FILA;
                    case HISTORY -> Glifo.RELOGIO;
                    case FAVORITES -> Glifo.CORACAO;
                }, tx + 4, y + 1, m.fraco);
            } else {
                Mesa.centro(g, font, Mesa.cortar(font, nome, w2 - 4), tx + w2 / 2, y + 2, ativa ? 0xFFFFFFFF : m.texto);
            }
            tx += w2;
        }
        // The list rows start 15 px below the rail.
        return y + 15;
    }

    /** Uma linha da lista: miniatura, título/subtítulo e, à direita, ações ou a duração. */
    @Override void linha(GuiGraphics g, PlayerList lista, PlayerList.Linha l, int i, int x,
                         float yy, int w, boolean atual, boolean arrastando, boolean mouse) {
        Font font = font();
        // Rows are drawn 21 px tall inside the 22 px row height, leaving a 1 px gap.
        int y = Math.round(yy);
        if (arrastando) {
            Mesa.sombra(g, x, y, w, 21);
            Mesa.caixa(g, x, y, w, 21, 3, m.grupo, m.campoBorda);
        } else if (atual) {
            Mesa.redondo(g, x, y, w, 21, 3, Draw.alpha(m.realce, m.escuro ? 0.30f : 0.16f));
        } else if (mouse) {
            Mesa.redondo(g, x, y, w, 21, 3, m.linhaMouse);
        }
        // Miniatura; sem capa, um bloco na cor da fonte com glifo.
        int ax = x + 3, ay = y + 3, aw = 27, ah = 15;
        // An empty thumbnail id skips the image lookup and goes straight to the fallback block.
        ImageCache.Entry thumb = l.thumb().isEmpty() ? null : s.covers.get(l.thumb(), 96);
        if (thumb != null && thumb.status() == ImageCache.Status.READY) {
            float[] uv = Draw.coverUv(thumb.width(), thumb.height(), aw, ah);
            Draw.texRound(g, thumb.texture(), ax, ay, aw, ah, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
        } else {
            // The fallback is a block in the source's brand colour with a queue glyph for
            // collections or a play glyph for single items.
            Mesa.redondo(g, ax, ay, aw, ah, 2, 0xFF000000 | (UiTheme.brandColor(l.src()) & 0xFFFFFF));
            Mesa.glifo(g, l.collection() ? Glifo.FILA : Glifo.PLAY,
                    ax + 9 + (l.collection() ? 0 : 1), ay + 3, 0xFFFFFFFF);
        }
        // Item atual: véu sobre a miniatura e barrinhas animadas enquanto toca.
        if (atual) {
            g.m_280509_(ax, ay, ax + aw, ay + ah, 0x99000000);
            for (int k = 0; k < 3; k++) {
                // While playing, each bar is 3..10 px high, from a sine with a 140 ms time base
                // and 2.1 rad phase offsets. When paused they stay at 3 px.
                int alto = s.playing() ? 3 + (int) Math.round(3.5 + 3.5
                        * Math.sin(System.currentTimeMillis() / 140.0 + k * 2.1)) : 3;
                g.m_280509_(ax + 9 + k * 4, ay + ah - 3 - alto, ax + 11 + k * 4,
                        ay + ah - 3, 0xFFFFFFFF);
            }
        }

        // xDir walks leftward from the right edge. The title space then ends wherever the actions
        // or the metadata stop.
        int xDir = x + w - 4;
        List<PlayerList.Acao> acoes = lista.acoes(l, i, mouse);
        if (!acoes.isEmpty()) {
            for (PlayerList.Acao a : acoes) {
                // Each action takes 13 px, starting from the right.
                xDir -= 13;
                Glifo gl = switch (a.tipo()) {
                    case REMOVER, ESQUECER -> Glifo.FECHAR;
                    case FAVORITO -> Glifo.CORACAO;
                    case GUARDAR -> Glifo.MAIS;
                };
                // Favorito ligado fica vermelho.
                boolean fav = a.tipo() == PlayerList.Acao.Tipo.FAVORITO && a.ligada();
                boolean emXx = a.pode() && dentro(s.mouseX, s.mouseY, xDir - 2, y + 4, xDir + 11, y + 17);
                if (emXx) Mesa.redondo(g, xDir - 2, y + 4, 13, 13, 3, Draw.alpha(m.escuro ? 0xFFFFFFFF : 0xFF000000, 0.10f));
                Mesa.glifo(
                        g, gl, xDir, y + 6,
                        fav ? 0xFFFF4F6D : !a.pode() ? m.apagado : emXx ? m.texto : m.fraco);
                // Each action's zone uses the action's own id, action, tip and permission.
                s.zone(a.id(), xDir - 2, y + 4, 13, 13, a.acao(), a.dica(), a.pode());
            }
            // A 4 px gap separates the last action from the title.
            xDir -= 4;
        } else {
            String meta = l.collection() ? "" : l.meta();
            Mesa.direita(g, font, meta, xDir, y + 7, m.fraco);
            // Without actions, the metadata text takes its width plus a 5 px gap, or nothing when
            // it is empty.
            xDir -= font.m_92895_(meta) + (meta.isEmpty() ? 0 : 5);
        }

        // Collections show their item count after the title.
        String nome = l.collection() ? l.title() + " (" + l.count() + ")" : l.title();
        int txInfo = x + 34, fimNome = xDir;
        Mesa.texto(g, font, Mesa.cortar(font, nome, fimNome - txInfo), txInfo, y + 2, m.texto);
        // An empty subtitle falls back to the source label.
        String sub = l.sub().isEmpty() ? l.src().label : l.sub();
        Mesa.texto(g, font, Mesa.cortar(font, sub, fimNome - txInfo), txInfo, y + 11, m.fraco);
    }

    /** Lista vazia: glifo da aba, a mensagem (ou o erro da busca) e, na fila, uma dica. */
    @Override void listaVazia(GuiGraphics g, PlayerList lista, int x, int y, int w, int h) {
        Font font = font();
        String chave = switch (lista.tab()) {
            case SEARCH -> s.searchBusy() ? "braberix.retro.procurando" : "braberix.player.search_empty";
            case QUEUE -> "braberix.player.queue_empty";
            case HISTORY -> "braberix.player.history_empty";
            case FAVORITES -> "braberix.player.fav_empty";
        };
        // A search error replaces the message only on the search tab and only when no search is
        // running.
        String msg = s.searchError != null && lista.tab() == PlayerList.Tab.SEARCH && !s.searchBusy()
                ? s.searchError : Component.m_237115_(chave).getString();
        int cx = x + w / 2;
        // The glyph starts 22 px above the middle so the glyph and the message sit roughly
        // centred.
        int ly = y + h / 2 - 22;
        Mesa.glifo(g, switch (lista.tab()) {
            case SEARCH -> Glifo.BUSCA;
            case QUEUE -> Glifo.FILA;
            case HISTORY -> Glifo.RELOGIO;
            case FAVORITES -> Glifo.CORACAO;
        }, cx - 4, ly, m.apagado);
        ly += 14;
        for (FormattedCharSequence ln : font.m_92923_(Component.m_237113_(msg), w - 10)) {
            g.m_280649_(font, ln, cx - font.m_92724_(ln) / 2, ly, m.fraco, false);
            ly += 10;
        }
        // The extra hint shows only on an empty queue that the viewer can edit.
        if (lista.tab() == PlayerList.Tab.QUEUE && s.canEditQueue()) {
            for (FormattedCharSequence ln : font.m_92923_(Component.m_237113_(t("fila_vazia_dica")), w - 10)) {
                g.m_280649_(font, ln, cx - font.m_92724_(ln) / 2, ly + 3, m.apagado, false);
                ly += 10;
            }
        }
    }

    @Override void rolagem(GuiGraphics g, int x, int y, int w, int h, float parte, float onde) {
        // The thumb length is parte of the track, at least 14 px. onde places it: h = 202, parte
        // 0.25 gives 51 px, and onde 0.5 puts it 76 px down.
        int alto = Math.max(14, Math.round(h * Math.min(1f, parte)));
        Mesa.redondo(g, x + w + 3, y + Math.round((h - alto) * onde), 3, alto, 1, m.apagado);
    }

    /** Botão de limpar a fila/histórico; o primeiro clique arma e pede confirmação. */
    @Override void limpar(GuiGraphics g, PlayerList lista, int x, float yy, int w) {
        int y = Math.round(yy);
        // The first click arms the button. While armed, the label asks for confirmation and the
        // button uses style 2.
        boolean conf = lista.limparArmado();
        String msg = t(conf ? "certeza"
                : lista.tab() == PlayerList.Tab.HISTORY ? "limpar_historico" : "limpar_fila");
        int w3 = font().m_92895_(msg) + 14;
        m.botao(g, font(), "l_clear", x + (w - w3) / 2, y + 4, w3, msg, conf ? 2 : 0,
                lista::limpar, null, true);
    }

    /** Por cima de tudo: cartão de importação, menu aberto, aviso e dica da zona sob o mouse. */
    @Override void porCima(GuiGraphics g) {
        Font font = font();
        // In fullscreen the card area is cleared with zeros so the list does not keep reserving
        // it.
        if (telaCheia) {
            s.list.areaDoCartao(false, 0f, 0f, 0f, 0f);
        } else {
            cartao(g, font);
            if (menuAberto) {
                List<Mesa.ItemDeMenu> itens = new ArrayList<>();
                boolean ligado = s.be.isOn();
                itens.add(new Mesa.ItemDeMenu(t("menu.ajustes"), s::openSettings, true));
                itens.add(new Mesa.ItemDeMenu(t("menu.area"), s::openZone, true));
                itens.add(new Mesa.ItemDeMenu(t("menu.cheia"), () -> telaCheia = true, true));
                itens.add(Mesa.ItemDeMenu.fio());
                itens.add(new Mesa.ItemDeMenu(t(ligado ? "menu.desligar" : "menu.ligar"),
                        () -> s.send(ControlAction.POWER, 0L), s.canControl));
                itens.add(new Mesa.ItemDeMenu(t("menu.sair"), s::m_7379_, true));
                // The menu's rectangle is saved for the outside-click test in mouseClicked.
                areaDoMenu = m.menu(g, font, itens, () -> menuAberto = false);
            }
        }
        long agora = System.currentTimeMillis();
        if (s.toast != null) {
            // Toasts expire after 3.2 s and are cleared here, during drawing.
            if (agora - s.toastAt > 3200L) {
                s.toast = null;
            } else {
                m.aviso(g, font, s.toast, s.toastOk, agora - s.toastAt);
            }
        }
        // A dica só aparece depois de o mouse parar um pouco na mesma zona.
        CbScreen.Zone z = s.zoneAt(s.mouseX, s.mouseY);
        String id = z == null ? "" : z.id();
        // Moving to a different zone, or off all zones (id ""), restarts the tooltip delay.
        if (!id.equals(dicaDe)) {
            dicaDe = id;
            dicaDesde = agora;
        }
        if (z != null && z.tip() != null && agora - dicaDesde >= 450L) {
            // After 450 ms on the same zone its tip shows. A disabled zone shows the screen's deny
            // text instead.
            m.dica(g, font, (z.enabled() ? z.tip() : Component.m_237115_(s.denyKey(z.id()))).getString());
        }
    }

    /** Cartão do link colado: lendo, erro, ou o resultado com tocar/guardar. */
    private void cartao(GuiGraphics g, Font font) {
        boolean lendo = s.importBusy();
        ImportResult r = s.card;
        String erro = s.cardError;
        // The card needs something to show, either busy, a result or an error, and also non-blank
        // field text unless a read is in progress.
        boolean mostra = (lendo || r != null || erro != null) && (!s.field.m_94155_().isBlank() || lendo);
        int x = 360, y = 54, w = 158, h = 44;
        int cabe = w - 14;
        // The list is told about the card area on every call, whether the card is shown or hidden.
        s.list.areaDoCartao(mostra, x, y, w, h);
        if (!mostra) {
            return;
        }
        // A no-op zone under the whole card, with no tip.
        s.zone("card_bg", x, y, w, h, () -> { }, null, true);
        Mesa.sombra(g, x, y, w, h);
        Mesa.caixa(g, x, y, w, h, 4, m.balao, m.balaoBorda);
        if (lendo) {
            Mesa.esperando(g, x + 14, y + 22, m.fraco);
            Mesa.texto(g, font,
                    Mesa.cortar(font, Component.m_237110_("braberix.player.reading",
                            MusicSource.detect(s.cardUrlPending()).label).getString(), cabe - 22),
                    x + 28, y + 18, m.texto);
            return;
        }
        if (erro != null) {
            int ly = y + 5;
            for (FormattedCharSequence ln : font.m_92923_(
                    Component.m_237110_("braberix.player.import_failed", erro), cabe - 12)) {
                // Wrapped error lines stop 12 px above the card bottom.
                if (ly > y + h - 12) break;
                g.m_280649_(font, ln, x + 7, ly, m.perigo, false);
                ly += 10;
            }
            m.botaoGlifo(g, "card_close", Glifo.FECHAR, x + w - 13, y + 4, () -> s.field.m_94144_(""), null, true,
                    false, m.fraco);
            return;
        }
        Mesa.negrito(g, font, Mesa.cortarNegrito(font, r.title(), cabe), x + 7, y + 5, m.texto);
        String sub = r.subtitle();
        if (r.collection()) {
            // The track count uses the larger of the reported total and the loaded items.
            String n = Component.m_237110_("braberix.player.tracks",
                    Math.max(r.total(), r.items().size())).getString();
            sub = sub.isEmpty() ? n : sub + " \u00b7 " + n;
        } else if (!r.items().isEmpty() && r.items().get(0).hintMs() > 0L) {
            String d = PlayerScreen.fmt(r.items().get(0).hintMs());
            sub = sub.isEmpty() ? d : sub + " \u00b7 " + d;
        }
        Mesa.texto(g, font, Mesa.cortar(font, sub, cabe), x + 7, y + 15, m.fraco);
        boolean edit = s.canEditQueue();
        String tocar = t("tocar");
        String guardar = t("guardar");
        int bw = font.m_92895_(tocar) + 14;
        // The card's buttons mirror the search bar: 1 plays now, 2 adds to the queue, and both
        // need queue-edit permission.
        m.botao(g, font, "card_play", x + 7, y + 28, bw, tocar, 1, () -> s.submitCard(1), null, edit);
        m.botao(g, font, "card_queue", x + 7 + bw + 4, y + 28, font.m_92895_(guardar) + 14, guardar, 0,
                () -> s.submitCard(2), null, edit);
    }

    /** Muda o volume e mostra o aviso de volume no vídeo. */
    private void volume(int v) {
        // Stamping volumeEm makes the video show the volume notice for 1.4 s.
        s.setVolume(v);
        volumeEm = System.currentTimeMillis();
    }

    @Override
    boolean mouseClicked(double mx, double my, int b) {
        // Clique fora do menu aberto (e fora do botão que o abre) só fecha o menu.
        if (menuAberto && !dentro(mx, my, areaDoMenu[0], areaDoMenu[1], areaDoMenu[2], areaDoMenu[3])
                && !dentro(mx, my, 10, 6, 24, 18)) {
            // Returning true consumes the click, so nothing under the menu reacts to it.
            menuAberto = false;
            return true;
        }
        // Only the left button reaches the volume and double-click handling.
        if (b != 0) return false;
        // Em tela cheia a barra de volume só responde quando está visível.
        boolean barraVisivel = !telaCheia || System.currentTimeMillis() - mouseMexeuEm < 2600L || !s.playing();
        if (barraVisivel && s.canControl && dentro(mx, my, volX0 - 4, volY - 6, volX1 + 4, volY + 7)) {
            arrastandoVolume = true;
            // A press sets the volume at once from the press position, before any drag.
            volume(Math.round(Mesa.parteNaBarrinha(mx, volX0, volX1 - volX0) * 100f));
            Mesa.somMouse();
            return true;
        }
        // Duplo clique no vídeo alterna a tela cheia; o clique segue para o conteúdo.
        boolean emVideo = telaCheia ? dentro(mx, my, 8, 30, 532, 253) : dentro(mx, my, VX, VY, VX + VW, VY + VH);
        if (emVideo && s.be.isOn()) {
            long agora = System.currentTimeMillis();
            // Two clicks within 320 ms toggle fullscreen.
            if (agora - cliqueNoVideoEm < 320L) {
                telaCheia = !telaCheia;
                cliqueNoVideoEm = 0L;
            } else cliqueNoVideoEm = agora;
        }
        // Returning false lets the screen also handle the click, for example the play/pause zone.
        return false;
    }

    @Override
    boolean mouseDragged(double mx, double my, int b) {
        if (!arrastandoVolume) return false;
        // The volume follows the drag, and positions outside the bar map through parteNaBarrinha.
        volume(Math.round(Mesa.parteNaBarrinha(mx, volX0, volX1 - volX0) * 100f));
        return true;
    }

    @Override
    boolean mouseReleased(double mx, double my, int b) {
        if (!arrastandoVolume) return false;
        arrastandoVolume = false;
        return true;
    }

    @Override
    boolean mouseScrolled(double mx, double my, double dy) {
        boolean podeToque = s.canControlPlayback();
        // Rolar na barra de tempo pula 5 s.
        if (dentro(mx, my, tempoX0 - 6, volY - 26, tempoX1 + 6, volY - 12)
                && s.rt.durationMs() > 0) {
            // Scrolling up jumps forward 5 s and scrolling down jumps back 5 s. Without permission
            // the scroll is still consumed.
            if (podeToque) s.send(ControlAction.SKIP, dy > 0 ? 5000L : -5000L);
            return true;
        }
        // No vídeo, na barra de volume ou no botão de mudo, rolar muda o volume.
        boolean emVideo = telaCheia ? dentro(mx, my, SX, SY, SX + SW, SY + SH) : dentro(mx, my, VX, VY, VX + VW, VY + VH);
        boolean noVolume = dentro(mx, my, volX0 - 20, volY - 7, volX1 + 4, volY + 8)
                || dentro(mx, my, 472, 6, 502, 18);
        if ((emVideo || noVolume)) {
            // Steps are ±5. The event is consumed even without control permission.
            if (s.canControl) volume(s.volume() + (dy > 0 ? 5 : -5));
            return true;
        }
        return false;
    }

    @Override
    boolean tecla(int key, int mods) {
        // Esc fecha o menu ou sai da tela cheia antes de fechar a tela.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && (menuAberto || telaCheia)) {
            // Esc first closes the menu, and only on a later press leaves fullscreen.
            if (menuAberto) menuAberto = false; else telaCheia = false;
            return true;
        }
        // F ou F11 alternam a tela cheia.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F || key == org.lwjgl.glfw.GLFW.GLFW_KEY_F11) {
            telaCheia = !telaCheia;
            return true;
        }
        // Setas para cima/baixo mudam o volume na tela; aqui só mostramos o aviso.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_UP || key == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) volumeEm = System.currentTimeMillis();
        return false;
    }

    @Override
    void clique(@Nullable String id) {
        // Every zone click plays the mouse sound, whatever its id.
        Mesa.somMouse();
    }

    @Override
    void digitou() {
        // Typing leaves fullscreen.
        telaCheia = false; // digitar sai da tela cheia
        Mesa.somTecla();
    }
}
