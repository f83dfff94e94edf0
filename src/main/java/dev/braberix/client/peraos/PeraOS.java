package dev.braberix.client.peraos;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.mao.Celular3D;
import dev.braberix.client.media.PhoneRuntime;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.peraos.apps.Ajustes;
import dev.braberix.client.peraos.apps.Camera;
import dev.braberix.client.peraos.apps.Controle;
import dev.braberix.client.peraos.apps.GaleriaApp;
import dev.braberix.client.peraos.apps.Musica;
import dev.braberix.client.peraos.apps.PeraTube;
import dev.braberix.client.peraos.apps.RelogioApp;
import dev.braberix.client.peraos.apps.Transmitir;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * O sistema inteiro do aparelho, desenhado numa {@link Tela} na medida do modelo.
 * Uma instância por modelo; quem segura o celular manda os toques.
 *
 * <p>Começa trancado no lock screen; os botões de baixo (relógio e câmera) atalham
 * direto. Gestos: arrastar pra cima na capa destrava, puxar a barrinha da base fecha o
 * app, o topo puxa a central de controle. Mídia tocando vira uma mini-tela flutuante
 * (PiP) fora do PeraTube.
 */
public final class PeraOS {
    /** Um pra celular, um pra tablet — montados uma vez. */
    private static final PeraOS CELULAR = new PeraOS(Tela.Modelo.CELULAR);
    /**
     * One shared instance per model, so the phone and the tablet each keep their own lock, window
     * and gesture state across every caller.
     */
    private static final PeraOS TABLET = new PeraOS(Tela.Modelo.TABLET);

    /**
     * Any model other than TABLET gets the phone instance.
     */
    public static PeraOS de(Tela.Modelo m) {
        return m == Tela.Modelo.TABLET ? TABLET : CELULAR;
    }

    public final Tela.Modelo modelo;
    public final int w, h;
    public final boolean tablet;

    /** Faixas de sistema: barra de status em cima, barrinha de casa embaixo; o resto é do app. */
    public static final int TOPO = 12;
    public static final int BASE = 12;

    private static final int BRANCO = 0xFFFFFFFF;

    private final List<App> apps = new ArrayList<>();

    /** Ícones da doca. */
    private final List<String> doca = List.of("peratube", "musica", "camera", "galeria");
    /** Grade principal de ícones. */
    private final List<String> grade = List.of("controle", "transmitir", "ajustes", "relogio");

    /** Capas das mídias. */
    final Capas capas = new Capas();

    /** Lock screen: capa em mola, 1 = fechada, 0 = aberta. */
    private boolean bloqueado = true;
    private final Mola capa = new Mola(0.42F, 1.0F, 1.0F);

    /**
     * Idle bloqueia sozinho (tempo nas preferências) e escurece perto do fim. Mídia
     * tocando ou app de mira aberto seguram o relógio.
     */
    private long mexeuEm = Util.m_137550_();
    private final Mola penumbra = new Mola(0.5F, 1.0F, 1.0F);

    private static final float PENUMBRA = 0.35F;
    /**
     * Only ever zero or negative: the cover follows upward drags only.
     */
    private float arrastoCapa;

    /**
     * Start time of the hint bounce; at 0 the elapsed time is far past 420 ms, so no bounce plays
     * at startup.
     */
    private long pulinho;
    /**
     * A far-past start makes every "time since" check pass from the first frame. Now minus -(2^62)
     * stays within a long for any current millisecond clock.
     */
    private long abaixouEm = -(1L << 62);
    /** App aberto direto do bloqueio: a capa fica desenhada atrás da janela enquanto ela cresce. */
    private boolean abrindoDoBloqueio;

    /** Botão de play do player na capa, se visível. */
    @Nullable
    private int[] playBloqueio;

    @Nullable
    private App app;
    private boolean fechandoApp;
    /**
     * Rect de onde a janela sai (ou pra onde volta, ao fechar). Se é o ícone do app
     * aberto, o ícone some da grade enquanto a janela não enche a tela.
     */
    private int[] origem = {0, 0, 24, 24};
    /** Janela do app: centro e tamanho em molas, do rect de origem até a tela cheia. */
    private final Mola janX = new Mola(0.44F, 1.0F, 0);
    private final Mola janY = new Mola(0.44F, 1.0F, 0);
    private final Mola janW = new Mola(0.44F, 1.0F, 24);
    private final Mola janH = new Mola(0.44F, 1.0F, 24);
    /** Rect da janela neste frame e progresso (0 origem, 1 tela cheia). */
    private float jx, jy, jw, jh;
    private float jp;
    /**
     * App anterior, desenhado atrás enquanto outro abre por cima; fecha de vez quando a
     * nova janela enche a tela.
     */
    @Nullable
    private App appAtras;

    /** Central de controle, puxada do topo. */
    final Central central = new Central(this);

    /** Régua de volume do lado. */
    private final VolumeLado volumeLado = new VolumeLado();

    /** Tela acesa ou apagada pelo botão de ligar / idle. */
    private boolean acesa = true;
    /**
     * Same far-past start as abaixouEm, so the wake and sleep fades read as already finished.
     */
    private long acendeuEm = -(1L << 62);
    private long apagouEm = -(1L << 62);

    public interface Mao {
        /** true: a mão tomou o toque e vai abrir o app sozinha (anima o braço). */
        boolean tocar(float x, float y, Runnable abrir);
    }
    @Nullable
    public Mao mao;
    public boolean deitadoAgora;
    /**
     * Positive turns the lying app one way, anything else the other. Both deitar and the rotation
     * in desenhar read the sign only.
     */
    public int sentido = 1;

    /** Mini-tela (PiP): canto, posição em molas, fechada até a mídia mudar. */
    private int pipCanto = 3;
    private final Mola pipMX = new Mola(0.36F, 0.82F, 0);
    private final Mola pipMY = new Mola(0.36F, 0.82F, 0);
    private boolean pipVisivel, pipArrastando;
    private long pipApareceu;
    private long pipControlesAte;
    /**
     * Serial of the program whose PiP was closed by hand. -1 lets any program's PiP show until one
     * is closed; a new serial brings it back.
     */
    private int pipFechado = -1;
    @Nullable
    private int[] pipRect;

    // ---------- Ilha dinâmica: avisos e música ----------

    /** Fala da ilha: ícone temático + valor, ou um desenho no lugar do valor (check, X). */
    private record Ilha(@Nullable Glifo icone, int cor, @Nullable String valor,
                        @Nullable Glifo fim, int corFim, boolean alarme, boolean musica, long dura) {}

    @Nullable
    private Ilha ilhaAviso;

    @Nullable
    private Ilha ilhaConteudo;

    @Nullable
    private Ilha ilhaAntes;

    private long ilhaEm, conteudoEm;
    private boolean expandidaAntes;

    @Nullable
    private int[] ilhaRect;

    /** Tamanho da ilha em molas. */
    private final Mola ilhaW = new Mola(0.36F, 0.66F, 6);
    private final Mola ilhaH = new Mola(0.36F, 0.66F, 6);

    // Cores da ilha.
    public static final int ILHA_VERDE = 0xFF30D158;
    public static final int ILHA_VERMELHO = 0xFFFF453A;
    public static final int ILHA_LARANJA = 0xFFFF9F0A;
    public static final int ILHA_AZUL = 0xFF0A84FF;
    public static final int ILHA_AMARELO = 0xFFFFD60A;
    public static final int ILHA_ROSA = 0xFFFF375F;
    public static final int ILHA_CINZA = 0xFF8E8E93;
    public static final int ILHA_LILAS = 0xFFA5B4FF;

    /** Aparelho mais perto, atualizado no tick. */
    @Nullable
    private ScreenBlockEntity perto;

    private PeraOS(Tela.Modelo m) {
        modelo = m;
        w = m.w;
        h = m.h;
        tablet = m == Tela.Modelo.TABLET;
        registrar(new PeraTube());
        registrar(new Controle());
        registrar(new Transmitir());
        registrar(new Musica());
        registrar(new Camera());
        registrar(new GaleriaApp());
        registrar(new Ajustes());
        registrar(new RelogioApp());
    }

    /**
     * ligar runs even when the app replaces an existing one. A replacement keeps the old slot's
     * position, so ids stay unique.
     */
    public void registrar(App a) {
        a.ligar(this);
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).id().equals(a.id())) {
                apps.set(i, a);
                return;
            }
        }
        apps.add(a);
    }

    @Nullable
    public App app(String id) {
        for (App a : apps) {
            if (a.id().equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** App na frente — null durante o fechamento. */
    @Nullable
    public App aberto() {
        // The app field stays set while the window shrinks back; callers that want the front app
        // see null then.
        return fechandoApp ? null : app;
    }

    // ---------- Lock / idle ----------

    /** Levantou o aparelho: recarrega as preferências e acende a tela. */
    public void levantou() {
        // Order matters here. Preferences must load before acender reads the lock delay.
        // segurarSeRodando pushes the idle clock forward first, so lifting the device during
        // playback doesn't wake it locked.
        Preferencias.carregar();
        segurarSeRodando();
        acender();
        mexeu();
        // Drops any half-done gesture from before the device was lowered.
        gesto = Gesto.NENHUM;
    }

    /** Qualquer interação zera o relógio do bloqueio automático. */
    public void mexeu() {
        mexeuEm = Util.m_137550_();
    }

    /** Mídia do celular tocando com imagem (fora do modo bolso). */
    private static boolean videoTocando() {
        PhoneRuntime pr = PhoneRuntime.get();
        // Pocket mode plays without a picture, so it doesn't count as video.
        return pr.program().hasMedia() && pr.playing() && !pr.pocket();
    }

    private boolean algoRodando() {
        PhoneRuntime pr = PhoneRuntime.get();
        return (pr.program().hasMedia() && pr.playing())
                || (app != null && !fechandoApp && app.mira());
    }

    /**
     * Mídia tocando ou app de mira aberto: mantém o relógio do idle em "agora", então a
     * tela não apaga nem trava.
     */
    private void segurarSeRodando() {
        if (algoRodando()) {
            // max keeps a later touch time if one is already ahead.
            mexeuEm = Math.max(mexeuEm, Util.m_137550_());
        }
    }

    private void travar() {
        bloqueado = true;
        capa.jeito(0.42F, 1.0F).ir(1.0F);
        abrindoDoBloqueio = false;
    }

    /** Abaixou o aparelho: solta gestos, fecha a central e apps de mira, libera texturas. */
    public void abaixou() {
        // Feeds animandoNaMao, which keeps redrawing for 1.5 s after lowering.
        abaixouEm = Util.m_137550_();
        gesto = Gesto.NENHUM;
        pipArrastando = false;
        central.fecharJa();
        // Aim apps are dropped at once with no closing animation; other apps stay open for the
        // next lift.
        if (app != null && app.mira()) {
            app.fechou();
            app = null;
            fechandoApp = false;
        }
        capas.soltarTudo();
        Galeria.soltarTudo();
    }

    public void tick() {
        capas.tick();
        Galeria.tick();
        // Cleared every tick, so the home widget shows no device once the list comes back empty.
        // When there are several, the first entry is used.
        perto = null;
        List<ScreenBlockEntity> l = Aparelhos.perto();
        if (!l.isEmpty()) {
            perto = l.get(0);
        }
        if (app != null) {
            app.tick();
        }
    }

    /** Apertou o botão de ligar: acesa trava e apaga, apagada acende. */
    public void botaoLigar() {
        mexeu();
        if (acesa) {
            // Lock before going dark, so the next wake shows the cover.
            travar();
            apagar();
            // botão físico de energia, não o clique do ícone
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.m_203334_(), 1.5F, 0.2F));
        } else {
            acender();
        }
    }

    public boolean acesa() {
        return acesa;
    }

    /**
     * Bloqueio por idle: passado o limite trava e apaga; no último trecho (até 10 s) a
     * tela escurece antes.
     */
    private void bloqueioAutomatico() {
        segurarSeRodando();
        // The preference is in seconds; zero or less turns auto-lock off. Example: 60 s gives a
        // 60000 ms limit and a dim stretch of min(10000, 15000) = 10000 ms, so the screen dims
        // from 50 s. With 20 s it dims from 15 s.
        long limite = Preferencias.bloqueio * 1000L;
        if (limite > 0 && acesa) {
            long ocioso = Util.m_137550_() - mexeuEm;
            long escurece = Math.min(10000L, limite / 4);
            if (ocioso >= limite) {
                travar();
                apagar();
                // Reset to full brightness at once, so the next wake doesn't start dimmed.
                penumbra.ir(1.0F);
                return;
            }
            // Only the target moves here, so the dimming and its undo both ease in.
            penumbra.alvo(ocioso >= limite - escurece ? PENUMBRA : 1.0F);
            return;
        }
        penumbra.alvo(1.0F);
    }

    /** Brilho das preferências vezes a penumbra do idle. */
    public float brilhoAgora() {
        // The clamp keeps spring overshoot from pushing brightness below the dim floor or above
        // the preference.
        return Preferencias.brilho * Mth.m_14036_(penumbra.get(), PENUMBRA, 1.0F);
    }

    public void apagar() {
        if (!acesa) {
            return;
        }
        acesa = false;
        apagouEm = Util.m_137550_();
    }

    /** Ligou: se o idle já passou do limite, acorda trancado; relógio zera de qualquer jeito. */
    public void acender() {
        long agora = Util.m_137550_();
        if (acesa) {
            mexeuEm = agora; // botão aceso é interação
            return;
        }
        // The idle check in bloqueioAutomatico only runs while the screen is lit. This catches a
        // dark period longer than the limit, and locks on wake.
        if (Preferencias.bloqueio > 0 && agora - mexeuEm >= Preferencias.bloqueio * 1000L) {
            travar();
        }
        acesa = true;
        acendeuEm = agora;
        mexeuEm = agora;
        penumbra.ir(1.0F);
    }

    /** Aparelho apagado: fundo quase preto com um reflexo diagonal no vidro. */
    private void telaApagada(Tela t) {
        t.ret(0, 0, w, h, 0xFF050507);
        PoseStack ps = t.g().m_280168_();
        ps.m_85836_();
        ps.m_252880_(w * 0.15F, -h * 0.05F, 0);
        ps.m_252781_(Axis.f_252403_.m_252977_(28.0F));
        // Duas faixas claras bem fracas: o reflexo.
        t.ret(0, 0, Math.round(w * 0.35F), Math.round(h * 1.2F), 0x0AFFFFFF);
        t.ret(Math.round(w * 0.38F), 0, Math.round(w * 0.06F), Math.round(h * 1.2F), 0x08FFFFFF);
        ps.m_85849_();
    }

    /** Barrinha de casa na base; sobe um pouco acompanhando o dedo. */
    private void barrinha(Tela t, int cor) {
        int bw = tablet ? 60 : 40;
        // Only while the home gesture has moved. The bar rises 8% of the upward drag, capped at 6
        // px. Example: a 50 px drag raises it 4 px.
        int dy = gesto == Gesto.CASA && movido
                ? Math.round(Math.max(-6, Math.min(0, (ultY - py0) * 0.08F))) : 0;
        t.arred((w - bw) / 2, h - 9 + dy, bw, 3, 1, cor);
    }

    /** Furo da câmera lá de cima. */
    private void furo(Tela t) {
        t.arred(w / 2 - 3, 3, 6, 6, 3, 0xFF060609);
        t.arred(w / 2 - 1, 5, 2, 2, 1, 0xFF1E243C);
    }

    // ---------- Janela ----------

    private boolean janelaChegou() {
        boolean a = janX.chegou(0.4F);
        boolean b = janY.chegou(0.4F);
        boolean c = janW.chegou(0.6F);
        boolean d = janH.chegou(0.6F);
        return a && b && c && d;
    }

    private boolean janelaCheia() {
        // A target width of at least w separates a window growing to full screen from one being
        // dragged as a card or closing.
        return app != null && !fechandoApp && janW.alvo() >= w && janelaChegou();
    }

    public boolean querMira() {
        // janelaCheia guarantees app is non-null for the calls after it.
        return !bloqueado && janelaCheia() && app.mira() && !central.visivel();
    }

    public void cliqueMira(int botao) {
        mexeu();
        if (querMira()) {
            app.cliqueMira(botao);
        }
    }

    public boolean querDeitado() {
        return !tablet && !bloqueado && janelaCheia() && app.deitado();
    }

    public int larguraAgora() {
        return deitadoAgora ? h : w;
    }

    public int alturaAgora() {
        return deitadoAgora ? w : h;
    }

    /** Converte um ponto da tela pro sistema do app deitado; fora da tela vira (-1, -1). */
    private int[] deitar(int x, int y) {
        if (x >= 0 && y >= 0) {
            // Maps screen points into the rotated app space. With sentido > 0, (x, y) becomes (y,
            // w-1-x). Example: w = 100, (10, 20) becomes (20, 89). Negative input, as from
            // desenharNaMao, stays (-1, -1), meaning no pointer.
            return sentido > 0 ? new int[]{y, w - 1 - x} : new int[]{h - 1 - y, x};
        }
        return new int[]{-1, -1};
    }

    public void desenharNaMao(Tela t, float pt) {
        deitadoAgora = false;
        // (-1, -1) means no pointer, so nothing shows hover while drawn in the hand.
        desenhar(t, -1, -1, pt);
    }

    public void tickNaMao() {
        segurarSeRodando();
        capas.tick();
        Galeria.tick();
        perto = null;
        List<ScreenBlockEntity> l = Aparelhos.perto();
        if (!l.isEmpty()) {
            perto = l.get(0);
        }
    }

    /** Se ainda tem animação rodando (a tela na mão precisa ser redesenhada). */
    public boolean animandoNaMao() {
        long agora = Util.m_137550_();
        if (!acesa) {
            // 300 ms covers the 250 ms fade to black.
            return agora - apagouEm < 300;
        }
        // 600 ms covers the 420 ms wake zoom.
        if (agora - acendeuEm < 600) {
            return true;
        }
        if (ilhaAviso == null && ilhaW.parada() && !central.visivel() && agora - abaixouEm >= 1500
                && capa.parada() && penumbra.parada()) {
            // Once everything else has settled, only a window still moving needs redraws.
            return app != null && !janelaChegou();
        }
        return true;
    }

    /** App em tela cheia que pode ser fechado pelo gesto de casa (menos PeraTube com vídeo tocando). */
    public boolean appParaFechar() {
        if (!bloqueado && !deitadoAgora && gesto == Gesto.NENHUM && !central.visivel() && janelaCheia()) {
            // PeraTube can't be swiped away while its video plays.
            return !app.id().equals("peratube") || !videoTocando();
        }
        return false;
    }

    public void puxarCasa(float p) {
        if (app != null && !fechandoApp) {
            // Drives the card as if the finger sat at the bar and rose p of 0.45 screen heights.
            cartao(w / 2.0F, h - 6 - p * h * 0.45F, w / 2.0F, h - 6);
        }
    }

    public void soltarCasa() {
        fecharApp();
    }

    public void desenhar(Tela t, int mx, int my, float pt) {
        bloqueioAutomatico();
        // After the 250 ms fade, only the dark glass is drawn. Before that the normal frame draws
        // under the black overlay at the end.
        if (!acesa && Util.m_137550_() - apagouEm >= 250) {
            telaApagada(t);
            return;
        }
        // Lying down, the app gets the whole rotated area with no system bars. The island is drawn
        // at width h and without the camera hole.
        if (deitadoAgora && app != null && !fechandoApp) {
            // Deitado: só o app, girado 90° pro lado do sentido.
            t.ret(0, 0, w, h, 0xFF000000);
            PoseStack ps = t.g().m_280168_();
            ps.m_85836_();
            if (sentido > 0) {
                // Translate first, then rotate 90°, so the h by w content lands inside the w by h
                // screen.
                ps.m_252880_(w, 0, 0);
                ps.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            } else {
                ps.m_252880_(0, h, 0);
                ps.m_252781_(Axis.f_252403_.m_252977_(-90.0F));
            }
            int[] m = deitar(mx, my);
            app.desenhar(t, 0, 0, h, w, m[0], m[1], pt);
            ilha(t, h, false);
            ps.m_85849_();
            volumeLado.desenhar(t, tablet, sentido, Celular3D.sentido() < 0);
            furo(t);
            return;
        }
        // Must run before the checks below, which read jp and the window rect for this frame.
        andarJanela();
        // Acordando: leve zoom e o escuro saindo.
        float acorda = suave(Mth.m_14036_((Util.m_137550_() - acendeuEm) / 420.0F, 0, 1));
        if (acorda < 1) {
            t.g().m_280168_().m_85836_();
            escala(t.g().m_280168_(), w / 2.0F, h / 2.0F, 1 + 0.035F * (1 - acorda));
        }
        // A closing app is only released once its window has reached the icon, so fechou runs
        // after the shrink animation.
        if (app != null && fechandoApp && janelaChegou()) {
            app.fechou();
            app = null;
            fechandoApp = false;
        }
        float c = capa.get();
        boolean cheia = janelaCheia();
        // The cover fully down with no bounce hides everything under it, so the home screen and
        // app are skipped. 0.9995 allows for a spring that never lands exactly on 1.
        boolean soBloqueio = bloqueado && c >= 0.9995F && pulinhoY() == 0 && !abrindoDoBloqueio;
        if (cheia) {
            abrindoDoBloqueio = false;
            soltarAppAtras();
        }
        if (!soBloqueio) {
            if (cheia) {
                t.ret(0, 0, w, h, app.fundo());
                app.desenhar(t, 0, TOPO, w, h - TOPO - BASE, mx, my, pt);
            } else {
                // The home zoom follows the window's progress, or the cover while it is still
                // high. When opening from the lock, the window progress alone drives the dim
                // behind.
                float z = app != null && !abrindoDoBloqueio ? jp : 0;
                if (!abrindoDoBloqueio) {
                    z = Math.max(z, Mth.m_14036_(c, 0, 1));
                }
                fundo(t, mx, my, abrindoDoBloqueio ? jp : z);
                if (app != null) {
                    janela(t, pt);
                }
            }
        }
        pip(t, mx, my);
        // A dark status bar only when the app is past half open and the cover is mostly up.
        boolean escura = app != null && !fechandoApp && jp > 0.5F && app.barraEscura() && c < 0.5F;
        boolean telaCheia = cheia && !bloqueado && app.telaCheia();
        // The cover is drawn while any part is on screen. Example: c = 0.5 shifts it up by half
        // the screen height.
        if (!abrindoDoBloqueio && (c > 0.0005F || bloqueado)) {
            // A capa sobe junto com a mola e dá o pulinho.
            t.g().m_280168_().m_85836_();
            t.g().m_280168_().m_252880_(0, Math.round(-(1 - c) * h + pulinhoY()), 0);
            bloqueio(t);
            t.g().m_280168_().m_85849_();
        }
        if (!telaCheia) {
            // White status text over the cover, whether it is mostly down or an app is still small
            // over it.
            boolean noBloqueio = c > 0.5F && !abrindoDoBloqueio || abrindoDoBloqueio && jp < 0.5F;
            barra(t, noBloqueio, escura && !noBloqueio);
            barrinha(t, escura && !noBloqueio ? 0xCC1A1C22 : 0xE6FFFFFF);
        }
        central.desenhar(t);
        ilha(t, w, true);
        if (!central.visivel()) {
            volumeLado.desenhar(t, tablet, 0, Celular3D.sentido() < 0);
        }
        if (acorda < 1) {
            t.g().m_280168_().m_85849_();
            // The wake's black overlay: alpha (1 - acorda) * 255 shifted into the alpha byte.
            t.ret(0, 0, w, h, Math.round((1 - acorda) * 255) << 24);
        }
        if (!acesa) {
            // Fades to black over 250 ms after apagar. After that the early return above takes
            // over.
            t.ret(0, 0, w, h, Math.round(suave((Util.m_137550_() - apagouEm) / 250.0F) * 255) << 24);
        }
        furo(t);
    }

    private void soltarAppAtras() {
        // Skip fechou when the app behind is the same one now in front, as when it was reopened.
        if (appAtras != null && appAtras != app) {
            appAtras.fechou();
        }
        appAtras = null;
    }

    /** Lê as molas da janela e calcula o rect e o progresso pela área. */
    private void andarJanela() {
        float cx = janX.get();
        float cy = janY.get();
        // At least 1 px, so a spring passing through zero never gives an empty rect.
        jw = Math.max(1, janW.get());
        jh = Math.max(1, janH.get());
        jx = cx - jw / 2;
        jy = cy - jh / 2;
        // Progress is measured by area, from the origin rect to the full screen. Example: a 24x24
        // origin is 576, and on a 100x200 screen a 50x100 window gives (5000 - 576) / 19424 ≈
        // 0.23. The max keeps an origin as big as the screen from dividing by zero.
        float a0 = origem[2] * origem[3];
        jp = Mth.m_14036_((jw * jh - a0) / Math.max(1, w * h - a0), 0, 1);
    }

    private boolean doIcone() {
        // Compares contents, because origem holds a clone and never the icon array itself.
        return app != null && Arrays.equals(origem, icone(app.id()));
    }

    private void janelaPara(float x, float y, float ww, float hh, float resposta, float amortecimento) {
        // All four springs share one response and damping, so the rect keeps its shape while
        // moving.
        for (Mola m : new Mola[]{janX, janY, janW, janH}) {
            m.jeito(resposta, amortecimento);
        }
        janX.soltar(x);
        janY.soltar(y);
        janW.soltar(ww);
        janH.soltar(hh);
    }

    // ---------- Toques (coordenadas da tela; deitado, giradas pro app) ----------

    private enum Gesto {
        NENHUM, BLOQUEIO, CASA, INICIO, APP, APP_ARRASTE, PIP, CENTRAL, CENTRAL_ABERTA
    }

    private Gesto gesto = Gesto.NENHUM;
    private int px0, py0;
    private float ultX, ultY, vy;
    private long ultT;
    private boolean movido;

    public void apertou(int x, int y) {
        mexeu();
        if (deitadoAgora) {
            int[] l = deitar(x, y);
            x = l[0];
            y = l[1];
        }
        px0 = x;
        py0 = y;
        ultX = x;
        ultY = y;
        ultT = Util.m_137569_();
        vy = 0;
        movido = false;
        if (!acesa) { // tela apagada: qualquer toque acende
            acender();
            gesto = Gesto.NENHUM; // o mesmo toque que ligou não vira clique
            return;
        }
        // Central aberta: ela ganha tudo e nada passa pra baixo.
        if (central.aberta()) {
            central.apertou(x, y);
            gesto = Gesto.CENTRAL_ABERTA;
            return;
        }
        // Puxada do topo tem prioridade até em cima do bloqueio, com a capa parada no lugar.
        if (!deitadoAgora && y <= TOPO && (!bloqueado || capa.valor() > 0.98F)) {
            gesto = Gesto.CENTRAL;
            return;
        }
        if (bloqueado) {
            gesto = Gesto.BLOQUEIO;
            arrastoCapa = 0;
            return;
        }
        if (!deitadoAgora && pipRect != null
                && x >= pipRect[0] && x < pipRect[0] + pipRect[2]
                && y >= pipRect[1] && y < pipRect[1] + pipRect[3]) {
            gesto = Gesto.PIP;
            return;
        }
        if (app != null && !fechandoApp) {
            // The bottom 16 px start the home gesture once the window is past 60% open.
            if (!deitadoAgora && y >= h - 16 && jp > 0.6F) {
                gesto = Gesto.CASA;
                return;
            }
            // Janela ainda animando: o toque não vai pra ninguém.
            if (!janelaCheia()) {
                gesto = Gesto.NENHUM;
                return;
            }
            // true from the app means it takes every drag, with no 3 px movement threshold.
            gesto = app.apertou(x, y) ? Gesto.APP_ARRASTE : Gesto.APP;
            return;
        }
        gesto = Gesto.INICIO;
    }

    public void arrastou(int x, int y) {
        mexeu();
        if (deitadoAgora) {
            int[] l = deitar(x, y);
            x = l[0];
            y = l[1];
        }
        long agora = Util.m_137569_();
        // The nanosecond clock gives seconds, floored at 1 ms. vy is in px/s, half old value and
        // half new. Example: dy = -10 in 0.016 s gives -625, so vy moves from 0 to -312.5.
        float dt = Math.max(0.001F, (agora - ultT) / 1e9F);
        float dx = x - ultX;
        float dy = y - ultY;
        vy = vy * 0.5F + (dy / dt) * 0.5F;
        ultX = x;
        ultY = y;
        ultT = agora;
        // Past 3 px of total x plus y travel, the touch counts as a drag and no longer as a tap.
        if (!movido && Math.abs(x - px0) + Math.abs(y - py0) > 3) {
            movido = true;
        }
        switch (gesto) {
            case BLOQUEIO -> {
                arrastoCapa = Math.min(0, y - py0);
                // Cover value is 1 + drag/h. Example: dragging up half the height holds it at 0.5.
                if (movido) capa.segurar(1.0F + arrastoCapa / h);
            }
            case CASA -> {
                if (movido) cartao(x, y, px0, py0);
            }
            case APP -> {
                if (movido) app.arrastou(x, y, dx, dy);
            }
            case APP_ARRASTE -> app.arrastou(x, y, dx, dy);
            case PIP -> {
                if (movido && pipRect != null) {
                    pipArrastando = true; // só aí a mola persegue o dedo — tap seco não mexe
                    // Keeps the PiP inside the screen, at least 2 px from the sides and between
                    // the status and home strips.
                    pipMX.segurar(net.minecraft.util.Mth.m_14036_(
                            pipMX.valor() + dx, 2, w - pipRect[2] - 2));
                    pipMY.segurar(net.minecraft.util.Mth.m_14036_(
                            pipMY.valor() + dy, TOPO, h - BASE - pipRect[3]));
                }
            }
            case CENTRAL -> {
                if (movido) central.puxar(y, py0);
            }
            case CENTRAL_ABERTA -> central.arrastou(y, py0, movido);
            default -> {
            }
        }
    }

    /** Janela vira cartão seguindo o dedo: encolhe até a metade conforme sobe. */
    private void cartao(float x, float y, float x0, float y0) {
        // Rising 60% of the screen height halves the card. Example: h = 200 and a 60 px rise gives
        // q = 0.5 and k = 0.75. The max keeps the card's top at least 4 px below the screen top.
        // Sideways motion is followed at 0.8.
        float sobe = Math.max(0, y0 - y);
        float q = Math.min(1, sobe / (h * 0.6F));
        float k = 1 - 0.5F * q;
        float cw = w * k;
        float ch = h * k;
        float cy = Math.max(ch / 2 + 4, h - sobe * 0.92F - ch / 2);
        float cx = w / 2.0F + (x - x0) * 0.8F;
        janX.segurar(cx);
        janY.segurar(cy);
        janW.segurar(cw);
        janH.segurar(ch);
    }

    public void soltou(int x, int y) {
        mexeu();
        if (deitadoAgora && x >= 0) {
            int[] l = deitar(x, y);
            x = l[0];
            y = l[1];
        }
        // Parou antes de soltar: sem arremesso.
        if ((Util.m_137569_() - ultT) / 1e9F > 0.09F) {
            vy = 0;
        }
        Gesto g = gesto;
        gesto = Gesto.NENHUM;
        switch (g) {
            case BLOQUEIO -> {
                if (!movido) {
                    if (!tocouBloqueio(x, y)) {
                        pulinho = Util.m_137550_(); // toque solto na capa: pulinho de dica
                    }
                } else if (arrastoCapa < -h * 0.22F || vy < -350) {
                    desbloquear();
                } else {
                    // Não subiu o bastante: volta elástica.
                    capa.jeito(0.36F, 0.72F).soltar(1);
                }
                arrastoCapa = 0;
            }
            case CASA -> {
                if (!movido) break;
                // Subiu pouco e devagar: volta pra tela cheia.
                if (py0 - y > h * 0.10F || vy < -260) {
                    fecharApp();
                } else {
                    janelaPara(w / 2.0F, h / 2.0F, w, h, 0.36F, 0.9F); // volta elástica
                }
            }
            case APP_ARRASTE -> app.soltou(x, y, vy);
            case APP -> {
                if (!movido) {
                    if (app.toque(x, y)) {
                        clique();
                    }
                } else {
                    app.soltou(x, y, vy);
                }
            }
            case PIP -> {
                if (!movido) {
                    tocouPip(x, y);
                } else if (pipRect != null) {
                    pipArrastando = false;
                    // Vai pro canto pra onde o arremesso apontava.
                    float px = pipMX.valor() + pipMX.vel() * 0.16F;
                    float py = pipMY.valor() + pipMY.vel() * 0.16F;
                    boolean direita = px + pipRect[2] / 2.0F > w / 2.0F;
                    boolean baixo = py + pipRect[3] / 2.0F > h / 2.0F;
                    // Bit 0 is the right side and bit 1 the bottom; pipCantoXY reads the same
                    // layout.
                    pipCanto = (baixo ? 2 : 0) + (direita ? 1 : 0);
                    float[] a = pipCantoXY(pipCanto, pipRect[2], pipRect[3]);
                    pipMX.soltar(a[0]);
                    pipMY.soltar(a[1]);
                }
            }
            case INICIO -> {
                if (!movido) tocouInicio(x, y);
            }
            case CENTRAL -> {
                if (movido) {
                    central.soltouPuxada(vy);
                } else if (!tocouIlha(x, y) && !bloqueado && app != null && !fechandoApp && janelaCheia()
                        && app.toque(x, y)) {
                    clique(); // toque curto no topo fora da ilha vai pro app
                }
            }
            case CENTRAL_ABERTA -> central.soltou(x, y, movido, vy);
            default -> {
            }
        }
    }

    /** Scroll: vai pra central se visível, senão pro app aberto. */
    public boolean rolou(int x, int y, double delta) {
        mexeu();
        if (deitadoAgora) {
            int[] l = deitar(x, y);
            x = l[0];
            y = l[1];
        }
        if (central.visivel()) return central.rolou(x, y, delta);
        return !bloqueado && app != null && !fechandoApp && app.rolou(x, y, delta);
    }

    /** Teclas vão pro app aberto; true quando ele consumiu. */
    public boolean tecla(int key, int scan, int mods) {
        mexeu();
        return !bloqueado && app != null && !fechandoApp && !central.visivel()
                && app.tecla(key, scan, mods);
    }

    public boolean caractere(char c, int mods) {
        mexeu();
        return !bloqueado && app != null && !fechandoApp && !central.visivel()
                && app.caractere(c, mods);
    }

    /**
     * Botão de voltar: fecha a central, volta dentro do app ou sai dele. No lock screen
     * não faz nada. Retorna false quando não tinha nada pra fechar.
     */
    public boolean voltar() {
        if (central.aberta()) {
            central.fechar();
            return true;
        }
        if (bloqueado) {
            return false;
        }
        if (app != null && !fechandoApp) {
            // false from the app means it had nothing inside to go back from, so the app itself
            // closes.
            if (!app.voltar()) {
                fecharApp();
            }
            return true;
        }
        return false;
    }

    public boolean digitando() {
        return app != null && !fechandoApp && !bloqueado && app.digitando() && !central.visivel();
    }

    // ---------- Navegação ----------

    private void desbloquear() {
        bloqueado = false;
        capa.jeito(0.42F, 1.0F).soltar(0);
        clique();
    }

    /** Toque na capa: play do player ou um dos atalhos (relógio, câmera), que abrem direto. */
    private boolean tocouBloqueio(int x, int y) {
        if (capa.valor() < 0.98F) {
            return false; // capa fora do lugar: toque não vale
        }
        int[] pb = playBloqueio;
        // Both the press and the release must land inside, so a drag that only starts or ends on a
        // button does nothing.
        if (pb != null && dentro(pb, x, y) && dentro(pb, px0, py0)) {
            PhoneRuntime.get().control(ControlAction.TOGGLE, 0);
            clique();
            return true;
        }
        // i = 0 is the clock on the left and i = 1 the camera on the right. The callback only acts
        // on RelogioApp, so the clock opens on its alarms.
        for (int i = 0; i < 2; i++) {
            int[] r = botaoBloqueio(i == 1);
            if (dentro(comFolga(r), x, y) && dentro(comFolga(r), px0, py0)) {
                if (app(i == 1 ? "camera" : "relogio") == null) {
                    // A missing app returns false, so the caller plays the hint bounce.
                    return false;
                }
                abrirDireto(i == 1 ? "camera" : "relogio", r,
                        a -> { if (a instanceof RelogioApp rl) rl.abrirAlarmes(); });
                clique();
                return true;
            }
        }
        return false;
    }

    /** Botões do canto da capa: relógio à esquerda, câmera à direita. */
    private int[] botaoBloqueio(boolean direita) {
        int d = 22;
        int y = h - (tablet ? 42 : 48);
        return new int[]{ direita ? w - (tablet ? 22 : 16) - d : (tablet ? 22 : 16), y, d, d };
    }

    private static int[] comFolga(int[] r) {
        // 4 px of slop on every side.
        return new int[]{r[0] - 4, r[1] - 4, r[2] + 8, r[3] + 8};
    }

    public interface AbreAparelho {
        void abrirAparelho(ScreenBlockEntity be);
    }

    private void tocouInicio(int x, int y) {
        for (String id : grade) {
            if (tocarIcone(id, x, y)) return;
        }
        for (String id : doca) {
            if (tocarIcone(id, x, y)) return;
        }
        int[] p = widgetPerto();
        // Card do aparelho: o botão da direita liga/toca.
        if (perto != null && dentro(p, x, y)) {
            ScreenBlockEntity be = perto;
            // The right 26 px of the card is the button. It sends POWER to a device that is off
            // and TOGGLE to one that is on.
            if (x >= p[0] + p[2] - 26) {
                Aparelhos.mandar(be, be.isOn() ? ControlAction.TOGGLE : ControlAction.POWER, 0);
                clique();
            } else {
                // O resto do card é o aparelho: abre o controle direto nele.
                abrirComMao("controle", p, () -> {
                    App a = app("controle");
                    if (a instanceof AbreAparelho ab) ab.abrirAparelho(be);
                });
            }
            return;
        }
        int[] r = widgetRelogio();
        if (dentro(r, x, y)) {
            abrirComMao("relogio", r, null);
        }
    }

    /**
     * Se há mão, ela anima até o ponto tocado e abre o app; senão abre direto.
     */
    private void abrirComMao(String id, int[] r, @Nullable Runnable depois) {
        App a = app(id);
        if (a == null) return;
        Runnable abrir = () -> {
            abrirApp(a, r);
            if (depois != null) depois.run();
            clique();
        };
        // Centro do rect em fração da tela.
        float u = (r[0] + r[2] / 2.0F) / w;
        float v = (r[1] + r[3] / 2.0F) / h;
        // Without a hand, or when it declines, the app opens now. Otherwise the hand runs abrir
        // later.
        if (mao == null || !mao.tocar(u, v, abrir)) abrir.run();
    }

    private boolean tocarIcone(String id, int x, int y) {
        int[] r = icone(id);
        // The hit box is 32x38 around the 24 px icon, taking in the label below it.
        if (r != null && dentro(new int[]{r[0] - 4, r[1] - 3, 32, 38}, x, y)) {
            abrirComMao(id, r, null);
            return true;
        }
        return false;
    }

    /** Abre um app com a janela nascendo do rect {@code r}. */
    public void abrirApp(App a, int[] r) {
        // voltando pro app que estava fechando: ele não fechou ainda, só volta a crescer
        boolean voltando = app == a && fechandoApp;
        soltarAppAtras();
        if (app != null && app != a) {
            // App em tela cheia fica vivo atrás enquanto o novo abre; senão fecha já.
            if (!fechandoApp && janelaCheia() && !bloqueado) appAtras = app;
            else app.fechou();
        }
        app = a;
        fechandoApp = false;
        abrindoDoBloqueio = false;
        // Cloned so a caller reusing its array can't move the origin.
        this.origem = r.clone();
        if (!voltando) {
            // A janela nasce no rect de origem.
            janX.ir(r[0] + r[2] / 2.0F);
            janY.ir(r[1] + r[3] / 2.0F);
            janW.ir(r[2]);
            janH.ir(r[3]);
            a.abriu();
        }
        janelaPara(w / 2.0F, h / 2.0F, w, h, 0.38F, 0.92F);
        // Runs now so jp and the rect match the new springs before the next input reads them.
        andarJanela();
    }

    /** Abre direto, mesmo do bloqueio: destrava e a janela cresce sobre a capa. */
    void abrirDireto(String id, int[] r, @Nullable java.util.function.Consumer<App> depois) {
        App a = app(id);
        if (a == null) return;
        boolean doBloqueio = bloqueado;
        if (bloqueado) {
            bloqueado = false;
            capa.ir(0);
        }
        abrirApp(a, r);
        if (doBloqueio) {
            // Set after abrirApp, which clears this flag.
            abrindoDoBloqueio = true; // a capa segue desenhada atrás da janela
        }
        if (depois != null) depois.accept(a);
    }

    /** Troca pra outro app, nascendo do ícone dele (ou do centro da tela). */
    public void trocarPara(String id, @Nullable java.util.function.Consumer<App> depois) {
        int[] r = icone(id);
        // Without an icon, the window grows from a 24x24 square at the screen center.
        trocarPara(id, r != null ? r : new int[]{w / 2 - 12, h / 2 - 12, 24, 24}, depois);
    }

    /** Troca pra um app nascendo de um rect dado, não de um ícone da grade. */
    public void trocarPara(String id, int[] de, @Nullable java.util.function.Consumer<App> depois) {
        App a = app(id);
        if (a == null) return;
        abrirApp(a, de);
        if (depois != null) depois.accept(a);
    }

    /** Arquivos soltos na tela vão pro app aberto. */
    public void arquivos(java.util.List<Path> paths) {
        if (!bloqueado && app != null && !fechandoApp) {
            app.arquivos(paths);
        }
    }

    /** Fecha o app animando a janela de volta pro ícone (ou pro rect de origem). */
    public void fecharApp() {
        if (app != null && !fechandoApp) {
            int[] r = icone(app.id());
            // Shrinks back to the app's icon when it has one. Otherwise it returns to the rect it
            // grew from, such as the PiP or the island.
            if (r != null) origem = r;
            fechandoApp = true;
            abrindoDoBloqueio = false;
            soltarAppAtras(); // o de trás fecha também
            janelaPara(origem[0] + origem[2] / 2.0F, origem[1] + origem[3] / 2.0F,
                    origem[2], origem[3], 0.4F, 0.84F);
        }
    }

    /** Clique de toque, baixinho; desligável nas preferências. */
    public void clique() {
        if (!Preferencias.somToque) return;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(SoundEvents.f_12490_.m_203334_(), 1.7F, 0.12F));
    }

    /** Mostra a régua de volume do lado. */
    public void avisoVolume(float antes, float nivel, int sentido) {
        mexeu();
        volumeLado.mostrar(antes, nivel, sentido);
    }

    // ======================================================================
    //  Ilha dinâmica
    // ======================================================================

    /** Aviso simples: só texto. */
    public void aviso(String texto) {
        mostrar(new Ilha(null, 0xFFFFFFFF, texto, null, 0, false, false, 2800));
    }

    /** Check/X: ícone e um símbolo no lugar do valor. */
    public void aviso(Glifo icone, int cor, Glifo fim, int corFim) {
        mostrar(new Ilha(icone, cor, null, fim, corFim, false, false, 1700));
    }

    /** Ícone na cor + texto. */
    public void aviso(Glifo icone, int cor, String valor) {
        mostrar(new Ilha(icone, cor, valor, null, 0, false, false, 2200));
    }

    /** Erro: X vermelho e o texto. */
    public void avisoErro(String texto) {
        mostrar(new Ilha(Glifo.FECHAR, ILHA_VERMELHO, texto, null, 0, false, false, 3200));
    }

    /** Alarme: ícone balançando e a hora na cor do alarme. */
    public void alarme(Glifo icone, int cor, String hora) {
        mostrar(new Ilha(icone, cor, hora, null, 0, true, false, 5000));
    }

    private void mostrar(Ilha a) {
        ilhaAviso = a;
        ilhaEm = Util.m_137550_();
    }

    /** Atividade contínua da ilha: música tocando no modo bolso. */
    @Nullable
    private Ilha atividade() {
        PhoneRuntime pr = PhoneRuntime.get();
        // Music only takes the island in pocket mode, while playing, unlocked and with a valid
        // item.
        if (bloqueado || !pr.pocket() || !pr.playing() || itemDoCelular(pr) == null) {
            return null;
        }
        // Com o app Música aberto a ilha repetiria o player.
        if (app != null && !fechandoApp && app.id().equals("musica")) {
            return null;
        }
        return MUSICA_TOCANDO;
    }

    /**
     * Only ilhaAviso entries are timed out, so this one lasts for as long as atividade returns it.
     */
    private static final Ilha MUSICA_TOCANDO =
            new Ilha(Glifo.MUSICA, ILHA_ROSA, null, null, ILHA_VERDE, false, true, Long.MAX_VALUE);

    private boolean expandida(Tela t, Ilha c, int larg) {
        if (c.musica()) {
            return false; // música fica compacta ao redor do furo
        }
        if (c.valor() != null) {
            // Expands when there is no icon, when the text is wider than 44 px (96 on tablet) at
            // 2/3 scale, or when the screen is under 120 px wide.
            boolean quebra = c.icone() == null
                    || t.largura(c.valor(), 2 / 3f) > (tablet ? 96 : 44);
            return quebra || larg < 120;
        }
        return false; // desenho no lugar do valor: cabe no lado
    }

    /** Largura de cada lado do furo, em px pequenos. */
    private float lado(Tela t, Ilha c) {
        float fim = c.musica() ? 9
                : c.fim() != null ? 9 : c.valor() == null ? 0 : t.largura(c.valor(), 2 / 3f);
        // At least 9 px a side, the size of a glyph.
        return Math.max(9, fim);
    }

    /** Ilha no topo: tamanho em molas e troca de conteúdo com fade. */
    private void ilha(Tela t, int larg, boolean comFuro) {
        long agora = Util.m_137550_();
        Ilha a = ilhaAviso;
        if (a != null && agora - ilhaEm > a.dura()) {
            a = null;
            ilhaAviso = null;
        }
        Ilha c = a != null ? a : atividade();
        // Um slot só: aviso cobre a música, que volta depois.
        if (c != ilhaConteudo) {
            ilhaAntes = ilhaConteudo;
            expandidaAntes = ilhaConteudo != null && expandida(t, ilhaConteudo, larg);
            ilhaConteudo = c;
            conteudoEm = agora;
        }
        float k = 2 / 3f;
        float furoW = comFuro ? 6 : 0;
        boolean exp = c != null && expandida(t, c, larg);
        List<String> linhas = List.of();
        float alvoW = 6, alvoH = 6;
        if (c != null && exp) {
            // Text room is the screen minus 16 px, capped at 230 on tablet, minus 34 for an icon
            // or 20 without one.
            float textoMax = Math.min(larg - 16, tablet ? 230 : larg - 16)
                    - (c.icone() == null ? 20 : 34);
            linhas = t.quebrar(c.valor(), textoMax, k, 2);
            float tw = 0;
            for (String l : linhas) {
                tw = Math.max(tw, t.largura(l, k));
            }
            // Width stays between 74 px and the screen minus 12 px.
            alvoW = Math.min(larg - 12, Math.max(74, tw + (c.icone() == null ? 22 : 36)));
            alvoH = linhas.size() > 1 ? 30 : 23;
        } else if (c != null) {
            // Compacta ao redor do furo: os dois lados com a mesma largura.
            alvoW = 2 * lado(t, c) + furoW + (comFuro ? 14 : 12) + 8;
            alvoH = 10;
        }
        ilhaW.alvo(alvoW);
        ilhaH.alvo(alvoH);

        float iw = ilhaW.get();
        float ih = ilhaH.get();
        // With nothing to show, it settles back to a 6x6 dot and clears the rect, so taps no
        // longer hit it.
        if (c == null && iw < 6.3F && ih < 6.3F) {
            ilhaW.ir(6);
            ilhaH.ir(6);
            ilhaRect = null;
            ilhaAntes = null;
            return;
        }

        float x = larg / 2.0F - iw / 2;
        // Com furo, centrada na altura da câmera.
        float y = comFuro ? 6 - Math.min(ih, 10) / 2 : 3;
        int xi = Math.round(x), yi = Math.round(y);
        int wi = Math.max(1, Math.round(iw)), hi = Math.max(1, Math.round(ih));
        // The radius is half the height, capped at 11, so short islands are pills.
        t.arred(xi, yi, wi, hi, Math.min(hi / 2, 11), 0xFF000000);
        ilhaRect = new int[]{xi, yi, wi, hi};

        // Conteúdo cross-fade: o de trás desvanece enquanto o novo entra.
        // A troca de tamanho fica com as molas.
        t.recortar(xi, yi, wi, hi);
        // The old content fades out over 110 ms. The new one waits 80 ms, then eases in over 170
        // ms.
        float xa = net.minecraft.util.Mth.m_14036_((agora - conteudoEm) / 110.0F, 0, 1);
        if (ilhaAntes != null && xa < 1) {
            conteudo(t, ilhaAntes, expandidaAntes, x, y, iw, ih, comFuro, 1 - xa, 1);
        }
        if (c != null) {
            float e = suave(net.minecraft.util.Mth.m_14036_(
                    (agora - conteudoEm - 80) / 170.0F, 0, 1));
            // An aviso also fades out over its last 130 ms.
            if (a != null && agora - ilhaEm > a.dura() - 130) {
                e *= suave(net.minecraft.util.Mth.m_14036_((a.dura() - (agora - ilhaEm)) / 130.0F, 0, 1));
            }
            if (e > 0.01F) {
                // Icons scale from 0.82 up to 1 as they fade in.
                conteudo(t, c, exp, x, y, iw, ih, comFuro, e, 0.82F + 0.18F * e);
            }
        }
        t.soltar();
    }

    /** Desenha um conteúdo de ilha com {@code alfa} e a {@code escala} dos ícones. */
    private void conteudo(Tela t, Ilha c, boolean exp, float x, float y, float iw, float ih,
                          boolean comFuro, float alfa, float escala) {
        float k = 2 / 3f;
        int a8 = Math.round(net.minecraft.util.Mth.m_14036_(alfa, 0, 1) * 255);
        PoseStack ps = t.g().m_280168_();
        if (exp) {
            float topo = y + (comFuro ? 10 : 2);
            float meio = topo + (ih - (topo - y)) / 2;
            List<String> linhas = t.quebrar(c.valor(),
                    iw - (c.icone() == null ? 20 : 34), k, 2);
            float tx = x + (c.icone() == null ? 10 : 24);
            // Lines are 8 px apart and the block is centered on meio.
            float ty = meio - linhas.size() * 8 / 2.0F + 1.5F;
            if (c.icone() != null) {
                icone(t, c, x + 9, meio - 4.5F, a8, escala);
            }
            for (int i = 0; i < linhas.size(); i++) {
                t.texto(linhas.get(i), tx, ty + i * 8, (a8 << 24) | 0xFFFFFF, k);
            }
        } else {
            float meio = y + ih / 2;
            float pad = comFuro ? 7 : 6;
            if (c.musica()) {
                MediaItem it = itemDoCelular(PhoneRuntime.get());
                if (it != null) {
                    int cx = Math.round(x + pad), cy = Math.round(meio - 4.5F);
                    // Capinha da música, com os cantos arredondados.
                    capas.desenhar(t, Capas.de(it), cx, cy, 9, 9, 0xFF3C2878, Glifo.MUSICA);
                    t.cantos(cx, cy, 9, 9, 2, 0xFF000000);
                    if (a8 < 250) {
                        // A black square at alpha 255 - a8 fades the cover together with the rest.
                        t.ret(cx, cy, 9, 9, ((255 - a8) << 24));
                    }
                }
                barrinhas(t, x + iw - pad - 9, meio - 4.5F, a8);
            } else {
                if (c.icone() != null) {
                    icone(t, c, x + pad, meio - 4.5F, a8, escala);
                }
                if (c.fim() != null) {
                    // Símbolo final (check, X) escalado junto com o ícone.
                    float fx = x + iw - pad - 9, fy = meio - 4.5F;
                    ps.m_85836_();
                    ps.m_252880_(fx + 4.5F, fy + 4.5F, 0);
                    ps.m_85841_(escala, escala, 1);
                    c.fim().desenhar(t, -4.5F, -4.5F, (a8 << 24) | (c.corFim() & 0xFFFFFF));
                    ps.m_85849_();
                } else if (c.valor() != null) {
                    float vw = t.largura(c.valor(), k);
                    t.texto(c.valor(), x + iw - pad - vw, meio - 5 / 2.0f, (a8 << 24)
                            | ((c.alarme() ? c.cor() : 0xFFFFFF) & 0xFFFFFF), k);
                }
            }
        }
    }

    /** Ícone da ilha, escalado em torno do centro. */
    private void icone(Tela t, Ilha c, float x, float y, int a8, float escala) {
        PoseStack ps = t.g().m_280168_();
        ps.m_85836_();
        ps.m_252880_(x + 4.5F, y + 4.5F, 0);
        ps.m_85841_(escala, escala, 1);
        if (c.alarme()) {
            // Alarme: chacoalha no começo de cada ciclo de 1,2 s
            long d = Util.m_137550_() - ilhaEm;
            // On each 1200 ms cycle the icon shakes for the first 55% (660 ms). The shake is up to
            // 22° and shrinks to 0 by the end of that stretch.
            float fase = (d % 1200) / 1200f;
            if (fase < 0.55F) {
                ps.m_252781_(Axis.f_252403_.m_252977_(
                        (float) Math.sin(fase * 40) * 22 * (1 - fase / 0.55F)));
            }
        }
        c.icone().desenhar(t, -4.5F, -4.5F, (a8 << 24) | (c.cor() & 0xFFFFFF));
        ps.m_85849_();
    }

    /** Barrinhas do equalizer, no pulso próprio de cada uma — a música fica viva no furo. */
    private void barrinhas(Tela t, float x, float y, int a8) {
        long f = Util.m_137550_();
        int cor = (a8 << 24) | 0x30D158;
        for (int i = 0; i < 4; i++) {
            // Each bar swings between 2 and 8 px with its own period (110 + 37i ms divisor) and
            // phase, so the four never move in step.
            float hh = 2 + 6 * (0.5F + 0.5F * (float) Math.sin(f / (110.0 + i * 37) + i * 1.7));
            t.g().m_280509_(Math.round(x + i * 2.5F), Math.round(y + 9 - hh),
                    Math.round(x + i * 2.5F + 1.5F), Math.round(y + 9), cor);
        }
    }

    /** Tap na ilha da música = abre o player no app Música. */
    private boolean tocouIlha(int x, int y) {
        int[] r = ilhaRect;
        if (r != null && ilhaConteudo != null && ilhaConteudo.musica()) {
            int[] caixa = {r[0] - 3, r[1] - 3, r[2] + 6, r[3] + 6}; // slop generoso
            if (dentro(caixa, x, y)) {
                // The window grows from the island itself.
                abrirDireto("musica", r.clone(),
                        a -> { if (a instanceof Musica m) m.abrirTocando(); });
                clique();
                return true;
            }
        }
        return false;
    }

    /** Smoothstep. */
    private static float suave(float x) {
        x = Math.max(0, Math.min(1, x));
        // Examples: 0.5 gives 0.5, and 0.25 gives 0.15625. Input is clamped to [0, 1].
        return x * x * (3 - 2 * x);
    }

    private static final float AMP = 18; // altura do pulinho, em px

    /** Deslocamento Y do pulinho da capa: sobe e volta em 420 ms, amortecido. */
    private float pulinhoY() {
        long d = Util.m_137550_() - pulinho;
        if (d < 0 || d > 420) {
            return 0;
        }
        float x = d / 420.0F;
        // Negative is upward. It peaks before the middle and ends at 0 at 420 ms.
        return (float) -Math.sin(x * Math.PI) * AMP * (1 - x);
    }

    // ---------- Conteúdo ----------

    /**
     * Fundo atrás da janela que anima: a capa (abrindo do bloqueio), o app anterior, ou a
     * tela inicial com zoom conforme {@code z}; escurece junto.
     */
    private void fundo(Tela t, int mx, int my, float z) {
        PoseStack ps = t.g().m_280168_();
        if (abrindoDoBloqueio) {
            bloqueio(t);
        } else if (appAtras != null && !fechandoApp) {
            // App anterior segue desenhado atrás do novo.
            t.ret(0, 0, w, h, appAtras.fundo());
            appAtras.desenhar(t, 0, TOPO, w, h - TOPO - BASE, -1, -1, 0);
        } else {
            ps.m_85836_();
            // The wallpaper zooms up to 3.5% about the center. The icons zoom up to 11% about the
            // window's origin.
            escala(ps, w / 2.0F, h / 2.0F, 1 + 0.035F * z);
            papel(t);
            ps.m_85849_();
            // Os ícones aproximam a partir da origem da janela.
            float ax = app != null ? origem[0] + origem[2] / 2.0F : w / 2.0F;
            float ay = app != null ? origem[1] + origem[3] / 2.0F : h / 2.0F;
            ps.m_85836_();
            escala(ps, ax, ay, 1 + 0.11F * z);
            // Hover is off while zoomed, so the icons don't react under a moving window.
            inicio(t, z > 0.01F ? -1 : mx, z > 0.01F ? -1 : my);
            ps.m_85849_();
        }
        if (z > 0.002F) {
            // Dims up to 34% black as the window grows.
            t.ret(0, 0, w, h, Math.round(0.34F * Math.min(1, z) * 255) << 24);
        }
    }

    /** Escala em torno de (cx, cy). */
    private static void escala(PoseStack ps, float cx, float cy, float s) {
        // Translate, scale, translate back, so the scale happens about (cx, cy).
        ps.m_252880_(cx, cy, 0);
        ps.m_85841_(s, s, 1);
        ps.m_252880_(-cx, -cy, 0);
    }

    /** Janela animando: fundo do app, o app desenhado numa camada e o ícone sumindo. */
    private void janela(Tela t, float pt) {
        float p = jp;
        int wx = Math.round(jx), wy = Math.round(jy), ww = Math.round(jw), wh = Math.round(jh);
        // Raio grande na janela pequena, zero na tela cheia; nunca vira pílula.
        int r = Math.round(Math.min(Math.min(9.0F, 60.0F * (1 - p)), jw / 4.8F));
        boolean icone = doIcone();
        // Saindo do ícone: fundo entra logo, app em seguida, ícone some.
        float aFundo = icone ? net.minecraft.util.Mth.m_14036_(p / 0.12F, 0, 1) : 1;
        float aApp = icone ? net.minecraft.util.Mth.m_14036_((p - 0.04F) / 0.30F, 0, 1)
                : net.minecraft.util.Mth.m_14036_(0.30F + p * 3.0F, 0, 1);
        float aIcone = icone ? net.minecraft.util.Mth.m_14036_(1 - p / 0.32F, 0, 1) : 0;

        if (aFundo > 0.003F) {
            t.arred(wx, wy, ww, wh, r, ((int) (aFundo * 255) << 24) | (app.fundo() & 0xFFFFFF));
        }
        if (aApp > 0.003F) {
            // O app desenha no tamanho real numa camada, composta depois no rect da janela.
            t.camada(0);
            t.ret(0, 0, w, h, app.fundo());
            app.desenhar(t, 0, TOPO, w, h - TOPO - BASE, -1, -1, pt);
            t.fimCamada();
            // Mantém o aspecto da tela, centrado na janela.
            float s = jw / w;
            float ch = h * s;
            t.comporCamada(0, jx, jy + jh / 2.0F - ch / 2.0F, jw, ch, wx, wy, ww, wh, r, aApp);
        }
        if (aIcone > 0.003F) {
            // Ícone quadrado centrado na janela.
            float is = Math.min(jw, jh);
            t.imgAlfa(app.icone(), jx + jw / 2.0F - is / 2.0F, jy + jh / 2.0F - is / 2.0F, is, is,
                    24, 24, aIcone);
        }
    }

    // ---------- Mini-janela (PiP) ----------

    private boolean pipQuer() {
        PhoneRuntime pr = PhoneRuntime.get();
        // Hidden for the program whose PiP was closed; a new serial brings it back.
        if (!pr.program().hasMedia() || pr.pocket() || pipFechado == pr.program().serial()) {
            return false;
        }
        App a = app != null && !fechandoApp ? app : null;
        // Not shown over PeraTube, aim apps or full-screen apps.
        return a == null || (!a.id().equals("peratube") && !a.mira() && !a.telaCheia());
    }

    /** Canto 0=cima esq, 1=cima dir, 2=baixo esq, 3=baixo dir — longe das barras e da doca. */
    private float[] pipCantoXY(int canto, int pw, int ph) {
        // 6 px from the sides. The bottom corners sit above the dock.
        float x = canto % 2 == 0 ? 6 : w - 6 - pw;
        float y = canto < 2 ? TOPO + 6 : h - (tablet ? 52 : 58) - ph;
        return new float[]{x, y};
    }

    private void pip(Tela t, int mx, int my) {
        if (!pipQuer()) {
            pipRect = null;
            pipVisivel = false;
            return;
        }
        PhoneRuntime pr = PhoneRuntime.get();
        PhoneRuntime.setWatching(true);
        int pw = tablet ? 110 : 84;
        // Keeps a 16:9 shape. 84 px gives 47 (47.25 rounded) and 110 gives 62 (61.875 rounded).
        int ph = Math.round(pw * 9 / 16.0F);
        float[] alvo = pipCantoXY(pipCanto, pw, ph);
        if (!pipVisivel) {
            pipMX.ir(alvo[0]);
            pipMY.ir(alvo[1]);
            pipVisivel = true;
            pipApareceu = Util.m_137550_();
        } else if (!pipArrastando && (pipMX.alvo() != alvo[0] || pipMY.alvo() != alvo[1])) {
            pipMX.alvo(alvo[0]);
            pipMY.alvo(alvo[1]);
        }
        int x = Math.round(pipMX.get()), y = Math.round(pipMY.get());
        // Entrada com pulinho: escala nasce em 0.6 e passa um pouco de 1 antes de assentar.
        float e = net.minecraft.util.Mth.m_14036_((Util.m_137550_() - pipApareceu) / 320.0F, 0, 1);
        // voltaComPulo(0) is 0 and voltaComPulo(1) is 1, with overshoot between. Example: e = 0.8
        // gives about 1.046, so s ≈ 1.019.
        float s = e >= 1 ? 1 : 0.6F + 0.4F * voltaComPulo(e);

        PoseStack ps = t.g().m_280168_();
        ps.m_85836_();
        if (s != 1) {
            escala(ps, x + pw / 2.0F, y + ph / 2.0F, s);
        }
        // Sombra e borda escura.
        t.arred(x - 2, y - 1, pw + 4, ph + 4, 6, 0x40000000);
        t.arred(x - 2, y - 2, pw + 4, ph + 4, 6, 0xFF0A0A0C);
        t.ret(x, y, pw, ph, 0xFF000000);
        ScreenRuntime.Content c = pr.content();
        MediaItem it = itemDoCelular(pr);
        if (c != null && c.width() > 0 && c.height() > 0) {
            float ma = (float) c.width() / c.height();
            float fw = pw, fh = ph;
            // Fits the video inside 16:9. A wider video loses height, a narrower one loses width.
            if (ma > (float) pw / ph) {
                fh = pw / ma;
            } else {
                fw = ph * ma;
            }
            t.imgParte(c.texture(), x + (pw - fw) / 2.0F, y + (ph - fh) / 2.0F, fw, fh,
                    0, 0, c.width(), c.height(), c.width(), c.height());
        } else if (it != null) {
            capas.desenhar(t, Capas.de(it), x, y, pw, ph, 0xFF15171C, Glifo.PLAY);
        }
        long agora = Util.m_137550_();
        // Controls show for 3 s after a tap, and always while paused.
        if (agora < pipControlesAte || !pr.playing()) {
            t.ret(x, y, pw, ph, 0x66000000);
            Glifo.FECHAR.desenhar(t, x + 4, y + 4, BRANCO);
            Glifo.TELA_CHEIA.desenhar(t, x + pw - 13, y + 4, BRANCO);
            (pr.playing() ? Glifo.PAUSA : Glifo.PLAY)
                    .desenhar(t, x + pw / 2.0F - 9, y + ph / 2.0F - 9, 2.0F, BRANCO);
        }
        long dur = pr.durationMs();
        // Position is clamped at 0 and the bar is capped at full width.
        long pos = Math.max(0, pr.positionMs(ClientClock.serverNow()));
        if (dur > 0) {
            t.ret(x, y + ph - 1, Math.round(pw * Math.min(1, (float) pos / dur)), 1, 0xFFFF3340);
        }
        ps.m_85849_();
        pipRect = new int[]{x, y, pw, ph};
    }

    private static float voltaComPulo(float x) {
        float c1 = 1.7F, c3 = c1 + 1;
        float u = x - 1;
        return 1 + c3 * u * u * u + c1 * u * u;
    }

    private void tocouPip(int x, int y) {
        int[] r = pipRect;
        if (r == null) return;
        PhoneRuntime pr = PhoneRuntime.get();
        boolean botoes = Util.m_137550_() < pipControlesAte || !pr.playing();
        // While the controls are hidden, a tap only reveals them for 3 s.
        if (!botoes) {
            pipControlesAte = Util.m_137550_() + 3000;
            return;
        }
        int lx = x - r[0], ly = y - r[1];
        // The top-left 16 px pause and hide the PiP for this program. The top-right 16 px open
        // PeraTube from the PiP rect. Anywhere else toggles play and keeps the controls up another
        // 3 s.
        if (lx < 16 && ly < 16) {
            pr.control(ControlAction.PAUSE, 0);
            pipFechado = pr.program().serial();
        } else if (lx > r[2] - 16 && ly < 16) {
            App a = app("peratube");
            if (a != null) {
                abrirApp(a, r.clone());
                if (a instanceof PeraTube pt) {
                    pt.abrirAssistindo();
                }
            }
        } else {
            pr.control(ControlAction.TOGGLE, 0);
            pipControlesAte = Util.m_137550_() + 3000;
        }
        clique();
    }

    // ======================================================================
    //  Lock screen
    // ======================================================================

    /** Papel de parede: foto da galeria ou um dos papéis embutidos ("noite" por padrão). */
    private void papel(Tela t) {
        // Null means "noite". "foto:" names a gallery photo and falls back to "noite" when it
        // can't be drawn. Any name other than "aurora" or "grafite" also becomes "noite".
        String p = Preferencias.papel == null ? "noite" : Preferencias.papel;
        if (p.startsWith("foto:")) {
            if (Galeria.desenhar(t, p.substring(5), 1024, 0, 0, w, h)) {
                // Dims a photo wallpaper by about 20% black.
                t.ret(0, 0, w, h, 0x33000000);
                return;
            }
            p = "noite";
        }
        if (!p.equals("aurora") && !p.equals("grafite")) {
            p = "noite";
        }
        t.img(BrabeRix.id("textures/peraos/papel_" + p + "_" + (tablet ? "tablet" : "celular") + ".png"),
                0, 0, w, h, w, h);
    }

    /** Capa: cadeado, data, hora, tempo, player da mídia do celular e os dois atalhos. */
    private void bloqueio(Tela t) {
        papel(t);
        int y0 = tablet ? 16 : 22;
        t.img(BrabeRix.id("textures/peraos/cadeado.png"), (w - 10) / 2, y0, 10, 14, 5, 7);
        String data = t.cabe(Relogio.data(), w - 14, 1.0F);
        t.meio(data, y0 + 22, 0xE6FFFFFF, 1.0F, true);
        String hora = Relogio.hora();
        int k = 3;
        int hy = y0 + 33;
        t.relogio(hora, (w - Tela.larguraRelogio(hora, k)) / 2, hy, k, BRANCO);
        ClientLevel nivel = Minecraft.m_91087_().f_91073_;
        // Rain while the level is raining, otherwise moon or sun from Relogio.
        Glifo ceu = nivel != null && nivel.m_46471_() ? Glifo.CHUVA : Relogio.noite() ? Glifo.LUA : Glifo.SOL;
        String tempo = Relogio.tempo() + " \u00b7 " + Relogio.temperatura() + "\u00b0";
        float kt = 2 / 3f;
        float tw = t.largura(tempo, kt) + 12;
        int ty = hy + 16 * k + 7;
        ceu.desenhar(t, (w - tw) / 2.0F, ty - 2, 0xD9FFFFFF);
        t.texto(tempo, (w - tw) / 2.0F + 12, ty, 0xD9FFFFFF, kt);
        PhoneRuntime pr = PhoneRuntime.get();
        MediaItem it = itemDoCelular(pr);
        // In pocket mode there is no video, only the cover player.
        ScreenRuntime.Content video = it != null && !pr.pocket() ? pr.content() : null;
        if (it != null && !pr.pocket()) {
            PhoneRuntime.setWatching(true);
        }
        playBloqueio = null;
        int cy = ty + 14;
        if (video != null && video.width() > 0 && video.height() > 0) {
            // Player com o vídeo.
            int cw = tablet ? 132 : 126;
            int cx = (w - cw) / 2;
            int vh = Math.round((cw - 8) * 9 / 16.0F);
            t.arred(cx, cy, cw, vh + 26, 7, 0x8C140F28);
            t.ret(cx + 4, cy + 4, cw - 8, vh, 0xFF000000);
            float ma = (float) video.width() / video.height();
            float fw = cw - 8;
            float fh = vh;
            if (ma > fw / fh) {
                fh = fw / ma;
            } else {
                fw = fh * ma;
            }
            t.imgParte(video.texture(), cx + 4 + (cw - 8 - fw) / 2.0F, cy + 4 + (vh - fh) / 2.0F, fw, fh,
                    0, 0, video.width(), video.height(), video.width(), video.height());
            t.texto(t.cabe(titulo(it), cw - 24, 2 / 3f), cx + 6, cy + vh + 9, BRANCO, 2 / 3f);
            (pr.playing() ? Glifo.PAUSA : Glifo.PLAY).desenhar(t, cx + cw - 14, cy + vh + 7, BRANCO);
            // The hit rect for the play glyph, read by tocouBloqueio.
            playBloqueio = new int[]{cx + cw - 20, cy + vh + 2, 20, 22};
        } else if (it != null) {
            // Player só com a capa.
            int cw = tablet ? 180 : 126;
            int cx = (w - cw) / 2;
            t.arred(cx, cy, cw, 34, 6, 0x8C140F28);
            capas.desenhar(t, Capas.de(it), cx + 4, cy + 4, 26, 26, 0xFF3C2878, Glifo.MUSICA);
            t.texto(t.cabe(titulo(it), cw - 54, 2 / 3f), cx + 34, cy + 8, BRANCO, 2 / 3f);
            t.texto(t.cabe(Component.m_237115_("braberix.peraos.tocando_celular").getString(), cw - 54, 2 / 3f),
                    cx + 34, cy + 18, 0x99FFFFFF, 2 / 3f);
            (pr.playing() ? Glifo.PAUSA : Glifo.PLAY).desenhar(t, cx + cw - 14, cy + 12, BRANCO);
            playBloqueio = new int[]{cx + cw - 20, cy + 6, 20, 22};
        }
        for (int i = 0; i < 2; i++) {
            int[] r = botaoBloqueio(i == 1);
            boolean ap = gesto == Gesto.BLOQUEIO && !movido && dentro(comFolga(r), px0, py0);
            t.arred(r[0], r[1], r[2], r[3], 11, ap ? 0x99FFFFFF : 0x4D000000);
            (i == 1 ? Glifo.FOTO : Glifo.RELOGIO).desenhar(t, r[0] + 6.5F, r[1] + 6.5F, ap ? 0xFF15171C : BRANCO);
        }
        t.meio(Component.m_237115_("braberix.peraos.arraste").getString(), h - 22, 0xA6FFFFFF, 2 / 3f, false);
    }

    @Nullable
    ScreenBlockEntity pertoAgora() {
        return perto;
    }

    // ======================================================================
    //  Tela inicial
    // ======================================================================

    /** Item tocando no aparelho, se o programa aponta alguém da fila. */
    @Nullable
    static MediaItem itemDoCelular(PhoneRuntime pr) {
        MediaProgram p = pr.program();
        if (!p.hasMedia()) {
            return null;
        }
        int i = p.index();
        // The program's index is bounds-checked against the item list, so a stale index gives
        // null.
        return i >= 0 && i < pr.items().size() ? pr.items().get(i) : null;
    }

    static String titulo(MediaItem it) {
        if (!it.title().isEmpty()) {
            return it.title();
        }
        String k = YtDlp.knownTitle(it.url());
        // Falls back from the item title to YtDlp's known title, then to the URL.
        return k.isEmpty() ? it.url() : k;
    }

    private int[] widgetRelogio() {
        return tablet ? new int[]{12, TOPO + 6, 140, 76} : new int[]{8, TOPO + 6, w - 16, 62};
    }

    private int[] widgetPerto() {
        return tablet ? new int[]{12, TOPO + 90, 140, 46} : new int[]{8, TOPO + 128, w - 16, 46};
    }

    private int[] doca() {
        if (tablet) {
            int dw = 154;
            return new int[]{(w - dw) / 2, h - 46, dw, 34};
        }
        return new int[]{6, h - 50, w - 12, 34};
    }

    @Nullable
    private int[] icone(String id) {
        // Grade principal: linha única.
        int i = grade.indexOf(id);
        if (i >= 0) {
            if (tablet) {
                // À direita dos widgets, não sobre eles.
                float col = (w - 166 - 8) / 4.0F;
                // On tablet, four equal columns to the right of the 166 px widget column, with 8
                // px kept at the edge.
                return new int[]{Math.round(166 + col * i + (col - 24) / 2.0F), TOPO + 14, 24, 24};
            }
            float col = w / 4.0F;
            // On phone, four columns across the full width, each 24 px icon centered.
            return new int[]{Math.round(col * i + (col - 24) / 2.0F), TOPO + 84, 24, 24};
        }
        i = doca.indexOf(id);
        if (i >= 0) {
            int[] d = doca();
            if (tablet) {
                // Tablet dock icons sit 36 px apart from an 11 px inset.
                return new int[]{d[0] + 11 + i * 36, d[1] + 5, 24, 24};
            }
            float cd = d[2] / 4.0F;
            return new int[]{Math.round(d[0] + cd * i + (cd - 24) / 2.0F), d[1] + 5, 24, 24};
        }
        return null;
    }

    private void inicio(Tela t, int mx, int my) {
        // Widget do relógio.
        int[] r = widgetRelogio();
        t.arred(r[0], r[1], r[2], r[3], 7, 0x21FFFFFF);
        t.ret(r[0] + 6, r[1], r[2] - 12, 1, 0x1FFFFFFF); // brilho no topo
        t.relogio(Relogio.hora(), r[0] + 9, r[1] + 9, 1, BRANCO);
        t.texto(t.cabe(Relogio.dataCurta(), r[2] - 18, 1.0F), r[0] + 9, r[1] + 32, BRANCO, 1.0F);
        t.texto(Relogio.tempo() + " \u00b7 " + Relogio.temperatura() + "\u00b0",
                r[0] + 9, r[1] + 44, 0xB3FFFFFF, 2 / 3f);
        Glifo ceu = Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_46471_()
                ? Glifo.CHUVA : Relogio.noite() ? Glifo.LUA : Glifo.SOL;
        ceu.desenhar(t, r[0] + r[2] - 9 - 18, r[1] + 9, 2.0F,
                ceu == Glifo.SOL ? 0xFFFFD25A : 0xE6FFFFFF);

        // Widget do aparelho por perto.
        int[] p = widgetPerto();
        t.arred(p[0], p[1], p[2], p[3], 7, 0x21FFFFFF);
        t.texto(Component.m_237115_("braberix.peraos.perto").getString(),
                p[0] + 8, p[1] + 6, 0xA6FFFFFF, 2 / 3f);
        ScreenBlockEntity be = perto;
        if (be == null) {
            t.texto(t.cabe(Component.m_237115_("braberix.phone.none").getString(), p[2] - 16, 2 / 3f),
                    p[0] + 8, p[1] + 24, 0xCCFFFFFF, 2 / 3f);
        } else {
            // Card do aparelho: ícone, nome, status e play.
            t.arred(p[0] + 8, p[1] + 16, 22, 22, 5, Aparelhos.cor(be.type()));
            Aparelhos.glifo(be.type()).desenhar(t, p[0] + 8 + 6.6666665F, p[1] + 16 + 6.6666665F, BRANCO);
            int tx = p[0] + 36;
            int tw = p[2] - 36 - 26;
            t.texto(t.cabe(be.displayName().getString(), tw, 1.0F), tx, p[1] + 17, BRANCO, 1.0F);
            t.texto(t.cabe(Aparelhos.status(be), tw, 2 / 3f), tx, p[1] + 28, 0xA6FFFFFF, 2 / 3f);
            int bx = p[0] + p[2] - 22, by = p[1] + 19;
            t.arred(bx, by, 16, 16, 8, 0xF2FFFFFF);
            (Aparelhos.tocando(be) ? Glifo.PAUSA : Glifo.PLAY)
                    .desenhar(t, bx + 3.3333333F, by + 3.3333333F, 0xFF15171C);
        }

        // Janela do app ainda no próprio ícone: o ícone não é desenhado por baixo dela.
        String naJanela = app != null && !janelaCheia()
                && Arrays.equals(icone(app.id()), origem) ? app.id() : null;
        for (String id : grade) {
            desenharIcone(t, id, true, id.equals(naJanela));
        }
        int[] d = doca();
        t.arred(d[0], d[1], d[2], d[3], 9, 0x29FFFFFF);
        for (String id : doca) {
            desenharIcone(t, id, false, id.equals(naJanela));
        }
    }

    private void desenharIcone(Tela t, String id, boolean nome, boolean escondido) {
        App a = app(id);
        int[] r = icone(id);
        if (a == null || r == null) {
            return;
        }
        if (!escondido) {
            boolean apertado = gesto == Gesto.INICIO && !movido && dentro(r, px0, py0);
            t.img(a.icone(), r[0], r[1], 24, 24, 24, 24);
            if (apertado) {
                t.arred(r[0], r[1], 24, 24, 6, 0x55000000);
            }
        }
        if (nome) {
            float k = 2 / 3f;
            String s = a.nome();
            // The label is centered on the icon's middle, 12 px in.
            t.texto(s, r[0] + 12 - t.largura(s, k) / 2.0F, r[1] + 27, BRANCO, k, true);
        }
    }

    private static boolean dentro(int[] r, int x, int y) {
        // Half-open: the left and top edges are inside, the right and bottom are not.
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    // ======================================================================
    //  Barra de status
    // ======================================================================

    private void barra(Tela t, boolean noBloqueio, boolean escura) {
        int cor = escura ? 0xFF15171C : BRANCO;
        float k = 2 / 3f;
        // The lock screen shows "Pera" where the clock sits.
        if (noBloqueio) {
            t.texto("Pera", 8, 3, escura ? cor : 0xD9FFFFFF, k);
        } else {
            t.texto(Relogio.hora(), 8, 3, cor, k);
        }
        t.imgCor(BrabeRix.id("textures/peraos/sinal.png"), w - 24, 3, 7, 5, 7, 5, cor);
        t.imgCor(BrabeRix.id("textures/peraos/bateria.png"), w - 15, 3, 10, 6, 10, 6, cor);
    }

    public static Supplier<PeraOS> para(boolean tablet) {
        // Returns the shared instance of the model, not a new one.
        return () -> de(tablet ? Tela.Modelo.TABLET : Tela.Modelo.CELULAR);
    }
}
