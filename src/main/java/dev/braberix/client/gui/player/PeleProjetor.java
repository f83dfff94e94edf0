/*
 * Draws and drives a projector-style player panel. The picture fills a central rectangle, and two
 * bars are laid over it and faded in and out: the top one holds the name, the search/URL field,
 * the play and queue buttons, the drawer toggle and the clock; the bottom one holds the transport
 * controls. A glass drawer on the right holds the list, and two cards sit under the picture. Each
 * call to desenhar measures frame time and mouse movement, advances the light and overlay fades,
 * draws the room, the picture or what replaces it, the device, the overlay and the cards. The
 * overlay fade sets aVista, which decides which click zones get registered. Bar geometry found
 * while drawing is kept in fields so the mouse handlers hit-test against the last frame. The list
 * callbacks draw the drawer contents, and porCima draws the URL card, toast and tooltip on top of
 * everything.
 */
package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Anim;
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
import dev.braberix.item.PendriveItem;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.ScreenSettings;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * O projetor: a imagem enche o painel e os controles aparecem por cima dela quando a mídia está parada ou o
 * mouse se mexe. A gaveta, um painel de vidro à direita, é a fila/histórico/favoritos/busca.
 */
final class PeleProjetor extends Pele {
    // A imagem, que enche o painel inteiro
    private static final int IX = 62, IY = 10, IW = 416, IH = 234;
    /**
     * Exclusive right and bottom edges of the picture: 62 + 416 = 478 and 10 + 234 = 244.
     */
    private static final int IX1 = IX + IW, IY1 = IY + IH;
    /**
     * Height of the top strip. It is left out of the hover area for the centre play disc, and the
     * tab row is placed from it (22 + 17 = 39).
     */
    private static final int TOPO = 22;
    /**
     * Height of the bottom strip, also left out of that hover area, so the disc only reacts
     * between y 32 and 200.
     */
    private static final int PE = 44;

    // O campo de busca/URL em cima da imagem
    private static final int FX = 210, FY = 15, FW = 152;
    // A gaveta da fila, à direita da imagem
    private static final int GW = 158, GX = IX1 - GW - 4, GY = IY + 24;
    /**
     * With GX = 316 and GY = 34, the drawer spans x 316..474 and y 34..191, inside the picture's
     * right edge.
     */
    private static final int GH = 157;

    // O filtro (as abas) da gaveta
    private static final int ABAS_Y = TOPO + 17;

    // Os cartões de baixo: um com a imagem, outro com o aparelho
    private static final int C1X = 12, C2X = 336;
    /**
     * The cards start at y 262 and end at 320, inside the 330-pixel panel height; the right card
     * ends at x 528.
     */
    private static final int CY = IY1 + 18, CW = 192, CH = 58;

    /**
     * Opaque ARGB text tones, from brightest to dimmest.
     */
    private static final int BRANCO = 0xFFFFFFFF, CLARO = 0xFFD8DAE4, FRACO = 0xFF9A9CA8, APAGADO = 0xFF5E6069;

    /** A gaveta da fila aberta? Estática: lembrada entre os projetores. */
    private static boolean gavetaAberta = true;

    /**
     * The Mesa helper that draws widgets and registers hover zones, built with the same accent
     * colour used throughout.
     */
    final Mesa m;

    /**
     * Room-light fade, pushed toward 1 when on and 0 when off; its value darkens the picture and
     * its background.
     */
    private final Anim luz = new Anim(4F);          // a luz da sala acende e apaga de leve
    /**
     * Overlay fade; its value tints the overlay drawing and, above 0.5, turns aVista on.
     */
    private final Anim escrito = new Anim(9F, 1f); // os controles por cima da imagem aparecem e somem
    /**
     * Set by a left click on the volume bar and cleared on release; while set, drags change the
     * volume and the overlay stays up.
     */
    private boolean arrastandoVolume;
    /**
     * Time of the previous frame; 0 means no frame yet, so the first dt is 0.
     */
    private long ultimoQuadro;
    /**
     * Last time the mouse moved or a key was handled; the overlay and the hover disc hide 2600 ms
     * after it.
     */
    private long mouseMexeuEm = System.currentTimeMillis();
    /**
     * Time of the last volume change; starting at 0 keeps the volume popup hidden until a change
     * happens.
     */
    private long volumeEm;

    /**
     * Mouse position of the previous frame, compared each frame to detect movement.
     */
    private int mouseAntesX = -1, mouseAntesY = -1;

    // Onde a barrinha de tempo/volume ficaram no último quadro (para o scroll e o arrastar)
    private int tempoX0 = 100, tempoX1 = 200, volX0, volX1, volY;

    /** Os controles por cima da imagem estão visíveis o bastante para receber cliques? */
    private boolean aVista = true;

    /**
     * faixas receives the raw spectrum; faixasVistas holds the smoothed bar heights that are
     * drawn. There are 16 bars, 7 px apart.
     */
    private final float[] faixas = new float[16], faixasVistas = new float[16];

    // A dica: a zona sob o mouse e desde quando
    private String dicaDe = "";
    /**
     * Time the mouse entered the zone named in dicaDe; the tooltip waits 450 ms from it.
     */
    private long dicaDesde;

    PeleProjetor(PlayerScreen s) {
        // The panel is fixed at 540 × 330, and all the constants above are absolute positions
        // inside it.
        super(s, 540, 330);
        m = new Mesa(s, true, 0xFF8C9BFF);
    }

    @Override
    void layout() {
        // The panel sits at the origin with its own size, so the constants are screen positions
        // too.
        s.left = 0; s.top = 0; s.W = W; s.H = H;
        // A lista fica dentro da gaveta
        s.listX = GX + 6; s.listY = ABAS_Y;
        // The list fills the drawer below the tabs: x 322, y 39, 142 wide and 148 tall.
        s.listW = GW - 16; s.listH = GH - 9;
        s.barY = FY;
        // The text starts 15 px into the field, after the icon, and stops before the paste button
        // at FX + 140: x 225, width 123.
        campoX = FX + 15;
        campoY = FY + 3;
        campoW = FW - 29;
    }

    @Override int corDoCampo() { return BRANCO; }
    /**
     * The field is clickable only while the overlay is visible; its box stops at FX + 139 so the
     * paste button keeps its own clicks.
     */
    @Override boolean noCampo(double mx, double my) { return s.be.isOn() && aVista && dentro(mx, my, FX, FY, FX + 139, FY + 13); }
    @Override boolean listaVisivel() { return gavetaAberta && s.be.isOn(); }
    /**
     * Uses the seek bar ends stored by the last controles call, so drags map onto what was drawn.
     */
    @Override float parteDoTempo(double mx) { return Mesa.parteNaBarrinha(mx, tempoX0, tempoX1 - tempoX0); }

    private static String t(String chave, Object... args) {
        // Builds a translated string under the braberix.proj. key prefix, passing args into it.
        return Component.m_237110_("braberix.proj." + chave, args).getString();
    }

    // O número com vírgula quando o idioma do jogo é português, com ponto nos outros
    static String num(double v, int casas) {
        // Formats with a dot first, independent of the JVM locale. num(2.5, 2) gives "2.50", which
        // becomes "2,50" when the game language setting starts with "pt".
        String n = String.format(Locale.ROOT, "%." + casas + "f", v);
        return Minecraft.m_91087_().f_91066_.f_92075_.startsWith("pt") ? n.replace('.', ',') : n;
    }

    /** A cor do pendrive do bloco: 0 (nenhuma) se não tem pendrive. */
    static int corDoPendrive(ScreenBlockEntity be) {
        // No pendrive returns 0, which callers read as no colour.
        if (!be.hasPendrive()) return 0;
        // A PendriveItem stack gives its colour value made opaque by forcing the alpha byte; any
        // other item gets a fixed grey.
        return be.tape().m_41720_() instanceof PendriveItem p ? 0xFF000000 | p.m_41121_(be.tape())
                : 0xFF3C3E44;
    }

    // ------------------------------------------------------------------ a IMAGEM
    @Override
    void desenhar(GuiGraphics g) {
        Font font = font();
        long agora = System.currentTimeMillis();
        // Frame time in seconds, capped at 0.1 so a stalled frame cannot jump the spectrum
        // smoothing; the first frame gets 0.
        float dt = ultimoQuadro == 0L ? 0f : Math.min(0.1f, (agora - ultimoQuadro) / 1000f);
        ultimoQuadro = agora;
        // Any change in mouse position restarts the hide timer.
        if (s.mouseX != mouseAntesX || s.mouseY != mouseAntesY) mouseMexeuEm = agora;
        mouseAntesX = s.mouseX; mouseAntesY = s.mouseY;

        boolean ligado = s.be.isOn();
        // luz.to eases the light toward on or off; forca is the current level used by the room and
        // the picture.
        float forca = luz.to(ligado ? 1f : 0f);
        MediaItem cur = s.currentItem();

        Sala.fundo(g);
        Sala.luz(g, forca, agora);
        imagem(g, font, cur, dt, agora, ligado, forca);
        // The device is drawn with the pendrive colour and a loading flag taken from the runtime
        // status.
        Sala.aparelho(g, ligado, corDoPendrive(s.be), s.rt.status() == ScreenRuntime.Status.LOADING, agora);

        // Tocando, os controles somem depois de alguns segundos sem mexer o mouse; ficam enquanto se
        // arrasta, se digita ou com a gaveta aberta
        boolean escrevendo = s.field.m_93696_() || s.renaming;
        // The overlay hides only while playing. Example: playing, mouse still for 3 s, drawer
        // closed, nothing dragged or typed gives false. Pausing, moving the mouse, dragging,
        // typing or an open drawer each bring it back.
        boolean mostra = ligado && (!s.playing()
                || agora - mouseMexeuEm < 2600 || s.dragSeek || arrastandoVolume || escrevendo || gavetaAberta);
        float a = escrito.to(mostra ? 1f : 0f);
        // Zones are registered only above half opacity, so clicks on a mostly faded overlay reach
        // the picture toggle instead.
        aVista = ligado && a > 0.5f;

        // Below 0.02 the overlay is skipped entirely, cards excepted.
        if (ligado && a > 0.02f) {
            // Everything drawn until the reset at the end of this block is tinted by the fade a.
            g.m_280246_(1f, 1f, 1f, a);
            // Escurece o topo e o pé da imagem, para os controles se lerem por cima
            g.m_280024_(IX, IY, IX1, IY + 36, 0xCC000000, 0x00000000);
            g.m_280024_(IX, IY1 - 66, IX1, IY1, 0x00000000, 0xEB000000);

            emCima(g, font, agora);
            // The controls sit 42 px above the picture bottom, inset 10 px on each side: x 72, y
            // 202, 396 wide.
            controles(g, font, IX + 10, IY1 - 42, IW - 20, cur, s.canControlPlayback());
            if (gavetaAberta) {
                Sala.painel(g, GX, GY, GW, GH, 0.92f);
                // A moldura da gaveta em volta da lista engole os cliques, para não irem à imagem por trás
                if (aVista) {
                    // ly0 skips the 15 px tab row. ly1 is the list bottom capped at the drawer
                    // bottom: min(191, 187) = 187.
                    int ly0 = s.listY + 15, ly1 = Math.min(GY + GH, s.listY + s.listH);
                    int lx0 = s.listX, lx1 = s.listX + s.listW;
                    // Empty-action zones on the drawer frame: top 20 px, left 6 px, right 10 px.
                    // Clicks there do nothing instead of toggling playback behind them.
                    s.zone("gaveta_cima", GX, GY, GW, ly0 - GY, () -> {}, null, true);
                    s.zone("gaveta_esq", GX, ly0, lx0 - GX, ly1 - ly0, () -> {}, null, true);
                    s.zone("gaveta_dir", lx1, ly0, (GX + GW) - lx1, ly1 - ly0, () -> {}, null, true);
                    // The bottom strip is added only when the list ends above the drawer; with the
                    // current sizes it is 4 px tall.
                    if (GY + GH > ly1) s.zone("gaveta_baixo", GX, ly1, GW, GY + GH - ly1, () -> {}, null, true);
                }
            }
            g.m_280246_(1f, 1f, 1f, 1f);
        }
        // The cards are drawn whatever the overlay state, so they never fade.
        cartaoDaImagem(g, font);
        cartaoDoAparelho(g, font, ligado);
    }

    /** A imagem quando pronta, ou o que fica no lugar dela (capa / carregando / aviso / recomendações / vazio). */
    private void imagem(GuiGraphics g, Font font, @Nullable MediaItem cur, float dt, long agora, boolean ligado, float forca) {
        // Centre of the picture: (270, 127).
        int cx = IX + IW / 2, cy = IY + IH / 2;
        // Off state: only 10 px corner marks outline where the picture would be, then the power
        // button, and nothing else is drawn.
        if (!ligado) {
            // Desligado: só as quinas da tela marcadas
            int marca = 0x38FFFFFF, l = 10;
            g.m_280509_(IX, IY, IX + l, IY + 1, marca);
            g.m_280509_(IX, IY, IX + 1, IY + l, marca);
            g.m_280509_(IX1 - l, IY, IX1, IY + 1, marca);
            g.m_280509_(IX1 - 1, IY, IX1, IY + l, marca);
            g.m_280509_(IX, IY1 - 1, IX + l, IY1, marca);
            g.m_280509_(IX, IY1 - l, IX + 1, IY1, marca);
            g.m_280509_(IX1 - l, IY1 - 1, IX1, IY1, marca);
            g.m_280509_(IX1 - 1, IY1 - l, IX1, IY1, marca);

            // O botão de ligar, entre um título e uma dica
            float a = m.zona("pv_power", cx - 15, cy - 26, cx + 16, cy + 5, () -> s.send(ControlAction.POWER, 0), Component.m_237115_("braberix.player.power_on"), s.canControl);
            Mesa.disco(g, cx, cy - 11, 14, Draw.alpha(BRANCO, 0.08f + 0.12f * a));
            Mesa.disco(g, cx, cy - 11, 12, Draw.mix(0xFF16171D, 0xFF2A2C38, a));
            Mesa.glifo(g, Glifo.LIGAR, cx - 4, cy - 15, Draw.mix(FRACO, BRANCO, a));
            Mesa.centro(g, font, t("desligado"), cx, cy + 12, CLARO);
            // The hint to turn it on appears only when this viewer may control the block.
            if (s.canControl) Mesa.centro(g, font, t("ligar_dica"), cx, cy + 24, APAGADO);
            return;
        }
        // The empty picture goes from dark grey toward near black as the light rises.
        g.m_280509_(IX, IY, IX1, IY1, Draw.mix(0xFF101116, 0xFF050506, forca));

        ScreenRuntime.Status st = s.rt.status();
        // Error, blocked and missing-VLC share the failure branch; playing and paused both count
        // as having media.
        boolean falha = st == ScreenRuntime.Status.ERROR || st == ScreenRuntime.Status.BLOCKED || st == ScreenRuntime.Status.NO_VLC;
        boolean tocando = st == ScreenRuntime.Status.PLAYING || st == ScreenRuntime.Status.PAUSED;
        ScreenRuntime.Content content = s.rt.content();
        // Com a gaveta aberta, o que não é a imagem centraliza na parte que sobra à esquerda dela
        int livre = gavetaAberta ? IW - GW - 10 : IW;
        int lx = IX + livre / 2;

        // A texture wins over every other branch unless the status is a failure.
        if (content != null && !falha) {
            // A imagem inteira, sem cortar, preservando o aspecto
            float ta = (float) content.width() / Math.max(1, content.height());
            float bw = IW, bh = IW / ta;
            if (bh > IH) { bh = IH; bw = IH * ta; }
            // mais escura com a luz da sala apagada
            int brilho = Math.round(255 * (0.25f + 0.75f * forca));
            Draw.texRound(g, content.texture(), IX + (IW - bw) / 2f, IY + (IH - bh) / 2f, bw, bh, 0, 0f, 0f, 1f, 1f,
                    0xFF000000 | (brilho << 16) | (brilho << 8) | brilho);
        } else if (tocando && cur != null) {
            // Audio-only media, or media whose texture is not ready: cover art plus spectrum bars.
            somSemImagem(g, font, lx, cur, dt);
        } else if (st == ScreenRuntime.Status.LOADING) {
            Mesa.esperando(g, lx, cy - 6, BRANCO);
            // Com o progresso do download conhecido, mostra a porcentagem
            float baixou = s.rt.downloadProgress();
            // A negative progress means unknown and shows the generic text; 0.42 shows "42%".
            String texto = baixou >= 0
                    ? Component.m_237110_("braberix.player.loading_file",
                            Math.round(baixou * 100) + "%").getString()
                    : t("carregando");
            Mesa.centro(g, font, texto, lx, cy + 10, CLARO);
        } else if (falha) {
            Mesa.glifo(g, Glifo.AVISO, lx - 4, cy - 28, 0xFFFFC857);
            // The message chosen: the VLC install hint, the blocked text, or the runtime's own
            // message.
            String msg = st == ScreenRuntime.Status.NO_VLC ? Component.m_237115_(VlcEngine.hintKey()).getString()
                    : st == ScreenRuntime.Status.BLOCKED ? Component.m_237115_("braberix.status.blocked").getString() : s.rt.message();
            Mesa.centro(g, font, t("nao_abriu"), lx, cy - 14, BRANCO);
            int ly = cy;
            for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(msg), livre - 40)) {
                // Stops wrapping once a line would pass y 188, above the controls.
                if (ly > IY1 - 56) break;   // texto longo não desce até os controles
                g.m_280649_(font, linha, lx - font.m_92724_(linha) / 2, ly, CLARO, false);
                ly += 10;
            }
        } else if (st == ScreenRuntime.Status.OFF_AIR || !s.canEditQueue()
                || !recomendacoes(g, font, IX + 8, IY + 28, livre - 16)) {
            boolean foraDoAr = st == ScreenRuntime.Status.OFF_AIR;
            // The logo is drawn at three times scale around its own origin, then the scale is
            // undone.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(lx - 10.5f, cy - 52, 0);
            g.m_280168_().m_85841_(3f, 3f, 1f);
            Mesa.pera(g, 0, 0, Draw.alpha(0xFF8C9BFF, 0.9f));
            g.m_280168_().m_85849_();
            Mesa.negrito(g, font, t("nome"), lx - Mesa.larguraNegrito(font, t("nome")) / 2, cy - 16, BRANCO);
            Mesa.centro(g, font, Component.m_237115_(foraDoAr ? "braberix.status.off_air"
                    : "braberix.player.empty_title").getString(), lx, cy - 2, CLARO);
            int ly = cy + 11;
            // Three hints: off air, empty with edit rights, or empty for read-only viewers.
            String dica = foraDoAr ? Component.m_237115_("braberix.player.offair_hint").getString()
                    : s.canEditQueue() ? t("vazio") : Component.m_237115_("braberix.player.empty_ro").getString();
            for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(dica), livre - 60)) {
                g.m_280649_(font, linha, lx - font.m_92724_(linha) / 2, ly, FRACO, false);
                ly += 10;
            }
        }

        // Um clique na imagem pausa ou continua; pausado, o disco de play fica fixo
        boolean pode = s.canControlPlayback() || s.canControl;
        if (tocando || st == ScreenRuntime.Status.STANDBY) {
            // Over the picture, stopping at the drawer when it is open, a click toggles playback.
            // The zone exists only with media or in standby.
            s.zone("pv_toggle", IX, IY, gavetaAberta ? GX - IX : IW, IH, s::togglePlay, null, pode);
            boolean pausado = st == ScreenRuntime.Status.PAUSED;
            // The hover area leaves out the top and bottom strips, so hovering the bars does not
            // raise the disc.
            boolean em = dentro(s.mouseX, s.mouseY, IX, IY + TOPO, gavetaAberta ? GX : IX1, IY1 - PE);
            float a = s.hover("pv_hover").to((em && agora - mouseMexeuEm < 2600) ? 1f : 0f);
            // Paused forces the disc fully on; otherwise it follows the hover fade, which also
            // needs a mouse movement within 2600 ms.
            float f = pausado ? 1f : a;
            if (f > 0.01f) {
                // A 32% black veil dims the paused picture under the disc.
                if (pausado) g.m_280509_(IX, IY, IX1, IY1, Draw.alpha(0xFF000000, 0.32f));
                Mesa.disco(g, lx, cy - 4, 14, Draw.alpha(0xFF000000, 0.45f * f));
                Mesa.disco(g, lx, cy - 4, 12, Draw.alpha(BRANCO, 0.92f * f));
                // The play glyph is shifted 1 px right compared with the pause glyph.
                Mesa.glifo(g, s.playing() ? Glifo.PAUSA : Glifo.PLAY, lx - 4 + (s.playing() ? 0 : 1), cy - 8,
                        Draw.alpha(0xFF101114, f));
            }
        }

        // O selo "ao vivo" quando a mídia não tem duração
        if (s.rt.durationMs() == 0L && st == ScreenRuntime.Status.PLAYING) {
            String vivo = Component.m_237115_("braberix.player.live").getString();
            int lw = font.m_92895_(vivo) + 16;
            Mesa.redondo(g, IX + 8, IY + 28, lw, 12, 4, 0xFFE5342B);
            // The dot blinks on and off every 500 ms.
            if ((agora / 500) % 2 == 0) Mesa.disco(g, IX + 15, IY + 34, 2, BRANCO);
            Mesa.texto(g, font, vivo, IX + 22, IY + 30, BRANCO);
        }

        // O aviso de volume, por um instante depois de mudá-lo
        long desde = agora - volumeEm;
        if (desde < 1400) {
            float a = desde < 1100 ? 1f : 1f - (desde - 1100) / 300f;
            // Muted shows 0 whatever the stored volume.
            int v = s.deviceMuted() ? 0 : s.volume();
            int ox = lx - 60, oy = IY1 - 68;
            Mesa.redondo(g, ox, oy, 120, 17, 6, Draw.alpha(0xFF101114, 0.86f * a));
            Mesa.glifo(g, v == 0 ? Glifo.MUDO : Glifo.VOLUME, ox + 7, oy + 4, Draw.alpha(BRANCO, a));
            Mesa.redondo(g, ox + 22, oy + 7, 64, 3, 1, Draw.alpha(BRANCO, 0.25f * a));
            // The fill scales to the 64 px track: volume 50 gives 32 px.
            Mesa.redondo(g, ox + 22, oy + 7, Math.round(64 * v / 100f), 3, 1, Draw.alpha(0xFF8C9BFF, a));
            Mesa.direita(g, font, v + "%", ox + 114, oy + 5, Draw.alpha(BRANCO, a));
        }
    }

    /** Som sem imagem: a capa e as barrinhas que reagem ao espectro do som. */
    private void somSemImagem(GuiGraphics g, Font font, int cx, MediaItem cur, float dt) {
        g.m_280024_(IX, IY, IX1, IY1, 0xFF14151C, 0xFF060608);
        // A 118 px square cover centred on cx; its top is 24 px below the picture top (y 44).
        int lado = 118, cx0 = cx - lado / 2, cy0 = IY + 34;
        // The cover is asked for at size 256, keyed by the thumbnail Covers picks for this item.
        ImageCache.Entry e = s.covers.get(Covers.thumbOf(cur), 256);
        if (e != null && e.status() == ImageCache.Status.READY) {
            Mesa.redondo(g, cx0 - 1, cy0 - 1, lado + 2, lado + 2, 2, 0xFF2A2B36);
            // Texture coordinates from coverUv so the image fills the square.
            float[] uv = Draw.coverUv(e.width(), e.height(), lado, lado);
            Draw.texRound(g, e.texture(), cx0, cy0, lado, lado, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
        } else {
            Mesa.redondo(g, cx0, cy0, lado, lado, 8, 0xFF1E1F28);
            // With no cover ready, the music glyph is drawn at four times scale in a dark square.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx - 18, cy0 + lado / 2f - 18, 0);
            g.m_280168_().m_85841_(4f, 4f, 1f);
            Mesa.glifo(g, Glifo.MUSICA, 0, 0, 0xFF54566A);
            g.m_280168_().m_85849_();
        }
        // With no spectrum data, every target is 0, so the bars fall to their floor.
        boolean tem = s.rt.spectrum(faixas);
        int bx = cx - 54, base = IY1 - 50;
        for (int i = 0; i < faixas.length; i++) {
            // sobe depressa e desce devagar
            float alvo = tem ? faixas[i] : 0f;
            // Frame-rate independent easing: it rises with rate 26 and falls with rate 6. At 60
            // fps a frame covers about 35% of the gap going up and about 10% going down.
            faixasVistas[i] += (alvo - faixasVistas[i]) * (1f - (float) Math.exp(-dt * (alvo > faixasVistas[i] ? 26f : 6f)));
            // Height runs from 2 to 22 px. A level of 0.5 gives min(1, 0.8) × 20 = 16 plus 2 = 18
            // px.
            int alto = 2 + Math.round(Math.min(1f, faixasVistas[i] * 1.6f) * 20);
            Mesa.redondo(g, bx + i * 7, base - alto, 4, alto, 1, 0xFF8C9BFF);
        }
    }

    /**
     * As recomendações no lugar do "vazio": até duas fileiras de três, com quadros cinza enquanto carregam.
     * Clicar toca na hora; o "+" guarda na fila. Devolve se houve o que desenhar.
     */
    private boolean recomendacoes(GuiGraphics g, Font font, int x, int y, int w) {
        List<Recommendations.Rec> recs = Recommendations.get();
        boolean buscando = Recommendations.loading();
        // Returns false when there is nothing to show and no seeded fetch in flight, which lets
        // the caller draw the empty screen.
        if (recs.isEmpty() && !(buscando && Recommendations.hasSeeds())) return false;

        int cols = 3;
        int vao = 8;
        // Card width fits three columns with 8 px gaps, capped at 81. Drawer open: w = 232 gives
        // 72 × 40 thumbnails. Closed: w = 400 hits the cap.
        int cw = Math.min(81, (w - vao * (cols - 1)) / cols);
        int th = cw * 9 / 16;
        int ch = th + 22;
        int larg = cols * cw + vao * (cols - 1);
        // The grid is centred in w; with cw = 72 it is exactly 232 wide.
        int gx = x + (w - larg) / 2;                  // a grade fica centralizada

        Mesa.negrito(g, font, Component.m_237115_("braberix.player.recs_title").getString(), gx, y, BRANCO);
        if (buscando) Mesa.esperando(g, gx + larg - 24, y + 4, BRANCO);
        // The refresh button is disabled while a fetch runs.
        m.botaoGlifo(g, "recs_refresh", Glifo.VIRAR, gx + larg - 10, y - 1,
                Recommendations::refresh,
                Component.m_237115_("braberix.player.recs_refresh"), !buscando, false, CLARO);

        // Up to six cards. An empty list while loading still lays out six gray placeholders.
        int n = Math.min(cols * 2, recs.isEmpty() ? cols * 2 : recs.size());
        for (int i = 0; i < n; i++) {
            int rx = gx + (i % cols) * (cw + vao);
            int ry = y + 16 + (i / cols) * (ch + 6);
            // Indexes past the received list get placeholder boxes for the thumbnail and the
            // title.
            if (i >= recs.size()) {
                // quadros cinza enquanto as recomendações não chegam
                g.m_280509_(rx, ry, rx + cw, ry + th, 0xFF1A1B22);
                g.m_280509_(rx, ry + th + 4, rx + cw * 3 / 4, ry + th + 10, 0xFF1A1B22);
                continue;
            }
            Recommendations.Rec rec = recs.get(i);
            boolean edit = s.canEditQueue();

            // Hover only counts for viewers who may edit the queue, so read-only viewers see no
            // highlight and no + button.
            boolean emCima = edit && dentro(s.mouseX, s.mouseY, rx - 2, ry - 2, rx + cw + 2, ry + ch);
            float a = s.hover("rec_" + i).to(emCima ? 1f : 0f);
            if (a > 0.01f) Mesa.redondo(g, rx - 3, ry - 3, cw + 6, ch + 4, 3, Draw.alpha(BRANCO, 0.10f * a));

            ImageCache.Entry e = s.covers.get(rec.thumb(), 320);
            if (e != null && e.status() == ImageCache.Status.READY) {
                float[] uv = Draw.coverUv(e.width(), e.height(), cw, th);
                Draw.texRound(g, e.texture(), rx, ry, cw, th, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
            } else {
                g.m_280509_(rx, ry, rx + cw, ry + th, 0xFF1A1B22);
                Mesa.glifo(g, Glifo.PLAY, rx + cw / 2 - 4, ry + th / 2 - 4, 0xFF4A4C5C);
            }
            // Only known durations get the dark badge in the thumbnail's bottom-right corner.
            if (rec.durationMs() > 0) {
                String d = PlayerScreen.fmt(rec.durationMs());
                g.m_280509_(rx + cw - font.m_92895_(d) - 5, ry + th - 11, rx + cw - 1, ry + th - 1, 0xD9000000);
                Mesa.direita(g, font, d, rx + cw - 3, ry + th - 10, BRANCO);
            }
            Mesa.texto(g, font, Mesa.cortar(font, rec.title(), cw), rx, ry + th + 3, BRANCO);
            Mesa.texto(g, font, Mesa.cortar(font, rec.channel(), cw), rx, ry + th + 12, FRACO);
            // Clicking a card plays it at once through playNow with a one-item list.
            s.zone("rec_" + i, rx - 2, ry - 2, cw + 4, ch + 2, () -> s.playNow(List.of(rec.toItem()), false),
                    Component.m_237110_("braberix.player.recs_play", rec.title()), edit);
            // Guardar na fila sem tocar: o "+" do quadrinho, só com o mouse em cima
            if (a > 0.01f) {
                Mesa.redondo(g, rx + cw - 14, ry + 2, 12, 12, 3, Draw.alpha(0xFF101114, 0.9f * a));
                m.botaoGlifo(g, "rec_" + i + "_add", Glifo.MAIS, rx + cw - 13, ry + 3,
                        () -> s.enqueue(List.of(rec.toItem())),
                        Component.m_237115_("braberix.player.recs_add"), edit, false, BRANCO);
            }
        }
        return true;
    }

    /** A faixa de cima: o nome do bloco à esquerda, o campo de busca/URL, tocar/guardar, a gaveta e a hora. */
    private void emCima(GuiGraphics g, Font font, long agora) {
        // Text row of the top bar, 3 px below the field top.
        int y = FY + 3;
        Mesa.pera(g, IX + 8, FY + 2, 0xFF8C9BFF);
        // O nome do bloco: clicável para renomear; renomeando, vira campo de texto
        if (s.renaming && s.nameField != null) {
            Mesa.caixa(g, IX + 19, FY, 122, 13, 3, 0xE6101218, 0xFF8C9BFF);
            s.nameField.m_252865_(IX + 23);
            s.nameField.m_253211_(y);
            s.nameField.m_93674_(114);
            campoDeTexto(g, s.nameField, IX + 23, y, 114, "", BRANCO, APAGADO);
        } else {
            // The name is cut to 118 px of bold width; the hover zone grows with the real width.
            String nome = Mesa.cortarNegrito(font, s.be.displayName().getString(), 118);
            int nw = Mesa.larguraNegrito(font, nome);
            // No zone is registered without edit rights or with the overlay hidden, so a stays 0
            // and nothing highlights.
            float a = s.canEdit && aVista ? m.zona("rename", IX + 19, FY, IX + 25 + nw, FY + 13,
                    s::startRename, Component.m_237115_("braberix.player.rename"), true) : 0f;
            if (a > 0.01f) Mesa.redondo(g, IX + 19, FY, nw + 6, 13, 3, Draw.alpha(0xFF8C9BFF, 0.25f * a));
            Mesa.negrito(g, font, nome, IX + 22, y, BRANCO);
        }

        // O campo: pontinhos enquanto busca/importa, a cor da fonte quando é URL, senão a lupa
        boolean foco = s.field.m_93696_();
        // Focus switches the box to a more opaque fill and an accent border.
        Mesa.caixa(g, FX, FY, FW, 13, 5, foco ? 0xF0101218 : 0xB0101218, foco ? 0xFF8C9BFF : 0x50FFFFFF);
        String texto = s.field.m_94155_().strip();
        // Icon precedence: busy dots first, then the brand colour of a URL's source, then the
        // magnifier.
        if (s.importBusy() || s.searchBusy()) {
            // One of three dots lights up, moving every 120 ms.
            int vez = (int) (agora / 120 % 3);
            for (int i = 0; i < 3; i++) g.m_280509_(FX + 4 + i * 3, FY + 6, FX + 6 + i * 3, FY + 8, i == vez ? 0xFF8C9BFF : APAGADO);
        } else if (!texto.isEmpty() && PlayerScreen.looksLikeUrl(texto)) {
            Mesa.disco(g, FX + 8, FY + 6, 3, 0xFF000000 | (UiTheme.brandColor(MusicSource.detect(texto)) & 0xFFFFFF));
        } else {
            Mesa.glifo(g, Glifo.BUSCA, FX + 4, FY + 2, FRACO);
        }
        campoDeTexto(g, s.field, campoX, campoY, campoW,
                t("campo"), BRANCO, FRACO);
        // Paste is disabled when s.fita() holds.
        if (aVista) m.botaoGlifo(g, "paste", Glifo.COLAR, FX + 140, FY + 2, s::pasteClipboard,
                Component.m_237115_("braberix.gui.paste"), !s.fita(), false, CLARO);

        // Tocar (substitui o que está tocando) e guardar na fila
        boolean edit = s.canEditQueue();
        // Without queue rights a non-URL search term can still be played. Example: "lofi" with no
        // edit rights allows play, while a pasted link does not; any s.fita() state disables play.
        boolean podeTocar = !s.fita() && (edit || !texto.isEmpty() && !PlayerScreen.looksLikeUrl(texto));
        // The play and queue buttons start 3 px right of the field: x 365 and 382.
        int bx = FX + FW + 3;
        // submit(1) and submit(2) are play-now and add-to-queue, the same codes the URL card
        // passes to submitCard.
        float a1 = aVista ? m.zona("bar_play", bx, FY, bx + 15, FY + 13, () -> s.submit(1),
                Component.m_237115_("braberix.pc.tocar_dica"), podeTocar) : 0f;
        // A disallowed play button gets a flat grey fill; an allowed one brightens on hover.
        Mesa.redondo(g, bx, FY, 15, 13, 5, podeTocar ? Draw.mix(0xFF8C9BFF, BRANCO, 0.18f * a1) : 0xFF2A2B33);
        Mesa.glifo(g, Glifo.PLAY, bx + 4, FY + 2, podeTocar ? 0xFF10111A : APAGADO);

        float a2 = aVista ? m.zona("bar_queue", bx + 17, FY, bx + 32, FY + 13, () -> s.submit(2),
                Component.m_237115_("braberix.pc.fila_dica"), edit) : 0f;
        Mesa.caixa(g, bx + 17, FY, 15, 13, 5, Draw.mix(0xB0101218, 0xFF34363F, a2), 0x50FFFFFF);
        Mesa.glifo(g, Glifo.MAIS, bx + 20, FY + 2, edit ? BRANCO : APAGADO);

        // With the overlay hidden, the drawer toggle is only a glyph, tinted while the drawer is
        // open.
        if (aVista) {
            m.botaoGlifo(g, "gaveta", Glifo.FILA, IX1 - 17, FY + 2, () -> gavetaAberta = !gavetaAberta,
                    Component.m_237115_(gavetaAberta ? "braberix.proj.gaveta_fechar" : "braberix.proj.gaveta_abrir"),
                    true, gavetaAberta, BRANCO);
        } else {
            Mesa.glifo(g, Glifo.FILA, IX1 - 17, FY + 2, gavetaAberta ? 0xFF8C9BFF : BRANCO);
        }
        // The clock is right-aligned just left of the drawer toggle.
        Mesa.direita(g, font, Mesa.hora(), IX1 - 25, y, CLARO);
    }

    /** Os controles embaixo: a barrinha e o tempo, o título, prev/play/next, os modos e o volume. */
    private void controles(GuiGraphics g, Font font, int x, int y, int w, @Nullable MediaItem cur, boolean ctl) {
        ScreenRuntime.Status st = s.rt.status();
        MediaProgram prog = s.rt.program();
        boolean vivo = aVista;
        // The position comes from the runtime at the current server time.
        long dur = s.rt.durationMs(), pos = s.rt.positionMs(ClientClock.serverNow());
        // While dragging the seek bar, the previewed fraction replaces the real position.
        if (s.dragSeek && s.seekPreview >= 0 && dur > 0) pos = (long) (s.seekPreview * dur);

        // The left label reads 0:00 with no item or a negative duration.
        String a = cur == null || dur < 0 ? "0:00" : PlayerScreen.fmt(Math.max(0, pos));
        // The right label is the duration, the live text for zero while playing, or "--:--"
        // otherwise.
        String b = dur > 0 ? PlayerScreen.fmt(dur)
                : dur == 0 && st == ScreenRuntime.Status.PLAYING
                        ? Component.m_237115_("braberix.player.live").getString() : "--:--";
        Mesa.texto(g, font, a, x, y + 5, CLARO);
        Mesa.direita(g, font, b, x + w, y + 5, CLARO);
        // The bar fills the gap between the two labels with 7 px margins; the ends are stored for
        // parteDoTempo and scrolling.
        tempoX0 = x + font.m_92895_(a) + 7; tempoX1 = x + w - font.m_92895_(b) - 7;
        // The fill is clamped to 0..1 and is 0 when the duration is unknown or live.
        float parte = dur > 0 ? Math.max(0f, Math.min(1f, pos / (float) dur)) : 0f;
        if (s.dragSeek && s.seekPreview >= 0) parte = s.seekPreview;
        boolean noTempo = dentro(s.mouseX, s.mouseY, tempoX0 - 3, y + 3, tempoX1 + 3, y + 15);
        // The bar is interactive only with playback control and a known duration; it highlights on
        // hover or while dragging.
        m.barrinha(g, tempoX0, y + 9, tempoX1 - tempoX0, parte, ctl && dur > 0, noTempo || s.dragSeek);
        // An empty-action zone over the bar, enabled under the same condition as the bar.
        if (vivo) s.zone("seekbar", tempoX0 - 4, y + 3, tempoX1 - tempoX0 + 8, 12, () -> {}, null, ctl && dur > 0);

        // O título do item e, abaixo, o subtítulo com a posição na fila
        int my = y + 28;
        if (cur != null) {
            String[] p = s.splitTitle(cur);
            // The title and subtitle get the left half minus 44 px, so they stay clear of the
            // centre buttons.
            Mesa.negrito(g, font, Mesa.cortarNegrito(font, p[0], w / 2 - 44), x, y + 19, BRANCO);
            String sub = p[1];
            // "n of m" is appended only for programs of more than one item and only when s.fita()
            // is false.
            if (prog != null && prog.size() > 1 && !s.fita()) {
                String onde = Component.m_237110_("braberix.player.position",
                        prog.index() + 1, prog.size()).getString();
                sub = sub.isEmpty() ? onde : sub + " · " + onde;
            }
            Mesa.texto(g, font, Mesa.cortar(font, sub, w / 2 - 44), x, y + 29, FRACO);
        } else {
            Mesa.texto(g, font, Component.m_237115_("braberix.player.empty_title").getString(), x, y + 24, FRACO);
        }
        int cx = x + w / 2;
        // Play/pause accepts either right, while prev and next need playback control.
        boolean tocando = s.playing(), pode = ctl || s.canControl;
        // at stays 0 when the overlay is hidden, so the disc shows no hover mix.
        float at = 0;
        if (vivo) {
            m.botaoGlifo(g, "prev", Glifo.ANTERIOR, cx - 31, my - 4, () -> s.send(ControlAction.PREV, 0),
                    Component.m_237115_("braberix.gui.prev"), ctl, false, BRANCO);
            at = m.zona("toggle", cx - 10, my - 10, cx + 11, my + 11, s::togglePlay,
                    Component.m_237115_(tocando ? "braberix.player.pause" : "braberix.player.play"), pode);
            m.botaoGlifo(g, "next", Glifo.PROXIMO, cx + 22, my - 4, () -> s.send(ControlAction.NEXT, 0),
                    Component.m_237115_("braberix.gui.next"), ctl, false, BRANCO);
        } else {
            Mesa.glifo(g, Glifo.ANTERIOR, cx - 31, my - 4, BRANCO);
            Mesa.glifo(g, Glifo.PROXIMO, cx + 22, my - 4, BRANCO);
        }
        // The disc is grey when this viewer cannot toggle.
        Mesa.disco(g, cx, my, 9, !pode ? APAGADO : Draw.mix(BRANCO, 0xFF8C9BFF, 0.3f * at));
        Mesa.glifo(g, tocando ? Glifo.PAUSA : Glifo.PLAY, cx - 4 + (tocando ? 0 : 1), my - 4, 0xFF101114);

        boolean mistura = prog != null && prog.shuffle();
        RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
        // Shuffle needs more than one queued item and s.fita() false; repeat needs only s.fita()
        // false.
        boolean varias = !s.fita() && s.queue.size() > 1;
        boolean modos = s.canEditQueue(); // embaralhar/repetir altera a fila
        // Mode buttons start 108 px from the right: x 360.
        int rx = x + w - 108;
        if (vivo) {
            m.botaoGlifo(g, "shuffle", Glifo.ALEATORIO, rx, my - 4, () -> s.send(ControlAction.SHUFFLE, 0),
                    Component.m_237115_(mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
                    modos && varias, mistura, BRANCO);
            m.botaoGlifo(g, "repeat", Glifo.REPETIR, rx + 16, my - 4, () -> s.send(ControlAction.REPEAT, 0),
                    Component.m_237115_("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)),
                    modos && !s.fita(), rep != RepeatMode.NENHUM, BRANCO);
        }
        // The small "1" mark is drawn even with the overlay hidden.
        if (rep == RepeatMode.UM) { // o "1" em cima do repetir
            Mesa.disco(g, rx + 26, my - 4, 2, 0xFF8C9BFF);
            g.m_280509_(rx + 26, my - 6, rx + 27, my - 2, BRANCO);
        }
        // A zero volume counts as muted for the icon.
        boolean mudo = s.deviceMuted() || s.volume() == 0;
        if (vivo) m.botaoGlifo(g, "mute", mudo ? Glifo.MUDO : Glifo.VOLUME, rx + 34, my - 4, () -> s.send(ControlAction.MUTE, 0),
                Component.m_237115_("braberix.gui.mute"), s.canControl, false, BRANCO);
        else Mesa.glifo(g, mudo ? Glifo.MUDO : Glifo.VOLUME, rx + 34, my - 4, BRANCO);

        // The volume bar runs from x 409 to 464 (55 px) on the button row; these fields feed the
        // click, drag and scroll handlers.
        volX0 = rx + 49; volX1 = x + w - 4; volY = my;
        boolean noVolume = dentro(s.mouseX, s.mouseY, volX0 - 4, my - 6, volX1 + 4, my + 7);
        m.barrinha(g, volX0, my, volX1 - volX0, mudo ? 0 : s.volume() / 100f,
                s.canControl, noVolume || arrastandoVolume);
    }

    /** O cartão da imagem, à esquerda embaixo: o tamanho em blocos, a distância, o foco e o botão de ajustar. */
    private void cartaoDaImagem(GuiGraphics g, Font font) {
        ScreenSettings a = s.be.settings();
        Sala.painel(g, C1X, CY, CW, CH, 0.78f);
        Mesa.glifo(g, Glifo.PROJETOR, C1X + 8, CY + 7, 0xFF8C9BFF);
        // Settings sizes with two decimals: 3 × 1.6875 shows "3.00 × 1.69", with commas in
        // Portuguese.
        String tamanho = num(a.width, 2) + " × " + num(a.height, 2);
        Mesa.negrito(g, font, tamanho, C1X + 21, CY + 8, BRANCO);
        Mesa.texto(g, font, t("blocos"), C1X + 25 + Mesa.larguraNegrito(font, tamanho), CY + 8, FRACO);
        // A distância de projeção e onde o projetor está montado
        int para = ScreenBlock.Projetor.posicaoDe(s.be.m_58900_());
        Mesa.texto(g, font, Mesa.cortar(font, t("a_distancia", num(a.projectionDistance, 1),
                t(para == 1 ? "no_teto" : para == 2 ? "no_chao" : "na_parede")), 176), C1X + 8, CY + 20, CLARO);
        // O foco: automático ou manual
        Mesa.disco(g, C1X + 11, CY + 35, 2, a.autoFoco ? 0xFF5CE08C : 0xFFFFC857);
        Mesa.texto(g, font, t(a.autoFoco ? "foco_auto" : "foco_manual"), C1X + 17, CY + 31, FRACO);
        String nome = t("ajustar");
        // The button width is the label width plus 23 px for the glyph and padding.
        int w = font.m_92895_(nome) + 23;
        Sala.tecla(m, g, font, "resize", C1X + 8, CY + 39, w, Glifo.TELA_CHEIA, nome, s::openResize,
                Component.m_237115_("braberix.proj.ajustar_dica"), s.canEdit, false);
    }

    /**
     * O cartão do aparelho, à direita embaixo: a fonte (o canal com os botões de zapear, o pendrive com
     * ejetar/menu, ou a fila) e as teclas de menu, área, energia e gaveta.
     */
    private void cartaoDoAparelho(GuiGraphics g, Font font, boolean ligado) {
        Sala.painel(g, C2X, CY, CW, CH, 0.78f);
        ScreenBlockEntity be = s.be;
        int x = C2X + 8, y = CY + 8, fim = C2X + CW - 8;
        // The source line: channel with zap buttons, pendrive with eject and menu, or a queue
        // count.
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
            Channel c = s.channel();
            // Zap sends +1 or -1 with the block position straight to the server.
            m.botaoGlifo(g, "zap_next", Glifo.SEGUIR, fim - 9, y - 1, () -> CBNetwork.sendToServer(
                    C2SChannelOp.zap(be.m_58899_(), 1)), Component.m_237115_("braberix.gui.zap_next"), s.canControl, false, BRANCO);
            m.botaoGlifo(g, "zap_prev", Glifo.VOLTAR, fim - 22, y - 1, () -> CBNetwork.sendToServer(
                    C2SChannelOp.zap(be.m_58899_(), -1)), Component.m_237115_("braberix.gui.zap_prev"), s.canControl, false, BRANCO);
            Mesa.glifo(g, Glifo.TRANSMITIR, x, y - 1, 0xFF8C9BFF);
            String nome = c == null ? Component.m_237115_("braberix.gui.source.channel_missing").getString() : c.name;
            Mesa.negrito(g, font, Mesa.cortarNegrito(font, nome, (fim - 30) - (x + 13)), x + 13, y, BRANCO);
        } else if (be.hasPendrive()) {
            // dele is true when the current media belongs to the pendrive; it decides the menu
            // button, the tooltip and the tint.
            boolean dele = s.pendrive();
            m.botaoGlifo(g, "usb_ejetar", Glifo.EJETAR, fim - 9, y - 1, () -> CBNetwork.sendToServer(
                    new C2STapeOp(be.m_58899_())), Component.m_237115_("braberix.gui.eject"),
                    s.canEdit, false, BRANCO);
            // The menu button takes 13 px more, so the name is cut shorter when it is present.
            int px = fim - 22;
            if (dele) {
                m.botaoGlifo(g, "usb_menu", Glifo.FILA, px, y - 1, () -> CBNetwork.sendToServer(
                        new C2STapeOp(be.m_58899_(), C2STapeOp.USB_MENU, 0)), Component.m_237115_("braberix.buttons.usb_menu"),
                        s.canControl && !be.usbMenu(), be.usbMenu(), BRANCO);
                px -= 13;
            }
            // O nome do pendrive abre o USB, ou volta para ele
            String nome = Mesa.cortarNegrito(font, UsbMenu.nameOf(be), px - 4 - (x + 13));
            // The name and icon form one zone that runs pendrive().
            float a = m.zona("usb_ver", x - 2, y - 3, x + 15 + Mesa.larguraNegrito(font, nome), y + 10,
                    this::pendrive, Component.m_237115_(dele ? "braberix.usb.open_usb" : "braberix.usb.back_to_usb"), s.canControl);
            if (a > 0.01f) Mesa.redondo(g, x - 2, y - 3, 17 + Mesa.larguraNegrito(font, nome), 13, 3, Draw.alpha(0xFF8C9BFF, 0.25f * a));
            Mesa.glifo(g, Glifo.USB, x, y - 1, dele ? 0xFF8C9BFF : BRANCO);
            Mesa.negrito(g, font, nome, x + 13, y, BRANCO);
        } else {
            Mesa.glifo(g, Glifo.FILA, x, y - 1, FRACO);
            int n = s.queue.size();
            // With no channel or pendrive, the line shows the queue size, or the empty text for 0.
            Mesa.texto(g, font, n == 0 ? t("fonte_vazia") : t("fonte_fila", n), x + 13, y, CLARO);
        }
        // Duas fileiras de duas teclas
        int ty = CY + 23, meio = (CW - 20) / 2;
        Sala.tecla(m, g, font, "ajustes", x, ty, meio, Glifo.ENGRENAGEM, t("menu"), s::openSettings,
                Component.m_237115_("braberix.proj.menu_dica"), true, false);
        Sala.tecla(m, g, font, "area", C2X + 8 + meio + 4, ty, meio, Glifo.CAIXA, t("area"),
                s::openZone, Component.m_237115_("braberix.zone.title"), true, false);
        // The power key is marked active while the projector is off.
        Sala.tecla(m, g, font, "energia", C2X + 8, ty + 17, meio, Glifo.LIGAR, t(ligado ? "desligar" : "ligar"),
                () -> s.send(ControlAction.POWER, 0), null, s.canControl, !ligado);
        if (ligado) {
            // A gaveta só existe com o projetor ligado
            Sala.tecla(m, g, font, "gaveta2", C2X + 8 + meio + 4, ty + 17, meio, Glifo.FILA,
                    t(gavetaAberta ? "fechar_fila" : "abrir_fila"),
                    () -> gavetaAberta = !gavetaAberta, null, true, gavetaAberta);
        }
    }

    /** Abre a tela do USB, ou volta para o USB se a mídia não é dele. */
    private void pendrive() {
        // When the media is the pendrive's, the USB screen opens; otherwise it returns to the USB.
        if (s.pendrive()) Minecraft.m_91087_().m_91152_(UsbScreen.nova(s.be, s.permissions, s.viaRemote));
        else s.voltarAoUsb();
    }

    @Override
    int alturaDaLinha() {
        // Row pitch is 22, one more than the 21 px row drawn in linha.
        return 22;
    }

    // ------------------------------------------------------------------ a GAVETA da fila (filtro em cima, a lista, limpar)
    @Override
    int abas(GuiGraphics g, PlayerList lista, int x, int y, int w) {
        Font font = font();
        List<PlayerList.Tab> abas = lista.tabs();
        // The tab strip is fixed at 146 px whatever w is.
        int n = abas.size(), larg = 146;

        // Se os nomes não cabem, as abas não selecionadas viram só o ícone
        Mesa.redondo(g, x, y, larg, 12, 4, 0xFF1A1B22);
        int total = 0;
        // Each tab needs its text width plus 8 px.
        for (PlayerList.Tab aba : abas) total += font.m_92895_(lista.nomeDaAba(aba)) + 8;
        // If the names do not all fit, unselected tabs shrink to 17 px icons.
        boolean curtas = total > larg;
        int[] ws = new int[n]; // a selecionada fica com o nome (estica na sobra), as outras no ícone
        int sobra = larg, livres = 0;
        for (int i = 0; i < n; i++) {
            boolean esta = abas.get(i) == lista.tab();
            // Unselected tabs get 17 px when shrunk; the selected tab keeps -1 and shares what is
            // left. With 4 tabs: 146 − 51 = 95 px for the selected one.
            ws[i] = (curtas && !esta) ? 17 : -1;
            if (ws[i] > 0) sobra -= ws[i]; else livres++;
        }
        if (!curtas) { // os nomes inteiros cabem: a folga se divide entre todas
            // All names fit: the spare width is split evenly. Total 120 with 4 tabs gives 6 px
            // each.
            int folga = (larg - total) / n;
            for (int i = 0; i < n; i++) ws[i] = font.m_92895_(lista.nomeDaAba(abas.get(i))) + 8 + folga;
        }
        int tx = x;
        for (int i = 0; i < n; i++) {
            PlayerList.Tab aba = abas.get(i);
            boolean esta = aba == lista.tab();
            // The last tab runs to the strip's end, absorbing rounding leftovers from the
            // divisions.
            int tw = (i == n - 1) ? (x + larg - tx) : (ws[i] > 0 ? ws[i] : sobra / Math.max(1, livres));
            String nome = lista.nomeDaAba(aba);
            // Only icon tabs get a tooltip with their name.
            boolean sinal = curtas && !esta; // a selecionada nunca vira só ícone
            float a = m.zona("tab_" + aba, tx, y, tx + tw, y + 12,
                    () -> lista.switchTo(aba), sinal ? Component.m_237113_(nome) : null, true);
            if (esta) Mesa.redondo(g, tx + 1, y + 1, tw - 2, 10, 3, 0xFF8C9BFF);
            else if (a > 0.01f) Mesa.redondo(g, tx + 1, y + 1, tw - 2, 10, 3, Draw.alpha(BRANCO, 0.10f * a));
            if (sinal) Mesa.glifo(g, switch (aba) {
                case SEARCH -> Glifo.BUSCA;
                case QUEUE -> Glifo.FILA;
                case HISTORY -> Glifo.RELOGIO;
                case FAVORITES -> Glifo.CORACAO;
            }, tx + 4, y + 1, FRACO);
            else Mesa.centro(g, font, Mesa.cortar(font, nome, tw - 4), tx + tw / 2, y + 2, esta ? 0xFF10111A : CLARO);
            tx += tw;
        }
        // The list starts 15 px below the strip, which is the offset the drawer frame zones also
        // skip.
        return y + 15;
    }

    @Override
    void linha(GuiGraphics g, PlayerList lista, PlayerList.Linha l, int i, int x, float yy, int w,
               boolean atual, boolean levantada, boolean mouse) {
        Font font = font();
        // Drawn at whole pixels, while the scroll offset itself stays fractional.
        int y = Math.round(yy); // desenha em pixel inteiro; a rolagem em si continua fracionária
        // The lifted row wins over the current and hover highlights.
        if (levantada) {
            // A linha sendo arrastada, erguida com sombra
            Mesa.sombra(g, x, y, w, 21);
            Mesa.caixa(g, x, y, w, 21, 3, 0xFF2A2B36, 0x60FFFFFF);
        } else if (atual) Mesa.redondo(g, x, y, w, 21, 3, Draw.alpha(0xFF8C9BFF, 0.30f));
        else if (mouse) Mesa.redondo(g, x, y, w, 21, 3, Draw.alpha(BRANCO, 0.09f));

        // A miniatura 16:9, ou a cor da fonte com um ícone
        int tx = x + 3, ty = y + 3;
        // An empty thumbnail key skips the cache; otherwise a 96 px image is requested.
        ImageCache.Entry e = l.thumb().isEmpty() ? null : s.covers.get(l.thumb(), 96);
        if (e != null && e.status() == ImageCache.Status.READY) {
            // A 27×15 box, close to 16:9, filled by coverUv.
            float[] uv = Draw.coverUv(e.width(), e.height(), 27, 15);
            Draw.texRound(g, e.texture(), tx, ty, 27, 15, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
        } else {
            // Without a thumbnail: the source's brand colour with a list glyph for collections or
            // a play glyph for items.
            Mesa.redondo(g, tx, ty, 27, 15, 2, 0xFF000000 | (UiTheme.brandColor(l.src()) & 0xFFFFFF));
            Mesa.glifo(g, l.collection() ? Glifo.FILA : Glifo.PLAY, tx + (l.collection() ? 9 : 10), ty + 3, BRANCO);
        }
        if (atual) { // o que está tocando: três barrinhas que pulam enquanto toca
            g.m_280509_(tx, ty, tx + 27, ty + 15, 0x99000000);
            for (int k = 0; k < 3; k++) {
                // While playing, each bar is 3 to 10 px tall; sine phases 2.1 rad apart and a
                // period near 880 ms make them bounce out of step. Paused, all are 3 px.
                int alto = s.playing() ? 3 + (int) Math.round(3.5 + 3.5 * Math.sin(System.currentTimeMillis() / 140.0 + k * 2.1)) : 3;
                g.m_280509_(tx + 9 + k * 4, ty + 12 - alto, tx + 11 + k * 4, ty + 12, BRANCO);
            }
        }

        // À direita, as ações da linha; sem ações, o meta (duração)
        int direita = x + w - 4;
        // Actions are laid out right to left, 13 px each, and each gets a matching click zone.
        List<PlayerList.Acao> acoes = lista.acoes(l, i, mouse);
        if (!acoes.isEmpty()) {
            for (PlayerList.Acao a : acoes) {
                direita -= 13;
                Glifo gl = switch (a.tipo()) { case REMOVER, ESQUECER -> Glifo.FECHAR; case GUARDAR -> Glifo.MAIS; case FAVORITO -> Glifo.CORACAO; };
                boolean fav = a.tipo() == PlayerList.Acao.Tipo.FAVORITO && a.ligada();
                boolean em = a.pode() && dentro(s.mouseX, s.mouseY, direita - 2, y + 4, direita + 11, y + 4 + 13);
                if (em) Mesa.redondo(g, direita - 2, y + 4, 13, 13, 3, Draw.alpha(BRANCO, 0.12f));
                // Colour precedence: active favourite red, disallowed dim, hovered white,
                // otherwise faint.
                Mesa.glifo(g, gl, direita, y + 6, fav ? 0xFFFF4F6D : !a.pode() ? APAGADO : em ? BRANCO : FRACO);
                s.zone(a.id(), direita - 2, y + 4, 13, 13, a.acao(), a.dica(), a.pode());
            }
            // A 4 px gap before the title text.
            direita -= 4;
        } else {
            // Collections show no meta; otherwise the meta is right-aligned and its width plus 5
            // px is reserved.
            String meta = l.collection() ? "" : l.meta();
            Mesa.direita(g, font, meta, direita, y + 7, FRACO);
            direita -= font.m_92895_(meta) + (meta.isEmpty() ? 0 : 5);
        }

        // Título (com a contagem, se for coleção) e subtítulo (ou o nome da fonte)
        String nome = l.collection() ? l.title() + " (" + l.count() + ")" : l.title();
        int nx = x + 34;
        Mesa.texto(g, font, Mesa.cortar(font, nome, direita - nx), nx, y + 2, BRANCO);
        // With no subtitle, the source label is shown.
        String sub = l.sub().isEmpty() ? l.src().label : l.sub();
        Mesa.texto(g, font, Mesa.cortar(font, sub, direita - nx), nx, y + 11, FRACO);
    }

    @Override
    void listaVazia(GuiGraphics g, PlayerList lista, int x, int y, int w, int h) {
        Font font = font();
        String chave = switch (lista.tab()) {
            case SEARCH -> s.searchBusy() ? "braberix.retro.procurando" : "braberix.player.search_empty";
            case QUEUE -> "braberix.player.queue_empty";
            case HISTORY -> "braberix.player.history_empty";
            case FAVORITES -> "braberix.player.fav_empty";
        };
        // A search error replaces the empty text, but only on the search tab once the search is no
        // longer busy.
        String a = s.searchError != null && lista.tab() == PlayerList.Tab.SEARCH && !s.searchBusy() ? s.searchError : Component.m_237115_(chave).getString();
        // The glyph sits 22 px above the middle, and the text starts 14 px below it.
        int cx = x + w / 2, ly = y + h / 2 - 22;
        Mesa.glifo(g, switch (lista.tab()) {
            case SEARCH -> Glifo.BUSCA;
            case QUEUE -> Glifo.FILA;
            case HISTORY -> Glifo.RELOGIO;
            case FAVORITES -> Glifo.CORACAO;
        }, cx - 4, ly, APAGADO);
        ly += 14;
        for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(a), w - 10)) {
            g.m_280649_(font, linha, cx - font.m_92724_(linha) / 2, ly, FRACO, false);
            ly += 10;
        }
        // The extra queue hint is only for viewers who can add to it.
        if (lista.tab() == PlayerList.Tab.QUEUE && s.canEditQueue()) {
            for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(t("fila_vazia_dica")), w - 10)) {
                g.m_280649_(font, linha, cx - font.m_92724_(linha) / 2, ly + 3, APAGADO, false);
                ly += 10;
            }
        }
    }

    @Override
    void rolagem(GuiGraphics g, int x, int y, int w, int h, float parte, float onde) {
        // fininha, à direita da lista
        int alto = Math.max(14, Math.round(h * Math.min(1f, parte)));
        Mesa.redondo(g, x + w + 3, y + Math.round((h - alto) * onde), 3, alto, 1, APAGADO);
    }

    @Override
    void limpar(GuiGraphics g, PlayerList lista, int x, float yy, int w) {
        // O botão de limpar embaixo da lista; armado, pede confirmação
        int y = Math.round(yy);
        // An armed clear asks for confirmation; its text and the button style 2 change together.
        boolean armado = lista.limparArmado();
        String texto = Component.m_237115_("braberix.pc." + (armado ? "certeza"
                : lista.tab() == PlayerList.Tab.HISTORY ? "limpar_historico" : "limpar_fila")).getString();
        int tw = font().m_92895_(texto) + 14;
        m.botao(g, font(), "l_clear", x + (w - tw) / 2, y + 4, tw, texto, armado ? 2 : 0,
                lista::limpar, null, true);
    }

    @Override
    void porCima(GuiGraphics g) {
        Font font = font();
        // O cartão do resultado da URL, por cima de tudo
        if (s.be.isOn() && aVista) cartao(g, font); else s.list.areaDoCartao(false, 0, 0, 0, 0);
        // O aviso rápido, centrado na parte visível da imagem
        long agora = System.currentTimeMillis();
        if (s.toast != null) {
            // A toast expires 3200 ms after toastAt and is cleared here.
            if (agora - s.toastAt > 3200) s.toast = null;
            else Sala.aviso(g, font, s.toast, s.toastOk, agora - s.toastAt,
                    IX + (gavetaAberta && s.be.isOn() ? IW - GW - 10 : IW) / 2);
        }
        // A dica da zona sob o mouse, depois de um instante parado nela
        CbScreen.Zone z = s.zoneAt(s.mouseX, s.mouseY);
        String id = z == null ? "" : z.id();
        // Changing zone, including to none, restarts the 450 ms tooltip delay.
        if (!id.equals(dicaDe)) { dicaDe = id; dicaDesde = agora; }
        if (z != null && z.tip() != null && agora - dicaDesde >= 450)
            m.dica(g, font, (z.enabled() ? z.tip() : Component.m_237115_(s.denyKey(z.id()))).getString(),
                    0, 0, W, H);
    }

    /** O cartão do resultado lido da URL colada, com os botões de tocar e guardar. */
    private void cartao(GuiGraphics g, Font font) {
        boolean lendo = s.importBusy();
        ImportResult r = s.card; String erro = s.cardError;
        // Shown while reading, or with a result or error, but hidden once the field is blank and
        // not reading.
        boolean mostra = (lendo || r != null || erro != null) && (!s.field.m_94155_().isBlank() || lendo);
        int x = 194, y = 31, w = 202, h = 44;
        // 14 px are kept free at the right for the close button.
        int cabe = w - 14; // o botão de fechar mora na quina
        // The list is told the card's rectangle before the early return, so its area is also
        // cleared when hidden.
        s.list.areaDoCartao(mostra, x, y, w, h);
        if (!mostra) return;
        g.m_280168_().m_85836_();
        // The card is shifted 200 along z between the push and the pop so it lies over the list.
        g.m_280168_().m_252880_(0, 0, 200);
        // O fundo do cartão engole os cliques
        s.zone("card_bg", x, y, w, h, () -> {}, null, true);
        Sala.painel(g, x, y, w, h, 0.97f);
        if (lendo) {
            Mesa.esperando(g, x + 14, y + 22, FRACO);
            Mesa.texto(g, font, Mesa.cortar(font, Component.m_237110_("braberix.player.reading",
                    MusicSource.detect(s.cardUrlPending()).label).getString(), cabe - 22), x + 28, y + 18, BRANCO);
        } else if (erro != null) {
            int ly = y + 5;
            for (FormattedCharSequence linha : font.m_92923_(Component.m_237110_("braberix.player.import_failed", erro), cabe - 12)) {
                // At most three lines fit: y + 5, 15 and 25; the next would pass y + 32.
                if (ly > y + h - 12) break;
                g.m_280649_(font, linha, x + 7, ly, m.perigo, false);
                ly += 10;
            }
            m.botaoGlifo(g, "card_close", Glifo.FECHAR, x + w - 13, y + 4,
                    () -> s.field.m_94144_(""), null, true, false, FRACO);
        } else {
            Mesa.negrito(g, font, Mesa.cortarNegrito(font, r.title(), cabe), x + 7, y + 5, BRANCO);
            String sub = r.subtitle();
            if (r.collection()) {
                // Collection count: the larger of the reported total and the items received.
                String n = Component.m_237110_("braberix.player.tracks", Math.max(r.total(), r.items().size())).getString();
                sub = sub.isEmpty() ? n : sub + " · " + n;
            } else if (!r.items().isEmpty() && r.items().get(0).hintMs() > 0) {
                String d = PlayerScreen.fmt(r.items().get(0).hintMs());
                sub = sub.isEmpty() ? d : sub + " · " + d;
            }
            Mesa.texto(g, font, Mesa.cortar(font, sub, cabe), x + 7, y + 15, FRACO);

            boolean edit = s.canEditQueue();
            // Tocar substitui o que está tocando; guardar entra na fila sem tocar
            String tocar = Component.m_237115_("braberix.pc.tocar").getString(), guardar = Component.m_237115_("braberix.pc.guardar").getString();
            int bw = font.m_92895_(tocar) + 14;
            // Play-now and queue use codes 1 and 2; both need queue edit rights.
            m.botao(g, font, "card_play", x + 7, y + 28, bw, tocar, 1, () -> s.submitCard(1), null, edit);
            m.botao(g, font, "card_queue", x + 7 + bw + 4, y + 28, font.m_92895_(guardar) + 14, guardar, 0, () -> s.submitCard(2), null, edit);
        }
        g.m_280168_().m_85849_();
    }

    // ------------------------------------------------------------------ entrada
    private void volume(int v) {
        // Records the change time so the volume popup shows for 1.4 s.
        s.setVolume(v);
        volumeEm = System.currentTimeMillis();
    }

    @Override
    boolean mouseClicked(double mx, double my, int botao) {
        // Only the left button is handled.
        if (botao != 0) return false;
        // The hit box pads the stored bar by 4 px sideways and spans 6 px above to 7 px below the
        // row.
        if (aVista && s.canControl && dentro(mx, my, volX0 - 4, volY - 6, volX1 + 4, volY + 7)) {
            arrastandoVolume = true;
            // The x position maps to 0..100: clicking 3/4 along gives 75.
            volume(Math.round(Mesa.parteNaBarrinha(mx, volX0, volX1 - volX0) * 100));
            Sala.som();
            return true;
        }
        return false;
    }

    @Override boolean mouseDragged(double mx, double my, int botao) {
        if (!arrastandoVolume) return false;
        // A drag keeps using the last frame's bar ends even after leaving the bar.
        volume(Math.round(Mesa.parteNaBarrinha(mx, volX0, volX1 - volX0) * 100));
        return true;
    }
    @Override boolean mouseReleased(double mx, double my, int botao) {
        if (!arrastandoVolume) return false;
        arrastandoVolume = false;
        return true;
    }
    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        // Scrolling does nothing while off.
        if (!s.be.isOn()) return false;
        // Sobre a gaveta aberta, o scroll é da lista
        if (gavetaAberta && dentro(mx, my, GX, GY, GX + GW, GY + GH)) return false;
        // Sobre a barrinha de tempo, pula 5s
        if (dentro(mx, my, tempoX0 - 6, volY - 26, tempoX1 + 6, volY - 12) && s.rt.durationMs() > 0) {
            // Skips ±5000 ms; the scroll is consumed even without permission.
            if (s.canControlPlayback()) s.send(ControlAction.SKIP, delta > 0 ? 5000L : -5000L);
            return true;
        }
        // No resto da imagem, muda o volume
        if (dentro(mx, my, IX, IY, IX1, IY1)) {
            // Steps of 5 anywhere else on the picture.
            if (s.canControl) volume(s.volume() + (delta > 0 ? 5 : -5));
            return true;
        }
        return false;
    }

    @Override
    boolean tecla(int tecla, int mods) {
        // As setas para cima/baixo mostram o aviso de volume
        if (tecla == GLFW.GLFW_KEY_UP || tecla == GLFW.GLFW_KEY_DOWN) volumeEm = System.currentTimeMillis();
        mouseMexeuEm = System.currentTimeMillis();
        // Returns false so the key still reaches other handlers.
        return false;
    }
    @Override
    void clique(@Nullable String zona) {
        Sala.som();
    }
    @Override
    void digitou() { // digitar mostra os controles de novo e, numa busca (não URL), abre a gaveta com os resultados
        mouseMexeuEm = System.currentTimeMillis();
        String v = s.field.m_94155_().strip();
        // Typing a non-URL term into the focused field opens the drawer for the results; the flag
        // then stays open for other projectors too.
        if (s.field.m_93696_() && !v.isEmpty() && !PlayerScreen.looksLikeUrl(v)) gavetaAberta = true;
    }
}
