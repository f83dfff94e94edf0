package dev.braberix.client.gui.player;

import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.media.ImageCache;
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
 * Pele "Caixa": a caixa de som com o cone à esquerda e o cartão de reprodução à direita.
 * <p>Clicar no cone liga a caixa ou alterna play/pausa; a fila só aparece quando aberta.</p>
 */
final class PeleCaixa extends PeleModerna {

    /** Fundo inteiro em png. */
    static final ResourceLocation FUNDO = BrabeRix.id("textures/gui/caixa/sala.png");
    static final int W = 540, H = 330;
    /** Frente clicável da caixa. */
    static final int FX0 = 43, FY0 = 31, FX1 = 169, FY1 = 233;
    /** Centro e raio do cone. */
    static final int WX = 106, WY = 160, WR = 45;
    /** Raios interno e externo do anel em volta do cone. */
    static final int ANEL0 = 53, ANEL1 = 58;
    /** Pera da chave liga/desliga. */
    static final int PERA_X = WX, PERA_Y = WY - 118;
    /** LED de estado: verde com a caixa ligada, vermelho desligada. */
    static final int LED_X = 148, LED_Y = PERA_Y;

    private static final int PX = 212, PY = 18, PW = 312, PH = 262;
    /** Centro horizontal do cartão. */
    private static final int MEIO = PX + PW / 2;
    /** Capa do item atual. */
    private static final int CAPA = 100, CAPA_X = 296, CAPA_Y = PY + 12;

    // Linhas do cartão: tempo, teclas, volume e botões miúdos.
    private static final int TEMPO_Y = 178, TECLAS_Y = 205, VOLUME_Y = 232, MIUDAS_Y = 258;

    /** Cor de realce da pele. */
    static final int REALCE = 0xFF9CC3E6;

    private static final float TAU = 6.2831855F;

    /** Fila aberta pelo botão da fila, pela busca ou ao digitar. */
    private static boolean filaAberta = false;

    private final Anim luz = new Anim(5f);

    private float giro, grave, batida;

    PeleCaixa(PlayerScreen s) {
        super(s, W, H, REALCE);
        this.abasLarg = 288;
    }

    @Override void layout() {
        s.left = 0; s.top = 0; s.W = W; s.H = H;
        // The list sits inside the card at 224,43, 284 wide and 126 tall.
        s.listX = PX + 12; s.listY = PY + 25; s.listW = PW - 28; s.listH = 126;
        s.barY = PY + 8;
        this.campoX = PX + 27; this.campoY = PY + 11; this.campoW = PW - 89;
    }

    /** A fila só aparece com a caixa ligada. */
    private boolean filaAVista() { return filaAberta && s.be.isOn(); }

    @Override boolean noCampo(double mx, double my) {
        return filaAVista() && dentro(mx, my, PX + 12, PY + 8, PX + PW - 61, PY + 21);
    }
    @Override boolean listaVisivel() {
        return filaAVista();
    }
    @Override @Nullable int[] lugarDoCartao() {
        return filaAVista() ? new int[] { PX + 12, PY + 23, PW - 24 } : null;
    }
    @Override int[] lugarDoAviso() {
        return new int[] { MEIO, PY + 6 };
    }
    private static Component dica(String chave) { return Component.m_237115_(chave); }

    @Override void desenhar(GuiGraphics g) {
        Font font = font();
        comecar();
        boolean ligada = s.be.isOn();
        MediaItem cur = s.currentItem();

        // The texture is drawn 1:1, since both the region and the texture size are W×H.
        g.m_280163_(FUNDO, 0, 0, 0f, 0f, W, H, W, H);

        atualizarFaixas();
        boolean tocando = ligada && s.playing();
        // Graves e batida vêm das faixas do espectro; suavizados a cada quadro.
        float alvoGrave = tocando ? Math.min(1.0F, (faixa(0) + faixa(1) + faixa(2)) / 1.6F) : 0f;
        float alvoBatida = tocando
                ? Math.min(1.0F, (faixa(0) + faixa(1) + faixa(3) + faixa(6) + faixa(9)) / 2.2F)
                : 0f;
        // Exponential smoothing tied to dt, so the speed of approach does not depend on frame
        // rate. For example, with dt·22 = 1 the value covers 1 − e⁻¹ ≈ 63% of the gap in that
        // frame.
        grave += (alvoGrave - grave) * (1 - (float) Math.exp(-dt * 22f));
        // The beat settles more slowly than the bass (14 vs 22), so the ring pulse lags the cone a
        // little.
        batida += (alvoBatida - batida) * (1 - (float) Math.exp(-dt * 14f));
        // Wrapped to [0, 360) so the angle never grows without bound; it only advances while
        // playing, so the disc stops where it was.
        if (tocando) giro = (giro + dt * 200f) % 360f;

        caixa(g, ligada, tocando, luz.to(ligada ? 1f : 0f));

        nomeEFonte(g, font, 14, 10, true);
        cartao(g, font, cur, ligada);
    }

    /** Frente da caixa: cone, anel, pera e LED. */
    private void caixa(GuiGraphics g, boolean ligada, boolean tocando, float acesa) {
        // The front also accepts canControl, unlike the prev/next keys.
        boolean ctl = s.canControlPlayback() || s.canControl;
        // A frente inteira é clicável: liga a caixa ou alterna play/pausa.
        if (ligada) {
            s.zone("toggle_caixa", FX0, FY0, FX1 - FX0, FY1 - FY0, s::togglePlay,
                    dica(tocando ? "braberix.player.pause" : "braberix.player.play"), ctl);
        } else {
            // While off, the whole front becomes the power switch and needs canControl. Both zones
            // cover 126×202 px.
            s.zone("pv_power", FX0, FY0, FX1 - FX0, FY1 - FY0, () -> s.send(ControlAction.POWER, 0L),
                    dica("braberix.player.power_on"), s.canControl);
        }
        cone(g, WX, WY, WR, grave);

        // Logo após mudar o volume, o anel mostra o nível num arco de 270°; depois pulsa com a batida.
        long desde = agora - volumeEm;
        // The volume arc takes priority over the pulse while it is showing. With the speaker off,
        // neither is drawn.
        if (ligada && desde < 1400) {
            // Full strength up to 1100 ms, then a linear fade to zero at 1400 ms. At 1250 ms the
            // arc is at 0.5.
            float some = desde < 1100 ? 1f : 1f - (desde - 1100) / 300f;
            int v = s.deviceMuted() ? 0 : s.volume();
            // The arc starts at 0.75π and spans at most 270°. Volume 50 gives a1 = a0 + 135°;
            // muted always draws as 0.
            float a0 = 0.75f * (float) Math.PI, a1 = a0 + TAU * 0.75f * v / 100f;
            Draw.ring(g, WX, WY, ANEL0, ANEL1, a0, a0 + TAU * 0.75f, Draw.alpha(0xFF3A4654, some));
            // Skipped at zero so no empty arc is drawn over the grey track.
            if (v > 0) Draw.ring(g, WX, WY, ANEL0, ANEL1, a0, a1, Draw.alpha(0xFFFFFFFF, some));
        } else if (acesa > 0.02f) {
            // The ring never drops below 30% of the light while lit; the beat adds the remaining
            // 70%.
            float forca = (0.3f + 0.7f * batida) * acesa;
            Draw.ring(g, WX, WY, ANEL0, ANEL1, 0, TAU, Draw.alpha(REALCE, forca));
            // Glow rings fade into the same colour at zero alpha, so the edge dims without turning
            // dark.
            Draw.ring(g, WX, WY, ANEL1, ANEL1 + 9, 0, TAU, Draw.alpha(REALCE, 0.3f * batida * acesa), 0x009CC3E6);
            Draw.ring(g, WX, WY, ANEL0 - 6, ANEL0, 0, TAU, 0x009CC3E6, Draw.alpha(REALCE, 0.22f * batida * acesa));
        }

        if (acesa > 0.02f) Mesa.pera(g, PERA_X - 3, PERA_Y - 4, Draw.alpha(0xFFF4F5F8, acesa));

        g.m_280509_(LED_X - 2, LED_Y, LED_X + 2, LED_Y + 1, ligada ? 0xFF5CE08C : 0xFFC0463C);
    }

    /** Cone do alto-falante; {@code empurra} (0-1) estica o miolo com os graves. */
    static void cone(GuiGraphics g, int cx, int cy, int r, float empurra) {
        // At most 1.045. With r = 45 the centre radius 37 grows to about 38.7 on a full bass hit.
        float k = 1f + 0.045f * empurra;
        Draw.disc(g, cx, cy, r, 0xFF0E0F12);
        Draw.ring(g, cx, cy, r - 7, r - 1, 0f, TAU, 0xFF1B1C21, 0xFF131417);
        Draw.disc(g, cx, cy, (r - 8) * k, 0xFF202227);
        Draw.ring(g, cx, cy, 0, (r - 8) * k, 0f, TAU, 0xFF2B2D34, 0xFF1A1B20);
        Draw.ring(g, cx, cy, (r - 20) * k, (r - 19) * k, 0f, TAU, 0x30FFFFFF);
        Draw.disc(g, cx, cy, 13f * k, 0xFF15161A);
        Draw.ring(g, cx, cy, 0, 12f * k, 0f, TAU, 0xFF3A3C45, 0xFF22242A);
        // A small highlight offset up and to the left, scaled with the centre so it moves with it.
        Draw.ring(g, cx - 3f * k, cy - 4f * k, 0, 4f * k, 0f, TAU, 0x38FFFFFF, 0x00FFFFFF);
    }

    private void cartao(GuiGraphics g, Font font, @Nullable MediaItem cur, boolean ligada) {
        painel(g, PX, PY, PW, PH, 0.9f);
        boolean fila = filaAVista();

        if (fila) {
            fundoDoPainel(PX, PY, PW, 154, PX + 12, PY + 8, PX + PW - 61, PY + 21);
            campo(g, font, PX + 12, PY + 8, PW - 24, true);
        } else if (!ligada) {
            desligada(g, font);
        } else {
            tocando(g, font, cur);
        }

        // Divisória + tempo.
        g.m_280509_(PX + 12, TEMPO_Y - 8, PX + PW - 12, TEMPO_Y - 7, 0x1EFFFFFF);
        tempo(g, font, PX + 14, TEMPO_Y, PW - 28, cur, ligada);

        teclas(g, ligada);
        // The volume bar is only drawn while the speaker is on.
        if (ligada) volume(g, PX + 72, PX + PW - 72, VOLUME_Y, true);
        miudas(g, ligada);
    }

    private void tocando(GuiGraphics g, Font font, @Nullable MediaItem cur) {
        ScreenRuntime.Status st = s.rt.status();
        boolean falha = st == ScreenRuntime.Status.ERROR
                || st == ScreenRuntime.Status.BLOCKED || st == ScreenRuntime.Status.NO_VLC;
        // With no item, a failure or off-air, the placeholder replaces the whole cover and title
        // block.
        if (cur == null || falha || st == ScreenRuntime.Status.OFF_AIR) {
            semVideo(g, font, PX + PW / 2, PW - 24, PY + 10, 166, cur);
            return;
        }
        int cy = CAPA_Y + CAPA / 2;
        // Disco girando atrás da capa, com uma sombra na borda da capa.
        disco(g, CAPA_X + CAPA + 4, cy, 46, giro);
        g.m_280509_(CAPA_X + CAPA, CAPA_Y + 3, CAPA_X + CAPA + 4, CAPA_Y + CAPA - 3, 0x50000000);

        ImageCache.Entry e = s.covers.get(Covers.thumbOf(cur), 256);
        if (e != null && e.status() == ImageCache.Status.READY) {
            float[] uv = Draw.coverUv(e.width(), e.height(), CAPA, CAPA);
            Draw.texRound(g, e.texture(), CAPA_X, CAPA_Y, CAPA, CAPA, 0, uv[0], uv[1], uv[2], uv[3], -1);
        } else {
            Mesa.redondo(g, CAPA_X, CAPA_Y, CAPA, CAPA, 4, 0xFF23252E);
            // The push/pop pair must stay balanced, or the scale leaks into everything drawn
            // afterwards.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(CAPA_X + 32f, CAPA_Y + 32f, 0);
            g.m_280168_().m_85841_(4, 4, 1);
            Mesa.glifo(g, Glifo.MUSICA, 0, 0, Draw.alpha(REALCE, 0.55f));
            g.m_280168_().m_85849_();
        }

        // Carregando: escurece a capa e mostra a espera no centro dela.
        if (st == ScreenRuntime.Status.LOADING) {
            g.m_280509_(CAPA_X, CAPA_Y, CAPA_X + CAPA, CAPA_Y + CAPA, 0x99000000);
            Mesa.esperando(g, CAPA_X + CAPA / 2, cy, 0xFFFFFFFF);
        }

        // Título em negrito e, abaixo, o subtítulo com a posição na programação.
        String[] p = s.splitTitle(cur);
        int w = PW - 40;
        String nome = Mesa.cortarNegrito(font, p[0], w);
        Mesa.negrito(g, font, nome, MEIO - Mesa.larguraNegrito(font, nome) / 2, CAPA_Y + CAPA + 10, -1);
        String sub = p[1];
        MediaProgram prog = s.rt.program();
        if (prog != null && prog.size() > 1 && !s.fita()) {
            // The index is zero-based; index 2 of 5 shows "3/5".
            String onde = (prog.index() + 1) + "/" + prog.size();
            sub = sub.isEmpty() ? onde : sub + " · " + onde;
        }
        Mesa.centro(g, font, Mesa.cortar(font, sub, w), MEIO, CAPA_Y + CAPA + 21, 0xFF9A9CA8);
    }

    /** Disco com sulcos e dois feixes de brilho que giram {@code graus}. */
    private static void disco(GuiGraphics g, int cx, int cy, int r, float graus) {
        Draw.disc(g, cx, cy, r, 0xFF0B0B0D);
        // Four 0.6 px grooves, 6 px apart. For r = 46 they sit at radii 40, 34, 28 and 22.
        for (int i = 0; i < 4; i++) Draw.ring(g, cx, cy, r - 6 - i * 6, r - 6 + 0.6f - i * 6, 0, TAU, 0x1AFFFFFF);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        // The translate comes first, so the rotation is about the disc centre. The two beams face
        // each other, π apart.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(graus));
        float abre = 0.34f;
        Draw.ring(g, 0, 0, 16, r - 2, -abre, abre, 0x00FFFFFF, 0x20FFFFFF);
        Draw.ring(g, 0, 0, 16, r - 2, (float) Math.PI - abre, (float) Math.PI + abre, 0x00FFFFFF, 0x20FFFFFF);
        Draw.disc(g, 0, 0, 15, REALCE);
        // An off-centre arc on the label, so the spin is visible.
        Draw.ring(g, 0, 0, 9, 10, 0.4f, 2.2f, 0x60000000);
        Draw.disc(g, 0, 0, 2.5f, 0xFF0B0B0D);
        g.m_280168_().m_85849_();
    }

    /** Caixa desligada: pera grande apagada e o aviso. */
    private void desligada(GuiGraphics g, Font font) {
        int cy = 90;
        g.m_280168_().m_85836_();
        // Offset by 10.5 to centre the scaled pear on MEIO (368).
        g.m_280168_().m_252880_(MEIO - 10.5f, cy - 22, 0);
        g.m_280168_().m_85841_(3f, 3f, 1f);
        Mesa.pera(g, 0, 0, 0xFF3A3C46);
        g.m_280168_().m_85849_();
        Mesa.centro(g, font, tm("caixa.desligada"), MEIO, cy + 16, 0xFF9A9CA8);
    }

    /** Anterior/play/próximo, aleatório e repetir. */
    private void teclas(GuiGraphics g, boolean ligada) {
        boolean ctl = s.canControlPlayback();
        boolean pode = ctl || s.canControl;
        MediaProgram prog = s.rt.program();
        redonda(g, "prev", MEIO - 36, TECLAS_Y, 10, Glifo.ANTERIOR,
                () -> s.send(ControlAction.PREV, 0L), dica("braberix.gui.prev"), ctl && ligada, false, 0xFF2A2B33);
        redonda(g, "next", MEIO + 36, TECLAS_Y, 10, Glifo.PROXIMO,
                () -> s.send(ControlAction.NEXT, 0L), dica("braberix.gui.next"), ctl && ligada, false, 0xFF2A2B33);

        boolean tocando = s.playing();
        boolean vale = pode && ligada;
        float a = m.zona("toggle", MEIO - 13, TECLAS_Y - 13, MEIO + 14, TECLAS_Y + 14, s::togglePlay,
                dica(tocando ? "braberix.player.pause" : "braberix.player.play"), vale);
        int corpo = vale ? Draw.mix(REALCE, 0xFFFFFFFF, 0.3f * a) : 0xFF4A4C56;
        Mesa.disco(g, MEIO, TECLAS_Y, 13, afundada("toggle") ? Draw.mix(corpo, 0xFF000000, 0.25f) : corpo);
        Mesa.glifo(g, tocando ? Glifo.PAUSA : Glifo.PLAY,
                MEIO - 4 + (tocando ? 0 : 1), TECLAS_Y - 4, 0xFF10111A);
        boolean mistura = prog != null && prog.shuffle();
        RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
        // Aleatório só vale com mais de um item na fila; repetir só fora da fita.
        boolean varias = !s.fita() && s.queue.size() > 1;
        boolean modos = s.canEditQueue() && ligada;
        m.botaoGlifo(g, "shuffle", Glifo.ALEATORIO, MEIO - 84, TECLAS_Y - 4,
                () -> s.send(ControlAction.SHUFFLE, 0L),
                dica(mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
                modos && varias, mistura, 0xFFD8DAE4);
        m.botaoGlifo(g, "repeat", Glifo.REPETIR, MEIO + 76, TECLAS_Y - 4,
                () -> s.send(ControlAction.REPEAT, 0L),
                dica("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)),
                modos && !s.fita(), rep != RepeatMode.NENHUM, 0xFFD8DAE4);
        // Repetir um: marca com um ponto sobre o ícone.
        if (rep == RepeatMode.UM) {
            // A dot and a dark tick over the repeat icon mark the single-item repeat.
            Mesa.disco(g, MEIO + 86, TECLAS_Y - 4, 2, realce);
            g.m_280509_(MEIO + 86, TECLAS_Y - 6, MEIO + 87, TECLAS_Y - 2, 0xFF10111A);
        }
    }

    /** Linha de botões miúdos: buscar / fila / área / ajustes / energia. */
    private void miudas(GuiGraphics g, boolean ligada) {
        int x = PX + 92, passo = 30;
        m.botaoGlifo(g, "buscar", Glifo.BUSCA, x, MIUDAS_Y,
                this::buscar, dica("braberix.mod.buscar"), ligada && !s.fita(), false, 0xFFD8DAE4);
        m.botaoGlifo(g, "fila", Glifo.FILA, x + passo, MIUDAS_Y,
                () -> filaAberta = !filaAberta, dica("braberix.mod.fila"), ligada,
                filaAVista(), 0xFFD8DAE4);
        m.botaoGlifo(g, "area", Glifo.CAIXA, x + passo * 2, MIUDAS_Y,
                s::openZone, dica("braberix.zone.title"), true, false, 0xFFD8DAE4);
        m.botaoGlifo(g, "ajustes", Glifo.ENGRENAGEM, x + passo * 3, MIUDAS_Y,
                s::openSettings, dica("braberix.mod.menu_caixa"), true, false, 0xFFD8DAE4);
        // Energia em vermelho enquanto a caixa está desligada.
        m.botaoGlifo(g, "energia", Glifo.LIGAR, x + passo * 4, MIUDAS_Y,
                () -> s.send(ControlAction.POWER, 0L),
                dica(ligada ? "braberix.player.power_off" : "braberix.player.power_on"),
                s.canControl, false, ligada ? 0xFFD8DAE4 : 0xFFFF6B63);
    }

    /** Abre a fila e põe o foco no campo de busca. */
    private void buscar() {
        // The queue opens first so the field is on screen when it takes focus.
        filaAberta = true;
        s.m_7522_(s.field);
        s.field.m_93692_(true);
        s.field.m_94201_();
    }

    @Override boolean mouseScrolled(double mx, double my, double delta) {
        // While off, the wheel is left to other handlers.
        if (!s.be.isOn()) return false;
        // Sobre a fila aberta a roda fica com a lista.
        if (filaAVista() && dentro(mx, my, PX, PY, PX + PW, TEMPO_Y - 8)) return false;
        // Sobre a linha do tempo a roda avança ou volta 5 segundos.
        if (dentro(mx, my, tempoX0 - 6, TEMPO_Y - 4, tempoX1 + 6, TEMPO_Y + 12) && s.rt.durationMs() > 0) {
            if (s.canControlPlayback()) s.send(ControlAction.SKIP, delta > 0 ? 5000 : -5000);
            return true;
        }
        // Sobre a frente da caixa ou a barra de volume a roda muda o volume.
        if (!dentro(mx, my, FX0 - 3, FY0 - 3, FX1 + 3, FY1 + 3)
                && !dentro(mx, my, PX, VOLUME_Y - 10, PX + PW, VOLUME_Y + 10)) return false;
        // Clamped to 0–100, so 98 + 5 gives 100. Scrolling is consumed even without canControl.
        if (s.canControl) porVolume(Math.max(0, Math.min(100, s.volume() + (delta > 0 ? 5 : -5))));
        return true;
    }

    /** Digitar com a caixa ligada abre a fila. */
    @Override void digitou() {
        mouseMexeuEm = System.currentTimeMillis();
        // Ignored while renaming, so typing a name does not open the queue.
        if (!s.renaming && s.be.isOn()) filaAberta = true;
    }
}
