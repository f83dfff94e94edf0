/*
 * Draws the media player as a radio and turns mouse input on it into player actions. On each
 * frame, desenhar works out a capped frame time and paints the background. It then calls its
 * drawing helpers in a fixed order, so later parts paint over earlier ones. The eased fields (vu,
 * sintonia, misturaPos, repetePos) move toward their targets by that frame time. Clickable areas
 * are registered anew on every frame through zona or s.zone, and clique records the zone last hit
 * so its key can stay pressed briefly. Dragging the volume knob takes three calls in order:
 * mouseClicked sets girandoVolume, mouseDragged calls girar, and mouseReleased clears the flag.
 */
package dev.braberix.client.gui.player;

import dev.braberix.CBSons;
import dev.braberix.BrabeRix;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * A Pera vestida de rádio (radio.png, 428x254): o botão da esquerda é o VOLUME e o da direita a SINTONIA.
 * A fila fica na coluna da direita e a fita em branco embaixo dela é o campo de busca.
 */
final class PeleRadio extends PeleRetro {

    /**
     * The background is drawn at 428x254 with a texture size equal to the drawn region, so one
     * texel maps to one GUI unit.
     */
    private static final ResourceLocation FUNDO = BrabeRix.id("textures/gui/retro/radio.png");

    /** centro do dial, de onde derivam os números da sintonia */
    private static final int DIAL_MEIO = 218;
    /**
     * The rail is 140 units wide, from x 130 to 270. Both parteDoTempo and trilho map through this
     * span, so moving an end shifts the seek mapping and the needle together.
     */
    private static final int TRILHO_X0 = 130, TRILHO_X1 = 270, TRILHO_Y = 140;
    /** miolo dos botões giratórios de VOLUME e SINTONIA */
    private static final int VOL_X = 152, SINT_X = 248, BOTAO_Y = 167, BOTAO_R = 14;
    /** teclas de baixo do aparelho */
    private static final int TECLA_X = 130, TECLA_Y = 198, TECLA_W = 26, TECLA_H = 40, TECLA_PASSO = 28;
    /** a coluna da fila */
    private static final int FITAS_X = 286, FITAS_W = 121, FITAS_Y = 29, FITAS_FIM = 198;
    /** a fita em branco, onde fica o campo de texto */
    private static final int BRANCA_X0 = 286, BRANCA_Y0 = 205, BRANCA_X1 = 374, BRANCA_Y1 = 219;

    /** espectro, vu e as posições animadas das chavinhas e da sintonia */
    private final float[] faixas = new float[16];
    /**
     * A value of -1 in sintonia and repetePos is a sentinel: on the first frame they snap to their
     * target instead of sliding in from zero. misturaPos starts at 0, the off position.
     */
    private float vu, sintonia = -1f, misturaPos, repetePos = -1f;
    /** o instante do quadro anterior, para as animações andarem pelo tempo real */
    private long ultimoQuadro;
    /** o botão de volume está sendo arrastado */
    private boolean girandoVolume;
    /** o botão que está afundado agora, e quando foi apertado */
    private String apertada = "";
    /**
     * This is compared with the current time against a 160 ms window, in teclas and in
     * fitaEmBranco.
     */
    private long apertadaEm;

    /**
     * The fixed 428x254 size passed to the superclass matches the background texture.
     */
    PeleRadio(PlayerScreen s) { super(s, 428, 254); }

    @Override
    void layout() {
        // The skin sits at the origin. The list column is 121 wide and 169 tall (198 - 29). The
        // field box works out to x 297, y 209 and width 74 (374 - 286 - 14).
        s.left = 0;
        s.top = 0;
        s.W = W;
        s.H = H;
        s.listX = FITAS_X;
        s.listY = FITAS_Y;
        s.listW = FITAS_W;
        s.listH = FITAS_FIM - FITAS_Y;
        s.barY = BRANCA_Y0;
        campoX = BRANCA_X0 + 11;
        campoY = BRANCA_Y0 + 4;
        campoW = BRANCA_X1 - BRANCA_X0 - 14;
    }

    @Override
    int corDoCampo() { return 0xFF28366F; }

    @Override
    boolean noCampo(double mx, double my) {
        // The hit area starts 10 units right of the blank tape, so the paste pencil at 286..296
        // does not count as the field.
        return dentro(mx, my, BRANCA_X0 + 10, BRANCA_Y0, BRANCA_X1, BRANCA_Y1);
    }

    @Override
    float parteDoTempo(double mx) {
        // Maps mouse x to a fraction of the rail, clamped to 0..1. For example, mx 200 gives (200
        // - 130) / 140 = 0.5, and mx 100 clamps to 0.
        return (float) Math.max(0, Math.min(1, (mx - TRILHO_X0) / (TRILHO_X1 - TRILHO_X0)));
    }

    /** texto traduzido das chaves do rádio */
    private static String t(String chave, Object... a) {
        // Keys are prefixed with "braberix.retro.", and any arguments are passed into the
        // translated text.
        return Component.m_237110_("braberix.retro." + chave, a).getString();
    }

    @Override
    void desenhar(GuiGraphics g) {
        Font font = font();
        long agora = System.currentTimeMillis();
        // dt is in seconds and capped at 0.1, so after a stall the animations move at most one
        // tenth of a second's worth. On the very first frame ultimoQuadro is 0, so dt is 0 and
        // nothing moves. A 16 ms frame gives 0.016.
        float dt = ultimoQuadro == 0 ? 0 : Math.min(0.1f, (agora - ultimoQuadro) / 1000f);
        ultimoQuadro = agora;

        // a sombra do aparelho
        g.m_280509_(4, 6, W + 4, H + 6, 0x66000000);
        g.m_280163_(FUNDO, 0, 0, 0, 0, W, H, W, H);

        boolean ligado = s.be.isOn();
        MediaItem cur = s.currentItem();
        MediaProgram prog = s.rt.program();
        ScreenRuntime.Status st = s.rt.status();
        boolean ctl = s.canControlPlayback();

        // The order matters because each helper paints over the ones before it.
        cima(g, font);
        capa(g, font, cur, prog);
        chavinhas(g, font, prog, dt);
        dial(g, font, cur, prog, st, ligado, dt);
        tocaFitas(g, font, cur, st, ligado);
        trilho(g, ctl);
        botoes(g, font, prog, ligado, dt);
        teclas(g, ctl);
        fitaEmBranco(g, font);
    }

    /** a alça de cima: nome do aparelho (ou o campo de renomear), ajustes e fechar */
    private void cima(GuiGraphics g, Font font) {
        // While renaming, the name field is moved to 19,7 with width 110 on every frame and drawn
        // in place of the label.
        if (s.renaming && s.nameField != null) {
            g.m_280509_(15, 6, 133, 15, 0xFFFAF8F0);
            s.nameField.m_252865_(19);
            s.nameField.m_253211_(7);
            s.nameField.m_93674_(110);
            campoDeTexto(g, s.nameField, 19, 7, 110, "", 0xFF342212, 0xFF6E685C);
        } else {
            // zona returns a hover amount that is used for tinting. Without edit rights no zone is
            // registered and a stays 0.
            float a = s.canEdit ? zona("rename", 14, 5, 134, 16, s::startRename, Component.m_237115_("braberix.player.rename"), true) : 0;
            if (a > 0.01f) g.m_280509_(15, 6, 133, 15, Draw.alpha(0xFFFFFFFF, 0.25f * a));
            // The displayed name is cut to 108 units wide.
            Retro.texto(g, font, Retro.cortar(font, s.be.displayName().getString(), 108), 20, 7, 0xFF342212);
        }
        float aj = zona("settings", 340, 5, 400, 16, s::openSettings,
                Component.m_237115_("braberix.player.settings"), true);
        if (aj > 0.01f) g.m_280509_(341, 6, 399, 15, Draw.alpha(0xFFFFFFFF, 0.25f * aj));
        Retro.centro(g, font, t("ajustes"), 370, 7, 0xFF342212);
        float fx = zona("close", 406, 5, 420, 16, s::m_7379_, Component.m_237115_("braberix.gui.close"), true);
        if (fx > 0.01f) g.m_280509_(407, 6, 419, 15, Draw.alpha(0xFFFFFFFF, 0.25f * fx));
        Retro.centro(g, font, "PERA", 98, 153, 0xFF342212);
    }

    /** capa, posição na programação, origem e o coração de favorito */
    private void capa(GuiGraphics g, Font font, @Nullable MediaItem cur, @Nullable MediaProgram prog) {
        if (cur == null) return;
        // The cover is looked up by the item's thumbnail with size 160. Only a READY entry is
        // drawn; any other status, or no entry, gets the disc placeholder.
        ImageCache.Entry e = s.covers.get(Covers.thumbOf(cur), 160);
        if (e != null && e.status() == ImageCache.Status.READY) {
            // coverUv returns the crop coordinates that fit the image into a 44x44 square.
            float[] uv = Draw.coverUv(e.width(), e.height(), 44, 44);
            Draw.texRound(g, e.texture(), 20, 174, 44, 44, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
        } else {
            // sem capa: um disco no lugar
            Draw.disc(g, 42, 196, 9, 0xFF3A3A40);
            Draw.disc(g, 42, 196, 3, 0xFF1A1A1E);
        }
        // An empty source id falls back to detecting the source from the URL.
        MusicSource src = cur.source().isEmpty() ? MusicSource.detect(cur.url()) : MusicSource.byId(cur.source());
        // The "n of m" position shows only for programs of two or more items outside tape mode.
        // The index is zero-based, hence the +1.
        if (prog != null && prog.size() > 1 && !s.fita())
            Retro.texto(g, font, Retro.cortar(font, Component.m_237110_("braberix.player.position",
                    prog.index() + 1, prog.size()).getString(), 42), 22, 221, 0xFF6E685C);
        // In tape mode the tape label replaces the source label.
        Retro.texto(g, font, Retro.cortar(font, s.fita() ? t("fita") : src.label, 42), 22, 229, 0xFF961E1A);
        if (!s.fita()) {
            // The favourite heart and its zone exist only outside tape mode.
            boolean fav = MediaLibrary.isFavorite(cur.url());
            Retro.peca(g, 56, 169, fav ? Retro.CORACAO : Retro.CORACAO_VAZIO);
            zona("fav_cur", 56, 169, 69, 182, () -> s.toggleFavorite(cur),
                    Component.m_237115_(fav ? "braberix.player.unfav" : "braberix.player.fav"), true);
        }
    }

    /** as chavinhas de MISTURA e REPETE, com o cursor deslizando até a posição */
    private void chavinhas(GuiGraphics g, Font font, @Nullable MediaProgram prog, float dt) {
        boolean mistura = prog != null && prog.shuffle();
        RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
        boolean varias = !s.fita() && s.queue.size() > 1;
        // The shuffle zone needs queue edit rights and more than one queued entry outside tape
        // mode.
        boolean modos = s.canEditQueue(); // são modos da programação
        // Each frame covers min(1, dt*18) of the remaining gap. At dt 0.016 that is about 29
        // percent, and from dt 0.056 up it snaps.
        misturaPos += ((mistura ? 1 : 0) - misturaPos) * Math.min(1, dt * 18);
        // Repeat maps to cursor slots 0, 1 and 2, for NENHUM, UM and any other mode.
        float alvo = rep == RepeatMode.NENHUM ? 0 : rep == RepeatMode.UM ? 1 : 2;
        if (repetePos < 0) repetePos = alvo;
        repetePos += (alvo - repetePos) * Math.min(1, dt * 18);

        int cor = 0xFF342212, par = Draw.mix(cor, 0xFFCEC2A8, 0.35f);
        Retro.texto(g, font, t("mistura"), 72, 176, cor);
        Retro.cursor(g, 72, 187, misturaPos, 10);
        zona("shuffle", 70, 174, 122, 196, () -> s.send(ControlAction.SHUFFLE, 0),
                Component.m_237115_(mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
                modos && varias);
        Retro.texto(g, font, t("repete"), 72, 204, cor);
        Retro.cursor(g, 72, 215, repetePos, 10);
        Retro.texto(g, font, t("repete_marcas"), 75, 224, par);
        zona("repeat", 70, 202, 122, 233, () -> s.send(ControlAction.REPEAT, 0),
                Component.m_237115_("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)),
                modos && !s.fita());
    }

    /** o mostrador: vu-metro, números da programação e o letreiro do que toca */
    private void dial(GuiGraphics g, Font font, @Nullable MediaItem cur, @Nullable MediaProgram prog,
                      ScreenRuntime.Status st, boolean ligado, float dt) {
        float nivel = 0;
        // The spectrum is read only while powered and PLAYING, and only when the call reports
        // success by filling faixas.
        if (ligado && st == ScreenRuntime.Status.PLAYING && s.rt.spectrum(faixas)) {
            float soma = 0;
            for (float b : faixas) soma += b * b;
            // The level is the RMS of the 16 bands, doubled, scaled by volume (zero when muted)
            // and capped at 1. For example, every band at 0.2 gives 0.2, doubled to 0.4, times 0.5
            // at volume 50, which is 0.2.
            nivel = Math.min(1, (float) Math.sqrt(soma / faixas.length) * 2.0f
                    * (s.deviceMuted() ? 0 : s.volume() / 100.0f));
        }
        // While the volume knob is being dragged, the needle shows at least the volume level.
        if (girandoVolume) nivel = Math.max(nivel, s.volume() / 100.0f);
        // a agulha sobe depressa e cai devagar
        vu += (nivel - vu) * (1 - (float) Math.exp(-dt * (nivel > vu ? 22f : 3.5f)));
        // The needle sweeps 68 degrees around straight up (screen y points down, so -90 degrees is
        // up). vu 0 gives -124 degrees, 0.5 gives -90 and 1 gives -56. The easing just above moves
        // about 30 percent of the gap per 16 ms frame when rising and about 5 percent when
        // falling.
        double a = Math.toRadians(-34 + 68 * vu - 90);
        Draw.line(g, 147, 64, 147 + (float) Math.cos(a) * 25, 64 + (float) Math.sin(a) * 25, 1.0f, 0xFF141416);
        Draw.disc(g, 147, 64, 1.5f, 0xFF141416); // o eixo da agulha

        // até dois números de cada lado da faixa atual, o atual em destaque
        int n = prog != null && !s.fita() ? prog.size() : 0, idx = prog == null ? 0 : prog.index();
        // Shows numbers idx+1+k only when they fall within 1..n, spaced 20 apart around DIAL_MEIO.
        // For idx 0 and n 10, that is 1, 2 and 3 at x 218, 238 and 258. When n is 0 (no program,
        // or tape mode), nothing is shown.
        for (int k = -2; k <= 2; k++) {
            int num = idx + 1 + k;
            if (n == 0 || num < 1 || num > n) continue;
            Retro.centro(g, font, String.valueOf(num), DIAL_MEIO + k * 20, 32,
                    k == 0 ? 0xFF342212 : Draw.mix(0xFF342212, 0xFFF2A73D, 0.45f));
        }
        int cor = 0xFF342212;
        String nome;
        // Loading adds 0 to 3 dots, cycling every 350 ms. The error, blocked and no-VLC states use
        // the error colour, and only BLOCKED gets its own message.
        if (!ligado) nome = "";
        else if (st == ScreenRuntime.Status.LOADING)
            nome = t("sintonizando") + ".".repeat((int) ((System.currentTimeMillis() / 350L) % 4));
        else if (st == ScreenRuntime.Status.ERROR || st == ScreenRuntime.Status.BLOCKED || st == ScreenRuntime.Status.NO_VLC) {
            nome = st == ScreenRuntime.Status.BLOCKED ? Component.m_237115_("braberix.status.blocked").getString() : t("chiado");
            cor = 0xFF961E1A;
        } else if (cur == null) nome = t("nada");
        else {
            String[] p = s.splitTitle(cur);
            // splitTitle yields two parts; the second is joined with a dash only when it is not
            // empty.
            nome = p[1].isEmpty() ? p[0] : p[0] + " — " + p[1];
        }
        letreiro(g, font, nome, 170, 57, 96, cor, 0, true);

        // When powered off, a dark layer over the dial is painted after the text, dimming it.
        if (!ligado) g.m_280509_(131, 29, 269, 69, 0xB81A120A);
        boolean ctl = s.canControlPlayback();
        // The top of the dial splits at x 211 into a back half and a forward half. Both need
        // playback control and more than one item, and n is 0 in tape mode.
        zona("dial_prev", 167, 29, 211, 52, () -> s.send(ControlAction.PREV, 0), Component.m_237115_("braberix.gui.prev"), ctl && n > 1);
        zona("dial_next", 211, 29, 269, 52, () -> s.send(ControlAction.NEXT, 0), Component.m_237115_("braberix.gui.next"), ctl && n > 1);
    }

    /** o toca-fitas: cassete com carretéis, contador e tempos */
    private void tocaFitas(GuiGraphics g, Font font, @Nullable MediaItem cur, ScreenRuntime.Status st, boolean ligado) {
        // The position is evaluated at the server-synchronised time.
        long dur = s.rt.durationMs(), pos = s.rt.positionMs(ClientClock.serverNow());
        // While a seek drag has a preview, the counter and reels show the preview point instead.
        if (s.dragSeek && s.seekPreview >= 0 && dur > 0) pos = (long) (s.seekPreview * dur);
        // With a zero or negative duration the fraction is 0.
        float parte = dur > 0 ? Math.max(0, Math.min(1, pos / (float) dur)) : 0;

        if (cur != null) {
            Retro.peca(g, 135, 85, Retro.CASSETE);
            String[] p = s.splitTitle(cur);
            Retro.texto(g, font, Retro.cortar(font, p[0], 78), 142, 91, 0xFF28366F);
            Retro.texto(g, font, Retro.cortar(font, p[1], 78), 142, 99, 0xFF6E685C);
            // o carretel da esquerda esvazia enquanto o da direita enche
            carretel(g, 164, 116, 1 - parte, s.playing());
            carretel(g, 198, 116, parte, s.playing());
        }

        // a janela inteira do cassete dá play/pause
        g.m_280509_(132, 82, 230, 130, 0x2E464A54);
        // Either playback control or general control rights allow toggling, and the zone also
        // needs a current item.
        boolean pode = s.canControlPlayback() || s.canControl;
        zona("toggle_fita", 132, 82, 230, 130,
                s::togglePlay, Component.m_237115_(s.playing() ? "braberix.player.pause" : "braberix.player.play"), pode && cur != null);
        // o contador de quatro algarismos: minutos e segundos
        long seg = Math.max(0, pos) / 1000L;
        // The counter reads MMSS, with negative positions clamped to 0 and minutes capped at 99.
        // For example, 125 s gives "0205", and 7200 s gives "9900".
        String rodas = String.format(Locale.ROOT, "%02d%02d", Math.min(99, seg / 60), seg % 60);
        for (int i = 0; i < 4; i++)
            Retro.texto(g, font, rodas.substring(i, i + 1), 238 + i * 7, 86, 0xFFF0F0F0);
        Retro.texto(g, font, t("tempo"), 238, 99, 0xFF96969C);
        // A negative duration shows 0:00 instead of the position.
        Retro.texto(g, font, dur < 0 ? "0:00" : PlayerScreen.fmt(pos), 238, 111, 0xFFCEC2A8);
        // A zero duration while PLAYING is shown as live. Any other non-positive duration shows
        // "--:--".
        Retro.texto(g, font, dur == 0 && st == ScreenRuntime.Status.PLAYING ? t("ao_vivo") : (dur > 0 ? PlayerScreen.fmt(dur) : "--:--"),
                238, 120, 0xFF96969C);
    }

    /** um carretel: o enrolado proporcional ao que tem, e o raio girando enquanto toca */
    private void carretel(GuiGraphics g, float cx, float cy, float cheio, boolean girando) {
        // The wound radius grows from 2.5 to 6.5 with fullness, and the white hub is drawn over
        // it.
        Draw.disc(g, cx, cy, 2.5f + 4f * cheio, 0xFF583822);
        Draw.disc(g, cx, cy, 2.4f, 0xFFF0F0F0);
        // When spinning, the spoke angle comes from the wall clock at one radian per 160 ms. When
        // stopped, it stays fixed at 0.6 rad.
        double a = girando ? System.currentTimeMillis() / 160.0 : 0.6;
        g.m_280509_((int) cx, (int) cy, (int) cx + 1, (int) cy + 1, 0xFF141416);
        Draw.line(g, cx, cy, cx + (float) Math.cos(a) * 2.2f, cy + (float) Math.sin(a) * 2.2f, 1.0f, 0xFF141416);
    }

    /** a agulhinha do trilho de tempo, que também é a barra de busca */
    private void trilho(GuiGraphics g, boolean ctl) {
        long dur = s.rt.durationMs(), pos = s.rt.positionMs(ClientClock.serverNow());
        // Unlike in tocaFitas, the drag preview here applies even when the duration is 0.
        float parte = dur > 0 ? Math.max(0, Math.min(1, pos / (float) dur)) : 0;
        if (s.dragSeek && s.seekPreview >= 0) parte = s.seekPreview;
        // For example, parte 0.5 puts the needle at x 200.
        int xm = TRILHO_X0 + Math.round((TRILHO_X1 - TRILHO_X0) * parte);
        // Four rows 7, 5, 3 and 1 units wide, stepping down from y 135, form a downward-pointing
        // triangle.
        for (int i = 0; i < 4; i++)
            g.m_280509_(xm - 3 + i, TRILHO_Y - 5 + i, xm + 4 - i, TRILHO_Y - 4 + i, 0xFFD6463C);
        g.m_280509_(xm, TRILHO_Y - 1, xm + 1, TRILHO_Y + 4, 0xFFD6463C); // o cabinho fininho
        // s.zone takes a width and height, not corners as zona does. Its action is empty, so this
        // call only marks the area, enabled with control and a known duration.
        s.zone("seekbar", TRILHO_X0 - 2, TRILHO_Y - 6, TRILHO_X1 - TRILHO_X0 + 6, 12,
                () -> {}, null, ctl && dur > 0);
    }

    /** os botões giratórios de VOLUME e SINTONIA, e a chave de liga */
    private void botoes(GuiGraphics g, Font font, @Nullable MediaProgram prog, boolean ligado, float dt) {
        // The hover glow eases up while the cursor is within BOTAO_R + 3 of the knob, or while the
        // knob is being dragged.
        float av = s.hover("b_vol").to(perto(VOL_X) || girandoVolume ? 1 : 0);
        // The knob angle runs from -135 to +135 degrees. Volume 50 gives 0 degrees, and muted
        // gives -135.
        Retro.botao(g, VOL_X, BOTAO_Y, BOTAO_R, -135 + 270 * (s.deviceMuted() ? 0 : s.volume() / 100.0f), av);
        Retro.centro(g, font, t("volume"), VOL_X, BOTAO_Y + 19, 0xFF342212);

        // a sintonia desliza até a posição da faixa atual na programação
        float alvo = prog != null && prog.size() > 0 ? (prog.index() + 0.5f) / prog.size() : 0.5f;
        // The target is the middle of the current item's slot. For example, index 2 of 5 gives 2.5
        // / 5 = 0.5, which is 0 degrees. The easing time constant is about 0.38 s (1 / 2.6).
        if (sintonia < 0) sintonia = alvo;
        sintonia += (alvo - sintonia) * (1 - (float) Math.exp(-dt * 2.6f));
        float as = s.hover("b_sint").to(perto(SINT_X) ? 1 : 0);
        Retro.botao(g, SINT_X, BOTAO_Y, BOTAO_R, -135 + 270 * sintonia, as);
        Retro.centro(g, font, t("sintonia"), SINT_X, BOTAO_Y + 19, 0xFF342212);
        // a metade esquerda do botão volta, a direita avança
        boolean ctl = s.canControlPlayback();
        boolean varias = prog != null && prog.size() > 1 && !s.fita();
        // The halves are 17 wide and 34 tall: x 231..248 goes back and 248..265 goes forward.
        s.zone("sint_prev", SINT_X - 17, BOTAO_Y - 17, 17, 34, () -> s.send(ControlAction.PREV, 0),
                Component.m_237115_("braberix.gui.prev"), ctl && varias);
        s.zone("sint_next", SINT_X, BOTAO_Y - 17, 17, 34, () -> s.send(ControlAction.NEXT, 0),
                Component.m_237115_("braberix.gui.next"), ctl && varias);
        // a chave de liga, com a luz âmbar quando ligado
        Retro.centro(g, font, t("liga"), 200, 152, 0xFF342212);
        Retro.peca(g, 188, 161, ligado ? Retro.ALAVANCA_ON : Retro.ALAVANCA_OFF);
        if (ligado) Retro.peca(g, 207, 169, Retro.LUZ_AMBAR);
        // Power needs only general control rights, not playback control.
        zona("power", 184, 150, 216, 184, () -> s.send(ControlAction.POWER, 0),
                Component.m_237115_(ligado ? "braberix.player.power_off" : "braberix.player.power_on"), s.canControl);
    }

    /** se o cursor está sobre o botão giratório centrado em cx */
    private boolean perto(int cx) { return Math.hypot(s.mouseX - cx, s.mouseY - BOTAO_Y) <= BOTAO_R + 3; }

    /** as teclas de baixo: voltar, tocar, avançar, parar e ejetar */
    private void teclas(GuiGraphics g, boolean ctl) {
        boolean tocando = s.playing();
        // Eject works only in tape mode with no pendrive inserted, and it also needs edit rights.
        boolean fita = s.tape() && !s.be.hasPendrive();
        String[] ids = {"prev", "toggle", "next", "stop", "eject"};
        Runnable[] acoes = {
                () -> s.send(ControlAction.PREV, 0), s::togglePlay,
                () -> s.send(ControlAction.NEXT, 0), () -> s.send(ControlAction.STOP, 0),
                () -> CBNetwork.sendToServer(new C2STapeOp(s.be.m_58899_())) };
        String[] dicas = {"braberix.gui.prev",
                tocando ? "braberix.player.pause" : "braberix.player.play",
                "braberix.gui.next", "braberix.retro.parar", "braberix.gui.eject"};
        // The order matches ids, acoes and dicas: back, toggle, forward, stop, eject.
        boolean[] pode = {ctl, ctl || s.canControl, ctl, ctl, fita && s.canEdit};
        long agora = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            // The keys sit at x 130, 158, 186, 214 and 242, each 26 wide with 2-unit gaps.
            int x = TECLA_X + i * TECLA_PASSO;
            // The toggle key stays down the whole time playback runs. Other keys stay sunk for 160
            // ms after a click recorded by clique.
            boolean baixa = (i == 1 && tocando) || (ids[i].equals(apertada) && agora - apertadaEm < 160);
            // Sprite index 5 is the toggle key held down while playing; otherwise the key's own
            // index is used.
            if (baixa) Retro.teclaApertada(g, x, TECLA_Y, i == 1 && tocando ? 5 : i);
            else if (!pode[i]) g.m_280509_(x, TECLA_Y, x + TECLA_W, TECLA_Y + TECLA_H - 2, 0x40807868);
            float a = zona(ids[i], x, TECLA_Y, x + TECLA_W, TECLA_Y + TECLA_H, acoes[i],
                    Component.m_237115_(dicas[i]), pode[i]);
            // The hover highlight is skipped on sunk keys.
            if (a > 0.01f && !baixa)
                g.m_280509_(x + 2, TECLA_Y + 2, x + TECLA_W - 2, TECLA_Y + TECLA_H - 4, Draw.alpha(0xFFFFFFFF, 0.22f * a));
        }
    }

    /** a fita em branco, que é o campo de busca, com o lápis de colar e os dois botõezinhos */
    private void fitaEmBranco(GuiGraphics g, Font font) {
        boolean foco = s.field.m_93696_();
        // While the field has focus, a border is drawn one unit outside the blank tape.
        if (foco) Retro.relevo(g, BRANCA_X0 - 1, BRANCA_Y0 - 1, BRANCA_X1 + 1, BRANCA_Y1 + 1, 0xFFD6463C, 0xFFD6463C);
        // o lápis de colar
        float lp = zona("paste", BRANCA_X0, BRANCA_Y0 + 2, BRANCA_X0 + 10, BRANCA_Y0 + 14,
                s::pasteClipboard, Component.m_237115_("braberix.gui.paste"), !s.fita());
        // The pencil colour shifts with the paste zone's hover amount.
        int corLapis = Draw.mix(0xFF6E685C, 0xFF961E1A, lp);
        // Six 2x1 steps rising one unit per step to the right draw the pencil diagonally.
        for (int i = 0; i < 6; i++) g.m_280509_(BRANCA_X0 + 2 + i, BRANCA_Y0 + 10 - i, BRANCA_X0 + 4 + i,
                BRANCA_Y0 + 11 - i, corLapis);
        g.m_280509_(BRANCA_X0 + 1, BRANCA_Y0 + 11, BRANCA_X0 + 2, BRANCA_Y0 + 12, 0xFF141416); // a pontinha
        // os dois botõezinhos: tocar agora e enfileirar
        boolean edit = s.canEditQueue();
        String texto = s.field.m_94155_().strip();
        long agora = System.currentTimeMillis();
        String[] ids = {"bar_play", "bar_queue"};
        // Play-now needs to be outside tape mode, plus either queue edit rights or non-empty text
        // that does not look like a URL. Enqueue needs only edit rights.
        boolean[] pode = {!s.fita() && (edit || !texto.isEmpty() && !PlayerScreen.looksLikeUrl(texto)), edit};
        String[] dicas = {"braberix.player.play_now", "braberix.player.queue_add_tip"};
        for (int i = 0; i < 2; i++) {
            // The buttons sit at x 377 and 393, each 15 wide.
            int x = BRANCA_X1 + 3 + i * 16; // à direita da fita
            // The intent number, 1 for play now and 2 for enqueue, is copied into a loop-local so
            // the lambda can capture it.
            int intencao = i + 1;
            if (ids[i].equals(apertada) && agora - apertadaEm < 160) Retro.teclinhaApertada(g, x, BRANCA_Y0, i);
            else if (!pode[i]) g.m_280509_(x, BRANCA_Y0, x + 15, BRANCA_Y0 + 13, 0x40807868);
            float a = zona(ids[i], x, BRANCA_Y0, x + 15, BRANCA_Y1 + 1, () -> s.submit(intencao),
                    Component.m_237115_(dicas[i]), pode[i]);
            if (a > 0.01f) g.m_280509_(x + 2, BRANCA_Y0 + 2, x + 13, BRANCA_Y0 + 11, Draw.alpha(0xFFFFFFFF, 0.22f * a));
        }
        campoDeTexto(g, s.field, campoX, campoY, campoW, t(s.fita() ? "campo_fita" : "campo"), 0xFF28366F, 0xFF9A9486);
        // While an import or search is running, the hint cycles 0 to 3 dots every 350 ms.
        String dica = s.importBusy() || s.searchBusy()
                ? t("lendo") + ".".repeat((int) ((agora / 350L) % 4)) : t("enter");
        Draw.text(g, font, dica, BRANCA_X0, BRANCA_Y1 + 6, 0xFF605A4E, 0.75f, false);
    }

    @Override
    int alturaDaLinha() { return 13; }

    @Override
    int abas(GuiGraphics g, PlayerList lista, int x, int y, int w) {
        Font font = font();
        java.util.List<PlayerList.Tab> abas = lista.tabs();
        String[] nomes = new String[abas.size()];
        int total = 0;
        for (int i = 0; i < nomes.length; i++) {
            nomes[i] = nomeDaAba(abas.get(i));
            // Each tab needs its text width, plus 4 of padding, plus a 1-unit gap.
            total += font.m_92895_(nomes[i]) + 4 + 1;
        }
        // quando os nomes não cabem, as abas que não estão abertas viram só o símbolo,
        // e o nome fica na dica do cursor
        boolean curtas = total > 132;
        // Tabs start at the fixed x 281, 5 units left of the column.
        int tx = 281;
        for (int i = 0; i < nomes.length; i++) {
            PlayerList.Tab aba = abas.get(i);
            // The open tab always shows its full name; only closed tabs collapse to a symbol when
            // the total exceeds 132.
            boolean esta = aba == lista.tab(), simbolo = curtas && !esta;
            int tw = simbolo ? 13 : font.m_92895_(nomes[i]) + 4;
            boolean em = dentro(s.mouseX, s.mouseY, tx, y, tx + tw, y + 11);
            int fita = esta ? 0xFFAA2822 : em ? 0xFF3A3A40 : 0xFF141416;
            if (simbolo) {
                Retro.etiqueta(g, font, tx, y, "", fita, tw);
                Retro.simbolo(g, switch (aba) {
                    case SEARCH -> 'l';
                    case QUEUE -> 'f';
                    case HISTORY -> 'r';
                    case FAVORITES -> 'c';
                }, tx + 3, y + 2, 0xFFF4F4F4);
            } else Retro.etiqueta(g, font, tx, y, nomes[i], fita, tw);
            // Only symbol tabs get the full name as a tooltip; full-name tabs pass null.
            s.zone("tab_" + aba, tx, y, tw, 11, () -> lista.switchTo(aba),
                    simbolo ? Component.m_237113_(nomes[i]) : null, true);
            tx += tw + 1;
        }
        // The next content starts 14 below y: 11 for the tab plus 3 of spacing.
        return y + 14;
    }

    /** o rótulo completo de cada aba */
    private static String nomeDaAba(PlayerList.Tab aba) {
        return t(switch (aba) {
            case QUEUE -> "aba.fila";
            case HISTORY -> "aba.tocadas";
            case SEARCH -> "aba.busca";
            case FAVORITES -> "aba.favoritas";
        });
    }

    @Override
    void linha(GuiGraphics g, PlayerList lista, PlayerList.Linha l, int i, int x, float yy, int w,
               boolean atual, boolean levantada, boolean mouse) {
        // uma etiqueta de papel com a faixa da cor da origem
        Font font = font();
        int y = Math.round(yy);
        // a atual e a levantada saem um pouco para a esquerda
        int x0 = atual || levantada ? x - 4 : x;
        int x1 = x + w;
        // The lifted row gets a shadow offset 2 units down and to the right.
        if (levantada) g.m_280509_(x0 + 2, y + 2, x1 + 2, y + 14, 0x60000000);
        Retro.caixa(g, x0, y, x1, y + 12, 0xFF282A30, 0xFF40424A, 0xFF141416);
        int papel = atual ? 0xFFFAD696 : mouse ? 0xFFFFFDF2 : 0xFFF0E8D0;
        // The paper stops 24 units before the right edge, leaving room for the meta and the
        // actions.
        g.m_280509_(x0 + 2, y + 1, x1 - 24, y + 11, papel);
        // & binds tighter than |, so the source colour keeps its RGB and is forced fully opaque.
        g.m_280509_(x0 + 2, y + 1, x0 + 5, y + 11, 0xFF000000 | UiTheme.brandColor(l.src()) & 0xFFFFFF);
        int tx = x0 + 8;
        // The playing triangle narrows over 4 columns, and the title then shifts 7 units right.
        if (atual) { // o triangulinho de tocando
            for (int k = 0; k < 4; k++)
                g.m_280509_(tx + k, y + 3 + k, tx + k + 1, y + 10 - k, 0xFFD6463C);
            tx += 7;
        }
        // Without actions the title may run to x1 - 26. With actions, the value returned by
        // acoesDaLinha, minus 1, becomes the limit.
        int direita = x1 - 26;
        List<PlayerList.Acao> acoes = lista.acoes(l, i, mouse);
        if (!acoes.isEmpty())
            direita = acoesDaLinha(g, acoes, x1 - 25, y + 1, 0xFF6E685C, 0xFF961E1A) - 1;
        // Collections show their item count in brackets.
        String nome = l.collection() ? l.title() + " (" + l.count() + ")" : l.title();
        Retro.texto(g, font, Retro.cortar(font, nome, direita - tx), tx, y + 2, 0xFF28366F);
        // coleções não mostram meta
        String meta = l.collection() ? "" : l.meta();
        // The meta is right-aligned 2 units from the row's right edge.
        Retro.direita(g, font, meta, x1 - 2, y + 2, 0xFFCEC2A8);
    }

    @Override
    void listaVazia(GuiGraphics g, PlayerList lista, int x, int y, int w, int h) {
        Font font = font();
        String chave = switch (lista.tab()) {
            case SEARCH -> this.s.searchBusy() ? "braberix.retro.procurando" : "braberix.player.search_empty";
            case QUEUE -> "braberix.player.queue_empty";
            case HISTORY -> "braberix.player.history_empty";
            case FAVORITES -> "braberix.player.fav_empty";
        };
        // na aba de busca, um erro da busca aparece no lugar do aviso de vazio
        String msg = this.s.searchError != null && lista.tab() == PlayerList.Tab.SEARCH && !this.s.searchBusy()
                ? this.s.searchError : Component.m_237115_(chave).getString();
        // Text starts 14 above the vertical middle, wraps to w - 10, and advances 10 per line.
        int ly = y + h / 2 - 14;
        for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(msg), w - 10)) {
            g.m_280649_(font, linha, x + (w - font.m_92724_(linha)) / 2, ly, 0xFFCEC2A8, false);
            ly += 10;
        }
        // The queue hint appears only when the queue is editable, 4 units below the message.
        if (lista.tab() == PlayerList.Tab.QUEUE && this.s.canEditQueue())
            for (FormattedCharSequence linha : font.m_92923_(Component.m_237113_(t("vazia_dica")), w - 10)) {
                g.m_280649_(font, linha, x + (w - font.m_92724_(linha)) / 2, ly + 4, 0xFF9A8A70, false);
                ly += 10;
            }
    }

    @Override
    void rolagem(GuiGraphics g, int x, int y, int w, int h, float parte, float onde) {
        // um gominho fino ao lado da coluna da fila
        int alto = Math.max(12, Math.round((FITAS_FIM - FITAS_Y - 14) * Math.min(1, parte)));
        // The track is 155 long (169 - 14) and starts 14 below FITAS_Y. The thumb is parte of the
        // track but at least 12. For example, parte 0.5 gives a height of 78, and with onde 1 it
        // sits at yy 120.
        int yy = FITAS_Y + 14 + Math.round(((FITAS_FIM - FITAS_Y - 14) - alto) * onde);
        g.m_280509_(FITAS_X + FITAS_W + 3, yy, FITAS_X + FITAS_W + 5, yy + alto, 0xFFC4A054);
    }

    @Override
    void limpar(GuiGraphics g, PlayerList lista, int x, float yy, int w) {
        // centrado na coluna
        Font font = font();
        int y = Math.round(yy);
        // Clearing arms first, and the label switches to a confirmation while armed.
        boolean armado = lista.limparArmado();
        String texto = t(armado ? "certeza" : "limpar");
        // The label is centred in the given width, with 6 units of padding.
        int tw = font.m_92895_(texto) + 6, tx = x + (w - tw) / 2;
        boolean em = dentro(s.mouseX, s.mouseY, tx, y + 1, tx + tw, y + 12);
        Retro.etiqueta(g, font, tx, y + 1, texto, armado || em ? 0xFFAA2822 : 0xFF141416, tw);
        s.zone("l_clear", tx, y + 1, tw, 11, lista::limpar, null, true);
    }

    /** o cartão, o aviso e a dica, por cima de tudo */
    @Override
    void porCima(GuiGraphics g) {
        Font font = font();
        // The card box spans the lower part of the queue column, from y 158 to 200.
        cartao(g, font, FITAS_X - 4, 158, FITAS_X + FITAS_W + 3, 200);
        aviso(g, font, 22);
        dica(g, font);
    }

    /** clicar no botão de volume começa a girá-lo arrastando */
    @Override
    boolean mouseClicked(double mx, double my, int botao) {
        // Only a left click within 17 units of the knob centre, with control rights, starts the
        // drag.
        if (botao == 0 && s.canControl && Math.hypot(mx - VOL_X, my - BOTAO_Y) <= BOTAO_R + 3) {
            girandoVolume = true;
            // Volume is applied right away, so a single click already sets it.
            girar(mx, my);
            Retro.som(CBSons.RADIO_VOLUME.get(), 0.4f);
            return true;
        }
        return false;
    }

    @Override
    boolean mouseDragged(double mx, double my, int botao) {
        if (!girandoVolume) return false;
        girar(mx, my);
        return true;
    }

    /**
     * Returns true only if a volume drag was active, so other releases pass through.
     */
    @Override
    boolean mouseReleased(double mx, double my, int botao) {
        if (!girandoVolume) return false;
        girandoVolume = false;
        return true;
    }

    /** o volume segue o ângulo do mouse em volta do botão, de -135° a +135° */
    private void girar(double mx, double my) {
        // atan2(dx, -dy) measures clockwise from straight up: up is 0, right is 90, left is -90.
        // For example, pointing right gives (90 + 135) / 270 ≈ 0.83, which is volume 83. Angles
        // past ±135 clamp to 0 or 100.
        double graus = Math.toDegrees(Math.atan2(mx - VOL_X, -(my - BOTAO_Y)));
        // Within 4 units of the centre the angle is unstable, so the volume stays as it was.
        if (Math.hypot(mx - VOL_X, my - BOTAO_Y) < 4) return; // perto demais do eixo o ângulo não vale
        s.setVolume((int) Math.round(Math.max(0, Math.min(1, (graus + 135) / 270.0)) * 100.0));
    }

    /** a roda muda o volume, a sintonia ou pula no tempo, conforme onde está o cursor */
    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        boolean ctl = s.canControlPlayback();
        // Near the volume knob (radius 18), or over the left panel at 18..120 by 28..164, a scroll
        // step changes volume by 5. The scroll is consumed even without control rights.
        if (Math.hypot(mx - VOL_X, my - BOTAO_Y) <= BOTAO_R + 4 || dentro(mx, my, 18, 28, 120, 164)) {
            if (s.canControl) s.setVolume(s.volume() + (delta > 0 ? 5 : -5));
            return true;
        }
        // The tuning knob or the dial area steps tracks, and the event is consumed even without
        // playback control.
        if (Math.hypot(mx - SINT_X, my - BOTAO_Y) <= BOTAO_R + 4 || dentro(mx, my, TRILHO_X0 - 2, 26, TRILHO_X1 + 2, 72)) {
            if (ctl) {
                s.send(delta > 0 ? ControlAction.NEXT : ControlAction.PREV, 0);
                Retro.som(CBSons.RADIO_SINTONIA.get(), 0.4f);
            }
            return true;
        }
        // Over the rail (±6 vertically) with a known duration, each step skips 5000 ms forward or
        // back.
        if (dentro(mx, my, TRILHO_X0 - 2, TRILHO_Y - 6, TRILHO_X1 + 4, TRILHO_Y + 6) && s.rt.durationMs() > 0) {
            if (ctl) s.send(ControlAction.SKIP, delta > 0 ? 5000 : -5000);
            return true;
        }
        return false;
    }

    /** cada zona clicada afunda o botão e toca o seu som */
    @Override
    void clique(@Nullable String zona) {
        // Null becomes the empty string, because a switch on a null String throws
        // NullPointerException.
        String z = zona == null ? "" : zona;
        // Stored with the time so teclas and fitaEmBranco can draw the hit key pressed for 160 ms.
        apertada = z;
        apertadaEm = System.currentTimeMillis();
        switch (z) {
            case "toggle", "toggle_fita" -> Retro.som(CBSons.RADIO_TOCAR.get(), 0.5f);
            case "prev" -> Retro.som(CBSons.RADIO_VOLTAR.get(), 0.5f);
            case "next" -> Retro.som(CBSons.RADIO_AVANCAR.get(), 0.5f);
            case "stop" -> Retro.som(CBSons.RADIO_PARAR.get(), 0.5f);
            case "eject" -> Retro.som(CBSons.RADIO_EJETAR.get(), 0.5f);
            case "dial_prev", "dial_next", "sint_prev", "sint_next" ->
                    Retro.som(CBSons.RADIO_SINTONIA.get(), 0.4f);
            case "shuffle", "repeat", "power" -> Retro.som(CBSons.RADIO_VOLUME.get(), 0.5f);
            default -> Retro.som(CBSons.VCR_TECLA.get(), 0.4f);
        }
    }
}
