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
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.WallInfo;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Pele do player em forma de quadro na parede da sala: a imagem ocupa o quadro
 * no formato da parede (ou da medida em blocos), a plaquinha embaixo leva os
 * controles e o catálogo abre num painel à direita.
 */
final class PeleQuadro extends PeleModerna {
    static final ResourceLocation FUNDO = BrabeRix.id("textures/gui/quadro/sala.png");
    static final int W = 540, H = 330;
    // Centro horizontal do quadro com o catálogo fechado e aberto.
    static final int MEIO_FECHADO = 270, MEIO_ABERTO = 186;
    // Caixa máxima da imagem.
    static final int QY = 34, QW = 312, QH = 188;
    // A plaquinha de controles.
    static final int PLW = 300, PLH = 36, PLY = 242;
    // O painel do catálogo.
    private static final int CX0 = 368, CY0 = 18, CW = 160, CH = 258;

    static final int REALCE = 0xFFFF8A65;
    static final int PAPEL = 0xFFF1EADB;
    static final int PAPEL_SOMBRA = 0xFFC7BCA4;
    static final int TINTA_PAPEL = 0xFF2A2622;
    static final int TINTA_FRACA = 0xFF857B6A;
    static final int TINTA_APAGADA = 0xFFC2B8A2;
    static final int LIGADA = 0xFFD9552B; // a tecla acesa

    /** O catálogo aberto vale entre aberturas da tela. */
    private static boolean catalogoAberto;

    /** Quanto o quadro já andou pro lado, 1 = catálogo aberto. */
    private final Anim meio = new Anim(9f, catalogoAberto ? 1f : 0f);
    private final Anim luz = new Anim(4f);
    private final Mesa papel;

    /** A caixa do quadro deste frame, sem a moldura. */
    private int fx, fy, fw, fh;

    PeleQuadro(PlayerScreen s) {
        super(s, W, H, REALCE);
        this.papel = new Mesa(s, false, LIGADA);
        this.abasLarg = 148;
    }

    /** O fundo cobre a tela inteira a partir de (0, 0). */
    @Override void layout() {
        s.left = 0; s.top = 0; s.W = W; s.H = H;
        // Lista e campo de busca ficam no painel da direita.
        s.listX = 374; s.listY = 39; s.listW = 144; s.listH = 236;
        s.barY = 22; campoX = 389; campoY = 25; campoW = 83;
    }

    /**
     * The flag stays set while the screen is off; the catalog shows again when it comes back on.
     */
    private boolean catalogoAVista() { return catalogoAberto && s.be.isOn(); }

    @Override boolean noCampo(double mx, double my) {
        // The same box the search field is drawn in.
        return catalogoAVista() && dentro(mx, my, 374, 22, 473, 35);
    }

    @Override boolean listaVisivel() { return catalogoAVista(); }

    /** O cartão aparece ao lado do painel do catálogo. */
    @Override @Nullable int[] lugarDoCartao() {
        return catalogoAVista() ? new int[]{332, 37, 192} : null;
    }

    /** O aviso fica no topo, centrado sobre o quadro. */
    @Override int[] lugarDoAviso() { return new int[]{fx + fw / 2, 6}; }

    private static Component dica(String chave) {
        return Component.m_237115_(chave);
    }

    /** Proporção da imagem: a parede manda; sem ela, manda a medida do bloco. */
    static float formato(@Nullable WallInfo parede, ScreenSettings ajustes) {
        // Casting to float avoids integer division. Rows are clamped to 1 so a zero-row wall
        // cannot divide by zero.
        if (parede != null) return (float) parede.cols() / Math.max(1, parede.rows());
        // Both sides are clamped to 0.05 so a zero height never divides by zero; width 2 and
        // height 1 gives 2.
        return Math.max(0.05f, ajustes.width) / Math.max(0.05f, ajustes.height);
    }

    /** Encaixa o formato numa caixa, com no mínimo 30px de cada lado. */
    static int[] tamanho(float formato, int larguraMax, int alturaMax) {
        int w = larguraMax;
        // Fit the width first, then shrink to the height if too tall. For 16:9 in 312x188 the
        // height is round(175.5) = 176, which fits, giving 312x176. A square gives 312 > 188, so
        // it becomes 188x188. A zero ratio makes h infinite, falls into the height branch and ends
        // as 30x188.
        int h = Math.round(larguraMax / formato);
        if (h > alturaMax) {
            h = alturaMax;
            w = Math.round(alturaMax * formato);
        }
        return new int[]{Math.max(30, w), Math.max(30, h)};
    }

    @Override void desenhar(GuiGraphics g) {
        Font font = font();
        comecar();
        boolean ligado = s.be.isOn();
        MediaItem cur = s.currentItem();

        g.m_280163_(FUNDO, 0, 0, 0, 0, W, H, W, H);

        // O centro do quadro desliza para a esquerda quando o catálogo abre.
        float aberto = Draw.ease(meio.to(catalogoAVista() ? 1f : 0f));
        // Interpolates the centre from 270 to 186; halfway open gives 228.
        int cx = Math.round(MEIO_FECHADO + (MEIO_ABERTO - MEIO_FECHADO) * aberto);

        int[] t = tamanho(formato(s.be.wall(), s.be.settings()), QW, QH);
        fw = t[0]; fh = t[1];
        // Centres the image vertically in the 188px box: a 176px-high image starts at 34 + 6 = 40.
        fx = cx - fw / 2; fy = QY + (QH - fh) / 2;
        // Recommendations show only when the image is at least 170x110.
        this.comRecomendacoes = fw >= 170 && fh >= 110;

        luzDoQuadro(g, cx, luz.to(ligado ? 1f : 0f));
        moldura(g, fx, fy, fw, fh, s.be.settings().showFrame);
        g.m_280509_(fx, fy, fx + fw, fy + fh, 0xFF050506);

        if (ligado) {
            boolean temVideo = video(g, fx, fy, fw, fh, 1f);
            if (!temVideo) semVideo(g, font, cx, fw, fy + 8, fy + fh - 8, cur);
            porCimaDaImagem(g, font, fx, fy, fw, fh, cx, fy + fh / 2, false);
        } else {
            // While off, the whole image area turns the screen on.
            s.zone("pv_power", fx, fy, fw, fh, () -> s.send(ControlAction.POWER, 0), dica("braberix.player.power_on"), s.canControl);
            Mesa.pera(g, cx - 3, fy + fh / 2 - 4, 0xFF2A2B33); // clique pra acender
        }

        setas(g, cx, ligado);
        plaquinha(g, font, cx, cur, ligado);

        nomeEFonte(g, font, 14, 16, true);
        if (catalogoAVista()) {
            painel(g, CX0, CY0, CW, CH, 0.94f);
            fundoDoPainel(CX0, CY0, CW, CH, 374, 22, 473, 35);
            campo(g, font, 374, 22, 148, true);
        }
    }

    /** Um brilho quente sobre a parede quando a tela está ligada. */
    static void luzDoQuadro(GuiGraphics g, int cx, float quanto) {
        // Below 0.02 the glow is invisible, so drawing is skipped.
        if (quanto < 0.02f) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, 128, 0);
        g.m_280168_().m_85841_(1.5f, 1f, 1f);
        Draw.glow(g, 0, 0, 150, Draw.alpha(0xFFFFE9C4, 0.34f * quanto));
        g.m_280168_().m_85849_();
    }

    /** Sombra projetada e, se pedida, o caixilho em volta da imagem. */
    static void moldura(GuiGraphics g, int x, int y, int w, int h, boolean comMoldura) {
        int b = comMoldura ? 4 : 0;
        // Four 1px steps offset right and 2px further down; the alpha stacks into a soft shadow
        // that also covers the frame.
        for (int i = 1; i <= 4; i++) g.m_280509_(x - b + i, y - b + i + 2, x + w + b + i, y + h + b + i + 2, 0x20000000);
        if (!comMoldura) return;
        g.m_280509_(x - 4, y - 4, x + w + 4, y + h + 4, 0xFF8E9199);
        // Stops 1px short on the right and bottom so the darker outer colour shows there as a
        // bevel.
        g.m_280509_(x - 4, y - 4, x + w + 3, y + h + 3, 0xFFD6D9DF);
        // Leaves a 1px dark lip just inside the 4px frame.
        g.m_280509_(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF0E0E11);
    }

    private void setas(GuiGraphics g, int cx, boolean ligado) {
        if (!ligado || s.fita() || s.queue.size() < 2) return;
        boolean ctl = s.canControlPlayback();
        // The 4px offset matches the frame drawn by moldura, so the arrows stay 12px beyond it.
        int y = fy + fh / 2, borda = s.be.settings().showFrame ? 4 : 0;
        seta(g, "prev", fx - borda - 12, y, Glifo.VOLTAR, () -> s.send(ControlAction.PREV, 0), "braberix.gui.prev", ctl);
        seta(g, "next", fx + fw + borda + 12, y, Glifo.SEGUIR, () -> s.send(ControlAction.NEXT, 0), "braberix.gui.next", ctl);
    }

    /** Seta redonda ao lado do quadro. */
    private void seta(GuiGraphics g, String id, int cx, int cy, Glifo gl, Runnable acao, String chaveDaDica, boolean pode) {
        float a = m.zona(id, cx - 8, cy - 8, cx + 9, cy + 9, acao, dica(chaveDaDica), pode);
        Mesa.disco(g, cx, cy, 8, Draw.alpha(0xFF000000, afundada(id) ? 0.6f : 0.28f + 0.22f * a));
        Mesa.glifo(g, gl, cx - 4, cy - 4, !pode ? 0xFF5E6069 : Draw.mix(0xFFD8DAE4, 0xFFFFFFFF, a));
    }

    /** Tecla da plaquinha; devolve o x da próxima, à esquerda. */
    private int tecla(GuiGraphics g, String id, int x, int y, Glifo gl,
                      Runnable acao, String chaveDaDica, boolean pode, boolean ligada) {
        papel.botaoGlifo(g, id, gl, x, y, acao, dica(chaveDaDica), pode, ligada, TINTA_PAPEL);
        return x - 15;
    }

    /** A plaquinha sob o quadro: nome, teclas da direita para a esquerda e a barra de tempo. */
    private void plaquinha(GuiGraphics g, Font font, int cx, @Nullable MediaItem cur, boolean ligado) {
        // The plate is PLW wide and centred on the image.
        int x = cx - PLW / 2, y = PLY;
        placa(g, x, y);
        boolean ctl = s.canControlPlayback(), pode = ctl || s.canControl;
        ScreenRuntime.Status st = s.rt.status();
        boolean tocando = st == ScreenRuntime.Status.PLAYING || st == ScreenRuntime.Status.PAUSED;
        // A picture only counts once the runtime is playing or paused. While loading, an image
        // item still gets play and mute keys.
        boolean fotoOuVazio = !ligado || cur == null || (tocando && s.rt.isImage());
        boolean varias = !s.fita() && s.queue.size() > 1;
        int tx = x + PLW - 20, y8 = y + 8;
        papel.botaoGlifo(g, "energia", Glifo.LIGAR, tx, y8, () -> s.send(ControlAction.POWER, 0),
                dica(ligado ? "braberix.player.power_off" : "braberix.player.power_on"), s.canControl, false, ligado ? TINTA_PAPEL : 0xFFD8453C);
        // The power key is drawn directly, not through tecla, so the 15px step to the next slot is
        // taken here.
        tx -= 15;
        tx = tecla(g, "ajustes", tx, y8, Glifo.ENGRENAGEM, s::openSettings, "braberix.mod.menu", true, false);
        // Kept in step with motivo, which explains why resize is refused inside a wall.
        tx = tecla(g, "resize", tx, y8, Glifo.TELA_CHEIA, s::openResize, "braberix.player.resize_tip", s.canEdit && !s.be.inWall(), false);
        // This toggles the static flag shared by all instances; the key is lit while the catalog
        // is visible.
        tx = tecla(g, "fila", tx, y8, Glifo.FILA, () -> { catalogoAberto = !catalogoAberto; }, "braberix.mod.catalogo", ligado, catalogoAVista());
        tx = tecla(g, "buscar", tx, y8, Glifo.BUSCA, this::buscar, "braberix.mod.buscar", ligado && !s.fita(), false);
        if (ligado && varias) {
            MediaProgram prog = s.rt.program();
            boolean mistura = prog != null && prog.shuffle();
            RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.TODOS;
            // The divider sits 9px right of the next slot, and the extra 5px below keeps the
            // following keys clear of it.
            g.m_280509_(tx + 9, y8 - 1, tx + 10, y8 + 10, PAPEL_SOMBRA); // divisor
            tx -= 5;
            // Keeps the repeat key's x, since tecla has already moved tx on, so the "repeat one"
            // dot lands on that key.
            int rx = tx;
            tx = tecla(g, "repeat", tx, y8, Glifo.REPETIR, () -> s.send(ControlAction.REPEAT, 0),
                    "braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT), s.canEditQueue(), rep != RepeatMode.NENHUM);
            if (rep == RepeatMode.UM) { // marca de "repetir um"
                Mesa.disco(g, rx + 9, y8, 2, LIGADA);
                g.m_280509_(rx + 9, y8 - 2, rx + 10, y8 + 2, PAPEL);
            }
            tx = tecla(g, "shuffle", tx, y8, Glifo.ALEATORIO, () -> s.send(ControlAction.SHUFFLE, 0),
                    mistura ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off", s.canEditQueue(), mistura);
        }
        if (!fotoOuVazio) { // foto não toca, não tem o que pausar
            boolean mudo = s.deviceMuted() || s.volume() == 0;
            g.m_280509_(tx + 9, y8 - 1, tx + 10, y8 + 10, PAPEL_SOMBRA); // divisor
            tx -= 5;
            tx = tecla(g, "mute", tx, y8, mudo ? Glifo.MUDO : Glifo.VOLUME, () -> s.send(ControlAction.MUTE, 0),
                    "braberix.gui.mute", s.canControl, mudo);
            tx = tecla(g, "toggle", tx, y8, s.playing() ? Glifo.PAUSA : Glifo.PLAY, s::togglePlay,
                    s.playing() ? "braberix.player.pause" : "braberix.player.play", pode, false);
        }

        // O texto vai até a tecla mais à esquerda, sem entrar nela.
        int nx = x + 14, cabe = (tx + 9) - nx;
        String nome, sub = "";
        if (!ligado) nome = Component.m_237115_("braberix.mod.quadro.apagado").getString();
        else if (cur == null) nome = Component.m_237115_(st == ScreenRuntime.Status.OFF_AIR ? "braberix.status.off_air" : "braberix.mod.quadro.vazio").getString();
        else {
            String[] p = s.splitTitle(cur); nome = p[0]; sub = p[1];
            MediaProgram prog = s.rt.program();
            if (prog != null && prog.size() > 1 && !s.fita()) {
                // The index is zero-based, so the first of five shows "1/5".
                String onde = (prog.index() + 1) + "/" + prog.size();
                sub = sub.isEmpty() ? onde : sub + " · " + onde;
            }
        }
        long dur = s.rt.durationMs();
        // Trilho da barra de tempo, guardado também para a roda do mouse.
        tempoX0 = x + 14; tempoX1 = x + PLW - 14;
        boolean comTempo = !fotoOuVazio && dur > 0;
        long pos = comTempo ? s.rt.positionMs(ClientClock.serverNow()) : 0;
        // Position can run past the duration, so the fraction is clamped to 0..1; dur > 0 is
        // already required.
        float parte = comTempo ? Math.max(0f, Math.min(1f, (float) pos / dur)) : 0f;
        // While dragging, a preview of 0 or more replaces the live position, and the shown time
        // follows it.
        if (comTempo && s.dragSeek && s.seekPreview >= 0) { parte = s.seekPreview; pos = (long) (parte * dur); }
        int by = y + PLH - 6, w = tempoX1 - tempoX0;
        // The hover test spans the track 2px wider on each side and from 4px above to 5px below,
        // the same box registered as "seekbar".
        boolean em = comTempo && ctl && (s.dragSeek || dentro(s.mouseX, s.mouseY, tempoX0 - 2, by - 4, tempoX1 + 2, by + 5));
        // Negative positions are shown as zero.
        if (em) sub = PlayerScreen.fmt(Math.max(0, pos)) + " / " + PlayerScreen.fmt(dur); // sobre o trilho, a linha de baixo vira relógio
        boolean umaLinha = sub.isEmpty();
        Mesa.negrito(g, font, Mesa.cortarNegrito(font, nome, cabe), nx, y + (umaLinha ? 13 : 8), cur != null && ligado ? TINTA_PAPEL : TINTA_FRACA);
        if (!umaLinha) Mesa.texto(g, font, Mesa.cortar(font, sub, cabe), nx, y + 18, em ? LIGADA : TINTA_FRACA);
        if (!comTempo) return;
        int alto = em ? 3 : 2;
        // The track is 300 - 28 = 272px wide, so a quarter played fills 68px.
        int cheio = Math.round(w * parte);
        g.m_280509_(tempoX0, by, tempoX1, by + alto, TINTA_APAGADA);
        g.m_280509_(tempoX0, by, tempoX0 + cheio, by + alto, LIGADA);
        // The 3px handle is centred on the end of the fill.
        if (em) g.m_280509_(tempoX0 + cheio - 1, by - 1, tempoX0 + cheio + 2, by + alto + 1, TINTA_PAPEL);
        // Registered with an empty action; the box matches the hover test above.
        s.zone("seekbar", tempoX0 - 2, by - 4, w + 4, 9f, () -> {}, null, ctl);
    }

    /** A cartela com sombra e dois parafusos. */
    static void placa(GuiGraphics g, int x, int y) {
        for (int i = 1; i <= 3; i++) g.m_280509_(x + i, y + i + 1, x + PLW + i, y + PLH + i + 1, 0x1C000000);
        Mesa.redondo(g, x, y, PLW, PLH, 2, PAPEL_SOMBRA);
        // One pixel shorter than the base, leaving its shadow colour as the bottom edge.
        Mesa.redondo(g, x, y, PLW, PLH - 1, 2, PAPEL);
        // Two screws, 5px from the left and 7px from the right, centred vertically.
        for (int px : new int[]{x + 5, x + PLW - 7}) {
            g.m_280509_(px, y + PLH / 2 - 1, px + 2, y + PLH / 2 + 1, 0xFFB08D4A);
            g.m_280509_(px, y + PLH / 2 - 1, px + 1, y + PLH / 2, 0xFFE6CB8A);
        }
    }

    @Override @Nullable Component motivo(String zona) {
        return zona.equals("resize") && s.canEdit && s.be.inWall() ? Component.m_237115_("braberix.mod.na_parede") : null;
    }

    private void buscar() { catalogoAberto = true; s.m_7522_(s.field); s.field.m_93692_(true); s.field.m_94201_(); }

    @Override boolean mouseScrolled(double mx, double my, double delta) {
        if (!s.be.isOn()) return false;
        // Over the open catalog the wheel is left unhandled here.
        if (catalogoAVista() && dentro(mx, my, CX0, CY0, CX0 + CW, CY0 + CH)) return false;
        // Roda sobre a barra de tempo: pula 5 segundos.
        boolean video = s.rt.durationMs() > 0 && !s.rt.isImage();
        // Only the bottom 12px of the plate (PLY+24 to PLY+36) seeks; the bar is drawn at PLY+30.
        // The event is consumed even without permission.
        if (video && dentro(mx, my, tempoX0 - 4, PLY + 24, tempoX1 + 4, PLY + PLH)) {
            if (s.canControlPlayback()) s.send(ControlAction.SKIP, delta > 0 ? 5_000 : -5_000);
            return true;
        }
        // Roda sobre o quadro: volume da mídia. Foto não tem som.
        if (dentro(mx, my, fx, fy, fx + fw, fy + fh) && !s.rt.isImage()) {
            // Volume moves in steps of 5 and is clamped to 0..100, so 98 goes to 100.
            if (s.canControl) porVolume(Math.max(0, Math.min(100, s.volume() + (delta > 0 ? 5 : -5))));
            return true;
        }
        return false;
    }

    @Override void digitou() {
        // Digitar abre o catálogo para a busca.
        mouseMexeuEm = System.currentTimeMillis();
        // Typing while renaming, or while the screen is off, leaves the catalog as it is.
        if (!s.renaming && s.be.isOn()) catalogoAberto = true;
    }
}
