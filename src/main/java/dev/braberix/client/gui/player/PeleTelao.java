package dev.braberix.client.gui.player;

import dev.braberix.BrabeRix;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A pele de telão: a tela grande em cima e, abaixo, o receiver com energia, visor,
 * teclas de transporte, modos, busca, fila, ajustes e o botão de volume.
 */
final class PeleTelao extends PeleModerna {
    static final ResourceLocation FUNDO = BrabeRix.id("textures/gui/telao/sala.png");
    static final int W = 540, H = 330;
    static final int TX = 54, TY = 12, TW = 432, TH = 243;   // quadro 16:9
    /** Borda direita/baixo do quadro. */
    static final int TX1 = TX + TW, TY1 = TY + TH;
    /** Contorno do quadro: fora dele a sala escurece enquanto toca. */
    private static final int AX0 = 51, AY0 = TY - 3, AX1 = TX1 + 3, AY1 = TY1 + 3;
    private static final int RACK = H - 68;                 // faixa ABAS + receiver
    /** Área do receiver. */
    static final int RX0 = TX + 20, RY0 = RACK + 8, RX1 = 466, RY1 = 322;
    /** Centro vertical da fileira de teclas e do botão de volume. */
    static final int CY = 296;
    /** Visor do receiver. */
    static final int VX = 102, VY = 279, VW = 160, VH = 34;
    /** Posição das teclas da fileira. */
    static final int ENERGIA_X = 88, ANTERIOR_X = 280, TOCAR_X = 302, PROXIMO_X = 324;
    /** Teclas miúdas (início e passo) e o botão de volume (centro e raio). */
    static final int MIUDA_X = 346, MIUDA_PASSO = 17, BX = 446, BR = 17;
    /**
     * The queue panel ends at x 482, 4 px inside the frame's right edge.
     */
    private static final int PW = 156, PX = 326, PY = TY + 2, PH = 192;
    /** Cor de realce desta pele. */
    static final int REALCE = -870325;
    /** Cores do visor fluorescente: aceso, fraco e apagado. */
    static final int VFD = 0xFFFFC65A, VFD_FRACO = 0xFFA8792C, VFD_APAGADO = 0xFF35260F;

    /**
     * Static, so the queue's open state is shared by every instance and kept when the screen is
     * reopened.
     */
    private static boolean filaAberta;
    /** Faixa de cima com nome e fonte: some quando toca com o mouse parado. */
    private final Anim escrito = new Anim(9f, 1f);

    /** Escurecimento da sala em volta do quadro enquanto toca. */
    private final Anim apagadas = new Anim(2.2f);
    /** Se a faixa de cima está visível o bastante para responder. */
    private boolean aVista = true;

    /** Volume na mão: gira o botão; clique simples é só a mudinha. */
    private boolean pegouBotao, girou;
    private double pegouX, pegouY;

    PeleTelao(PlayerScreen s) { super(s, W, H, REALCE); this.abasLarg = 144; this.volumeNaImagem = false; }

    @Override void layout() {
        // ocupa a área inteira
        s.left = 0; s.top = 0; s.W = W; s.H = H;
        // lista dentro do painel da fila
        s.listX = 332; s.listY = PY + 21; s.listW = 140; s.listH = PH - 22;
        s.barY = 18; campoX = 347; campoY = 21; campoW = 79;
    }

    /** Fila aberta E visível (a fila só existe com interface ligada). */
    private boolean filaAVista() { return filaAberta && s.be.isOn(); }

    /** No telão o campo é o de busca, no painel da fila. */
    @Override boolean noCampo(double mx, double my) {
        return filaAVista() && dentro(mx, my, PX + 6, PY + 4, 427, PY + 17);
    }
    @Override boolean listaVisivel() { return filaAVista(); }
    /** Lugar do cartão: só com a fila à vista. */
    @Override @Nullable int[] lugarDoCartao() { return filaAVista() ? new int[] { PX - 36, PY + 19, PW + 32 } : null; }
    /** Aviso: centro da parte livre da tela (à esquerda do painel se a fila está aberta). */
    @Override int[] lugarDoAviso() { return new int[] { TX + (filaAVista() ? (PX - TX - 6) : TW) / 2, TY + 24 }; }

    private static Component dica(String chave) { return Component.m_237115_(chave); }

    @Override void desenhar(GuiGraphics g) {
        Font font = font();
        comecar();
        boolean ligado = s.be.isOn();
        MediaItem cur = s.currentItem();
        g.m_280163_(FUNDO, 0, 0, 0f, 0f, W, H, W, H);
        luzes(g, apagadas.to(ligado && s.playing() ? 1f : 0f));
        if (ligado) tela(g, font, cur); else {
            // Em standby a TV não acende, mas dá pra LIGAR clicando na tela apagada.
            s.zone("pv_power", TX, TY, TW, TH, () -> s.send(ControlAction.POWER, 0), dica("braberix.player.power_on"), s.canControl);
        }
        led(g, ligado);
        receiver(g, font, cur, ligado);
    }

    /** Escurece a sala em volta do quadro, na medida de quanto. */
    static void luzes(GuiGraphics g, float quanto) {
        int c = Draw.alpha(0xFF000000, 0.55f * quanto);
        // Skips the four fills when the dimming has fully faded out.
        if (c >>> 24 == 0) return;
        // The four rectangles leave a hole exactly the size of the outlined frame and stop at the
        // rack, so the receiver is never dimmed.
        g.m_280509_(0, 0, W, TY - 3, c);                 // acima do quadro
        g.m_280509_(0, TY - 3, AX0, AY1, c);             // laterais
        g.m_280509_(AX1, TY - 3, W, AY1, c);
        g.m_280509_(0, AY1, W, RACK, c);                 // abaixo, até o rack
    }

    /** O LED da carcaça: uma cor ligado, outra desligado. */
    static void led(GuiGraphics g, boolean ligado) {
        g.m_280509_(TX + TW - 9, TY1 + 1, TX + TW - 6, TY1 + 2, ligado ? 0xFF5CE08C : 0xFFC0463C);
    }

    /** A tela com a TV ligada. */
    private void tela(GuiGraphics g, Font font, @Nullable MediaItem cur) {
        // fundo da tela
        g.m_280509_(TX, TY, TX1, TY1, 0xFF050506);

        // com a fila aberta, a parte livre vai até o painel
        boolean aberto = filaAVista();
        // With the queue open the free width is 326 - 6 - 54 = 266 px, centred at x 187.
        int livre = aberto ? (PX - 6 - TX) : TW;
        int lx = TX + livre / 2;
        boolean temVideo = video(g, TX, TY, TW, TH, 1f);

        if (!temVideo) semVideo(g, font, lx, livre, TY + 22, TH - 10, cur);

        // o que vai por cima da imagem
        porCimaDaImagem(g, font, TX, TY, aberto ? PX - TX : TW, TH, lx, TY + TH / 2, false);

        // faixa de cima: aparece parado, escrevendo, arrastando, com a fila aberta ou com o mouse mexendo
        boolean escrevendo = s.field.m_93696_() || s.renaming;
        // Stays visible whenever the user could be reading or acting on it; it fades only while
        // playing with the mouse still.
        boolean mostra = !s.playing() || !mouseParado() || s.dragSeek || pegouBotao || escrevendo || aberto;
        float a = escrito.to(mostra ? 1f : 0f);
        // Controls in the top strip respond only once it is more than half opaque, although it is
        // drawn from 0.02 up.
        this.aVista = a > 0.5f;
        if (a > 0.02f) {
            g.m_280246_(1, 1, 1, a);
            g.m_280024_(TX, TY, TX1, TY + 30, 0xB8000000, 0);
            nomeEFonte(g, font, TX + 10, TY + 8, this.aVista);
            // Restores the colour multiplier so the panel and receiver are not drawn faded.
            g.m_280246_(1f, 1f, 1f, 1f);
        }

        // painel da fila com o campo de busca
        if (aberto) {
            painel(g, PX, PY, PW, PH, 0.94f);
            fundoDoPainel(PX, PY, PW, PH, PX + 6, PY + 4, 427, PY + 17);
            campo(g, font, PX + 6, PY + 4, PW - 12, true);
        }
    }

    // ─── As teclas do receiver ───

    /** Um botão redondo da fileira: sem ação, só a peça apagada; devolve o realce do mouse. */
    static float tecla(Mesa m, GuiGraphics g, String id, int cx, int r,
                      Glifo gl, @Nullable Runnable acao, @Nullable Component dica, boolean pode, boolean ligada,
                      boolean afundada) {
        // The dark rim is drawn before the action check, so disabled keys keep it too.
        Mesa.disco(g, cx, CY, r + 1, 0xFF08080A);
        if (acao == null) {
            Mesa.disco(g, cx, CY, r, 0xFF1D1E23);
            Mesa.glifo(g, gl, cx - 4, CY - 4, 0xFF44464F);
            return 0f;
        }
        float a = m.zona(id, cx - r - 1, CY - r - 1, cx + r + 2, CY + r + 2, acao, dica, pode);
        int corpo = ligada ? Draw.mix(m.realce, 0xFFFFFFFF, 0.16f * a) : Draw.mix(0xFF2B2C34, 0xFF4A4C58, a);
        Mesa.disco(g, cx, CY, r, afundada ? Draw.mix(corpo, 0xFF000000, 0.35f) : corpo);   // cede sob o dedo
        Mesa.glifo(g, gl, cx - 4, CY - 4, !pode ? 0xFF5E6069 : ligada ? 0xFF10111A : Draw.mix(0xFFD8DAE4, 0xFFFFFFFF, a));
        return a;
    }

    /** Tecla de energia: liga e desliga o aparelho. */
    static void energia(Mesa m, GuiGraphics g, boolean ligado, Runnable acao, boolean pode, boolean afundada) {
        Mesa.disco(g, ENERGIA_X, CY, 9, 0xFF08080A);
        float a = m.zona("energia", ENERGIA_X - 9, CY - 9, ENERGIA_X + 10, CY + 10, acao,
                dica(ligado ? "braberix.player.power_off" : "braberix.player.power_on"), pode);
        int corpo = Draw.mix(ligado ? 0xFF2B2C34 : 0xFFD8453C, 0xFFFFFFFF, 0.14f * a);
        Mesa.disco(g, ENERGIA_X, CY, 8, afundada ? Draw.mix(corpo, 0xFF000000, 0.35f) : corpo);
        Mesa.glifo(g, Glifo.LIGAR, ENERGIA_X - 4, CY - 4, ligado ? 0xFFFF6B63 : 0xFFFFFFFF);
    }

    /** Tocar/pausar: a tecla grande do meio. */
    static void tocar(Mesa m, GuiGraphics g, boolean tocando, Runnable acao, boolean pode, boolean afundada) {
        Mesa.disco(g, TOCAR_X, CY, 12, 0xFF08080A);
        float a = m.zona("toggle", TOCAR_X - 12, CY - 12, TOCAR_X + 13, CY + 13, acao,
                dica(tocando ? "braberix.player.pause" : "braberix.player.play"), pode);
        int corpo = pode ? Draw.mix(0xFFE9EAF0, 0xFFFFFFFF, a) : 0xFF4A4C56;
        Mesa.disco(g, TOCAR_X, CY, 11, afundada ? Draw.mix(corpo, 0xFF000000, 0.25f) : corpo);
        // The play glyph is shifted 1 px right to look centred.
        Mesa.glifo(g, tocando ? Glifo.PAUSA : Glifo.PLAY, TOCAR_X - 4 + (tocando ? 0 : 1), CY - 4, 0xFF10111A);
    }

    /**
     * O botão de volume: 13 marcas em 270° a partir do sudoeste, acesas até o volume
     * (todas apagadas no mudo ou com o aparelho desligado). Mudo mostra o glifo no
     * lugar do ponteiro.
     */
    static void botaoDoVolume(GuiGraphics g, int volume, boolean mudo, boolean aceso, float mouse) {
        double a0 = Math.toRadians(135), giro = Math.toRadians(270);
        // Any nonzero volume lights at least one mark: volume 4 gives round(0.48) + 1 = 1, volume
        // 50 gives 6 + 1 = 7, volume 100 lights all 13.
        int acesas = mudo || !aceso ? 0 : Math.round(volume / 100f * 12f) + (volume > 0 ? 1 : 0);
        for (int i = 0; i < 13; i++) {
            double a = a0 + giro * i / 12.0;
            // Marks sit 22.5 degrees apart on a 14.5 px radius; the minus 0.5 centres each 2x2
            // square on that point.
            int x = BX + (int) Math.round(Math.cos(a) * 14.5 - 0.5), y = CY + (int) Math.round(Math.sin(a) * 14.5 - 0.5);
            g.m_280509_(x, y, x + 2, y + 2, i < acesas ? VFD : VFD_APAGADO);
        }
        Mesa.disco(g, BX, CY, 11, 0xFF0A0A0C);
        Mesa.disco(g, BX, CY, 10, Draw.mix(0xFF4A4C58, 0xFF646674, mouse));
        Mesa.disco(g, BX, CY, 8, Draw.mix(0xFF32343D, 0xFF41434E, mouse));
        if (mudo) { Mesa.glifo(g, Glifo.MUDO, BX - 4, CY - 4, 0xFFFF6B63); return; }
        // The pointer follows the exact volume rather than the 13 marks, so volume 50 points
        // straight up.
        double a = a0 + giro * volume / 100.0;
        int x = BX + (int) Math.round(Math.cos(a) * 5.5 - 0.5), y = CY + (int) Math.round(Math.sin(a) * 5.5 - 0.5);
        g.m_280509_(x, y, x + 2, y + 2, aceso ? 0xFFFFFFFF : 0xFF5E6069);
    }

    /** Ângulo → volume: 0 (sudoeste) a 100 (sudeste), em passos de 5, com a folga do batente em 0/100. */
    static int volumeNoAngulo(double mx, double my) {
        double graus = Math.toDegrees(Math.atan2(my - CY, mx - BX));   // 0 = leste, sentido horário
        // The atan2 angle grows clockwise because screen y points down; shifting by 135 puts the
        // first mark at 0 and the last at 270, so straight above the knob reads 50.
        double rel = ((graus - 135) % 360 + 360) % 360;                // tick 0 = sudoeste → [0,270]
        // Between the last and first marks, angles up to 315 hold at 100 and angles beyond 315
        // hold at 0, so dragging past either stop never jumps to the far end.
        double parte = rel <= 270 ? rel / 270.0 : (rel > 315 ? 0 : 1);   // 315..360: o batente segura em 0
        // Rounds to 20 steps of 5, so a fraction of 0.52 gives round(10.4) * 5 = 50.
        return (int) Math.round(parte * 20) * 5;
    }

    static boolean noBotao(double mx, double my) { return Math.hypot(mx - BX, my - CY) <= 18; }

    /** O visor mostrando o volume em número e barra. */
    static void volumeNoVisor(GuiGraphics g, Font font, int volume) {
        int x = VX + 6, w = VW - 12;
        Mesa.texto(g, font, Component.m_237115_("braberix.gui.volume").getString(), x, VY + 5, VFD);
        Mesa.direita(g, font, String.valueOf(volume), x + w, VY + 5, VFD);
        for (int i = 0; i < 20; i++) {
            // Segment i lights when i * 5 < volume, so volume 50 lights 10 segments. The i / 7
            // term adds one extra pixel of gap after every seventh segment.
            g.m_280509_(x + 1 + i * 7 + i / 7, VY + 19, x + 6 + i * 7 + i / 7, VY + 26, i * 5 < volume ? VFD : VFD_APAGADO);
        }
    }

    /** O receiver: energia, visor, teclas e o botão de volume. */
    private void receiver(GuiGraphics g, Font font, @Nullable MediaItem cur, boolean ligado) {
        boolean ctl = s.canControlPlayback();
        // Play/pause works with either permission, while previous and next need playback control.
        boolean pode = ctl || s.canControl;
        energia(m, g, ligado, () -> s.send(ControlAction.POWER, 0), s.canControl, afundada("energia"));
        if (ligado) visor(g, font, cur);

        tecla(m, g, "prev", ANTERIOR_X, 8, Glifo.ANTERIOR, () -> s.send(ControlAction.PREV, 0), dica("braberix.gui.prev"), ctl && ligado, false, afundada("prev"));
        tocar(m, g, s.playing(), s::togglePlay, pode && ligado, afundada("toggle"));
        tecla(m, g, "next", PROXIMO_X, 8, Glifo.PROXIMO, () -> s.send(ControlAction.NEXT, 0), dica("braberix.gui.next"), ctl && ligado, false, afundada("next"));

        MediaProgram prog = s.rt.program();
        boolean mistura = prog != null && prog.shuffle();
        RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
        // Shuffle is enabled only with more than one queued item and outside fita mode.
        boolean varias = !s.fita() && s.queue.size() > 1;
        boolean modos = s.canEditQueue() && ligado;
        int x = MIUDA_X;
        tecla(m, g, "shuffle", x, 7, Glifo.ALEATORIO, () -> s.send(ControlAction.SHUFFLE, 0),
            dica(mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"), modos && varias, mistura, afundada("shuffle"));
        x += MIUDA_PASSO;
        tecla(m, g, "repeat", x, 7, Glifo.REPETIR, () -> s.send(ControlAction.REPEAT, 0),
            dica("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)), modos && !s.fita(), rep != RepeatMode.NENHUM, afundada("repeat"));
        if (rep == RepeatMode.UM) {   // marca de repetir uma
            Mesa.disco(g, x + 6, CY - 6, 3, 0xFFFFFFFF);
            g.m_280509_(x + 6, CY - 8, x + 7, CY - 3, 0xFF10111A);
        }
        x += MIUDA_PASSO;
        tecla(m, g, "buscar", x, 7, Glifo.BUSCA, this::buscar, dica("braberix.mod.buscar"), ligado && !s.fita(), false, afundada("buscar"));
        x += MIUDA_PASSO;
        tecla(m, g, "fila", x, 7, Glifo.FILA, () -> filaAberta = !filaAberta, dica("braberix.mod.fila"), ligado, filaAVista(), afundada("fila"));
        x += MIUDA_PASSO;
        // Settings stays enabled even with the device off.
        tecla(m, g, "ajustes", x, 7, Glifo.ENGRENAGEM, s::openSettings, dica("braberix.mod.menu"), true, false, afundada("ajustes"));

        // zona do botão de volume; o giro é tratado nos eventos do mouse
        float ab = m.zona("volume", BX - 17, CY - 17, BX + 18, CY + 18, () -> {}, dica("braberix.mod.volume_dica"), s.canControl);
        // A volume of 0 is drawn as muted. While the knob is held it stays fully highlighted.
        botaoDoVolume(g, s.volume(), s.deviceMuted() || s.volume() == 0, ligado, pegouBotao ? 1f : ab);
    }

    /** O visor: nome do item, posição e duração, estado e barra de tempo. */
    private void visor(GuiGraphics g, Font font, @Nullable MediaItem cur) {
        int x = VX + 6, w = VW - 12;
        // logo após mudar o volume, o visor mostra o volume
        if (agora - volumeEm < 1400) { volumeNoVisor(g, font, s.deviceMuted() ? 0 : s.volume()); return; }
        ScreenRuntime.Status st = s.rt.status();
        String nome;
        if (cur == null) {
            nome = Component.m_237115_(st == ScreenRuntime.Status.OFF_AIR ? "braberix.status.off_air" : "braberix.player.empty_title").getString();
        } else {
            String[] p = s.splitTitle(cur);
            nome = p[1].isEmpty() ? p[0] : p[0] + " — " + p[1];
        }
        // o letreiro com o nome do item
        letreiro(g, font, nome, x, VY + 4, w, cur == null ? VFD_FRACO : VFD, 0, false);

        boolean ctl = s.canControlPlayback();
        long dur = s.rt.durationMs(), pos = s.rt.positionMs(ClientClock.serverNow());
        // arrastando a barra, mostra a posição escolhida
        if (s.dragSeek && s.seekPreview >= 0 && dur > 0) pos = (long) (s.seekPreview * dur);
        // A zero duration while playing counts as live: the label reads live and the bar is drawn
        // full.
        boolean vivo = dur == 0 && st == ScreenRuntime.Status.PLAYING;   // ao vivo: sem duração
        // A negative duration shows 0:00, and a position below zero is clamped.
        Mesa.texto(g, font, cur == null || dur < 0 ? "0:00" : PlayerScreen.fmt(Math.max(0, pos)), x, VY + 15, VFD_FRACO);
        Mesa.direita(g, font, dur > 0 ? PlayerScreen.fmt(dur) : vivo ? Component.m_237115_("braberix.player.live").getString() : "--:--", x + w, VY + 15, VFD_FRACO);

        // no meio: pontinhos carregando ou a posição na fila
        MediaProgram prog = s.rt.program();
        if (st == ScreenRuntime.Status.LOADING) {
            // One dot lights at a time, moving every 160 ms for a 480 ms cycle.
            int vez = (int) ((agora / 160) % 3);
            for (int i = 0; i < 3; i++) g.m_280509_(x + 69 + i * 4, VY + 18, x + 71 + i * 4, VY + 20, i == vez ? VFD : VFD_APAGADO);
        } else if (prog != null && prog.size() > 1 && !s.fita()) {
            // The index is shown 1-based, e.g. 3/7.
            Mesa.centro(g, font, (prog.index() + 1) + "/" + prog.size(), x + w / 2, VY + 15, VFD_FRACO);
        }

        // Clamped to 0..1 so a position past the duration cannot overdraw the bar.
        float parte = dur > 0 ? Math.max(0, Math.min(1, (float) pos / dur)) : (vivo ? 1f : 0f);
        if (s.dragSeek && s.seekPreview >= 0) parte = s.seekPreview;
        // Stored so the drag code can turn a mouse x into a fraction of the bar.
        tempoX0 = x; tempoX1 = x + w;   // limites da barra para o arrasto
        int by = VY + 27;
        // Seeking needs playback control and a known duration; the zone below is disabled
        // otherwise.
        boolean pula = ctl && dur > 0;
        boolean em = pula && (s.dragSeek || dentro(s.mouseX, s.mouseY, x - 2, by - 4, x + w + 2, by + 6));
        int alto = em ? 3 : 2;
        // With the 148 px bar and parte 0.5, 74 px are filled.
        int cheio = Math.round(w * parte);
        g.m_280509_(x, by, x + w, by + alto, VFD_APAGADO);
        g.m_280509_(x, by, x + cheio, by + alto, VFD);
        if (em) g.m_280509_(x + cheio - 1, by - 1, x + cheio + 2, by + alto + 1, 0xFFFFFFFF);   // cabeça do ponteiro
        s.zone("seekbar", x - 2, by - 4, w + 4, 10f, () -> {}, null, pula);
    }

    /** Abre a fila e põe o foco no campo de busca. */
    private void buscar() {
        filaAberta = true;
        s.m_7522_(s.field);
        s.field.m_93692_(true);
        s.field.m_94201_();
    }

    // ─── Botão de volume ───
    // Clique simples (na soltura, sem ter girado) = mudinha; segurar e arrastar gira.

    @Override boolean mouseClicked(double mx, double my, int botao) {
        // Only the left button with control permission grabs the knob, and the click is consumed
        // before the base handler sees it.
        if (botao == 0 && s.canControl && noBotao(mx, my)) {
            pegouBotao = true; girou = false; pegouX = mx; pegouY = my;
            return true;
        }
        return super.mouseClicked(mx, my, botao);
    }

    @Override boolean mouseDragged(double mx, double my, int botao) {
        if (!pegouBotao) return super.mouseDragged(mx, my, botao);
        // Moves under 2 px are ignored only until the first real turn; after that every drag event
        // sets the volume.
        if (!girou && Math.hypot(mx - pegouX, my - pegouY) < 2) return true;   // menos de 2px não conta como giro
        girou = true;
        int v = volumeNoAngulo(mx, my);
        // Sends only on a change, so dragging within one 5-step band sends nothing.
        if (v != s.volume()) porVolume(v);
        return true;
    }

    @Override boolean mouseReleased(double mx, double my, int botao) {
        if (!pegouBotao) return super.mouseReleased(mx, my, botao);
        pegouBotao = false;
        // Releasing without turning toggles mute, so a plain click never changes the level.
        if (!girou) s.send(ControlAction.MUTE, 0);
        som();
        return true;
    }

    /** Roda do mouse: na barra de tempo pula 5s; na tela ou no receiver muda o volume. */
    @Override boolean mouseScrolled(double mx, double my, double delta) {
        if (!s.be.isOn()) return false;
        // Returning false lets the queue list scroll instead.
        if (filaAVista() && dentro(mx, my, PX, PY, PX + PW, PY + PH)) return false;   // sobre a fila, não trata aqui
        // Over the time bar the wheel seeks 5 s per notch. It consumes the event even without
        // playback permission, so it never falls through to volume.
        if (dentro(mx, my, VX, VY + 20, VX + VW, VY + 34) && s.rt.durationMs() > 0) {   // só com duração
            if (s.canControlPlayback()) s.send(ControlAction.SKIP, delta > 0 ? 5000 : -5000);
            return true;
        }
        if (dentro(mx, my, TX, TY, TX1, TY1) || dentro(mx, my, RX0, RY0, RX1, RY1)) {
            // Clamped to 0..100, so 98 plus one notch gives 100.
            if (s.canControl) porVolume(Math.max(0, Math.min(100, s.volume() + (delta > 0 ? 5 : -5))));   // 5% por passo
            return true;
        }
        return false;
    }

    /**
     * Typing also stamps the movement time. It opens the queue unless renaming or the device is
     * off.
     */
    @Override void digitou() { mouseMexeuEm = System.currentTimeMillis(); if (!s.renaming && s.be.isOn()) filaAberta = true; }
}
