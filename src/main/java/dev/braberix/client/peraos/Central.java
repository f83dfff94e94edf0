package dev.braberix.client.peraos;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.media.PhoneRuntime;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Central de Controle por cima da tela: transporte da música tocando no celular,
 * interruptores de preferências, brilho e volume, o aparelho mais perto e atalhos —
 * tudo sem abrir o app.
 *
 * Abre ao ser puxada para baixo; a tela debaixo desfoca e escurece.
 */
final class Central {
    private static final int BRANCO = 0xFFFFFFFF;
    private static final int CAIXA = 0x8C3A3A40;
    private static final int LIGADO = 0xF2FFFFFF;
    private static final int ESCURO = 0xFF15171C;
    private final PeraOS os;

    /** Mola da abertura, de 0 (fechada) a 1 (aberta); passos < 1 mostram o recolhimento. */
    private final Mola mola = new Mola(0.38f, 0.9f, 0);
    private boolean aberta;

    /** Acessos do frame, redesenhados a cada render — alvos dos toques. */
    private final Zonas zonas = new Zonas();
    /** {x,y,w,h} dos controles de brilho/volume deste frame — alvos de arrastar e tocar. */
    @Nullable private int[] rBrilho, rVolume;
    /** 0 ninguém · 1 brilho · 2 volume: o controle agarrado pelo dedo. */
    private int barra;
    private float barraF0;
    private int barraY0, puxaY0;
    /** Alfa deste frame, aplicado às cores por {@link #c(int)}. */
    private float alfa;

    Central(PeraOS os) { this.os = os; }

    /** Ainda visível, inclusive durante o recolhimento. */
    boolean visivel() { return aberta || mola.valor() > 0.003f || mola.presa(); }

    boolean aberta() { return aberta; }

    void fechar() {
        aberta = false;
        barra = 0;
        mola.soltar(0);
    }

    void fecharJa() {
        aberta = false;
        barra = 0;
        mola.ir(0);
    }

    /** Segue a puxada do dedo (py0 = o ponto de toque ao começar). */
    void puxar(int y, int py0) {
        puxaY0 = py0;
        // The full pull is 42% of the screen height: with h = 200, dragging 84 pixels down opens
        // it fully.
        mola.segurar(Mth.m_14036_((y - py0) / (os.h * 0.42f), 0, 1));
    }

    void soltouPuxada(float vy) {
        mola.soltar(mola.valor());
        // It opens if pulled past a third or flung downward faster than 300.
        if (mola.valor() > 0.33f || vy > 300) { aberta = true; mola.soltar(1); }
        else fechar();
    }

    /** Toque dentro da central: agarra o controle que o dedo alcançou. */
    boolean apertou(int x, int y) {
        // Brightness is checked before volume; 0 means the touch grabbed neither, and the caller
        // gets false.
        barra = rBrilho != null && dentro(rBrilho, x, y) ? 1
                : rVolume != null && dentro(rVolume, x, y) ? 2 : 0;
        if (barra == 0) return false;
        barraF0 = barra == 1 ? brilho() : volume();
        barraY0 = y;
        return true;
    }

    void arrastou(int y, int py0, boolean movido) {
        if (barra != 0) {
            int[] r = barra == 1 ? rBrilho : rVolume;
            if (r == null) return;
            // Dragging up raises the value, and the bar's full height spans 0–1: on a 62-pixel
            // bar, 31 pixels up adds 0.5.
            float f = Mth.m_14036_(barraF0 - (y - barraY0) / (float) r[3], 0, 1);
            // Maps 0–1 onto stored brightness 0.35–1; brilho() does the inverse.
            if (barra == 1) Preferencias.brilho = 0.35f + 0.65f * f;
            else PhoneRuntime.get().control(ControlAction.VOLUME, Math.round(f * 100));
            return;
        }
        // Only upward movement closes the panel; dragging down keeps it at 1.
        if (movido) mola.segurar(Mth.m_14036_(1 + Math.min(0, y - py0) / (os.h * 0.42f), 0, 1));
    }

    void soltou(int x, int y, boolean movido, float vy) {
        if (barra != 0) {
            if (barra == 1) Preferencias.salvar(); // o brilho só se guarda ao soltar
            barra = 0;
            return;
        }
        // A still tap runs the zone it hits, with a click; a tap outside every zone closes the
        // panel.
        if (!movido) { if (zonas.tocar(x, y)) os.clique(); else fechar(); return; }
        mola.soltar(mola.valor());
        // Closes when pushed below 70% or flung upward faster than 300; otherwise it springs back
        // open.
        if (mola.valor() < 0.7f || vy < -300) fechar();
        else mola.soltar(1);
    }

    boolean rolou(int x, int y, double delta) {
        if (rBrilho != null && dentro(rBrilho, x, y)) {
            Preferencias.brilho = Mth.m_14036_(
                    Preferencias.brilho + (float) delta * 0.06f * 0.65f, 0.35f, 1);
            Preferencias.salvar();
            return true;
        }
        return false;
    }

    private static float brilho() {
        return Mth.m_14036_((Preferencias.brilho - 0.35f) / 0.65f, 0, 1);
    }

    /** O volume cru pode vir em 0–1 ou em 0–100. */
    private static float volume() {
        float v = PhoneRuntime.get().volume();
        // Anything above 1.001 is read as a percentage, so exactly 1 means full, but 1.5 becomes
        // 0.015.
        return Mth.m_14036_(v > 1.001f ? v / 100f : v, 0, 1);
    }

    private static boolean dentro(int[] r, int x, int y) {
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    private int c(int argb) {
        // Only the alpha byte is scaled: 0x8C (140) at alfa 0.5 becomes 70.
        return Math.round((argb >>> 24) * alfa) << 24 | argb & 0xFFFFFF;
    }

    void desenhar(Tela t) {
        float v = mola.get();
        if (v <= 0.003f && !aberta && !mola.presa()) {
            // While hidden, the bars have no rectangles, so apertou and rolou grab nothing.
            rVolume = rBrilho = null;
            return;
        }
        this.alfa = Mth.m_14036_(v, 0, 1);
        zonas.limpar();
        // Touch zones are only registered when the panel is open and almost opaque, so a
        // half-faded panel takes no taps.
        boolean toca = aberta && alfa > 0.92f;
        int w = os.w, h = os.h;

        t.desfocar(alfa);
        t.ret(0, 0, w, h, Math.round(alfa * 0.40f * 255) << 24); // escurece a tela debaixo
        // Returns before the matrix push, so no push is left unpaired; the zones stay empty.
        if (alfa < 0.04f) return; // quase transparente: só o fundo

        // O painel cai de cima conforme abre.
        PoseStack ps = t.g().m_280168_();
        ps.m_85836_();
        // The panel slides down from 28 pixels above as it fades in.
        ps.m_252880_(0, Math.round(-(1 - alfa) * 28), 0);

        boolean tab = os.tablet;
        int pw = tab ? 236 : w - 16;
        int px = (w - pw) / 2;
        int y = 22;

        // — Música tocando no celular —
        int th = tab ? 44 : 50;
        tocando(t, px, y, pw, th, toca);
        y += th + 8;

        // — Interruptores —
        int d = 28, g = 6;
        interruptor(t, px, y, d, Preferencias.somToque ? Glifo.VOLUME : Glifo.MUDO, Preferencias.somToque, toca,
                () -> { Preferencias.somToque = !Preferencias.somToque; Preferencias.salvar(); avisar(Preferencias.somToque ? Glifo.VOLUME : Glifo.MUDO, Preferencias.somToque); });
        interruptor(t, px + d + g, y, d, Glifo.PROXIMO, Preferencias.automatico, toca,
                () -> { Preferencias.automatico = !Preferencias.automatico; Preferencias.salvar(); avisar(Glifo.PROXIMO, Preferencias.automatico); });
        interruptor(t, px, y + d + g, d, Glifo.LUA, Preferencias.alarmeNoite, toca,
                () -> { Preferencias.alarmeNoite = !Preferencias.alarmeNoite; Preferencias.salvar(); avisar(Glifo.LUA, Preferencias.alarmeNoite); });
        interruptor(t, px + d + g, y + d + g, d, Glifo.SOL, Preferencias.alarmeDia, toca,
                () -> { Preferencias.alarmeDia = !Preferencias.alarmeDia; Preferencias.salvar(); avisar(Glifo.SOL, Preferencias.alarmeDia); });

        // — Barras de brilho e volume, ao lado dos interruptores —
        int bh = 2 * d + g;
        int bx = tab ? px + 70 : px + pw - 2 * d - g;
        rBrilho = new int[]{bx, y, d, bh};
        rVolume = new int[]{bx + d + g, y, d, bh};
        barraDePe(t, rBrilho, brilho(), Glifo.SOL);
        float vol = PhoneRuntime.get().isMuted() ? 0 : volume();
        barraDePe(t, rVolume, vol, vol <= 0.001f ? Glifo.MUDO : Glifo.VOLUME);

        // — Aparelho mais perto: ao lado (no tablet) ou embaixo —
        int[] rp = tab ? new int[]{px + 140, y, pw - 140, bh} : new int[]{px, y + bh + 8, pw, 34};
        perto(t, rp, toca);

        // — Atalhos —
        int y4 = tab ? y + bh + 8 : rp[1] + rp[3] + 8;
        String[] ids = {"camera", "relogio", "transmitir", "ajustes"};
        Glifo[] gs = {Glifo.FOTO, Glifo.RELOGIO, Glifo.TRANSMITIR, Glifo.ENGRENAGEM};
        // Spreads the four buttons so the first starts at px and the last ends at px + pw.
        float passo = (pw - d) / 3f;
        for (int i = 0; i < 4; i++) {
            int bxx = Math.round(px + i * passo);
            t.arred(bxx, y4, d, d, d / 2, c(CAIXA));
            gs[i].desenhar(t, bxx + (d - 9) / 2f, y4 + (d - 9) / 2f, c(BRANCO));
            String id = ids[i];
            int[] r = {bxx, y4, d, d};
            // r is passed as the rectangle the shortcut opens from.
            if (toca) zonas.zona(bxx, y4, d, d, () -> { fechar(); os.abrirDireto(id, r, null); });
        }
        ps.m_85849_();
    }

    /** Confirma a alternância com um aviso do estado novo. */
    private void avisar(Glifo g, boolean ligado) {
        if (ligado) os.aviso(g, BRANCO, Glifo.CHECK, PeraOS.ILHA_VERDE);
        else os.aviso(g, PeraOS.ILHA_CINZA, Glifo.FECHAR, PeraOS.ILHA_CINZA);
    }

    // =====================================================================
    // Pedaços
    // =====================================================================

    /** Música tocando no celular com anterior/tocar/próximo; sem nada, um toque abre o app Música. */
    private void tocando(Tela t, int x, int y, int w, int h, boolean toca) {
        t.arred(x, y, w, h, 10, c(CAIXA));
        PhoneRuntime pr = PhoneRuntime.get();
        MediaItem it = PeraOS.itemDoCelular(pr);

        if (it == null) {
            t.texto(t.cabe(Component.m_237115_("braberix.peraos.cc.nada").getString(), w - 16, 2 / 3f), x + 8, y + 9, c(BRANCO), 2 / 3f);
            t.texto(t.cabe(Component.m_237115_("braberix.peraos.cc.abra").getString(), w - 16, 2 / 3f), x + 8, y + 19, c(0xA6FFFFFF), 2 / 3f);
            if (toca) zonas.zona(x, y, w, h, () -> { fechar(); os.abrirDireto("musica", new int[]{x, y, w, h}, null); });
            return;
        }
        // The cover is only requested and drawn once the panel is over 60% opaque.
        if (alfa > 0.6f) os.capas.desenhar(t, Capas.de(it), x + 7, y + 7, 22, 22, 0xFF3C2878, Glifo.MUSICA);
        float k = 2 / 3f;
        t.texto(t.cabe(PeraOS.titulo(it), w - 44, k), x + 35, y + 9, c(BRANCO), k);
        String sub = Component.m_237115_(pr.playing()
                ? "braberix.peraos.tocando_celular" : "braberix.peraos.cc.pausado").getString();
        t.texto(t.cabe(sub, w - 44, k), x + 35, y + 18, c(0xA6FFFFFF), k);

        int cy = y + h - 15, cx = x + w / 2;
        Glifo[] gs = {Glifo.ANTERIOR, pr.playing() ? Glifo.PAUSA : Glifo.PLAY, Glifo.PROXIMO};
        ControlAction[] ac = {ControlAction.PREV, ControlAction.TOGGLE, ControlAction.NEXT};
        for (int i = 0; i < 3; i++) {
            // The three buttons sit 22 pixels apart around the card's centre.
            int bx = cx - 4 + (i - 1) * 22;
            gs[i].desenhar(t, bx, cy, c(BRANCO));
            ControlAction acao = ac[i];
            if (toca) zonas.zona(bx - 6, cy - 5, 21, 19, () -> pr.control(acao, 0));
        }
    }

    /** Interruptor redondo: ligado (claro) ou apagado (escuro). */
    private void interruptor(Tela t, int x, int y, int d, Glifo g, boolean ligado, boolean toca, Runnable trocar) {
        t.arred(x, y, d, d, d / 2, c(ligado ? LIGADO : CAIXA));
        g.desenhar(t, x + (d - 9) / 2f, y + (d - 9) / 2f, c(ligado ? ESCURO : BRANCO));
        if (toca) zonas.zona(x, y, d, d, trocar);
    }

    /** Barra vertical de brilho/volume: enche de baixo para cima, ícone nos pés. */
    private void barraDePe(Tela t, int[] r, float f, Glifo g) {
        t.arred(r[0], r[1], r[2], r[3], 9, c(CAIXA));
        int fh = Math.round(r[3] * Mth.m_14036_(f, 0, 1));
        if (fh > 0) {
            // The full rounded shape is drawn through a clip of its bottom fh rows, so the fill
            // keeps the rounded bottom corners.
            t.recortar(r[0], r[1] + r[3] - fh, r[2], fh);
            t.arred(r[0], r[1], r[2], r[3], 9, c(LIGADO));
            t.soltar();
        }
        // The icon turns dark once the fill passes 16%, to stand out on the light fill.
        g.desenhar(t, r[0] + (r[2] - 9) / 2f, r[1] + r[3] - 14, c(f > 0.16f ? 0xFF3A3A40 : BRANCO));
    }

    /** Cartão do aparelho mais perto — ou um aviso, sem nada por perto. */
    private void perto(Tela t, int[] r, boolean toca) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        t.arred(x, y, w, h, 10, c(CAIXA));
        ScreenBlockEntity be = os.pertoAgora();
        if (be == null) {
            List<String> ls = t.quebrar(Component.m_237115_("braberix.phone.none").getString(), w - 16, 2 / 3f, 2);
            for (int i = 0; i < ls.size(); i++)
                t.texto(ls.get(i), x + 8, y + (h > 40 ? 10 : 9) + i * 8, c(0xCCFFFFFF), 2 / 3f);
            return;
        }
        boolean dePe = h > 40; // alto ao lado dos controles (tablet) ou baixo embaixo deles (celular)
        int lx = x + 8, ly = dePe ? y + 8 : y + 7;
        t.arred(lx, ly, 20, 20, 5, c(Aparelhos.cor(be.type()) | 0xFF000000));
        Aparelhos.glifo(be.type()).desenhar(t, lx + 5.5f, ly + 5.5f, c(BRANCO));
        int tx = dePe ? x + 8 : x + 34, ty = dePe ? y + 32 : y + 8, tw = w - (dePe ? 16 : 60);
        float k = 2 / 3f;
        t.texto(t.cabe(be.displayName().getString(), tw, k), tx, ty, c(BRANCO), k);
        t.texto(t.cabe(Aparelhos.status(be), tw, k), tx, ty + 9, c(0xA6FFFFFF), k);
        int bx = dePe ? x + w - 24 : x + w - 24, by = dePe ? y + 8 : y + 9;
        t.arred(bx, by, 16, 16, 8, c(LIGADO));
        (!be.isOn() ? Glifo.LIGAR : Aparelhos.tocando(be) ? Glifo.PAUSA : Glifo.PLAY)
                .desenhar(t, bx + 10 / 3f, by + 10 / 3f, c(ESCURO));
        if (toca) {
            zonas.zona(x, y, w, h, () -> {
                fechar();
                os.abrirDireto("controle", new int[]{x, y, w, h}, ap -> {
                    if (ap instanceof PeraOS.AbreAparelho ab) ab.abrirAparelho(be);
                });
            });
            // While the device is on, the button toggles playback; while it is off, it powers it
            // on.
            zonas.zona(bx - 4, by - 4, 24, 24, () -> Aparelhos.mandar(be,
                    be.isOn() ? ControlAction.TOGGLE : ControlAction.POWER, 0));
        }
    }
}
