package dev.braberix.client.perapod;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.BrabeRix;
import dev.braberix.client.ClientClock;
import dev.braberix.client.ClientMp3s;
import dev.braberix.client.Mp3Keys;
import dev.braberix.client.media.MediaDevice;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Capas;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Midia;
import dev.braberix.client.peraos.Tela;
import dev.braberix.net.C2SMp3Control;
import dev.braberix.net.C2SMp3Mode;
import dev.braberix.net.CBNetwork;
import dev.braberix.portable.Mp3State;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** O sistema do PerA—POD: pilha de telas deslizando, navegação, apple-like. */
public final class PodOS {

    private static final PodOS INSTANCIA = new PodOS();

    public static PodOS get() {
        return INSTANCIA;
    }

    private PodOS() {
        for (Pagina p : Pagina.values()) {
            listas.put(p, new Lista());
        }
        pilha.push(Pagina.MENU);
    }

    public enum Pagina {
        MENU("braberix.perapod.titulo"),
        MUSICAS("braberix.perapod.musicas"),
        AJUSTES("braberix.perapod.ajustes"),
        TOCANDO("braberix.perapod.tocando_agora"),
        /// Raiz da aba que leva às três folhas (link/busca/arquivos) do PodAdicionar.
        ADICIONAR("braberix.perapod.adicionar"),
        LINK("braberix.perapod.add.link"),
        BUSCA("braberix.perapod.add.busca"),
        ARQUIVOS("braberix.perapod.add.arquivos");

        final String titulo;

        Pagina(String titulo) {
            this.titulo = titulo;
        }
    }

    // ── Itens ────────────────────────────────────────────────────────────────

    private enum Item {
        MUSICAS("braberix.perapod.musicas", true),
        EMBARALHAR("braberix.perapod.embaralhar", false),
        AJUSTES("braberix.perapod.ajustes", true),
        ADICIONAR("braberix.perapod.adicionar", true),
        TOCANDO("braberix.perapod.tocando", true);

        final String nome;
        final boolean seta;

        Item(String nome, boolean seta) {
            this.nome = nome;
            this.seta = seta;
        }
    }

    /** Volume não é ajuste da aba: é mudado pela roda dentro do player. */
    private enum Ajuste { ALEATORIO, REPETIR, SAIDA, ALCANCE, FONE }

    /// Ajustes mostrados na lista, na ordem do enum; FONE fica de fora.
    private static Ajuste[] ajustes() {
        // The settings list indexes into this filtered array, so its order is the enum order minus
        // FONE.
        return Arrays.stream(Ajuste.values())
                .filter(a -> a != Ajuste.FONE).toArray(Ajuste[]::new);
    }

    private static final String[] MODELOS_FONE = { "fone_grande", "fone_compacto", "fone_buds" };

    // ── Layout ───────────────────────────────────────────────────────────────

    static final class Lista {

        int sel; // item escolhido
        int topo; // primeira linha visível (inteira)
        float rol; // topo deslizante (em linhas): o que de fato é exibido
    }

    public static final int W = Tela.Modelo.POD.w;
    public static final int H = Tela.Modelo.POD.h;
    static final int TOPO = 12; // faixa do título
    static final int LINHA = 12; // altura de cada linha da lista
    static final int LINHAS = (H - TOPO) / LINHA;

    // ── Cores ────────────────────────────────────────────────────────────────
    static final int FUNDO = 0xFFFAFAFA;
    static final int TEXTO = 0xFF18181C;
    static final int CINZA = 0xFF5C5F67;
    static final int CLARO = 0xFF8E9199;
    private static final int TOPO_CIMA = 0xFFEEF0F4;
    private static final int TOPO_BAIXO = 0xFFBFC3CB;
    private static final int TOPO_LINHA = 0xFF9A9EA6;
    static final int AZUL_CIMA = 0xFF5D97EC;
    static final int AZUL_BAIXO = 0xFF235BC8;
    static final int AZUL = 0xFF3A6CDB;
    static final int TRILHO = 0xFFD3D6DD;
    static final int TRILHO_BORDA = 0xFFB2B6BE;
    static final int VERDE = 0xFF5FC757;
    /** Arte de capa padrão — faixa sem arte usa ela, nunca fica sem capa. */
    public static final ResourceLocation CAPA = BrabeRix.id("textures/perapod/capa.png");
    /// Lado da textura de capa padrão, em pixels.
    private static final int CAPA_LADO = 128;

    // ── Estado ───────────────────────────────────────────────────────────────

    private final Deque<Pagina> pilha = new ArrayDeque<>();
    private final Map<Pagina, Lista> listas = new EnumMap<>(Pagina.class);
    private final Capas capas = new Capas();
    private final Random sorteio = new Random();

    @Nullable
    private Pagina saindo;
    private int sentido; // +1 entrando à direita, -1 voltando
    /**
     * Starting far in the past keeps now - trocouEm from overflowing and makes the first slide
     * fraction already 1.
     */
    private long trocouEm = Long.MIN_VALUE / 2;
    private static final float DESLIZA = 0.17F; // s

    // Ajustes transitórios.
    private long volumeAte; // tocando-agora: roda mostra a barra de volume até aqui
    private boolean buscando; // tocando-agora: roda avança o tempo; "centro" confirma
    private long buscaMs; // posição alvo durante a busca
    private long buscaMexeuEm; // última girada — após um tempo, busca a posição e volta
    private String ultimaUrl = ""; // faixa nova → reinicia o letreiro
    private long letreiroDesde;
    private boolean soTocando; // aberto pela tecla do teclado: só a tela de reprodução
    /// Até este instante "Tocando agora" continua aberto mesmo sem música
    /// confirmada pelo servidor; passado o prazo, volta ao menu.
    private long esperaTocandoAte;

    /** Abas ADICIONAR/LINK/BUSCA/ARQUIVOS. */
    final PodAdicionar add = new PodAdicionar(this);

    @Nullable
    static Mp3State estado() {
        var v = ClientMp3s.mine();
        return v == null ? null : v.state();
    }

    @Nullable
    private static MediaProgram programa() {
        Mp3State st = estado();
        return st == null ? null : st.program;
    }

    private static boolean temMusica() {
        MediaProgram p = programa();
        return p != null && p.hasMedia();
    }

    /** Play/Pause do botão central reflete o reprodutor. */
    public static boolean tocando() {
        MediaProgram p = programa();
        return p != null && p.hasMedia() && p.clock().playing();
    }

    private static void mandar(ControlAction a, long valor) {
        // Controls are dropped when there is no state yet.
        if (estado() != null) CBNetwork.sendToServer(new C2SMp3Control(a, valor));
    }

    private static long duracao(MediaProgram p) {
        MediaDevice rt = MediaManager.myMp3(); // duração do reprodutor local, se conhecida
        long d = rt != null ? rt.durationMs() : 0L;
        // Prefers the duration reported by the local player when it is positive.
        return d > 0 ? d : p.effectiveDuration();
    }

    private static long posicao(MediaProgram p, long dur) {
        long pos = p.hasMedia() ? p.position(ClientClock.serverNow()) : 0L;
        // Clamps the position to [0, dur]. An unknown duration only floors it at 0.
        return dur > 0 ? Math.min(Math.max(pos, 0), dur) : Math.max(0, pos);
    }

    // ── Navegação ────────────────────────────────────────────────────────────

    public Pagina pagina() {
        return pilha.peek();
    }

    void entrar(Pagina p) {
        // Entering the page already shown is a no-op, which keeps duplicate entries off the stack.
        if (pagina() == p) return;
        saindo = pagina();
        sentido = 1;
        trocouEm = Util.m_137550_();
        pilha.push(p);
        if (p == Pagina.MUSICAS) { // abre na música que toca
            MediaProgram pr = programa();
            Lista l = listas.get(p);
            // The server index can be negative, so it is floored at 0. topo puts the selection
            // about half a screen down.
            l.sel = (pr != null && pr.hasMedia()) ? Math.max(0, pr.index()) : 0;
            l.topo = Math.max(0, l.sel - LINHAS / 2);
            l.rol = l.topo;
        }
        if (PodAdicionar.minha(p)) add.entrou(p);
    }

    private void voltar() {
        // The root page is never popped, so the stack always has a current page.
        if (pilha.size() <= 1) return;
        saindo = pilha.pop();
        sentido = -1;
        trocouEm = Util.m_137550_();
        if (PodAdicionar.minha(saindo)) add.saiu();
        Pagina p = pagina();
        if (p == Pagina.LINK || p == Pagina.BUSCA) add.voltouPara(p);
    }

    // ── Entrada ──────────────────────────────────────────────────────────────

    void trocarPara(Pagina p) {
        if (pagina() == p) return;
        // Replaces the top page instead of stacking on it, so going back skips the replaced page.
        saindo = pilha.pop();
        if (PodAdicionar.minha(saindo)) add.saiu();
        sentido = 1;
        trocouEm = Util.m_137550_();
        pilha.push(p);
        if (PodAdicionar.minha(p)) add.entrou(p);
    }

    /// Abre a tela de reprodução e dá ao servidor um prazo para confirmar a
    /// música antes que o tick volte ao menu.
    void mostrarTocando() {
        // Gives the server 2.5 s to report a track before tick and desenhar fall back to the menu.
        esperaTocandoAte = Util.m_137550_() + 2500;
        buscando = false;
        entrar(Pagina.TOCANDO);
    }

    int sel(Pagina p) {
        return listas.get(p).sel;
    }

    void sel(Pagina p, int i) {
        int n = quantos(p);
        // An empty list forces 0; otherwise the index is clamped to the last item.
        listas.get(p).sel = n <= 0 ? 0 : Mth.m_14045_(i, 0, n - 1);
    }

    /// O PodOS só quer o foco do teclado nas páginas de ADICIONAR.
    public boolean querFoco() {
        return !soTocando && PodAdicionar.minha(pagina());
    }

    /** Caixa de texto aberta. */
    public boolean digitando() { return !soTocando && add.digitando(pagina()); }

    /** Tecla do teclado físico dentro da caixa de texto. */
    public boolean tecla(int key, int mods) { return digitando() && add.tecla(pagina(), key, mods); }

    /** Caractere digitado pelo teclado físico. */
    public boolean caractere(char c) { return digitando() && add.caractere(pagina(), c); }

    /// Arquivos soltos na tela: leva até a lista ARQUIVOS da aba ADICIONAR
    /// e os entrega a ela.
    public void arquivos(List<Path> paths) {
        // Files dropped anywhere are routed to ARQUIVOS. An open LINK or BUSCA leaf is popped
        // first so ARQUIVOS sits directly above ADICIONAR.
        if (pagina() != Pagina.ARQUIVOS) {
            if (pagina() == Pagina.LINK || pagina() == Pagina.BUSCA) {
                add.saiu();
                pilha.pop();
            }
            // ADICIONAR is pushed without animation. Only the step into ARQUIVOS slides.
            if (pagina() != Pagina.ADICIONAR) pilha.push(Pagina.ADICIONAR);
            // Index 2 is the ARQUIVOS entry of the ADICIONAR list, the same mapping autotestPagina
            // uses.
            listas.get(Pagina.ADICIONAR).sel = 2;
            entrar(Pagina.ARQUIVOS);
        }
        add.arquivos(paths);
    }

    public void tickSempre() {
        add.tick();
    }

    /** Ergueu o POD: reabre no menu, ou em "Tocando agora" se há música. */
    public void levantou() {
        buscando = false;
        add.saiu();
        // Rebuilds the stack from scratch with MENU at the bottom. Clearing saindo skips the
        // slide.
        pilha.clear();
        pilha.push(Pagina.MENU); // menu sempre por baixo
        if (temMusica()) {
            pilha.push(Pagina.TOCANDO);
        }
        saindo = null;
    }

    /** Aberto pela tecla: a raiz é a tela de reprodução; a lateral vira volume e o centro não navega. */
    public void soTocando(boolean sim) {
        soTocando = sim;
    }

    // ── Itens do menu ────────────────────────────────────────────────────────

    private List<Item> itensMenu() {
        List<Item> l = new ArrayList<>(List.of(Item.MUSICAS, Item.EMBARALHAR, Item.AJUSTES, Item.ADICIONAR));
        if (temMusica()) l.add(Item.TOCANDO);
        return l;
    }

    private int quantos(Pagina p) {
        return switch (p) {
            case MENU -> itensMenu().size();
            case MUSICAS -> {
                MediaProgram pr = programa();
                yield pr == null ? 0 : pr.items().size();
            }
            case AJUSTES -> ajustes().length;
            case TOCANDO -> 0;
            case ADICIONAR, LINK, BUSCA, ARQUIVOS -> add.quantos(p);
        };
    }

    // ── Entradas: rodinha, mouse, botões ─────────────────────────────────────

    /** Roda: move a escolha; no tocando agora, avança o tempo na busca ou muda o volume. */
    public void girar(int n) {
        if (n == 0) return;
        // Unless in soTocando mode, the ADICIONAR pages get the wheel first and can consume it.
        if (!soTocando && add.girar(n)) return;
        Pagina p = soTocando ? Pagina.TOCANDO : pagina();
        if (p == Pagina.TOCANDO) {
            MediaProgram pr = programa();
            if (buscando && pr != null && pr.hasMedia()) { // passo ~1/60 da faixa, no mínimo 2s
                long dur = duracao(pr);
                long passo = Math.max(2000L, dur / 60L);
                // Each wheel notch moves the seek target by 1/60 of the track, but at least 2 s.
                // For a 180000 ms track that is 3000 ms per notch. The target is clamped to [0,
                // dur-500] so it never lands on the very end. An unknown duration (0) keeps it at
                // 0.
                buscaMs = Math.min(Math.max(buscaMs + n * passo, 0L), Math.max(0L, dur - 500L));
                buscaMexeuEm = Util.m_137550_();
                PodSom.tique();
                return;
            }
            int antes = Mp3Keys.volumeAgora();
            // Three volume points per notch. The bar stays visible for 1.6 s.
            if (Mp3Keys.mudarVolume(n * 3)) {
                volumeAte = Util.m_137550_() + 1600;
                // At the limit the value doesn't change, so no tick sound plays.
                if (Mp3Keys.volumeAgora() != antes) PodSom.tique(); // no teto a barra já aparece cheia
            }
            return;
        }
        Lista l = listas.get(p);
        int total = quantos(p);
        if (total <= 0) return;
        int novo = Mth.m_14045_(l.sel + n, 0, total - 1);
        if (novo != l.sel) {
            l.sel = novo;
            PodSom.tique();
        }
    }

    /** Rolagem do mouse: nas listas o sentido é invertido. */
    public int rolar(int n) {
        Pagina p = soTocando ? Pagina.TOCANDO : pagina();
        // Returns the step actually applied. Lists invert the sign; the player does not.
        int g = p == Pagina.TOCANDO ? n : -n;
        girar(g);
        return g;
    }

    /** Toque do mouse: escolhe a linha tocada ou busca na barra de tempo. */
    public void tocarTela(float x, float y) {
        Pagina p = soTocando ? Pagina.TOCANDO : pagina();
        if (p == Pagina.LINK || p == Pagina.BUSCA || p == Pagina.ARQUIVOS || (!soTocando && add.folhaAberta())) {
            add.tocar(p, x, y); return;
        }
        if (p == Pagina.TOCANDO) {
            MediaProgram pr = programa();
            // Accepts taps only in a band 4 px above and below the time bar. The x position maps
            // linearly over the bar geometry from the last frame; tapping the middle seeks to
            // dur/2.
            if (pr == null || !pr.hasMedia() || y < LINHA_TEMPO - 4 || y > LINHA_TEMPO + BARRA_ALT + 4) return;
            long dur = duracao(pr);
            if (dur <= 0) return;
            PodSom.clique();
            buscando = false;
            mandar(ControlAction.SEEK, (long) (dur * Mth.m_14036_((x - barraX0) / Math.max(1, barraX1 - barraX0), 0f, 1f)));
            return;
        }
        if (y < TOPO) return;
        // On MENU and ADICIONAR the right half is not list rows, so taps there are ignored.
        if ((p == Pagina.MENU || p == Pagina.ADICIONAR) && x > W / 2f) return; // a metade direita não é lista
        Lista l = listas.get(p);
        // Uses the drawn scroll offset rol, not topo, so a tap during the slide hits the row
        // actually under the pointer. With rol=2.5 and a tap 6 px below TOPO, floor(2.5+0.5)
        // selects row 3.
        int i = (int) Math.floor(l.rol + (y - TOPO) / LINHA); // usa a posição desenhada, mesmo deslizando
        if (i >= 0 && i < quantos(p)) {
            l.sel = i;
            centro();
        }
    }

    /** Muda o volume e mostra a barra por um instante. */
    public void girarVolume(int delta) {
        if (Mp3Keys.mudarVolume(delta)) { volumeAte = Util.m_137550_() + 1600; PodSom.tique(); }
    }

    /// Botão central: abre a opção em foco.
    public void centro() {
        PodSom.clique();
        if (!soTocando && add.folhaAberta()) { add.centroFolha(); return; }
        Pagina p = soTocando ? Pagina.TOCANDO : pagina();
        switch (p) {
            case MENU -> escolherMenu();
            case MUSICAS -> {
                MediaProgram pr = programa();
                if (pr == null || pr.items().isEmpty()) return;
                mandar(ControlAction.JUMP, listas.get(p).sel);
                entrar(Pagina.TOCANDO);
            }
            case AJUSTES -> mudarAjuste(ajustes()[Mth.m_14045_(listas.get(p).sel, 0, ajustes().length - 1)]);
            case TOCANDO -> { // o primeiro centro inicia a busca; o segundo confirma
                MediaProgram pr = programa();
                if (pr == null || !pr.hasMedia()) return;
                if (!buscando) {
                    buscando = true;
                    buscaMs = posicao(pr, duracao(pr));
                    buscaMexeuEm = Util.m_137550_();
                } else {
                    confirmarBusca();
                }
            }
            case ADICIONAR, LINK, BUSCA, ARQUIVOS -> add.centro(p, listas.get(p).sel);
        }
    }

    /** Abre o item escolhido do menu principal. */
    private void escolherMenu() {
        List<Item> itens = itensMenu();
        // The menu length depends on whether there is music, so a stale sel is clamped before it
        // is used.
        Item it = itens.get(Mth.m_14045_(listas.get(Pagina.MENU).sel, 0, itens.size() - 1));
        switch (it) {
            case MUSICAS -> entrar(Pagina.MUSICAS);
            case AJUSTES -> entrar(Pagina.AJUSTES);
            case TOCANDO -> entrar(Pagina.TOCANDO);
            case ADICIONAR -> entrar(Pagina.ADICIONAR);
            case EMBARALHAR -> { // aleatório + pula pra uma faixa que não é a atual
                MediaProgram pr = programa();
                if (pr == null || pr.items().isEmpty()) { entrar(Pagina.MUSICAS); return; }
                // SHUFFLE toggles, so it is sent only when shuffle is off. PLAY is likewise sent
                // only when not playing.
                if (!pr.shuffle()) mandar(ControlAction.SHUFFLE, 0);
                int n = pr.items().size();
                // Picks any track except the current one: the offset 1..n-1 is added to the
                // current index, then wrapped. With n=5 and index 2, offsets 1..4 give 3, 4, 0 and
                // 1, never 2. A single-track list always jumps to 0.
                int i = n <= 1 ? 0 : (pr.index() + 1 + sorteio.nextInt(n - 1)) % n; // nunca a atual
                mandar(ControlAction.JUMP, i);
                if (!tocando()) mandar(ControlAction.PLAY, 0);
                entrar(Pagina.TOCANDO);
            }
        }
    }

    private void mudarAjuste(Ajuste a) {
        Mp3State st = estado();
        if (st == null) return;
        switch (a) {
            case ALEATORIO -> mandar(ControlAction.SHUFFLE, 0);
            case REPETIR -> mandar(ControlAction.REPEAT, 0);
            case SAIDA -> CBNetwork.sendToServer(new C2SMp3Mode(!st.speaker, st.range));
            case ALCANCE -> {
                // Range steps by 4 up to 32 and then wraps back to 4. For example, 28 goes to 32
                // and 32 goes to 4.
                int r = st.range + 4 > 32 ? 4 : st.range + 4;
                CBNetwork.sendToServer(new C2SMp3Mode(st.speaker, r));
            }
            // The headphone model cycles 0, 1, 2, which matches the three entries of MODELOS_FONE.
            case FONE -> CBNetwork.sendToServer(new C2SMp3Mode(st.speaker, st.range, (st.fone + 1) % MODELOS_FONE.length));
        }
    }

    private void confirmarBusca() {
        if (!buscando) return;
        buscando = false;
        mandar(ControlAction.SEEK, buscaMs);
    }

    /** Menu volta. Com a caixa de texto aberta, o menu fecha só o teclado. */
    public void menu() {
        PodSom.clique();
        // While seeking, the menu button confirms the position and does not navigate.
        if (buscando) { confirmarBusca(); return; } // volta confirma a posição, não navega
        if (!soTocando && add.menu()) return;
        if (!soTocando) voltar();
    }

    public void proxima() {
        PodSom.clique();
        buscando = false;
        mandar(ControlAction.NEXT, 0);
    }

    public void anterior() {
        PodSom.clique();
        buscando = false;
        mandar(ControlAction.PREV, 0);
    }

    public void tocarPausar() {
        PodSom.clique();
        mandar(ControlAction.TOGGLE, 0);
    }

    /** Pula 4 s no sentido dado. */
    public void avancar(int dir) {
        mandar(ControlAction.SKIP, dir * 4000L);
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    public void tick() {
        capas.tick();
        // Once the wheel has been still for 1.8 s, the seek target is sent.
        if (buscando && Util.m_137550_() - buscaMexeuEm > 1800) confirmarBusca(); // roda ociosa confirma a posição
        // Goes back only once the state is known, there is no media and the grace period has
        // passed.
        if (pagina() == Pagina.TOCANDO && !temMusica() && estado() != null
                && Util.m_137550_() > esperaTocandoAte) voltar(); // parou de vez: volta ao menu
        for (Pagina p : Pagina.values()) {
            Lista l = listas.get(p);
            int n = quantos(p);
            // Lists can shrink between frames, for example when the TOCANDO item disappears. An
            // empty list leaves sel untouched.
            if (n > 0 && l.sel >= n) l.sel = n - 1;
        }
    }

    // ── Desenho ──────────────────────────────────────────────────────────────

    public void desenhar(Tela t) {
        t.ret(0, 0, W, H, FUNDO);
        Mp3State st = estado();
        if (st == null) { // POD recém-ligado: aguarda o servidor
            barraDeCima(t, Component.m_237115_("braberix.perapod.titulo").getString(), null);
            t.meio(Component.m_237115_("braberix.perapod.ligando").getString(), H / 2f - 2, CLARO, 1f, false);
            return;
        }
        Pagina atual = soTocando ? Pagina.TOCANDO : pagina();
        /// Sem música, a reprodução só fica visível durante o prazo de espera;
        /// depois disso o menu é desenhado no lugar.
        if (atual == Pagina.TOCANDO && !st.program.hasMedia() && (soTocando || Util.m_137550_() > esperaTocandoAte))
            atual = Pagina.MENU;
        barraDeCima(t, Component.m_237115_(atual.titulo).getString(), st);
        float k = soTocando || saindo == null ? 1f
                : Mth.m_14036_((Util.m_137550_() - trocouEm) / 1000f / DESLIZA, 0f, 1f);
        // Cubic ease-out: the slide moves fast at first and settles at the end. A linear k of 0.5
        // becomes 0.875.
        k = 1f - (1f - k) * (1f - k) * (1f - k); // ease-out cúbico
        // Clips below the title bar so sliding pages never draw over it.
        t.recortar(0, TOPO, W, H - TOPO);
        if (k < 1f && saindo != null) {
            // The leaving page moves away opposite to sentido while the current page comes in from
            // the other side. Both offsets add up to one screen width, W.
            pagina(t, saindo, st, -sentido * W * k);
            pagina(t, atual, st, sentido * W * (1f - k));
        } else {
            // Clearing saindo ends the animation, so later frames skip the slide math until the
            // next page change.
            saindo = null;
            pagina(t, atual, st, 0f);
        }
        t.soltar();
        if (!soTocando) add.porCima(t);
    }

    private void pagina(Tela t, Pagina p, Mp3State st, float ox) {
        PoseStack ps = t.g().m_280168_();
        ps.m_85836_();
        ps.m_252880_(ox, 0, 0);
        switch (p) {
            case MENU -> menu(t, st);
            case MUSICAS -> musicas(t, st);
            case AJUSTES -> ajustes(t, st);
            case TOCANDO -> tocandoAgora(t, st);
            case ADICIONAR -> add.desenharMenu(t);
            case LINK, BUSCA, ARQUIVOS -> add.desenhar(t, p);
        }
        ps.m_85849_();
    }

    private void barraDeCima(Tela t, String titulo, @Nullable Mp3State st) {
        t.faixas(0, 0, W, TOPO, TOPO_CIMA, TOPO_BAIXO, 6);
        t.linhaH(0, TOPO - 1, W, TOPO_LINHA);
        // Bateria: contorno, polo e carga fixa.
        int bx = W - 17, bcor = CINZA;
        t.ret(bx, 3, 13, 1, bcor);
        t.ret(bx, 9, 13, 1, bcor);
        t.ret(bx, 3, 1, 7, bcor);
        t.ret(bx + 12, 3, 1, 7, bcor);
        t.ret(bx + 13, 5, 1, 3, bcor);
        t.faixas(bx + 1, 4, 11, 5, 0xFF8BE07F, 0xFF5FC757, 3);
        // Status icons are laid out leftward from the battery. The title gets whatever width
        // remains.
        int ate = bx - 2; // os ícones avançam da bateria para a esquerda
        if (st != null && st.program.hasMedia()) {
            ate -= 6;
            (st.program.clock().playing() ? Glifo.PLAY : Glifo.PAUSA).desenhar(t, ate, 3, 2f / 3f, AZUL);
        }
        if (st != null && st.speaker) {
            ate -= 8;
            Glifo.VOLUME.desenhar(t, ate, 3, 2f / 3f, CINZA);
        }
        negrito(t, t.cabe(titulo, ate - 9, 1f), 4, 2, TEXTO, 1f);
    }

    /** Negrito falso: desenha o texto duas vezes, deslocado um terço de pixel. */
    static void negrito(Tela t, String s, float x, float y, int cor, float k) {
        t.texto(s, x, y, cor, k);
        // Drawing the text twice, 1/3 px apart, thickens the strokes.
        t.texto(s, x + 0.33333334f, y, cor, k);
    }

    // ── Páginas ──────────────────────────────────────────────────────────────

    private void menu(Tela t, Mp3State st) {
        List<Item> itens = itensMenu();
        List<String> nomes = new ArrayList<>();
        List<Boolean> setas = new ArrayList<>();
        for (Item it : itens) {
            nomes.add(Component.m_237115_(it.nome).getString());
            setas.add(it.seta);
        }
        int meio = W / 2;
        // Lista à esquerda, capa da faixa atual à direita.
        lista(t, Pagina.MENU, nomes, null, setas, -1, 0, meio);
        MediaItem cur = st.program.hasMedia() ? st.program.currentItem() : null;
        capa(t, cur, meio, TOPO, W - meio, H - TOPO);
        t.ret(meio, TOPO, 1, H - TOPO, 0x55000000);    // divisória com sombra
        t.ret(meio + 1, TOPO, 1, H - TOPO, 0x22000000);
    }

    private void musicas(Tela t, Mp3State st) {
        List<MediaItem> itens = st.program.items();
        if (itens.isEmpty()) {
            t.meio(Component.m_237115_("braberix.perapod.vazio").getString(), 46f, CINZA, 1f, false);
            t.meio(Component.m_237115_("braberix.perapod.vazio_dica").getString(), 60f, CLARO, 2f / 3f, false);
            return;
        }
        List<String> nomes = new ArrayList<>(itens.size());
        for (MediaItem it : itens) nomes.add(partes(it)[0]); // só o título
        lista(t, Pagina.MUSICAS, nomes, null, null, st.program.hasMedia() ? st.program.index() : -1, 0, W);
    }

    private void ajustes(Tela t, Mp3State st) {
        List<String> nomes = new ArrayList<>();
        List<String> valores = new ArrayList<>();
        for (Ajuste a : ajustes()) switch (a) {
            case ALEATORIO -> { nomes.add(txt("aleatorio")); valores.add(txt(st.program.shuffle() ? "sim" : "nao")); }
            case REPETIR -> {
                nomes.add(txt("repetir"));
                RepeatMode r = st.program.repeat();
                valores.add(txt(r == RepeatMode.UM ? "repetir_uma" : r == RepeatMode.TODOS ? "repetir_todas" : "nao"));
            }
            case SAIDA -> { nomes.add(txt("saida")); valores.add(txt(st.speaker ? "alto_falante" : "fone")); }
            case ALCANCE -> { nomes.add(txt("alcance")); valores.add(Component.m_237110_("braberix.perapod.blocos", st.range).getString()); }
            case FONE -> { nomes.add(txt("modelo_fone")); valores.add(txt(MODELOS_FONE[Mth.m_14045_(st.fone, 0, MODELOS_FONE.length - 1)])); }
        }
        lista(t, Pagina.AJUSTES, nomes, valores, null, -1, 0, W);
    }

    void lista(
        Tela t,
        Pagina p,
        List<String> nomes,
        @Nullable List<String> valores,
        @Nullable List<Boolean> setas,
        int tocandoIdx,
        int x0,
        int larg
    ) {
        Lista l = listas.get(p);
        int n = nomes.size();
        if (n == 0) return;
        // Keeps the selection in range and on screen before the scroll eases toward it.
        l.sel = Mth.m_14045_(l.sel, 0, n - 1);
        if (l.sel < l.topo) l.topo = l.sel; // mantém a escolha visível…
        if (l.sel >= l.topo + LINHAS) l.topo = l.sel - LINHAS + 1;
        l.topo = Mth.m_14045_(l.topo, 0, Math.max(0, n - LINHAS));
        // rol covers 45% of the remaining distance each frame. With topo 4 and rol 0 it goes 1.8,
        // then 2.79, and so on. It snaps once the gap is under 0.02 so it doesn't creep forever.
        l.rol += (l.topo - l.rol) * 0.45f; // …e a rolagem desliza até o topo
        if (Math.abs(l.topo - l.rol) < 0.02f) l.rol = l.topo;
        boolean barra = n > LINHAS;
        int largLinha = barra ? larg - 5 : larg;
        int primeira = Math.max(0, (int) Math.floor(l.rol));
        // Draws one row more than fits, so the partly visible row below shows while rol is
        // fractional.
        for (int i = primeira; i < Math.min(n, primeira + LINHAS + 1); i++) {
            int y = Math.round(TOPO + (i - l.rol) * LINHA);
            boolean sel = i == l.sel;
            if (sel) t.faixas(x0, y, largLinha, LINHA, AZUL_CIMA, AZUL_BAIXO, 6);
            int cor = sel ? 0xFFFFFFFF : TEXTO; // texto branco na seleção
            int direita = x0 + largLinha - 4;
            // Da direita para a esquerda: seta, valor, ícone de tocando, nome.
            if (setas != null && setas.get(i)) {
                seta(t, direita - 3, y + 3, sel ? 0xFFFFFFFF : CLARO);
                direita -= 7;
            }
            if (valores != null) {
                String v = valores.get(i);
                float vw = t.largura(v, 2f / 3f);
                t.texto(v, direita - vw, y + 4, sel ? 0xFFFFFFFF : CINZA, 2f / 3f);
                direita -= (int) vw + 4;
            }
            if (i == tocandoIdx) {
                Glifo.VOLUME.desenhar(t, direita - 6, y + 3, 2f / 3f, sel ? 0xFFFFFFFF : AZUL);
                direita -= 9;
            }
            t.texto(t.cabe(nomes.get(i), direita - x0 - 4, 1f), x0 + 4, y + 2, cor, 1f);
        }
        if (barra) {
            int bx = x0 + larg - 4, bh = H - TOPO - 2;
            t.ret(bx, TOPO + 1, 3, bh, 0xFFE4E6EA); // trilho
            // Thumb height is proportional to the visible share, with a minimum of 6 px. With bh
            // 100, 8 visible rows and 20 items it is 40 px. Its position follows rol over the
            // scrollable range, and Math.max(1, ...) avoids dividing by zero.
            int ph = Math.max(6, bh * LINHAS / n);
            int py = TOPO + 1 + Math.round((bh - ph) * (l.rol / Math.max(1, n - LINHAS)));
            t.faixas(bx, py, 3, ph, 0xFF8FB4F0, 0xFF3F72D8, 3); // polegar
        }
    }

    /** Seta › de 3×5 pixels. */
    static void seta(Tela t, int x, int y, int cor) {
        t.ret(x, y, 1, 1, cor);
        t.ret(x + 1, y + 1, 1, 1, cor);
        t.ret(x + 2, y + 2, 1, 1, cor);
        t.ret(x + 1, y + 3, 1, 1, cor);
        t.ret(x, y + 4, 1, 1, cor);
    }

    // ── Tocando agora ────────────────────────────────────────────────────────

    private static final int CAPA_X = 5;
    private static final int CAPA_Y = 19;
    private static final int CAPA_TAM = 64;
    private static final int CAPA_RECUO = 3;
    private static final int REFLEXO = 13;

    private static final int LINHA_TEMPO = H - 14;
    private static final int BARRA_ALT = 6;
    /**
     * Updated by linhaDoTempo on every frame. These defaults hold only until the first draw.
     */
    private int barraX0 = 24, barraX1 = W - 24; // geometria do último frame → toque

    private void tocandoAgora(Tela t, Mp3State st) {
        MediaProgram pr = st.program;
        MediaItem cur = pr.hasMedia() ? pr.currentItem() : null;
        if (cur == null) {
            t.carregando(W / 2, (TOPO + H) / 2, CINZA); // aguardando o servidor: spinner
            return;
        }
        // Indicadores de repetir/aleatório no canto superior direito.
        int ix = W - 4;
        if (pr.repeat() != RepeatMode.NENHUM) {
            ix -= 7; Glifo.REPETIR.desenhar(t, ix, 14f, 0.6666667f, TEXTO);
            if (pr.repeat() == RepeatMode.UM) t.texto("1", ix + 5, 17f, TEXTO, 0.33333334f);
            ix -= 2;
        }
        if (pr.shuffle()) { ix -= 7; Glifo.ALEATORIO.desenhar(t, ix, 14f, 0.6666667f, TEXTO); }

        capaInclinada(t, cur);
        String[] partes = partes(cur);
        int tx = 75, tl = W - tx - 4;
        // Faixa nova reinicia o letreiro.
        if (!cur.url().equals(ultimaUrl)) { ultimaUrl = cur.url(); letreiroDesde = Util.m_137550_(); }
        int ty = 32;
        letreiro(t, partes[0], tx, ty, tl, TEXTO, 1f);
        negrito(t, t.cabe(partes[1], tl, 2f / 3f), tx, ty + 11, CINZA, 2f / 3f);
        negrito(t, t.cabe(Midia.fonte(cur), tl, 2f / 3f), tx, ty + 19, CINZA, 2f / 3f);
        // The shown index is one-based.
        negrito(t, Component.m_237110_("braberix.perapod.de", pr.index() + 1, pr.items().size()).getString(),
                tx, ty + 30, CINZA, 2f / 3f);

        // Barra: busca, volume (logo após girar a roda) ou tempo.
        long agora = Util.m_137550_();
        long dur = duracao(pr);
        long pos = posicao(pr, dur);
        if (buscando) linhaDoTempo(t, dur, buscaMs, true, false);
        else if (agora < volumeAte) barraVolume(t, Mp3Keys.volumeAgora() / 100f);
        else {
            MediaDevice rt = MediaManager.myMp3();
            boolean carregando = rt != null && rt.status() == ScreenRuntime.Status.LOADING && pr.clock().playing();
            linhaDoTempo(t, dur, pos, false, carregando);
        }
    }

    /** Capa em perspectiva, com o canto direito recuado, e um reflexo
     * espelhado abaixo que vai sumindo. */
    private void capaInclinada(Tela t, MediaItem it) {
        String url = Capas.de(it);
        Capas.Recorte r = url.isEmpty() ? null : capas.recorte(url, 1f, CAPA_TAM);
        net.minecraft.resources.ResourceLocation tex = r != null ? r.tex() : CAPA;
        float u0 = r != null ? r.u0() : 0f, v0 = r != null ? r.v0() : 0f;
        float u1 = r != null ? r.u1() : 1f, v1 = r != null ? r.v1() : 1f;
        float x0 = CAPA_X, x1 = CAPA_X + CAPA_TAM, y0 = CAPA_Y, y1 = CAPA_Y + CAPA_TAM;
        // The left edge spans the full 64 px. The right edge is inset 3 px at top and bottom,
        // which gives the perspective tilt.
        float[] capa = { x0, y0, x0, y1, x1, y1 - CAPA_RECUO, x1, y0 + CAPA_RECUO };
        t.imgQuad(tex, capa, u0, v0, u1, v1, 1f, 1f, 8);
        // Reflexo: a parte de baixo da capa, invertida e esmaecendo.
        float fr = 0.203125f, encolhe = 0.90625f;
        // Reflection strip 13 px tall. fr = 13/64 samples the bottom 13 of 64 cover pixels.
        // encolhe = 58/64 matches the right edge, which is 6 px shorter than the left.
        float[] reflexo = { x0, y1, x0, y1 + REFLEXO, x1, (y1 - CAPA_RECUO) + REFLEXO * encolhe, x1, y1 - CAPA_RECUO };
        // v runs from v1 upward, so the reflection is mirrored. The alpha fades from 0.32 to 0.
        t.imgQuad(tex, reflexo, u0, v1, u1, v1 - (v1 - v0) * fr, 0.32f, 0f, 8);
    }

    /** Título que não cabe rola em ciclo: espera, rola até o fim e descansa. */
    private void letreiro(Tela t, String s, int x, int y, int larg, int cor, float k) {
        float sw = t.largura(s, k);
        if (sw <= larg) {
            negrito(t, s, x, y, cor, k);
            return;
        }
        float sobra = sw - larg + 2;
        // Cycle = 1.6 s pause, then sobra/18 s scrolling at 18 px/s, then a 1.2 s rest. With sobra
        // 36 the cycle is 4.8 s and the text moves between 1.6 s and 3.6 s.
        float ciclo = 1.6f + sobra / 18f + 1.2f; // espera, rola e descansa
        float tt = ((Util.m_137550_() - letreiroDesde) / 1000f) % ciclo;
        float d = tt < 1.6f ? 0f : tt < 1.6f + sobra / 18f ? (tt - 1.6f) * 18f : sobra;
        t.recortar(x, y - 1, larg, 10);
        negrito(t, s, x - d, y, cor, k);
        t.soltar();
    }

    private void linhaDoTempo(Tela t, long dur, long pos, boolean buscando, boolean carregando) {
        float k = 2f / 3f;
        int y = LINHA_TEMPO;
        // Centres text at scale k vertically within the bar.
        float ty = y + (BARRA_ALT - (8 * k)) / 2f + 0.4f; // centraliza o texto na barra
        String ja = Midia.tempo(pos);
        String resta = dur > 0 ? "-" + Midia.tempo(Math.max(0, dur - pos)) : "";
        // Reserves the width of "-0:00" when the duration is unknown, so the bar keeps the same
        // length.
        float wr = t.largura(resta.isEmpty() ? "-0:00" : resta, k);
        int x0 = 5 + (int) Math.ceil(t.largura(ja, k)) + 4;
        int x1 = W - 5 - (int) Math.ceil(wr) - 4;
        negrito(t, ja, 5, ty, TEXTO, k);
        // Faixa carregando: spinner no lugar do tempo restante.
        if (carregando) t.carregando(W - 5 - (int) (wr / 2f), y + BARRA_ALT / 2, CINZA);
        else if (!resta.isEmpty()) negrito(t, resta, W - 5 - t.largura(resta, k), ty, TEXTO, k);

        // The bar is at least 8 px wide even when the time labels are very wide.
        int larg = Math.max(8, x1 - x0);
        barraX0 = x0;
        barraX1 = x0 + larg;
        t.ret(x0 - 1, y - 1, larg + 2, BARRA_ALT + 2, TRILHO_BORDA); // moldura, trilho e preenchimento
        t.faixas(x0, y, larg, BARRA_ALT, 0xFFF2F3F5, 0xFFDCDFE4, 3);
        float f = dur > 0 ? Mth.m_14036_((float) pos / dur, 0f, 1f) : 0f;
        int cheio = Math.round(larg * f);
        if (cheio > 0) t.faixas(x0, y, cheio, BARRA_ALT, buscando ? 0xFF9CC0F4 : 0xFF7DB0F5,
                buscando ? 0xFF5D8EE0 : 0xFF2A63D2, 3);
        if (buscando) { // agulha em losango na posição buscada
            int mx = x0 + cheio;
            // Diamond needle: rows widths 1, 3, 5, 7 above and 7, 5, 3, 1 below, centred on the
            // seek position.
            for (int i = 0; i < 4; i++) t.ret(mx - i, y - 1 + i, 2 * i + 1, 1, AZUL);
            for (int i = 0; i < 4; i++) t.ret(mx - 3 + i, y + 3 + i, 7 - 2 * i, 1, AZUL);
        }
    }

    private void barraVolume(Tela t, float v) {
        int y = LINHA_TEMPO;
        Glifo.MUDO.desenhar(t, 5, y, 2f / 3f, CINZA);
        Glifo.VOLUME.desenhar(t, W - 5 - 6, y, 2f / 3f, CINZA);
        int x0 = 14, larg = W - 10 - 18;
        t.ret(x0 - 1, y - 1, larg + 2, BARRA_ALT + 2, TRILHO_BORDA);
        t.faixas(x0, y, larg, BARRA_ALT, 0xFFF2F3F5, 0xFFDCDFE4, 3);
        int cheio = Math.round(larg * Mth.m_14036_(v, 0f, 1f));
        if (cheio > 0) t.faixas(x0, y, cheio, BARRA_ALT, 0xFF7DB0F5, 0xFF2A63D2, 3);
        String pct = Math.round(v * 100) + "%";
        negrito(t, pct, (W - t.largura(pct, 2f / 3f)) / 2f, y - 7, CINZA, 2f / 3f);
    }

    private void capa(Tela t, @Nullable MediaItem it, int x, int y, int w, int h) {
        String url = it == null ? "" : Capas.de(it);
        if (!url.isEmpty() && capas.desenharSePronta(t, url, x, y, w, h)) return;
        // Sem arte pronta: a capa padrão, recortada sem distorcer.
        float alvo = (float) w / h;
        // Crops the centre of the square default art to the target aspect ratio instead of
        // stretching it. For w=60, h=80: alvo 0.75, uw 96, vh 128, so u starts at 16.
        float uw = alvo >= 1f ? CAPA_LADO : CAPA_LADO * alvo;
        float vh = alvo >= 1f ? CAPA_LADO / alvo : CAPA_LADO;
        t.imgParte(CAPA, x, y, w, h, (CAPA_LADO - uw) / 2f, (CAPA_LADO - vh) / 2f,
                Math.round(uw), Math.round(vh), CAPA_LADO, CAPA_LADO);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Título e segunda linha. "Título — Artista" e "Artista - Título" são
     *  separados; sem separador, a segunda linha é o canal ou a fonte. */
    static String[] partes(MediaItem it) {
        String s = Midia.titulo(it).strip();
        int i = s.indexOf(" — ");
        // " — " gives title first and artist second. If nothing follows the dash, the whole string
        // stays as the title.
        if (i > 0) return new String[] { s.substring(i + 3).isBlank() ? s : s.substring(0, i), s.substring(i + 3) };
        i = s.indexOf(" - ");
        // " - " is read as "Artist - Title", so the parts are swapped. Text is required on both
        // sides of the separator.
        if (i > 0 && i < s.length() - 3)
            return new String[] { s.substring(i + 3), s.substring(0, i) };
        String canal = Midia.canal(it.url());
        // Without a separator, the second line is the channel, or the source when no channel is
        // found.
        return new String[] { s, canal.isBlank() ? Midia.fonte(it) : canal };
    }

    private static String txt(String k) {
        return Component.m_237115_("braberix.perapod." + k).getString();
    }

    // ── Autoteste ────────────────────────────────────────────────────────────

    public void autotestPagina(String nome) {
        // An unknown page name throws IllegalArgumentException from valueOf.
        Pagina p = Pagina.valueOf(nome.toUpperCase(Locale.ROOT));
        pilha.clear();
        pilha.push(Pagina.MENU);
        listas.get(Pagina.MENU).sel = Math.max(0, itensMenu().indexOf(Item.ADICIONAR));
        if (p == Pagina.MENU) return;
        pilha.push(Pagina.ADICIONAR);
        add.entrou(Pagina.ADICIONAR);
        if (p == Pagina.ADICIONAR) return;
        // LINK, BUSCA and ARQUIVOS are entries 0, 1 and 2 of the ADICIONAR list.
        listas.get(Pagina.ADICIONAR).sel = p == Pagina.LINK ? 0 : p == Pagina.BUSCA ? 1 : 2;
        entrar(p);
    }

    public void autotestDigitar(String s) { add.autotestDigitar(pagina(), s); }

    public String autotestEstado() {
        Lista l = listas.get(pagina());
        return "página=" + pagina().name().toLowerCase(Locale.ROOT)
                + " escolha=" + l.sel
                + (buscando ? " (avançando)" : "")
                + (PodAdicionar.minha(pagina()) ? " " + add.estado() : "");
    }

}
