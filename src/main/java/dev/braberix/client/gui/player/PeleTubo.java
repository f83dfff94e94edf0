/*
 * Draws a retro CRT-television skin for the player screen and handles its mouse input. The skin
 * has a screen area that shows video, a cover with a spectrum, or static. Beside it are a column
 * with channel and volume dials and a power switch, a tape-deck row with five keys, mode lights
 * and a world clock, and a blank-tape text field next to the library list. desenhar runs every
 * frame and calls the section painters in a fixed order, registering clickable zones while it
 * paints, so hit areas always match what was last drawn. Fields carry state between frames and
 * between drawing and input: timestamps for animations, smoothed dial and spectrum values, and the
 * seek bar bounds that tubo computes and parteDoTempo later reads. Press, drag and release on the
 * volume dial set volume by angle, the wheel seeks or changes volume or channel depending on where
 * it is, and clique sinks the pressed key briefly and plays a sound.
 */
package dev.braberix.client.gui.player;

import dev.braberix.CBSons;
import dev.braberix.BrabeRix;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.render.NoiseTexture;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Pele retrô “Tubo CRT”: TV de 444×254 com videocassete embaixo, coluna de botões à direita
 * da tela e a fita em branco (campo de texto) ao lado da lista.
 */
final class PeleTubo extends PeleRetro {

    private static final ResourceLocation FUNDO = BrabeRix.id("textures/gui/retro/tubo.png");

    /**
     * Inner rectangle of the picture tube; every video, static and on-screen text position is
     * derived from these, giving a 192×144 area.
     */
    private static final int TX0 = 26, TY0 = 22, TX1 = 218, TY1 = 166;

    /**
     * Centre x shared by both dials, with each dial's centre y and radius; hit tests add 3 or 4
     * pixels of slack to the radius.
     */
    private static final int COL_X = 247, CANAL_Y = 44, CANAL_R = 15, VOL_Y = 90, VOL_R = 12;
    private static final int TECLA_X = 202, TECLA_Y = 204, TECLA_PASSO = 15;
    /**
     * Library list box: it starts at x 292, is 142 wide and spans y 20 to 200, so the list height
     * given in layout is 180.
     */
    private static final int PILHA_X = 292, PILHA_W = 142, PILHA_Y = 20, PILHA_FIM = 200;
    /**
     * Outer bounds of the blank-tape label that holds the paste pencil and the text field.
     */
    private static final int BRANCA_X0 = 293, BRANCA_Y0 = 216, BRANCA_X1 = 400, BRANCA_Y1 = 228;

    private static final int CORPO_VCR = 0xFF1C1C20;

    /**
     * Horizontal offsets that make list cards look unevenly stacked; the row index picks one
     * cyclically, so the pattern repeats every 13 rows.
     */
    private static final int[] TORTAS = {0, 2, -3, 1, 0, 3, -1, 1, 0, 2, -1, 0, 1};

    /**
     * faixas receives raw spectrum values each frame, and faixasVistas holds the smoothed values
     * that are actually drawn; both have 16 bands.
     */
    private final float[] faixas = new float[16];
    private final float[] faixasVistas = new float[16];

    /**
     * Smoothed channel dial position from 0 to 1; a negative value means it is not yet set, so the
     * first frame snaps to the target instead of sweeping from zero.
     */
    private float canalPos = -1F;
    private long ultimoQuadro;
    private boolean girandoVolume;
    private long volumeEm;
    /**
     * Integer.MIN_VALUE marks "no channel seen yet", so opening the screen does not trigger the
     * channel-change static.
     */
    private int canalVisto = Integer.MIN_VALUE;
    /**
     * Time of the last channel change; tubo overlays static for 300 ms after it.
     */
    private long chiadoEm;

    /**
     * Zone id of the last click and its time; keys whose id matches stay drawn sunk for 160 ms.
     */
    private String apertada = "";
    private long apertadaEm;

    /**
     * Seek bar limits in screen pixels, rewritten by tubo every frame; these defaults apply only
     * until the first frame draws a time row.
     */
    private int barraX0 = 60, barraX1 = 180;

    PeleTubo(PlayerScreen s) {
        super(s, 444, 254);
    }

    @Override
    void layout() {
        s.left = 0;
        s.top = 0;
        s.W = W;
        s.H = H;
        s.listX = PILHA_X;
        s.listY = PILHA_Y;
        s.listW = PILHA_W;
        s.listH = PILHA_FIM - PILHA_Y;
        s.barY = 213;
        // The field starts after the pencil, at x 310, and campoW below becomes 400 − 310 − 2 = 88
        // pixels.
        campoX = BRANCA_X0 + 17; // lápis ocupa os 17 primeiros pixels da etiqueta
        campoY = BRANCA_Y0 + 2;
        campoW = BRANCA_X1 - campoX - 2;
    }

    @Override
    int corDoCampo() {
        return 0xFF28366F;
    }

    @Override
    boolean noCampo(double mx, double my) {
        // The hit area starts at BRANCA_X0 + 16, where the paste zone ends, so a click on the
        // pencil never focuses the field.
        return dentro(mx, my, BRANCA_X0 + 16, BRANCA_Y0 - 2, BRANCA_X1, BRANCA_Y1 + 2);
    }

    /** A barra de tempo fica entre o tempo decorrido e a duração, dentro da tela. */
    @Override
    float parteDoTempo(double mx) {
        // Maps a mouse x to a 0..1 fraction of the bar drawn last frame; with the defaults 60 and
        // 180, x 120 gives 0.5, and x 30 clamps to 0. Math.max(1, …) avoids division by zero if
        // the labels leave no room.
        return (float) Math.max(0.0,
                Math.min(1.0, (mx - barraX0) / (double) Math.max(1, barraX1 - barraX0)));
    }

    /**
     * Looks up a translation under the "braberix.retro." prefix and returns it as a plain string.
     */
    private static String t(String chave, Object... args) {
        return Component.m_237110_("braberix.retro." + chave, args).getString();
    }

    @Override
    void desenhar(GuiGraphics g) {
        Font font = font();
        long agora = System.currentTimeMillis();
        // Seconds since the previous frame, used by the exponential smoothing; the first frame
        // gets 0, and after a stall it is capped at 0.1 so dials and bars do not jump. At 60 fps
        // this is about 0.016.
        float dt = ultimoQuadro == 0 ? 0F : Math.min(0.1F, (agora - ultimoQuadro) / 1000F);
        ultimoQuadro = agora;

        g.m_280163_(FUNDO, 0, 0, 0, 0, W, H, W, H);

        boolean ligado = s.be.isOn();
        MediaItem cur = s.currentItem();
        MediaProgram prog = s.rt.program();
        ScreenRuntime.Status st = s.rt.status();
        boolean ctl = s.canControlPlayback();

        // The order matters: the screen and its glass go first, and fitaEmBranco is last so the
        // field's focus outline sits above the earlier layers.
        tubo(g, font, cur, prog, st, ligado, ctl, dt, agora);
        nome(g, font);
        coluna(g, font, prog, ligado, dt);
        videocassete(g, font, cur, prog, ligado, ctl, agora);
        fitaEmBranco(g, font, agora);

        // The returned value is a hover strength; above 0.01 it tints the close button
        // proportionally.
        float close = zona("close", 422, 4, 436, 15, s::m_7379_,
                Component.m_237115_("braberix.gui.close"), true);
        if (close > 0.01F) {
            g.m_280509_(423, 5, 435, 14, Draw.alpha(0xFFFFFFFF, 0.25F * close));
        }
    }

    /**
     * A tela: vídeo, capa com espectro ou chiado, e por cima o que a TV mostra no vídeo —
     * canal, título, carregamento, erro, pausa, volume e posição.
     */
    private void tubo(GuiGraphics g, Font font, @Nullable MediaItem cur, @Nullable MediaProgram prog,
                      ScreenRuntime.Status st, boolean ligado, boolean ctl, float dt, long agora) {
        // Channel number is the program index while the program has items, and -1 when it has
        // none, so an emptied program also counts as a channel change.
        int w = TX1 - TX0, h = TY1 - TY0;
        int n = prog == null ? 0 : prog.size();
        int idx = prog == null ? 0 : prog.index();
        int canal = n == 0 ? -1 : idx; // -1 = sem canal
        // Any change of channel, including to or from "no channel", restarts the static timer.
        if (canalVisto != Integer.MIN_VALUE && canal != canalVisto) {
            chiadoEm = agora;
        }
        canalVisto = canal;
        // Only playing or paused counts as having a track loaded; this decides whether the cover
        // is shown and whether the duration label reads "live".
        boolean tocando = st == ScreenRuntime.Status.PLAYING || st == ScreenRuntime.Status.PAUSED;

        ScreenRuntime.Content content = ligado ? s.rt.content() : null;
        // These three statuses count as failure. The video branch then falls through to cover or
        // static, and the text block shows the "no picture" message instead of the normal status
        // line.
        boolean falha = st == ScreenRuntime.Status.ERROR || st == ScreenRuntime.Status.BLOCKED
                || st == ScreenRuntime.Status.NO_VLC;

        boolean som = false;
        if (!ligado) {
            g.m_280509_(TX0, TY0, TX1, TY1, 0xFF0A0C0E);
            g.m_280024_(TX0, TY0, TX1, TY0 + 56, 0x12FFFFFF, 0x00FFFFFF);
        } else if (content != null && !falha) {
            // vídeo centralizado mantendo a proporção
            float ta = content.width() / (float) Math.max(1, content.height());
            // Fit by width first, then by height if too tall. For 1920×1080 the ratio is 1.78, so
            // 192×108 is drawn 18 pixels from the top. For 9:16 the height would be 341, so it
            // becomes 144 high and 81 wide. Math.max(1, height) guards against a zero height.
            float bw = w, bh = w / ta;
            if (bh > h) {
                bh = h;
                bw = h * ta;
            }
            Draw.texRound(g, content.texture(), TX0 + (w - bw) / 2F, TY0 + (h - bh) / 2F,
                    bw, bh, 0, 0, 0, 1, 1, 0xFFFFFFFF);
        } else if (tocando && cur != null) {
            som = true;
            // The cover is drawn as a 144×144 square centred horizontally; when the image is not
            // READY, only the spectrum bars appear over the dark screen.
            ImageCache.Entry e = s.covers.get(Covers.thumbOf(cur), 256);
            if (e != null && e.status() == ImageCache.Status.READY) {
                float[] uv = Draw.coverUv(e.width(), e.height(), h, h);
                Draw.texRound(g, e.texture(), TX0 + (w - h) / 2F, TY0, h, h, 0,
                        uv[0], uv[1], uv[2], uv[3], 0xFFB4B4B4);
            }
        } else {
            // Idle and off-air use brighter static; other non-playing states such as standby or
            // loading without content use the dimmer tint.
            boolean forte = st == ScreenRuntime.Status.IDLE || st == ScreenRuntime.Status.OFF_AIR;
            Draw.texRound(g, NoiseTexture.get(), TX0, TY0, w, h, 0, 0, 0, 1, 1,
                    forte ? 0xFF969696 : 0xFF4A4A4A);
        }
        if (som) {
            barrinhas(g, dt); // espectro sobre a capa
        }

        // chiado ao trocar de canal: estática cheia por 150 ms, sumindo até 300 ms
        long troca = agora - chiadoEm;
        if (ligado && troca < 300L) {
            // Full opacity for the first 150 ms, then a linear fade; at 225 ms alpha is round(255
            // × 75 / 150) = 128.
            int a = troca < 150L ? 0xFF : Math.round(255F * (300L - troca) / 150F);
            Draw.texRound(g, NoiseTexture.get(), TX0, TY0, w, h, 0, 0, 0, 1, 1,
                    (a << 24) | 0x969696);
        }

        // o vidro do tubo vai por cima de tudo do vídeo
        vidro(g, TX0, TY0, TX1, TY1, ligado);
        // The whole picture is a play/pause zone, registered even when off but enabled only with
        // the power on, an item loaded and either control permission.
        boolean pode = s.canControlPlayback() || s.canControl;
        s.zone("toggle_tela", TX0, TY0, w, h, s::togglePlay, null,
                pode && cur != null && ligado);

        if (!ligado) {
            return;
        }

        // Two-digit, one-based channel label: index 0 shows "CH 01"; with no items it shows "CH
        // --".
        String ch = "CH " + (n == 0 ? "--" : String.format(Locale.ROOT, "%02d", idx + 1));
        int chW = font.m_92895_(ch);
        Retro.osd(g, font, ch, TX1 - 5 - chW, TY0 + 4);
        if (cur != null) {
            String[] p = s.splitTitle(cur);
            // The title marquee's width leaves room for the channel label on the right.
            letreiro(g, font, p[1].isEmpty() ? p[0] : p[0] + " — " + p[1],
                    TX0 + 6, TY0 + 4, TX1 - TX0 - 22 - chW, 0xFF7CFF8A, 0xFF1F3F22, false);
        }

        int meio = TX0 + w / 2;
        if (st == ScreenRuntime.Status.LOADING) {
            // A non-negative download progress shows a percentage. Otherwise "tuning" is shown
            // with 0 to 3 dots cycling every 350 ms.
            String texto = s.rt.downloadProgress() >= 0F
                    ? Component.m_237110_("braberix.screen.downloading",
                    Math.round(s.rt.downloadProgress() * 100) + "%").getString()
                    : t("sintonizando").toUpperCase(Locale.ROOT) + ".".repeat((int) (agora / 350L % 4L));
            // Width is measured without the dots so the text stays put while the dots animate.
            Retro.osd(g, font, texto, meio - font.m_92895_(texto.replace(".", "")) / 2, TY0 + h / 2 - 4);
        } else if (falha) {
            String titulo = t("tv.sem_imagem");
            Retro.osd(g, font, titulo, meio - font.m_92895_(titulo) / 2, TY0 + 46);
            String msg = st == ScreenRuntime.Status.NO_VLC
                    ? Component.m_237115_(VlcEngine.hintKey()).getString()
                    : st == ScreenRuntime.Status.BLOCKED
                    ? Component.m_237115_("braberix.status.blocked").getString()
                    : s.rt.message();
            int ly = TY0 + 60;
            // The message is wrapped to the screen width minus 24, and lines stop once they would
            // pass 30 pixels above the bottom, so long errors are cut rather than overlapping the
            // time row.
            for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(msg), w - 24)) {
                if (ly > TY1 - 30) {
                    break;
                }
                // Each line is drawn twice: a dark copy offset by one pixel as a shadow, then the
                // green text.
                g.m_280649_(font, linha, meio - font.m_92724_(linha) / 2 + 1, ly + 1, 0xFF1F3F22, false);
                g.m_280649_(font, linha, meio - font.m_92724_(linha) / 2, ly, 0xFF7CFF8A, false);
                ly += 10;
            }
        } else if (content == null && !som) {
            String texto = Component.m_237115_(st == ScreenRuntime.Status.OFF_AIR
                    ? "braberix.screen.off_air"
                    : st == ScreenRuntime.Status.STANDBY
                    ? "braberix.screen.standby" : "braberix.screen.no_signal")
                    .getString().toUpperCase(Locale.ROOT);
            Retro.osd(g, font, texto, meio - font.m_92895_(texto) / 2, TY0 + h / 2 - 4);
        }

        if (st == ScreenRuntime.Status.PAUSED) {
            Retro.osd(g, font, t("tv.pausa"), TX0 + 10, TY0 + 15);
            int px = TX0 + 9 + font.m_92895_(t("tv.pausa"));
            for (int i = 0; i < 2; i++) {
                g.m_280509_(px + i * 4 + 1, TY0 + 16, px + i * 4 + 3, TY0 + 23, 0xFF1F3F22);
                g.m_280509_(px + i * 4, TY0 + 15, px + i * 4 + 2, TY0 + 22, 0xFF7CFF8A);
            }
        }

        // Volume OSD appears for 1.8 s after volume() records a change; a muted device displays 0.
        if (agora - volumeEm < 1800L) { // volume temporário, sobre o vídeo
            int vol = s.deviceMuted() ? 0 : s.volume();
            Retro.osd(g, font, t("volume"), TX0 + 10, TY0 + 106);
            String num = String.valueOf(vol);
            Retro.osd(g, font, num, TX1 - 5 - font.m_92895_(num), TY0 + 106);
            // 20 barrinhas de 5% cada, na base da tela
            int cheios = Math.round(vol / 5F);
            for (int i = 0; i < 20; i++) {
                int x = TX0 + 10 + i * 9;
                if (i < cheios) {
                    g.m_280509_(x + 1, TY0 + 117, x + 7, TY0 + 122, 0xFF1F3F22);
                    g.m_280509_(x, TY0 + 116, x + 6, TY0 + 121, 0xFF7CFF8A);
                } else {
                    g.m_280509_(x, TY0 + 116, x + 6, TY0 + 121, Draw.alpha(0xFF7CFF8A, 0.22F));
                }
            }
        }

        // tempo decorrido, barra de traços de 6px e duração, na base da tela
        long dur = s.rt.durationMs();
        long pos = s.rt.positionMs(ClientClock.serverNow());
        // While the seek bar is being dragged, the preview fraction replaces the live position, so
        // the time label follows the drag.
        if (s.dragSeek && s.seekPreview >= 0F && dur > 0L) {
            pos = (long) (s.seekPreview * dur);
        }
        // A negative duration hides the whole time row; zero still shows the labels but no dashes.
        if (cur == null || falha || dur < 0L) {
            return;
        }
        int by = TY1 - 13;
        String a = PlayerScreen.fmt(Math.max(0L, pos));
        String b = dur > 0L ? PlayerScreen.fmt(dur)
                : tocando ? t("ao_vivo").toUpperCase(Locale.ROOT) : "--:--";
        Retro.osd(g, font, a, TX0 + 10, by);
        Retro.osd(g, font, b, TX1 - 5 - font.m_92895_(b), by);
        // Bar bounds are derived from the label widths and kept in fields for parteDoTempo.
        barraX0 = TX0 + 10 + font.m_92895_(a) + 6;
        barraX1 = TX1 - 5 - font.m_92895_(b) - 6;
        // Zero duration shows the elapsed time and "live" (while playing) or "--:--", but no bar,
        // and the mouse wheel will not seek.
        if (dur <= 0L) {
            return;
        }
        float parte = Math.max(0F, Math.min(1F, pos / (float) dur));
        if (s.dragSeek && s.seekPreview >= 0F) {
            parte = s.seekPreview;
        }
        // One dash per 6 pixels, at least one: a 120-pixel span gives 20 dashes, and a fraction of
        // 0.5 lights 10.
        int tracos = Math.max(1, (barraX1 - barraX0) / 6);
        int cheios = Math.round(parte * tracos);
        // The right end is trimmed to the last dash, so 20 dashes give barraX0 + 118; the hit box
        // and parteDoTempo then use exactly the drawn width.
        barraX1 = barraX0 + tracos * 6 - 2; // o hitbox do zone encerra no último traço
        for (int i = 0; i < tracos; i++) {
            g.m_280509_(barraX0 + i * 6, by + 1, barraX0 + i * 6 + 4, by + 8,
                    i < cheios ? 0xFF7CFF8A : 0xFF1E5028);
        }
        // The zone's action does nothing; it only registers the hit area and whether seeking is
        // enabled.
        s.zone("seekbar", barraX0 - 3, by - 2, barraX1 - barraX0 + 6, 13, () -> {
        }, null, ctl);
    }

    /**
     * Vidro do tubo: linhas de varredura quando ligado, sombras nas quatro bordas e cantos
     * arredondados, pintado depois do conteúdo.
     */
    static void vidro(GuiGraphics g, int x0, int y0, int x1, int y1, boolean ligado) {
        if (ligado) {
            // Scanlines darken every other row, starting one row below the top; they are skipped
            // when the set is off.
            for (int y = y0 + 1; y < y1; y += 2) {
                g.m_280509_(x0, y, x1, y + 1, 0x22000000);
            }
        }
        g.m_280024_(x0, y0, x1, y0 + 14, 0x60000000, 0x00000000);
        g.m_280024_(x0, y1 - 14, x1, y1, 0x00000000, 0x60000000);
        Draw.hGradient(g, x0, y0, x0 + 14, y1, 0x60000000, 0x00000000);
        Draw.hGradient(g, x1 - 14, y0, x1, y1, 0x00000000, 0x60000000);
        // cantos arredondados em degraus
        int[] canto = {5, 3, 2, 1, 1};
        for (int i = 0; i < canto.length; i++) {
            g.m_280509_(x0, y0 + i, x0 + canto[i], y0 + i + 1, 0xFF060708);
            g.m_280509_(x1 - canto[i], y0 + i, x1, y0 + i + 1, 0xFF060708);
            g.m_280509_(x0, y1 - i - 1, x0 + canto[i], y1 - i, 0xFF060708);
            g.m_280509_(x1 - canto[i], y1 - i - 1, x1, y1 - i, 0xFF060708);
        }
    }

    /** 16 barrinhas do espectro: subida rápida, queda lenta. */
    private void barrinhas(GuiGraphics g, float dt) {
        boolean tem = s.rt.spectrum(faixas);
        for (int i = 0; i < faixas.length; i++) {
            float alvo = tem ? faixas[i] : 0F;
            // Exponential approach toward the target: rising uses rate 26 and falling uses rate 6.
            // At dt 0.016 a band closes about 34% of the gap when rising and about 9% when
            // falling. Without spectrum data the bands decay to zero.
            faixasVistas[i] += (alvo - faixasVistas[i])
                    * (1F - (float) Math.exp(-dt * (alvo > faixasVistas[i] ? 26F : 6F)));
            // At least one segment is always lit. The value is scaled by 1.6 and clamped, so 0.5
            // lights 1 + 10 = 11 segments and anything from 0.625 up lights all 14.
            int acesos = 1 + Math.round(Math.min(1F, faixasVistas[i] * 1.6F) * 13F);
            int x = TX0 + 10 + i * 11;
            for (int k = 0; k < 14; k++) {
                int y = TY1 - 24 - k * 4; // sobe a partir do rodapé do vídeo
                // Segments 11 to 13 form the top three and turn yellow.
                int cor = k < acesos
                        ? (k >= 11 ? 0xFFFFE85A : 0xFF7CFF8A)
                        : Draw.alpha(0xFF7CFF8A, 0.12F);
                g.m_280509_(x, y, x + 8, y + 3, cor);
            }
        }
    }

    private void nome(GuiGraphics g, Font font) {
        // While renaming, the name field replaces the label and is moved and resized here every
        // frame before being drawn.
        if (s.renaming && s.nameField != null) {
            g.m_280509_(TX0 + 43, 174, TX1 - 41, 183, 0xFFFAF8F0);
            s.nameField.m_252865_(TX0 + 46);
            s.nameField.m_253211_(175);
            s.nameField.m_93674_(102);
            campoDeTexto(g, s.nameField, TX0 + 46, 175, 102, "", 0xFF342212, 0xFF6E685C);
            return;
        }
        // The rename zone exists only for editors; others get a zero hover strength and no zone.
        float a = s.canEdit ? zona("rename", TX0 + 42, 173, TX1 - 40, 184, s::startRename,
                Component.m_237115_("braberix.player.rename"), true) : 0;
        if (a > 0.01F) {
            g.m_280509_(TX0 + 43, 174, TX1 - 41, 183, Draw.alpha(0xFFFFFFFF, 0.25F * a));
        }
        String nome = Retro.cortar(font, s.be.displayName().getString(), s.canEdit ? 86 : 98);
        int tw = font.m_92895_(nome) + (s.canEdit ? 10 : 0);
        // The name plus the pencil space (10 pixels for editors) is centred around x 123; editors
        // get a shorter cut width (86 instead of 98) to make room for the pencil.
        int x = 123 - tw / 2;
        Retro.texto(g, font, nome, x, 175, 0xFF342212);
        if (s.canEdit) {
            // lápis ao lado do nome
            int lx = x + font.m_92895_(nome) + 3;
            for (int i = 0; i < 5; i++) {
                g.m_280509_(lx + i, 181 - i, lx + i + 2, 182 - i, 0xFF342212);
            }
        }
    }

    private void coluna(GuiGraphics g, Font font, @Nullable MediaProgram prog, boolean ligado,
                        float dt) {
        Retro.centro(g, font, t("tv.canal"), COL_X, CANAL_Y - 26, 0xFF342212);
        // The dial target is the centre of the current item's slot. In a 4-item program at index 1
        // it is 1.5 / 4 = 0.375, so the knob points at −135 + 270 × 0.375 = −33.75°. An empty
        // program points straight up.
        float alvo = prog == null || prog.size() <= 0 ? 0.5F
                : (prog.index() + 0.5F) / prog.size();
        // The first frame snaps to the target so the dial does not sweep in from zero.
        if (canalPos < 0F) {
            canalPos = alvo;
        }
        // Eases toward the target at rate 9 per second, so a channel change turns the knob
        // smoothly.
        canalPos += (alvo - canalPos) * (1F - (float) Math.exp(-dt * 9F));
        float ac = s.hover("b_canal").to(perto(CANAL_Y, CANAL_R) ? 1F : 0F);
        Retro.botao(g, COL_X, CANAL_Y, CANAL_R, -135F + 270F * canalPos, ac);
        boolean ctl = s.canControlPlayback();
        // The channel halves work only with more than one item and when the fita state on the
        // player screen is false.
        boolean varias = prog != null && prog.size() > 1 && !s.fita();
        s.zone("canal_prev", COL_X - CANAL_R - 3, CANAL_Y - 18, CANAL_R + 3, (CANAL_R + 3) * 2,
                () -> s.send(ControlAction.PREV, 0L), Component.m_237115_("braberix.gui.prev"),
                ctl && varias);
        s.zone("canal_next", COL_X, CANAL_Y - 18, CANAL_R + 3, (CANAL_R + 3) * 2,
                () -> s.send(ControlAction.NEXT, 0L), Component.m_237115_("braberix.gui.next"),
                ctl && varias);

        Retro.centro(g, font, t("volume"), COL_X, VOL_Y - 23, 0xFF342212);
        float av = s.hover("b_vol").to(perto(VOL_Y, VOL_R) || girandoVolume ? 1F : 0F);
        Retro.botao(g, COL_X, VOL_Y, VOL_R, -135F + 270F * (s.deviceMuted() ? 0F : s.volume() / 100F), av);

        if (ligado) {
            // The switch plate is drawn only while on, and the label below shifts down one pixel,
            // so the switch looks pressed in.
            Retro.caixa(g, TX1 + 8, TY1 - 20, TX1 + 38, TY1 - 8, Draw.mix(0xFFE2DAC4, 0xFF928C7C, 0.35F),
                    0xFF928C7C, 0xFFF6F1E5);
        }
        float al = zona("power", TX1 + 6, TY1 - 22, TX1 + 50, TY1 - 6, () -> s.send(ControlAction.POWER, 0L),
                Component.m_237115_(ligado ? "braberix.player.power_off" : "braberix.player.power_on"), s.canControl);
        if (al > 0.01F) {
            g.m_280509_(TX1 + 9, TY1 - 19, TX1 + 37, TY1 - 9, Draw.alpha(0xFFFFFFFF, 0.25F * al));
        }
        // The lamp beside the label is green when on and red when off.
        Retro.centro(g, font, t("liga"), TX1 + 23, TY1 - 18 + (ligado ? 1 : 0), 0xFF342212);
        Retro.peca(g, TX1 + 40, TY1 - 17, ligado ? Retro.LUZ_VERDE : Retro.LUZ_VERMELHA);
    }

    private boolean perto(int cy, int r) {
        // Distance from the shared dial column, with 3 pixels of slack around the radius.
        return Math.hypot(s.mouseX - COL_X, s.mouseY - cy) <= r + 3;
    }

    /**
     * Videocassete: fita com rótulo, contador H:MM:SS com o estado, relógio do mundo, 5 teclas
     * que afundam ao apertar e, embaixo, o menu e os modos de mistura e repetição.
     */
    private void videocassete(GuiGraphics g, Font font, @Nullable MediaItem cur,
                              @Nullable MediaProgram prog, boolean ligado, boolean ctl,
                              long agora) {
        boolean tocando = s.playing();
        if (cur != null) {
            // An empty source id falls back to detecting the source from the URL; the detected
            // source gives the colour of the tape label's side stripe.
            MusicSource src = cur.source().isEmpty() ? MusicSource.detect(cur.url())
                    : MusicSource.byId(cur.source());
            g.m_280509_(TX0 - 5, 206, TX0 + 97, 218, 0xFF1E1E22); // faixa do cassete
            g.m_280509_(TX0, 207, TX0 + 92, 217, 0xFFFAF8F0);
            g.m_280509_(TX0, 207, TX0 + 4, 217, 0xFF000000 | (UiTheme.brandColor(src) & 0xFFFFFF));
            Retro.texto(g, font, Retro.cortar(font, s.splitTitle(cur)[0], 83), TX0 + 7, 208, 0xFF28366F);
        }
        // The tape zone uses the broader permission, also allowing general controllers, while
        // prev, next and stop require playback control.
        boolean pode = ctl || s.canControl;
        // clicar na fita alterna tocar/pausar
        zona("toggle_fita", TX0 - 8, TECLA_Y, TX0 + 100, TECLA_Y + 16, s::togglePlay,
                Component.m_237115_(tocando ? "braberix.player.pause" : "braberix.player.play"),
                pode && cur != null);

        long dur = s.rt.durationMs();
        long pos = s.rt.positionMs(ClientClock.serverNow());
        // Same drag override as on the screen's time row, so the counter and the on-screen time
        // agree.
        if (s.dragSeek && s.seekPreview >= 0F && dur > 0L) {
            pos = (long) (s.seekPreview * dur); // o contador acompanha o arrasto
        }
        if (ligado) {
            long seg = Math.max(0L, pos) / 1000L;
            // Elapsed time as H:MM:SS with hours capped at 9 to fit one digit: 3725 s reads
            // 1:02:05.
            String cont = cur == null ? "-:--:--"
                    : String.format(Locale.ROOT, "%d:%02d:%02d", Math.min(9L, seg / 3600L),
                    seg / 60L % 60L, seg % 60L);
            Retro.texto(g, font, cont, TX0 + 110, 205, 0xFF78FFA0);
            ScreenRuntime.Status st = s.rt.status();
            if (st == ScreenRuntime.Status.PLAYING) {
                for (int i = 0; i < 4; i++) {
                    g.m_280509_(TX0 + 161 + i, 206 + i, TX0 + 162 + i, 213 - i, 0xFF78FFA0);
                }
            } else if (st == ScreenRuntime.Status.PAUSED) {
                g.m_280509_(TX0 + 161, 206, TX0 + 163, 213, 0xFF78FFA0);
                g.m_280509_(TX0 + 165, 206, TX0 + 167, 213, 0xFF78FFA0);
            } else if (st == ScreenRuntime.Status.LOADING && agora / 300L % 2L == 0L) {
                g.m_280509_(TX0 + 162, 208, TX0 + 166, 212, 0xFF78FFA0);
            }
        }

        // relógio do mundo com ":" piscando; esmaecido com a TV desligada
        ClientLevel mundo = Minecraft.m_91087_().f_91073_;
        if (mundo != null) {
            // Turns the level's time value into a 24-hour clock where 0 is 06:00: 18500 gives (18
            // + 6) % 24 = 00 and 500 × 60 / 1000 = 30, so 00:30.
            long dia = mundo.m_46468_() % 24000L;
            int ambar = ligado ? 0xFFFFB040 : Draw.mix(0xFFFFB040, 0xFF0A1610, 0.55F);
            String hh = String.format(Locale.ROOT, "%02d", (dia / 1000L + 6L) % 24L);
            String mm = String.format(Locale.ROOT, "%02d", dia % 1000L * 60L / 1000L);
            Retro.texto(g, font, hh, TX0 + 110, 213, ambar);
            // The colon shows during alternate 500 ms halves, and the minutes keep a fixed offset
            // so they do not move when it blinks.
            if (agora / 500L % 2L == 0L) {
                Retro.texto(g, font, ":", TX0 + 110 + font.m_92895_(hh) + 1, 213, ambar);
            }
            Retro.texto(g, font, mm, TX0 + 110 + font.m_92895_(hh) + 4, 213, ambar);
        }

        // ids, acoes, dicas and podem are parallel arrays indexed by key position, from left to
        // right: eject, previous, play/pause, next, stop.
        String[] ids = {"eject", "prev", "toggle", "next", "stop"};
        Runnable[] acoes = {
                () -> CBNetwork.sendToServer(new C2STapeOp(s.be.m_58899_())),
                () -> s.send(ControlAction.PREV, 0L),
                s::togglePlay,
                () -> s.send(ControlAction.NEXT, 0L),
                () -> s.send(ControlAction.STOP, 0L)};
        String[] dicas = {"braberix.gui.eject", "braberix.gui.prev",
                tocando ? "braberix.player.pause" : "braberix.player.play",
                "braberix.gui.next", "braberix.retro.parar"};
        // Eject needs a tape and edit rights; play/pause uses the broader permission; the other
        // three need playback control.
        boolean[] podem = {s.fita() && s.canEdit, ctl, pode, ctl, ctl};
        for (int i = 0; i < 5; i++) {
            int x = TECLA_X + i * TECLA_PASSO;
            // The middle key stays down while playing; any key stays down for 160 ms after clique
            // records it as pressed.
            boolean baixa = i == 2 && tocando || ids[i].equals(apertada) && agora - apertadaEm < 160L;
            if (baixa) { // tecla afundada
                g.m_280509_(x, TECLA_Y, x + 14, TECLA_Y + 16, CORPO_VCR);
                Retro.teclaVcr(g, x, TECLA_Y, i == 2 && tocando ? 5 : i);
            } else if (!podem[i]) {
                g.m_280509_(x, TECLA_Y, x + 14, TECLA_Y + 14, 0x70202024); // apagada: indisponível
            }
            float a = zona(ids[i], x, TECLA_Y, x + 14, TECLA_Y + 16, acoes[i],
                    Component.m_237115_(dicas[i]), podem[i]);
            if (a > 0.01F && !baixa) {
                g.m_280509_(x + 1, TECLA_Y + 1, x + 13, TECLA_Y + 13, Draw.alpha(0xFFFFFFFF, 0.3F * a));
            }
        }

        // botão de menu
        float am = zona("settings", TX0 - 8, 227, TX0 + 32, 238, s::openSettings,
                Component.m_237115_("braberix.player.settings"), true);
        if (am > 0.01F) {
            g.m_280509_(TX0 - 7, 228, TX0 + 31, 237, Draw.alpha(0xFFFFFFFF, 0.25F * am));
        }
        Retro.centro(g, font, t("tv.menu"), TX0 + 12, 229, 0xFF342212);

        boolean mistura = prog != null && prog.shuffle();
        RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
        // Shuffle is offered only with more than one queued item and no tape; repeat only needs no
        // tape.
        boolean varias = !s.fita() && s.queue.size() > 1;
        boolean modos = s.canEditQueue();
        // cada modo acende uma luzinha de painel
        int x = TX0 + 42;
        String m = t("mistura");
        Retro.texto(g, font, m, x, 229, 0xFFCEC2A8);
        int lx = x + font.m_92895_(m) + 3;
        Retro.peca(g, lx, 229, mistura ? Retro.LUZ_VERDE : Retro.LUZ_APAGADA);
        zona("shuffle", x - 2, 226, lx + 9, 239, () -> s.send(ControlAction.SHUFFLE, 0L),
                Component.m_237115_(mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
                modos && varias);
        x = lx + 16;
        String r = t("repete");
        Retro.texto(g, font, r, x, 229, 0xFFCEC2A8);
        lx = x + font.m_92895_(r) + 3;
        Retro.peca(g, lx, 229, rep != RepeatMode.NENHUM ? Retro.LUZ_VERDE : Retro.LUZ_APAGADA);
        String modo = t("rep." + rep.name().toLowerCase(Locale.ROOT));
        Retro.texto(g, font, modo, lx + 10, 229, 0xFF96969C);
        zona("repeat", x - 2, 226, lx + 12 + font.m_92895_(modo), 239,
                () -> s.send(ControlAction.REPEAT, 0L),
                Component.m_237115_("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)),
                modos && !s.fita());
    }

    /**
     * Fita em branco: lápis para colar, as 2 teclas de ação rápida (tocar agora e pôr na fila),
     * o campo de texto e a dica embaixo.
     */
    private void fitaEmBranco(GuiGraphics g, Font font, long agora) {
        // A red outline marks the label while the text field has focus.
        if (s.field.m_93696_()) {
            Retro.relevo(g, BRANCA_X0 - 1, BRANCA_Y0 - 1, BRANCA_X1 + 1, BRANCA_Y1 + 1, 0xFFD6463C, 0xFFD6463C);
        }
        // The pencil colour blends toward red by the paste zone's hover strength.
        float lp = zona("paste", BRANCA_X0 + 5, BRANCA_Y0, BRANCA_X0 + 16, BRANCA_Y0 + 12,
                s::pasteClipboard, Component.m_237115_("braberix.gui.paste"), !s.fita());
        int corLapis = Draw.mix(0xFF6E685C, 0xFF961E1A, lp);

        for (int i = 0; i < 6; i++) {
            g.m_280509_(BRANCA_X0 + 7 + i, BRANCA_Y0 + 9 - i, BRANCA_X0 + 9 + i, BRANCA_Y0 + 10 - i, corLapis);
        }
        g.m_280509_(BRANCA_X0 + 6, BRANCA_Y0 + 10, BRANCA_X0 + 7, BRANCA_Y0 + 11, 0xFF141416);

        boolean edit = s.canEditQueue();
        String texto = s.field.m_94155_().strip();
        String[] ids = {"bar_play", "bar_queue"};
        // Play-now is allowed for queue editors, or for anyone with non-empty text that does not
        // look like a URL, and never with a tape; add-to-queue needs edit rights only.
        boolean[] pode = {
                !s.fita() && (edit || !texto.isEmpty() && !PlayerScreen.looksLikeUrl(texto)),
                edit};
        String[] dicas = {"braberix.player.play_now", "braberix.player.queue_add_tip"};
        for (int i = 0; i < 2; i++) {
            int x = BRANCA_X1 + 3 + i * 16;
            // Copied into a final local so each lambda submits its own intent value rather than
            // the loop variable.
            final int intencao = i + 1; // 1 toca agora, 2 vai pra fila
            if (ids[i].equals(apertada) && agora - apertadaEm < 160L) {
                Retro.teclinhaApertada(g, x, BRANCA_Y0 - 1, i);
            } else if (!pode[i]) {
                g.m_280509_(x, BRANCA_Y0 - 1, x + 15, BRANCA_Y0 + 12, 0x40807868);
            }
            float a = zona(ids[i], x, BRANCA_Y0 - 1, x + 15, BRANCA_Y0 + 14, () -> s.submit(intencao),
                    Component.m_237115_(dicas[i]), pode[i]);
            if (a > 0.01F) {
                g.m_280509_(x + 2, BRANCA_Y0 + 1, x + 13, BRANCA_Y0 + 10, Draw.alpha(0xFFFFFFFF, 0.22F * a));
            }
        }

        // The placeholder text changes when a tape is in, using a different translation key.
        campoDeTexto(g, s.field, campoX, campoY, campoW, t(s.fita() ? "campo_fita" : "campo"),
                0xFF28366F, 0xFF9A9486);

        // While an import or search is running, the hint below shows "reading" with 0 to 3 cycling
        // dots instead of the Enter hint.
        String dica = s.importBusy() || s.searchBusy()
                ? t("lendo") + ".".repeat((int) (agora / 350L % 4L)) : t("enter");
        Retro.texto(g, font, Retro.cortar(font, dica, 140),
                BRANCA_X0, BRANCA_Y0 + 16, 0xFF82828A);
    }

    // ═══════════ lista da biblioteca: guias de pasta + fichas ═══════════

    /** 15px de passo: fichas de 14 com 1px entre elas. */
    @Override
    int alturaDaLinha() {
        return 15;
    }

    /**
     * Abas como etiquetas de pasta; quando os nomes não cabem, só a aba ativa leva o nome e as
     * outras viram um símbolo.
     */
    @Override
    int abas(GuiGraphics g, PlayerList lista, int x, int y, int w) {
        Font font = font();
        List<PlayerList.Tab> abas = lista.tabs();
        String[] nomes = new String[abas.size()];
        int total = 0;
        for (int i = 0; i < nomes.length; i++) {
            nomes[i] = nomeDaAba(abas.get(i));
            // Each full tab takes its text width plus 4, plus 1 pixel of spacing; this sum decides
            // whether names fit.
            total += font.m_92895_(nomes[i]) + 4 + 1;
        }
        // Above 148 pixels, only the active tab keeps its name and the rest shrink to 13-pixel
        // symbol tabs.
        boolean curtas = total > 148;
        int tx = PILHA_X - 4;
        for (int i = 0; i < nomes.length; i++) {
            PlayerList.Tab aba = abas.get(i);
            boolean esta = aba == lista.tab();
            boolean simbolo = curtas && !esta;
            int tw = simbolo ? 13 : font.m_92895_(nomes[i]) + 4;
            boolean em = dentro(s.mouseX, s.mouseY, tx, y, tx + tw, y + 11);
            int fita = esta ? 0xFFAA2822 : em ? 0xFF3A3A40 : 0xFF141416;
            if (simbolo) {
                Retro.etiqueta(g, font, tx, y, "", fita, tw); // etiqueta sem rótulo
                // The switch covers every tab value, so each symbol tab gets a letter glyph.
                Retro.simbolo(g, switch (aba) {
                    case SEARCH -> 'l';
                    case QUEUE -> 'f';
                    case HISTORY -> 'r';
                    case FAVORITES -> 'c';
                }, tx + 3, y + 2, 0xFFF4F4F4);
            } else {
                Retro.etiqueta(g, font, tx, y, nomes[i], fita, tw);
            }
            // abas em símbolo mostram o nome como dica
            s.zone("tab_" + aba, tx, y, tw, 11, () -> lista.switchTo(aba),
                    simbolo ? Component.m_237113_(nomes[i]) : null, true);
            tx += tw + 1;
        }
        return y + 15;
    }

    private static String nomeDaAba(PlayerList.Tab aba) {
        return t(switch (aba) {
            case SEARCH -> "aba.busca";
            case QUEUE -> "aba.fila";
            case HISTORY -> "tv.passou";
            case FAVORITES -> "aba.favoritas";
        });
    }

    /**
     * Ficha: caixa levemente torta conforme a posição (alinhada quando atual ou levantada),
     * com a barra da cor da fonte, o título, as ações e o meta à direita.
     */
    @Override
    void linha(GuiGraphics g, PlayerList lista, PlayerList.Linha l, int i, int x, float yy, int w,
               boolean atual, boolean levantada, boolean mouse) {
        Font font = font();
        int y = Math.round(yy);
        // Current or lifted cards shift 5 pixels left and ignore the skew; others take a cyclic
        // offset, so row 14 uses TORTAS[1] = 2.
        int dx = atual || levantada ? -5 : TORTAS[Math.floorMod(i, TORTAS.length)];
        int x0 = x + dx;
        // A positive offset moves only the left edge, narrowing the card; a negative one moves
        // both edges, so cards never grow past the right edge.
        int x1 = x + w + Math.min(0, dx);
        if (levantada) { // ficha levantada: sombra na mesa
            g.m_280509_(x0 + 2, y + 2, x1 + 2, y + 16, 0x60000000);
        }
        Retro.caixa(g, x0, y, x1, y + 14, 0xFF1E1E22, 0xFF40424A, 0xFF141416);
        // The paper area is cream, turns white under the mouse, and turns warm yellow for the
        // current item.
        g.m_280509_(x0 + 5, y + 2, x1 - 34, y + 12, atual ? 0xFFFAD696 : mouse ? 0xFFFFFFFF : 0xFFFAF8F0);
        g.m_280509_(x0 + 5, y + 2, x0 + 9, y + 12, 0xFF000000 | (UiTheme.brandColor(l.src()) & 0xFFFFFF)); // barra da fonte
        int tx = x0 + 12;
        if (atual) { // triângulo de play
            for (int k = 0; k < 4; k++) {
                g.m_280509_(tx + k, y + 3 + k, tx + k + 1, y + 10 - k, 0xFFD6463C);
            }
            tx += 7;
        }
        int direita = x1 - 36;
        List<PlayerList.Acao> acoes = lista.acoes(l, i, mouse);
        if (!acoes.isEmpty()) {
            // Row actions take space from the right, and the title is then cut to the room left
            // before them.
            direita = acoesDaLinha(g, acoes, x1 - 35, y + 2, 0xFF6E685C, 0xFF961E1A) - 1;
        }
        String nome = l.collection() ? l.title() + " (" + l.count() + ")" : l.title();
        Retro.texto(g, font, Retro.cortar(font, nome, direita - tx), tx, y + 3, 0xFF28366F);
        Retro.direita(g, font, l.collection() ? "" : l.meta(), x1 - 4, y + 3, 0xFFCEC2A8);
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
        // A search error replaces the empty-search text only on the search tab and only after the
        // search has finished.
        String a = s.searchError != null && lista.tab() == PlayerList.Tab.SEARCH && !s.searchBusy()
                ? s.searchError : Component.m_237115_(chave).getString();
        int ly = y + h / 2 - 14;
        for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(a), w - 10)) {
            g.m_280649_(font, linha, x + (w - font.m_92724_(linha)) / 2, ly, 0xFFCEC2A8, false);
            ly += 10;
        }
        // Queue editors get an extra hint below the empty-queue message.
        if (lista.tab() == PlayerList.Tab.QUEUE && s.canEditQueue()) {
            for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(t("vazia_dica")), w - 10)) {
                g.m_280649_(font, linha, x + (w - font.m_92724_(linha)) / 2, ly + 4, 0xFF9A9AA2, false);
                ly += 10;
            }
        }
    }

    @Override
    void rolagem(GuiGraphics g, int x, int y, int w, int h, float parte, float onde) {
        // Thumb length is the visible fraction of a 165-pixel track with a 12-pixel minimum: a
        // fraction of 0.5 gives 83.
        int alto = Math.max(12, Math.round(165 * Math.min(1F, parte)));
        // The thumb position is scaled over the remaining track: with an 83-pixel thumb, a
        // position of 1 puts its top at 35 + 82 = 117.
        int yy = 35 + Math.round((165 - alto) * onde); // boca do slot 35..200
        g.m_280509_(438, yy, 440, yy + alto, 0xFFCBCDD3);
    }

    /** Etiqueta de limpar a lista; o primeiro clique arma e pede confirmação. */
    @Override
    void limpar(GuiGraphics g, PlayerList lista, int x, float yy, int w) {
        Font font = font();
        int y = Math.round(yy);
        boolean armado = lista.limparArmado();
        String texto = t(armado ? "certeza" : "limpar");
        int tw = font.m_92895_(texto) + 6;
        int tx = x + (w - tw) / 2;
        boolean em = dentro(s.mouseX, s.mouseY, tx, y + 2, tx + tw, y + 13);
        // The label turns red when armed or hovered.
        Retro.etiqueta(g, font, tx, y + 2, texto, !armado && !em ? 0xFF141416 : 0xFFAA2822, tw);
        s.zone("l_clear", tx, y + 2, tw, 11, lista::limpar, null, true);
    }

    @Override
    void porCima(GuiGraphics g) {
        Font font = font();
        cartao(g, font, PILHA_X - 4, 168, 436, 211);
        aviso(g, font, 14);
        dica(g, font);
    }

    // ═══════════════ dial giratório ═══════════════

    @Override
    boolean mouseClicked(double mx, double my, int botao) {
        // Only the volume dial reacts to a left click, and only with general control; grabbing it
        // sets the volume at once, then drag updates follow until release.
        if (botao == 0 && s.canControl && Math.hypot(mx - COL_X, my - VOL_Y) <= VOL_R + 3) {
            girandoVolume = true;
            girar(mx, my);
            Retro.som(CBSons.TV_VOLUME.get(), 0.4F);
            return true;
        }
        // Returning false lets the caller handle clicks elsewhere.
        return false;
    }

    @Override
    boolean mouseDragged(double mx, double my, int botao) {
        if (!girandoVolume) {
            return false;
        }
        girar(mx, my);
        return true;
    }

    @Override
    boolean mouseReleased(double mx, double my, int botao) {
        if (!girandoVolume) {
            return false;
        }
        girandoVolume = false;
        return true;
    }

    /** Ângulo do mouse em volta do botão, de -135° (0) a +135° (100): 270° de curso, como o botão. */
    private void girar(double mx, double my) {
        double dx = mx - COL_X;
        double dy = my - VOL_Y;
        // Within 4 pixels of the centre the angle is unstable, so the volume is left unchanged.
        if (Math.hypot(dx, dy) < 4.0D) {
            return; // no eixo não há ângulo — fica onde está
        }
        // Screen y grows downward, so −dy points up. Straight up gives 0°, right gives 90°, and
        // straight down gives ±180°.
        double graus = Math.toDegrees(Math.atan2(dx, -dy)); // 0° = para cima, horário
        // Maps −135..+135 degrees onto 0..100 and clamps: up gives 50, right gives round(225 / 270
        // × 100) = 83, and anything past the lower limits clamps to 0 or 100.
        volume((int) Math.round(Math.max(0.0D, Math.min(1.0D, (graus + 135.0D) / 270.0D)) * 100.0D));
    }

    private void volume(int v) {
        s.setVolume(v);
        volumeEm = System.currentTimeMillis();
    }

    // ═══════════════ roda do mouse e cliques ═══════════════

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        boolean ctl = s.canControlPlayback();
        // roda sobre a barra de tempo: ±5s
        if (dentro(mx, my, TX0, TY1 - 16, TX1, TY1) && s.rt.durationMs() > 0L) {
            if (ctl) {
                s.send(ControlAction.SKIP, delta > 0 ? 5000L : -5000L);
            }
            return true;
        }
        // roda sobre o dial de volume, o vídeo ou abaixo do dial: volume ±5
        if (Math.hypot(mx - COL_X, my - VOL_Y) <= VOL_R + 4 || dentro(mx, my, TX0, TY0, TX1, TY1)
                || dentro(mx, my, COL_X - 19, VOL_Y + 18, COL_X + 19, VOL_Y + 50)) {
            // The current volume ±5 is passed on, and the OSD timer restarts. The wheel event is
            // consumed even without permission, so it does not scroll other widgets.
            if (s.canControl) {
                volume(s.volume() + (delta > 0 ? 5 : -5));
            }
            return true;
        }
        // roda sobre o dial de canal: próximo/anterior
        if (Math.hypot(mx - COL_X, my - CANAL_Y) <= CANAL_R + 4) {
            if (ctl) {
                s.send(delta > 0 ? ControlAction.NEXT : ControlAction.PREV, 0L);
                Retro.som(CBSons.TV_DIAL.get(), 0.4F);
            }
            return true;
        }
        return false;
    }

    @Override
    void clique(@Nullable String zona) {
        // A null zone becomes an empty string, because a switch on a null String throws a
        // NullPointerException.
        String z = zona == null ? "" : zona;
        apertada = z;
        apertadaEm = System.currentTimeMillis();
        // Channel-half clicks play the dial sound; deck keys, screen and tape toggles and power
        // use the louder key click; every other zone uses a quieter one.
        switch (z) {
            case "canal_prev", "canal_next" -> Retro.som(CBSons.TV_DIAL.get(), 0.4F);
            case "eject", "prev", "toggle", "toggle_fita", "toggle_tela", "next", "stop", "power" ->
                    Retro.som(CBSons.VCR_TECLA.get(), 0.55F);
            default -> Retro.som(CBSons.VCR_TECLA.get(), 0.35F);
        }
    }
}
