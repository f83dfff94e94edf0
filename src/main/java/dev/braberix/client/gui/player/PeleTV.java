package dev.braberix.client.gui.player;

import dev.braberix.BrabeRix;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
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
 * Televisão com tela embutida e controle remoto ao lado. A fila abre num painel por cima da própria tela.
 */
final class PeleTV extends PeleModerna {
    /** Textura de fundo do aparelho. */
    static final ResourceLocation FUNDO = BrabeRix.id("textures/gui/tv/sala.png");
    /**
     * The background texture is drawn 1:1 at this size, and layout copies it into s.W and s.H.
     */
    static final int W = 540, H = 330;
    /** A tela: retângulo do vídeo dentro do fundo. */
    static final int TX = 20, TY = 18, TW = 384, TH = 216, TX1 = TX + TW, TY1 = TY + TH;
    static final int CX = 480;                                      // o eixo do controle remoto
    /** Posições do controle remoto: centro do anel, tecla do topo, fileiras e colunas. */
    static final int ANEL_Y = 98, TOPO_Y = 38, FILEIRA_Y = 152, PASSO = 28;
    /**
     * The two key columns, 22 px either side of the remote's axis: 458 and 502.
     */
    static final int COL_E = CX - 22, COL_D = CX + 22;
    static final int PERA_Y = 238;
    /** O painel da fila, aberto por cima da tela. */
    private static final int PW = 156, PX = 244, PY = 20, PH = 170;
    /** A cor de realce das teclas ligadas. */
    static final int REALCE = 0xFF3DDBC0;
    /**
     * Colour of an unlit key; teclas that are on use the highlight colour instead.
     */
    private static final int TECLA = 0xFF2A2B33;
    /** Se a fila está aberta; estático, vale para todas as aberturas da tela. */
    private static boolean filaAberta;
    /**
     * Fades the top and bottom strips of the screen toward 1 or 0.
     */
    private final Anim escrito = new Anim(9f, 1f);
    /** Se as faixas de cima e de baixo da tela estão visíveis agora. */
    private boolean aVista = true;

    PeleTV(PlayerScreen s) { super(s, W, H, REALCE); abasLarg = 144; }

    @Override void layout() {
        s.left = 0; s.top = 0; s.W = W; s.H = H;
        // The list fills the panel below the search bar: x 250, y 41, 140 by 148.
        s.listX = PX + 6; s.listY = PY + 21; s.listW = PW - 16; s.listH = PH - 22;
        s.barY = PY + 4;
        campoX = PX + 21; campoY = PY + 7; campoW = 79;
    }

    /** A fila só conta como aberta com a TV ligada. */
    private boolean filaAVista() { return filaAberta && s.be.isOn(); }

    /**
     * Same box that tela passes to fundoDoPainel and campo: 250..345 by 24..37.
     */
    @Override boolean noCampo(double mx, double my) { return filaAVista() && dentro(mx, my, PX + 6, PY + 4, PX + 101, PY + 17); }

    @Override boolean listaVisivel() { return filaAVista(); }

    /**
     * Card at x 208, y 39, 188 wide; no card place while the queue is hidden.
     */
    @Override @Nullable int[] lugarDoCartao() { return filaAVista() ? new int[]{208, PY + 19, PW + 32} : null; }

    /** O aviso fica centrado na parte livre da tela. */
    @Override int[] lugarDoAviso() { return new int[]{TX + (filaAVista() ? 218 : TW) / 2, PY + 22}; }

    private static Component dica(String chave) { return Component.m_237115_(chave); }

    /**
     * Remote drawn after the screen, so its zones are registered after any screen zones.
     */
    @Override void desenhar(GuiGraphics gui) {
        Font font = font();
        comecar();
        boolean ligada = s.be.isOn();
        MediaItem cur = s.currentItem();
        gui.m_280163_(FUNDO, 0, 0, 0f, 0f, W, H, W, H);
        if (ligada) {
            tela(gui, font, cur);
        } else {
            // desligada, a tela inteira é o botão de ligar
            s.zone("pv_power", TX, TY, TW, TH, () -> s.send(ControlAction.POWER, 0L),
                    dica("braberix.player.power_on"), s.canControl);
        }
        luzes(gui, ligada, s.playing());
        controle(gui, font, ligada);
    }

    private void tela(GuiGraphics gui, Font font, @Nullable MediaItem cur) {
        gui.m_280509_(TX, TY, TX1, TY1, 0xFF050506);
        boolean aberto = filaAVista();
        // With the queue open, centred items sit at x 129 (20 + 218 / 2) instead of 212.
        int livre = aberto ? 218 : TW;                                   // a parte da tela fora do painel da fila
        int lx = TX + livre / 2;
        boolean temVideo = video(gui, TX, TY, TW, TH, 1f);
        if (!temVideo) semVideo(gui, font, lx, livre, 38, 190, cur);
        // 224 is PX - TX, so the overlay stops at the queue panel's left edge.
        porCimaDaImagem(gui, font, TX, TY, aberto ? 224 : TW, TH, lx, 122, false);
        boolean escrevendo = s.field.m_93696_() || s.renaming;
        // as faixas somem com o vídeo tocando e o mouse parado, a menos que algo esteja em uso
        boolean mostra = !s.playing() || !mouseParado() || s.dragSeek || arrastandoVolume || escrevendo || aberto;
        // aVista turns on only past halfway, so half-faded strips are drawn but not treated as
        // visible here or by mouseScrolled.
        float a = escrito.to(mostra ? 1f : 0f);
        aVista = a > 0.5f;
        // Below 0.02 the strips are skipped entirely.
        if (a > 0.02f) {
            // The shader colour carries the fade and is reset to opaque below; without the reset,
            // everything drawn after would fade too.
            gui.m_280246_(1f, 1f, 1f, a);
            gui.m_280024_(TX, TY, TX1, TY + 30, 0xB8000000, 0);
            gui.m_280024_(TX, TY1 - 56, TX1, TY1, 0, 0xE6000000);
            nomeEFonte(gui, font, TX + 10, TY + 8, aVista);
            oQueToca(gui, font, TX + 10, 198, 364, cur, false);
            tempo(gui, font, TX + 10, 221, 364, cur, aVista);
            gui.m_280246_(1f, 1f, 1f, 1f);
        }
        // The panel comes after the strips, so it covers them.
        if (aberto) {
            painel(gui, PX, PY, PW, PH, 0.94f);
            fundoDoPainel(PX, PY, PW, PH, PX + 6, PY + 4, PX + 101, PY + 17);
            campo(gui, font, PX + 6, PY + 4, 144, true);
        }
    }

    /** As duas luzes sob a tela: a de reprodução e a de energia. */
    static void luzes(GuiGraphics gui, boolean ligada, boolean tocando) {
        gui.m_280509_(TX + 190, TY1 + 2, TX + 194, TY1 + 5, ligada && tocando ? 0xFFF4F5F8 : 0xFF3A3B44);
        gui.m_280509_(TX + 375, TY1 + 3, TX + 378, TY1 + 4, ligada ? 0xFF5CE08C : 0xFFC0463C);
    }

    /** Uma tecla redonda do controle: sombra embaixo, disco que clareia sob o mouse e afunda ao apertar. */
    static float tecla(Mesa mesa, GuiGraphics gui, String id, int cx, int cy, Glifo glifo,
                       @Nullable Runnable acao, @Nullable Component dica, boolean pode, boolean ligada, boolean afundada) {
        // The shadow stays in place; a pressed key's disc moves 1 px down onto it.
        Mesa.disco(gui, cx, cy + 1, 10, 0xFF9A9DA8);            // a sombra sob a tecla
        // sem ação, a tecla é só desenho
        if (acao == null) {
            Mesa.disco(gui, cx, cy, 10, TECLA);
            Mesa.glifo(gui, glifo, cx - 4, cy - 4, 0xFF5E6069);
            return 0;
        }
        int baixa = afundada ? 1 : 0;
        // alfa from the zone mixes up to 14% white into the disc.
        float alfa = mesa.zona(id, cx - 10, cy - 10, cx + 11, cy + 11, acao, dica, pode);
        Mesa.disco(gui, cx, cy + baixa, 10, Draw.mix(ligada ? mesa.realce : TECLA, 0xFFFFFFFF, 0.14f * alfa));
        // Glyph colour: grey when not allowed, dark on a lit key, otherwise whiter with alfa.
        Mesa.glifo(gui, glifo, cx - 4, cy - 4 + baixa, !pode ? 0xFF5E6069 : ligada ? 0xFF10111A : Draw.mix(0xFFD8DAE4, 0xFFFFFFFF, alfa));
        return alfa;
    }

    static void energia(Mesa mesa, GuiGraphics gui, boolean ligada, Runnable acao, boolean pode, boolean afundada) {
        int baixa = afundada ? 1 : 0;
        Mesa.disco(gui, COL_E, TOPO_Y + 1, 10, 0xFF9A9DA8);
        float alfa = mesa.zona("energia", COL_E - 10, TOPO_Y - 10, COL_E + 11, TOPO_Y + 11, acao,
                dica(ligada ? "braberix.player.power_off" : "braberix.player.power_on"), pode);
        // desligada, a tecla de energia fica vermelha
        Mesa.disco(gui, COL_E, TOPO_Y + baixa, 10, Draw.mix(ligada ? TECLA : 0xFFD8453C, 0xFFFFFFFF, 0.14f * alfa));
        // Red glyph on a dark key when on; white glyph on a red key when off.
        Mesa.glifo(gui, Glifo.LIGAR, COL_E - 4, TOPO_Y - 4 + baixa, ligada ? 0xFFFF6B63 : 0xFFFFFFFF);
    }

    static void direcao(Mesa mesa, GuiGraphics gui, String id, int cx, int cy, Runnable acao, String chaveDaDica,
                        boolean pode, @Nullable Glifo glifo, boolean afundada) {
        float alfa = mesa.zona(id, cx - 10, cy - 10, cx + 11, cy + 11, acao, dica(chaveDaDica), pode);
        // as setas do anel não têm disco próprio: só escurecem ao apertar ou clareiam sob o mouse
        if (afundada) {
            Mesa.disco(gui, cx, cy, 9, 0xFF0C0D11);
        } else if (alfa > 0.01f) {
            Mesa.disco(gui, cx, cy, 9, Draw.alpha(0xFFFFFFFF, 0.10f * alfa));
        }
        int cor = !pode ? 0xFF5E6069 : Draw.mix(0xFFD8DAE4, 0xFFFFFFFF, alfa);
        if (glifo != null) Mesa.glifo(gui, glifo, cx - 4, cy - 4, cor);
        else gui.m_280509_(cx - 3, cy, cx + 4, cy + 1, cor);     // o traço do −: a tecla do vol não é GLIFO
    }

    /**
     * The central key is larger: radius 13 with a 27 by 27 zone.
     */
    static void meio(Mesa mesa, GuiGraphics gui, boolean tocando, Runnable acao, boolean pode, boolean afundada) {
        int baixa = afundada ? 1 : 0;
        float alfa = mesa.zona("toggle", CX - 13, ANEL_Y - 13, CX + 14, ANEL_Y + 14, acao,
                dica(tocando ? "braberix.player.pause" : "braberix.player.play"), pode);
        Mesa.disco(gui, CX, ANEL_Y + 1, 13, 0xFF0C0D11);         // a sombra do botão do meio
        Mesa.disco(gui, CX, ANEL_Y + baixa, 13, pode ? Draw.mix(0xFFE9EAF0, 0xFFFFFFFF, alfa) : 0xFF4A4C56);
        // The play glyph is nudged 1 px right.
        Mesa.glifo(gui, tocando ? Glifo.PAUSA : Glifo.PLAY, CX - 4 + (tocando ? 0 : 1), ANEL_Y - 4 + baixa, 0xFF10111A);
    }

    private float teclaDoControle(GuiGraphics gui, String id, int cx, int cy, Glifo glifo, Runnable acao,
                                  String chaveDaDica, boolean pode, boolean ligada) {
        return tecla(m, gui, id, cx, cy, glifo, acao, dica(chaveDaDica), pode, ligada, afundada(id));
    }

    /** O controle remoto: energia e ajustes no topo, anel de volume e faixas, e as fileiras de teclas. */
    private void controle(GuiGraphics gui, Font font, boolean ligada) {
        // Play and pause need either playback control or general control.
        boolean ctl = s.canControlPlayback(), pode = ctl || s.canControl;
        energia(m, gui, ligada, () -> s.send(ControlAction.POWER, 0L), s.canControl, afundada("energia"));
        teclaDoControle(gui, "ajustes", COL_D, TOPO_Y, Glifo.ENGRENAGEM, s::openSettings, "braberix.mod.menu",
                true, false);
        // Steps of 5, clamped to 0..100.
        direcao(m, gui, "vol_mais", CX, ANEL_Y - 24, () -> porVolume(Math.min(100, s.volume() + 5)),
                "braberix.mod.vol_mais", s.canControl && ligada, Glifo.MAIS, afundada("vol_mais"));
        direcao(m, gui, "vol_menos", CX, ANEL_Y + 24, () -> porVolume(Math.max(0, s.volume() - 5)),
                "braberix.mod.vol_menos", s.canControl && ligada, null, afundada("vol_menos"));
        direcao(m, gui, "prev", CX - 24, ANEL_Y, () -> s.send(ControlAction.PREV, 0L), "braberix.gui.prev",
                ctl && ligada, Glifo.ANTERIOR, afundada("prev"));
        direcao(m, gui, "next", CX + 24, ANEL_Y, () -> s.send(ControlAction.NEXT, 0L), "braberix.gui.next",
                ctl && ligada, Glifo.PROXIMO, afundada("next"));
        meio(m, gui, s.playing(), s::togglePlay, pode && ligada, afundada("toggle"));

        MediaProgram prog = s.rt.program();
        boolean mistura = prog != null && prog.shuffle();
        RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
        // Shuffle needs more than one queued item and no fita.
        boolean varias = !s.fita() && s.queue.size() > 1;
        boolean modos = s.canEditQueue() && ligada;
        teclaDoControle(gui, "buscar", COL_E, FILEIRA_Y, Glifo.BUSCA, this::buscar, "braberix.mod.buscar",
                ligada && !s.fita(), false);
        // Flips the static flag; the key shows lit only while the queue is actually visible.
        teclaDoControle(gui, "fila", COL_D, FILEIRA_Y, Glifo.FILA, () -> filaAberta = !filaAberta,
                "braberix.mod.fila", ligada, filaAVista());
        teclaDoControle(gui, "shuffle", COL_E, FILEIRA_Y + PASSO, Glifo.ALEATORIO,
                () -> s.send(ControlAction.SHUFFLE, 0L), mistura ? "braberix.player.shuffle_on"
                        : "braberix.player.shuffle_off", modos && varias, mistura);
        teclaDoControle(gui, "repeat", COL_D, FILEIRA_Y + PASSO, Glifo.REPETIR, () -> s.send(ControlAction.REPEAT, 0L),
                "braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT), modos && !s.fita(),
                rep != RepeatMode.NENHUM);
        // repetir uma só: um "1" num disquinho sobre a tecla
        if (rep == RepeatMode.UM) {
            Mesa.disco(gui, COL_D + 8, FILEIRA_Y + PASSO - 8, 3, 0xFFFFFFFF);
            // A 1 by 5 px bar.
            gui.m_280509_(COL_D + 8, FILEIRA_Y + PASSO - 10, COL_D + 9, FILEIRA_Y + PASSO - 5, 0xFF10111A);  // O "1"
        }
        // Muted when the device is muted or the volume is 0.
        boolean mudo = s.deviceMuted() || s.volume() == 0;
        teclaDoControle(gui, "mute", COL_E, FILEIRA_Y + PASSO * 2, mudo ? Glifo.MUDO : Glifo.VOLUME,
                () -> s.send(ControlAction.MUTE, 0L), "braberix.gui.mute", s.canControl, mudo);
        // Settings and area stay enabled even with the TV off.
        teclaDoControle(gui, "area", COL_D, FILEIRA_Y + PASSO * 2, Glifo.CAIXA, s::openZone,
                "braberix.zone.title", true, false);
        Mesa.pera(gui, CX - 3, PERA_Y, 0xFF9A9DA8);
    }

    /** Abre a fila e põe o foco no campo de busca. */
    private void buscar() {
        filaAberta = true;
        s.m_7522_(s.field);
        s.field.m_93692_(true);
        s.field.m_94201_();
    }

    /** Rolar sobre o tempo salta 5 s; sobre a tela ou o controle, muda o volume. */
    @Override boolean mouseScrolled(double mx, double my, double delta) {
        // With the TV off, the scroll is left unconsumed.
        if (!s.be.isOn()) return false;
        // sobre a fila aberta, a rolagem é da lista
        if (filaAVista() && dentro(mx, my, PX, PY, PX + PW, PY + PH)) return false;
        // The time bar, with 6 px of slack on each side, counts only while the strips are visible
        // and the duration is positive. The scroll is consumed even without permission to skip.
        if (aVista && dentro(mx, my, tempoX0 - 6, 216, tempoX1 + 6, 232) && s.rt.durationMs() > 0L) {
            if (s.canControlPlayback()) s.send(ControlAction.SKIP, delta > 0 ? 5000L : -5000L);
            return true;
        }
        // Outside both the screen and the remote's box (436..524 by 18..262), the scroll is left
        // unconsumed.
        if (!dentro(mx, my, TX, TY, TX1, TY1) && !dentro(mx, my, 436, 18, 524, 262)) return false;
        // Consumed even when the volume cannot be changed.
        if (s.canControl) porVolume(Math.max(0, Math.min(100, s.volume() + (delta > 0 ? 5 : -5))));
        return true;
    }

    @Override void digitou() {
        // Typing updates mouseMexeuEm just as a mouse move would.
        mouseMexeuEm = System.currentTimeMillis();
        if (!s.renaming && s.be.isOn()) filaAberta = true;   // digitar abre a fila para a busca
    }
}
