package dev.braberix.client.peraos.apps;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.ScreenButtons;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Aparelhos;
import dev.braberix.client.peraos.AppComum;
import dev.braberix.client.peraos.Capas;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Midia;
import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Rolagem;
import dev.braberix.client.peraos.Tela;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.net.C2SOpenPlayer;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Controle: primeiro uma <b>lista</b> de todos os aparelhos por perto; ao
 * escolher um, o <b>controle completo</b> desse aparelho (não é o player inteiro
 * — pra fila/abas tem o "ABRIR PLAYER", que leva o aparelho junto).
 */
public final class Controle extends AppComum implements PeraOS.AbreAparelho {

    private static final int FUNDO = 0xFF0D0F14;
    private static final int VERMELHO_LIGA = 0xFFE5484D;
    private static final int AZUL = 0xFF3D7BFF;
    private static final int VERDE = 0xFF3DDC84;

    /** Espaçamento mínimo entre envios de volume em arraste contínuo (ms). */
    private static final long VOL_A_CADA_MS = 150L;
    /**
     * Por quanto tempo depois de mexer na barra o valor local vale sobre o
     * volume recebido do aparelho (protege o arraste do snap do slider).
     */
    private static final long VOL_LOCAL_MS = 1500L;

    /** Pos do aparelho escolhido (null = lista). */
    @Nullable
    private BlockPos escolhido;
    /**
     * Set by fechar() and cleared by abrir(). It chooses which side of paginas() gets the device
     * page during the slide.
     */
    private boolean saindoAparelho;
    private final Rolagem rolLista = new Rolagem();

    /** Fração arrastada da barra de tempo (negativa = fora do arraste). */
    private float fracTempo = -1f;
    /** Volume local (0–100), -1 = sem valor local. */
    private int volLocal = -1;
    /** Volume ainda não enviado (-1 = nada pendente). */
    private int volPendente = -1;
    /** Momento em que o volume local foi mexido. */
    private long volTocadoEm;
    private long volEnviadoEm;
    /**
     * The device the local and pending volume belong to, so a value set on one device is never
     * shown on or sent to another.
     */
    private BlockPos volDe;
    /** Último aparelho exibido (o corpo pode estar saindo depois de fechar). */
    @Nullable
    private ScreenBlockEntity ultimo;

    @Override
    public String id() {
        return "controle";
    }

    @Override
    @Nullable
    protected Runnable paginaDeTras() {
        // A back page exists only while the chosen device still resolves in the world.
        return escolhido != null && aparelho() != null ? this::lista : null;
    }

    @Override
    public boolean voltar() {
        if (escolhido != null) {
            fechar();
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        // envio atrasado do volume (taxa do arraste)
        enviarVolume();
        // o aparelho sumiu: volta pra lista
        if (escolhido != null && aparelho() == null) fechar();
    }

    @Override
    public int fundo() {
        return FUNDO;
    }

    @Override
    public void abrirAparelho(ScreenBlockEntity be) {
        escolhido = be.m_58899_();
        volLocal = -1;
    }

    @Override
    public void fechou() {
        enviarVolume();
        escolhido = null;
    }

    private void abrir(ScreenBlockEntity be) {
        escolhido = be.m_58899_();
        volLocal = -1;
        fracTempo = -1f;
        saindoAparelho = false;
        deslizar(1);
    }

    // ====================================================================
    // roteamento: o aparelho some de verdade no meio
    // ====================================================================

    private void fechar() {
        enviarVolume();
        escolhido = null;
        fracTempo = -1f;
        saindoAparelho = true;
        deslizar(-1);
    }

    /** O aparelho atual do corpo, validado contra o mundo (null = sumiu). */
    @Nullable
    private ScreenBlockEntity aparelho() {
        final Minecraft mc = Minecraft.m_91087_();
        if (escolhido == null || mc.f_91073_ == null) return null;
        if (!(mc.f_91073_.m_7702_(escolhido) instanceof ScreenBlockEntity be) || be.m_58901_())
            return null;
        // A multiblock part is always controlled through its controller.
        return be.controller() != null ? be.controller() : be;
    }

    @Override
    protected void quadro(float pt) {
        final ScreenBlockEntity be = aparelho();
        if (be != null) {
            ultimo = be;
            paginas(saindoAparelho ? null : this::lista, () -> pagina(be));
        } else {
            final ScreenBlockEntity u = ultimo;
            paginas(saindoAparelho && u != null ? () -> pagina(u) : null, this::lista);
        }
    }

    // ====================================================================
    // lista de aparelhos por perto
    // ====================================================================

    private void lista() {
        t.ret(0, 0, W, telaH, FUNDO);

        final List<ScreenBlockEntity> lista = Aparelhos.perto();
        t.texto(txt("braberix.peraos.app.controle"), 8, Y0 + 5, 0xFFFFFFFF, 1f);
        t.texto(txt(lista.size() == 1 ? "braberix.phone.count_one" : "braberix.phone.count",
                lista.size()), 8, Y0 + 16, 0xFFAAAAAA, 2f / 3f);

        final int ly0 = Y0 + 26;
        final int ly1 = Y0 + H;
        if (lista.isEmpty()) {
            vazio(ly0, ly1, txt("braberix.phone.none") + ". " + txt("braberix.phone.none_sub"), Glifo.TV);
            return;
        }

        final int cols = tablet() ? 2 : 1;
        final int rh = 30; // altura de uma linha
        // Column width after 6 px side margins and 8 px between columns: W=200 with 2 columns
        // gives (200-12-8)/2 = 90.
        final int cw = (W - 12 - 8 * (cols - 1)) / cols;
        // Rows rounded up: 5 devices in 2 columns give 3 rows.
        final int linhas = (lista.size() + cols - 1) / cols;

        t.recortar(0, ly0, W, ly1 - ly0);
        // Clipping the click zones before the loop keeps scrolled-off rows from catching clicks.
        // They are released in reverse order after it.
        cortarZonas(0, ly0, W, ly1 - ly0); // linhas fora da janela não clicam
        // The scroll limit is content height plus 4 px minus the visible height, never negative.
        // For 3 rows the content is 94 px.
        final float sc = rolLista.pos(Math.max(0, linhas * rh + 4 - (ly1 - ly0)));
        for (int i = 0; i < lista.size(); i++) {
            final int cx = 6 + (i % cols) * (cw + 8);
            final int ry = Math.round(ly0 + (i / cols) * rh - sc);
            if (ry + rh < ly0 || ry > ly1) continue; // fora da altura visível
            final ScreenBlockEntity be = lista.get(i);
            linhaAparelho(be, cx, ry, cw, () -> abrir(be));
        }
        soltarZonas();
        t.soltar();
        area(0, ly0, W, ly1 - ly0, rolLista, false);
    }

    // ====================================================================
    // o controle desse aparelho
    // ====================================================================

    private void pagina(ScreenBlockEntity be) {
        final ScreenRuntime rt = MediaManager.runtime(be);
        final MediaProgram prog = rt.program();
        final MediaItem it = Aparelhos.atual(be);
        final boolean pode = ScreenButtons.canControl(be);
        final boolean on = be.isOn();
        final boolean toca = Aparelhos.tocando(be);

        // ---- fundo tintado pela capa ----
        final String capa = Capas.de(it);
        final int cor = capa.isEmpty() ? 0 : capas().cor(capa);
        // ORing in 0xFF000000 makes the cover colour opaque. A colour of 0 means no cover colour,
        // and the device type's colour is used instead.
        final int tint = cor != 0 ? (cor | 0xFF000000) : Aparelhos.cor(be.type());
        t.faixas(0, 0, W, telaH, Tela.mistura(FUNDO, tint, 0.42f), FUNDO, 6);

        // ---- topo: voltar + nome + botão liga/desliga ----
        Glifo.VOLTAR.desenhar(t, 5, Y0 + 5, 0xFFFFFFFF);
        zona(0, Y0, 17, 22, this::fechar);
        // se o USB tá plugado, o botão dele encolhe a linha do nome pra
        // não encavalar no botão liga/desliga.
        final boolean usb = be.hasPendrive() && !be.usbNaTela();
        // Reserves 20 px more on the right for the USB button, so the name and subtitle are cut
        // shorter.
        final int direita = 26 + (usb ? 20 : 0);
        t.texto(t.cabe(be.displayName().getString(), W - 18 - direita, 1f), 18, Y0 + 4, 0xFFFFFFFF, 1f);
        final String tipo = txt("block.braberix." + be.type().id);
        final String sub = Math.round(Aparelhos.distancia(be)) + " m"
                + (be.settings().name.isBlank() ? "" : " · " + tipo);
        t.texto(t.cabe(sub, W - 18 - direita, 2f / 3f), 18, Y0 + 14, 0xFFAAAAAA, 2f / 3f);
        botaoRedondo(W - 24, Y0 + 3, on ? VERMELHO_LIGA : 0xFF212121, Glifo.LIGAR, pode,
                () -> mandar(be, ControlAction.POWER, 0));
        // botão USB: manda a operação do pendrive pro aparelho.
        if (usb) {
            final int usbX = W - 44;
            botaoRedondo(usbX, Y0 + 3, 0xFF212121, Glifo.USB, pode, () -> {
                // aparelho com tela usa a operação 3; os demais, a 2.
                final boolean tela = be.type().hasScreen();
                CBNetwork.sendToServer(new C2STapeOp(be.m_58899_(), tela ? C2STapeOp.USB_MENU : C2STapeOp.USB_RESUME, 0));
                aviso(Glifo.USB, -1, Glifo.CHECK, PeraOS.ILHA_VERDE);
            });
        }

        // ---- capa + título + barra de progresso ----
        // Celular: tudo empilhado. Tablet: capa na esquerda, lista de
        // informações na direita da capa.
        final int px;
        final int py;
        final int pw;
        final int tx;
        final int tw;
        final int y;
        if (tablet()) {
            px = 10;
            py = Y0 + 28;
            pw = 160;
            tx = 182;
            tw = W - tx - 10;
            y = Y0 + 28;
        } else {
            px = 8;
            py = Y0 + 25;
            pw = W - 16;
            tx = 8;
            tw = W - 16;
            // On the phone the text goes under the 16:9 art plus 6 px: pw=184 gives ph=104, so y =
            // py+110.
            y = py + Math.round(pw * 9 / 16f) + 6;
        }
        final int ph = Math.round(pw * 9 / 16f);
        imagem(be, rt, it, on, px, py, pw, ph, tint);

        // título + fonte
        final String titulo = on ? Aparelhos.status(be) : txt("braberix.phone.off");
        t.texto(t.cabe(titulo, tw, 1f), tx, y, 0xFFFFFFFF, 1f);
        String fonte = it == null ? "" : Midia.fonte(it);
        // pendrive plugado e na tela deixa a fonte = pendrive.
        if (be.hasPendrive() && be.usbNaTela())
            fonte = txt("braberix.usb.title") + " · " + UsbMenu.nameOf(be);
        t.texto(t.cabe(fonte, tw, 2f / 3f), tx, y + 11, 0xFFAAAAAA, 2f / 3f);

        // barra de progresso (arrastável; ao vivo fica estática)
        final long dur = rt.durationMs();
        final long pos = Math.max(0, rt.positionMs(ClientClock.serverNow()));
        // Seeking is only offered with a known duration. A duration of 0 or less is shown as live.
        final boolean daTempo = pode && on && it != null && dur > 0;
        final int by = y + 25;
        // While dragging, the dragged fraction replaces the playback position. Otherwise pos/dur
        // is clamped to 0–1, and an unknown duration shows 0.
        final float frac = fracTempo >= 0 ? fracTempo
                : (dur > 0 ? Mth.m_14036_(pos / (float) dur, 0f, 1f) : 0f);
        barrinha(tx, by, tw, frac, 0xFFFFFFFF, daTempo);
        final long mostra = fracTempo >= 0 ? (long) (fracTempo * dur) : pos;
        t.texto(it != null && on ? (dur <= 0 ? txt("braberix.player.live") : Midia.tempo(mostra)) : "",
                tx, by + 5, 0xFFAAAAAA, 2f / 3f);
        final String tRest = dur > 0 && on && it != null
                ? "-" + Midia.tempo(Math.max(0, dur - mostra)) : "";
        t.texto(tRest, tx + tw - t.largura(tRest, 2f / 3f), by + 5, 0xFFAAAAAA, 2f / 3f);
        if (daTempo)
            barra(tx - 2, by - 5, tw + 4, 12, new Arraste() {
                @Override
                public void mover(int x2, int y2) {
                    fracTempo = Mth.m_14036_((x2 - tx) / (float) tw, 0f, 1f);
                }

                @Override
                public void soltar(int x2, int y2) {
                    // The seek goes out only on release, in milliseconds: 0.5 of a 200000 ms item
                    // seeks to 100000. Resetting fracTempo hands the bar back to the device
                    // position.
                    mandar(be, ControlAction.SEEK, (long) (fracTempo * dur));
                    fracTempo = -1f;
                }
            });

        // ---- transporte ----
        final int cx = tx + tw / 2;
        final int cy = by + 29;
        final boolean temItem = pode && on && it != null;
        // Next needs more than one item in the program, while previous only needs a current item.
        final boolean varios = temItem && prog != null && prog.size() > 1;
        Glifo.ANTERIOR.desenhar(t, cx - 34, cy - 4, temItem ? 0xFFFFFFFF : 0x59FFFFFF);
        if (temItem) zona(cx - 40, cy - 10, 22, 20, () -> mandar(be, ControlAction.PREV, 0));
        // The pressed play button grows by 1 px on each side. Its click zone (28 px) is slightly
        // larger than the 26 px circle.
        final boolean ap = pode && apertado(cx - 13, cy - 13, 26, 26);
        t.arred(cx - 13 - (ap ? 1 : 0), cy - 13 - (ap ? 1 : 0), 26 + (ap ? 2 : 0), 26 + (ap ? 2 : 0),
                13, pode ? 0xFFFFFFFF : 0x59FFFFFF);
        (on ? (toca ? Glifo.PAUSA : Glifo.PLAY) : Glifo.LIGAR)
                .desenhar(t, cx - 9, cy - 9, 2f, 0xFF0F0F0F);
        // With the device off, the centre button powers it on instead of toggling playback.
        if (pode)
            zona(cx - 14, cy - 14, 28, 28,
                    () -> mandar(be, on ? ControlAction.TOGGLE : ControlAction.POWER, 0));
        Glifo.PROXIMO.desenhar(t, cx + 25, cy - 4, varios ? 0xFFFFFFFF : 0x59FFFFFF);
        if (varios) zona(cx + 18, cy - 10, 22, 20, () -> mandar(be, ControlAction.NEXT, 0));

        // ---- volume (ícone fixo, barra arrastável pelo trilho inteiro) ----
        final int vy = cy + 22;
        final boolean mudo = be.settings().muted;
        final int vol = volumeMostrado(be);
        (!mudo && vol != 0 ? Glifo.VOLUME : Glifo.MUDO).desenhar(t, tx, vy, pode ? 0xFFAAAAAA : 0x59AAAAAA);
        if (pode) zona(tx - 3, vy - 3, 15, 15, () -> mandar(be, ControlAction.MUTE, 0));
        final int vx = tx + 14;
        final int vw = tw - 16;
        // When muted the bar is drawn empty whatever the stored volume.
        final float vf = mudo ? 0 : vol / 100f;
        t.ret(vx, vy + 4, vw, 1, 0x40FFFFFF);
        t.ret(vx, vy + 4, Math.round(vw * vf), 1, mudo ? 0xFF8A8F98 : 0xFFFFFFFF);
        t.arred(vx + Math.round(vw * vf) - 2, vy + 2, 5, 5, 2, 0xFFFFFFFF);
        if (pode)
            barra(vx - 4, vy - 3, vw + 8, 15, (x2, y2) -> volume(be, Mth.m_14036_((x2 - vx) / (float) vw, 0f, 1f)));

        // ---- aleatório / repetir (toggles) + abrir player ----
        final int ry = vy + 16;
        if (pode) {
            final boolean aleat = prog != null && prog.shuffle();
            final RepeatMode rep = prog != null ? prog.repeat() : RepeatMode.NENHUM;
            // The shuffle and repeat toggles are only active with the device on and media in the
            // program.
            final boolean temLista = on && prog != null && prog.hasMedia();
            // Aleatório e Repetir ficam lado a lado. O rótulo do repetir diz em
            // qual modo tá.
            int x = tx;
            // pilula returns its width, and 4 px separate it from the repeat pill.
            x += pilula(x, ry, Glifo.ALEATORIO, txt("braberix.peraos.ct.aleatorio"), aleat, temLista,
                    () -> mandar(be, ControlAction.SHUFFLE, 0)) + 4;
            final String r = txt(rep == RepeatMode.UM ? "braberix.peraos.ct.repetir_um"
                    : rep == RepeatMode.TODOS ? "braberix.peraos.ct.repetir_todos"
                    : "braberix.peraos.ct.sem_repetir");
            pilula(x, ry, Glifo.REPETIR, r, rep != RepeatMode.NENHUM, temLista,
                    () -> mandar(be, ControlAction.REPEAT, 0));
        } else {
            // The no-control notice is wrapped to at most 2 lines of tw width.
            final List<String> ls = t.quebrar(txt("braberix.gui.no_control"), tw, 2f / 3f, 2);
            for (int i = 0; i < ls.size(); i++)
                t.texto(ls.get(i), tx, ry + 2 + i * 8, 0xFFAAAAAA, 2f / 3f);
        }
        // "ABRIR PLAYER" em uma linha inteira; pede ao servidor o player desse aparelho.
        final int oy = ry + 20;
        final boolean apO = apertado(tx, oy, tw, 15);
        t.arred(tx, oy, tw, 15, 6, apO ? Tela.mistura(AZUL, 0xFFFFFFFF, 0.15f) : AZUL);
        final String s = txt("braberix.phone.open_player");
        final float lw = t.largura(s, 2f / 3f);
        // Centres the icon (13 px with gap) plus the text as one block inside the button.
        final int gx = Math.round(tx + (tw - lw - 13) / 2f);
        Glifo.FILA.desenhar(t, gx, oy + 3, 0xFFFFFFFF);
        t.texto(s, gx + 13, oy + 5.3333335f, 0xFFFFFFFF, 2f / 3f);
        zona(tx, oy, tw, 15, () -> CBNetwork
                .sendToServer(new C2SOpenPlayer(be.m_58899_())));
    }

    /**
     * A arte grande: vídeo no aparelho com tela, senão a capa do item. Desligado,
     * mostra o glifo de ligar; sem item, o glifo do tipo de bloco (ou o pendrive,
     * com o menu USB aberto).
     */
    private void imagem(ScreenBlockEntity be, ScreenRuntime rt, @Nullable MediaItem it,
            boolean on, int x, int y, int w, int h, int tint) {
        t.arred(x - 2, y - 2, w + 4, h + 4, 4, 0xFF08090C);
        if (!on) {
            t.ret(x, y, w, h, 0xFF050608);
            Glifo.LIGAR.desenhar(t, x + w / 2f - 9, y + h / 2f - 9, 2f, 0x4DFFFFFF);
            return;
        }
        final ScreenRuntime.Content c = be.type().hasScreen() ? rt.content() : null;
        if (c != null && c.width() > 0 && c.height() > 0) {
            // preserva proporção dentro do retângulo
            t.ret(x, y, w, h, 0xFF000000);
            float ma = c.width() / (float) c.height();
            float fw = w, fh = h;
            // Fit inside keeping the aspect ratio: 4:3 content in 160x90 gives fw = 90·1.333 =
            // 120, centred 20 px from the left.
            if (ma > w / (float) h) fh = w / ma;
            else fw = h * ma;
            t.imgParte(c.texture(), x + (w - fw) / 2f, y + (h - fh) / 2f, fw, fh,
                    0, 0, c.width(), c.height(), c.width(), c.height());
        } else if (it != null) {
            capas().desenhar(t, Capas.de(it), x, y, w, h,
                    Tela.mistura(0xFF15181D, tint, 0.3f), Aparelhos.glifo(be.type()));
        } else {
            t.ret(x, y, w, h, Tela.mistura(0xFF15181D, tint, 0.3f));
            (be.usbMenu() ? Glifo.USB : Aparelhos.glifo(be.type()))
                    .desenhar(t, x + w / 2f - 9, y + h / 2f - 9, 2f, 0x66FFFFFF);
        }
    }

    private void botaoRedondo(int x, int y, int cor, Glifo g, boolean pode, Runnable acao) {
        // The press and click area is 2 px wider than the 16 px circle on each side.
        final boolean ap = pode && apertado(x - 2, y - 2, 20, 20);
        t.arred(x, y, 16, 16, 8,
                ap ? Tela.mistura(cor, 0xFFFFFFFF, 0.2f) : pode ? cor : Tela.mistura(cor, 0, 0.5f));
        g.desenhar(t, x + 3.5f - 1 / 6f, y + 3.5f - 1 / 6f, pode ? 0xFFFFFFFF : 0x80FFFFFF);
        if (pode) zona(x - 2, y - 2, 20, 20, acao);
    }

    // ====================================================================
    // robô de testes
    // ====================================================================

    @Override
    public void autotest(String acao, String arg) {
        final ScreenBlockEntity be = aparelho();
        if (be == null) return;
        switch (acao) {
            // valueOf and parseInt throw on a name or number they do not recognise. Nothing here
            // catches that.
            case "acao" -> mandar(be, ControlAction.valueOf(arg), 0);
            case "volume" -> volume(be, Integer.parseInt(arg) / 100f);
            default -> { }
        }
    }

    @Override
    public String autotestEstado() {
        final ScreenBlockEntity be = aparelho();
        return be == null ? "lista"
                : "aparelho=" + be.displayName().getString() + " tocando=" + Aparelhos.tocando(be)
                        + " vol=" + volumeMostrado(be) + " título=\"" + Aparelhos.status(be) + "\"";
    }

    // ====================================================================
    // envio
    // ====================================================================

    private static void mandar(ScreenBlockEntity be, ControlAction a, long valor) {
        Aparelhos.mandar(be, a, valor);
    }

    /** Volume que a barra mostra: o local enquanto vale, senão o broadcast. */
    private int volumeMostrado(ScreenBlockEntity be) {
        // The local value only counts for the device it was set on and for 1500 ms after the last
        // touch. After that the broadcast setting wins, which absorbs any change made elsewhere.
        final boolean meu = volLocal >= 0 && be.m_58899_().equals(volDe)
                && Util.m_137550_() - volTocadoEm < VOL_LOCAL_MS;
        return meu ? volLocal : Math.round(be.settings().volume * 100);
    }

    /** Arrasto da barra: mostra já e manda juntinho (espaçado). */
    private void volume(ScreenBlockEntity be, float f) {
        volLocal = Math.round(f * 100);
        volPendente = volLocal;
        volDe = be.m_58899_();
        volTocadoEm = Util.m_137550_();
        enviarVolume();
    }

    /**
     * Throttle: inside VOL_A_CADA_MS of the last send this returns and leaves volPendente set, so
     * tick() sends the latest value later. Only the newest value is kept, so a drag sends at most
     * one volume every 150 ms.
     */
    private void enviarVolume() {
        if (volPendente < 0 || volDe == null
                || Util.m_137550_() - volEnviadoEm < VOL_A_CADA_MS) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(volDe) instanceof ScreenBlockEntity b)
            mandar(b.controller() != null ? b.controller() : b, ControlAction.VOLUME, volPendente);
        // The timestamp and the clear happen even if the block is gone, so a value for a removed
        // device is dropped, not retried.
        volEnviadoEm = Util.m_137550_();
        volPendente = -1;
    }

    @Override
    public boolean rolou(int mx, int my, double delta) {
        final ScreenBlockEntity be = aparelho();
        // Sem aparelho aberto ou durante a troca, rolagem padrão; no controle,
        // a roda ajusta o volume.
        if (be == null || trocando()) return super.rolou(mx, my, delta);
        if (ScreenButtons.canControl(be)) {
            // Each wheel step changes the volume by 5% of delta, clamped to 0–1: shown 40, delta 1
            // gives 0.45, so 45.
            final float f = Mth.m_14036_(volumeMostrado(be) / 100f + (float) delta * 0.05f, 0f, 1f);
            volume(be, f);
        }
        return true;
    }
}
