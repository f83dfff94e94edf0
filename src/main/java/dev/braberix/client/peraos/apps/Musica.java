/*
 * Implements a music player app with four stacked pages: library, playlist, now playing and
 * search. Each page is drawn every frame from the current `PhoneRuntime` queue and the
 * `MediaLibrary` state. Taps go through zones registered while drawing and lead to
 * `tocarLista`/`tocarUma`, which fill the shared runtime queue and push the now-playing page.
 * Playlist imports and searches are started as futures, and `tick` collects them once they are
 * done. `tick` also debounces typed text into `comecar`. Page changes go through `ir`/`voltarPag`,
 * which keep the stack and the `saindo` slide state in step.
 */
package dev.braberix.client.peraos.apps;

import dev.braberix.client.ClientClock;
import dev.braberix.client.ClientPolicy;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.media.PhoneRuntime;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.AppComum;
import dev.braberix.client.peraos.Campo;
import dev.braberix.client.peraos.Capas;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Midia;
import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Rolagem;
import dev.braberix.client.peraos.Tela;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.RepeatMode;
import dev.braberix.security.UrlPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Reprodutor de música do Pera OS, sobre o motor {@code PhoneRuntime} e as capas.
 * <p>
 * Quatro páginas empilhadas (biblioteca → playlist → tocando, com a busca de lado) que se
 * empurram umas sobre as outras. A página "tocando" reorganiza capa e controles quando a
 * tela é um tablet. Tocar um resultado da busca enfileira a música logo depois da atual, e
 * colar um link abre a lista inteira (inclusive Spotify, Apple ou Deezer) numa página
 * própria, com tocar e misturar. Sem requisição dentro do quadro: resolução e busca rodam
 * em fundo com future.
 */
public final class Musica extends AppComum {
    /**
     * Colors as ARGB ints; FUNDO is also the color that rows, cover corners and gradients blend
     * into.
     */
    private static final int FUNDO = 0xFF0E0B0E, ROSA = 0xFFFF5FA2, LINHA = 0xFF2E2A2E,
            ERRO = 0xFFFF6B6B;
    /**
     * How long the trimmed search text must stay unchanged before `tick` starts a search, compared
     * against the `Util` clock deltas stored in `digitadoEm`.
     */
    private static final long DIGITAR_MS = 600;

    /**
     * The pages that `pilha` can hold; `atual` falls back to BIBLIOTECA if the stack is ever
     * empty.
     */
    private enum Pag { BIBLIOTECA, PLAYLIST, TOCANDO, BUSCA }

    /** Faixa jogada na linha: a música (como entra na fila) e o nome do canal/artista. */
    private record Faixa(MediaItem item, String artista) { }

    /** Listas já lidas neste cliente (link → itens), pra não rebater na fonte ao reabrir. */
    private static final Map<String, List<MediaItem>> LIDAS = new HashMap<>();

    /**
     * Page stack whose head is the visible page; the constructor seeds it with BIBLIOTECA, and
     * `voltarPag` never pops below one entry.
     */
    private final ArrayDeque<Pag> pilha = new ArrayDeque<>();
    /**
     * Page that is sliding out during a transition; `quadro` keeps drawing it underneath until
     * `trocando()` turns false, then clears it.
     */
    @Nullable private Pag saindo;
    /**
     * One scroll state per scrollable area; the library has two because the tablet layout scrolls
     * its left and right columns independently.
     */
    private final Rolagem rolBib = new Rolagem(), rolBibDir = new Rolagem(),
            rolPl = new Rolagem(), rolToc = new Rolagem(), rolBusca = new Rolagem();
    /**
     * Scroll limit for the now-playing page, measured while drawing and used on the next frame, so
     * a change in content height takes effect one frame late.
     */
    private float maxToc;
    /** serial do programa cujo mini-player foi fechado; -1 = nenhum. */
    private int miniFechado = -1;
    /** título de onde veio o que está tocando ("De: …") na tela cheia. */
    private String tocandoDe = "";

    // página playlist: curtidas, coleção da biblioteca ou um link colado
    private boolean plCurtidas;
    /**
     * Link of the playlist being shown and the key into LIDAS; null when the page shows liked
     * songs.
     */
    @Nullable private String plUrl;
    private String plTitulo = "", plSub = "", plCapa = "";
    /**
     * Pending import for `plUrl`; `tick` collects it when done, fills `plFaixas` or `plErro`, and
     * sets it back to null.
     */
    @Nullable private CompletableFuture<ImportResult> plLendo;
    @Nullable private List<Faixa> plFaixas; // null = lendo
    @Nullable private String plErro;

    // busca
    private final Campo campo = new Campo(300);
    /**
     * `digitado` is the last trimmed text seen by `tick` and drives the debounce; `buscaDe` is the
     * query whose results `achados` holds, compared ignoring case.
     */
    private String digitado = "", buscaDe = "";
    /**
     * Clock value from the last moment `digitado` changed; the debounce measures from here.
     */
    private long digitadoEm;
    /**
     * Running search started by `comecar`; null when no search is pending.
     */
    @Nullable private CompletableFuture<List<YtDlp.SearchHit>> buscando;
    /**
     * Results for `buscaDe`; null while a new search runs, which `busca` shows as a loading state.
     */
    @Nullable private List<Faixa> achados;
    @Nullable private String erroBusca;
    /** arraste na barra de tempo em curso (0..1), -1 = sem arraste. */
    private float fracTempo = -1;

    /**
     * Scroll limit for the library column, computed at the end of each library frame from the
     * drawn content height.
     */
    private float maxBib;

    /**
     * Starts on the library page and wires the field's submit action.
     */
    public Musica() {
        pilha.push(Pag.BIBLIOTECA);
        // Submitting skips the debounce: a non-blank trimmed text drops the keyboard and goes
        // straight to `comecar`, which also handles pasted links.
        campo.enviar = () -> {
            String q = campo.texto().strip();
            if (!q.isEmpty()) {
                campo.foco(false);
                comecar(q);
            }
        };
    }

    @Override
    public String id() {
        return "musica";
    }

    @Override
    public int fundo() {
        return FUNDO;
    }

    @Override
    public void fechou() {
        // Drops focus and any unfinished drag on the time bar; otherwise a stale `fracTempo` would
        // keep overriding the playback position when the app reopens.
        campo.foco(false);
        fracTempo = -1;
    }

    @Override
    public boolean digitando() {
        // só com a troca de página terminada
        return atual() == Pag.BUSCA && campo.foco() && !trocando();
    }

    /**
     * `peek` returns null only on an empty stack, and BIBLIOTECA is the fallback for that case.
     */
    private Pag atual() {
        Pag p = pilha.peek();
        return p == null ? Pag.BIBLIOTECA : p;
    }

    /**
     * Pushes page p unless it is already on top, so repeated taps do not stack duplicates. `dir`
     * is handed to `deslizar`; 1 is used for sideways pages and 2 for the now-playing page rising
     * from the bottom.
     */
    private void ir(Pag p, int dir) {
        if (atual() == p) return;
        saindo = atual();
        pilha.push(p);
        // The keyboard only belongs to the search page, so any other destination releases it;
        // callers that open search set focus themselves.
        if (p != Pag.BUSCA) campo.foco(false);
        // Each time the now-playing page opens it starts scrolled to the top.
        if (p == Pag.TOCANDO) rolToc.topo();
        deslizar(dir); // empilha a nova página
    }

    /**
     * Pops the top page and slides it out; the now-playing page leaves with -2, mirroring how it
     * entered, and every other page uses -1.
     */
    private void voltarPag() {
        if (pilha.size() <= 1) return;
        Pag velha = pilha.pop();
        saindo = velha;
        campo.foco(false);
        deslizar(velha == Pag.TOCANDO ? -2 : -1); // sai de cima: a de baixo volta
    }

    /** Abre direto a página "tocando", subindo de baixo. */
    public void abrirTocando() {
        if (atual() != Pag.TOCANDO) ir(Pag.TOCANDO, 2);
    }

    // ── navegação base ──
    @Override
    @Nullable protected Runnable paginaDeTras() {
        // com a busca preenchida e o teclado pra cima, a seta só fecha o teclado
        if (pilha.size() > 1 && !(atual() == Pag.BUSCA && campo.foco() && !campo.texto().isBlank())) {
            // The deque's iterator walks from the head, so the first `next` is the current page
            // and the second is the one beneath it. The `pilha.size() > 1` check guarantees that
            // second element exists.
            Iterator<Pag> it = pilha.iterator();
            it.next();
            Pag de = it.next();
            // Returns a painter for the page below, which the base class can show behind the
            // current one; it returns null when there is nothing to go back to.
            return () -> pagina(de);
        }
        return null;
    }

    @Override
    protected boolean paginaDeBaixo() {
        // o "tocando" sobe de baixo pra cima
        return atual() == Pag.TOCANDO;
    }

    @Override
    public boolean voltar() {
        // Same condition as in `paginaDeTras`: with text in the focused search field, back only
        // hides the keyboard and the page stays.
        if (atual() == Pag.BUSCA && campo.foco() && !campo.texto().isBlank()) {
            campo.foco(false);
            return true;
        }
        // Otherwise it pops a page if there is more than one; returning false at the root lets the
        // caller handle back itself.
        if (pilha.size() > 1) {
            voltarPag();
            return true;
        }
        return false;
    }

    // ── reprodução ──
    @Nullable
    private static MediaItem tocandoAgora() {
        // Returns null when the program has no media or its index is outside the item list, for
        // example -1 or an index left over after the queue shrank.
        PhoneRuntime pr = PhoneRuntime.get();
        if (!pr.program().hasMedia()) return null;
        int i = pr.program().index();
        return i >= 0 && i < pr.items().size() ? pr.items().get(i) : null;
    }

    /** Joga a lista na fila e abre a página tocando. */
    private void tocarLista(List<Faixa> l, int i, boolean aleatorio, String de) {
        // An empty list does nothing. Every track's artist is stored with `Midia.lembrarCanal` so
        // rows and the mini-player can show it later.
        if (l.isEmpty()) return;
        List<MediaItem> itens = new ArrayList<>();
        for (Faixa f : l) {
            itens.add(f.item());
            Midia.lembrarCanal(f.item().url(), f.artista());
        }
        PhoneRuntime pr = PhoneRuntime.get();
        pr.setPocket(true);
        // With shuffle the start index passed is -1; otherwise playback starts at i.
        pr.playList(itens, aleatorio ? -1 : i, aleatorio);
        // Records the first track that plays in history. The index is clamped into range: shuffle
        // passes i = -1, so min(-1, n-1) = -1 and max(0, -1) = 0, which records the first item of
        // the list.
        MediaLibrary.recordTrack(itens.get(Math.max(0, Math.min(i, itens.size() - 1))));
        tocandoDe = de;
        // Starting new playback clears any dismissal, so the mini-player shows again on the other
        // pages.
        miniFechado = -1;
        ir(Pag.TOCANDO, 2);
    }

    /** Enfileira uma música logo depois da que está tocando e vai pra tela dela. */
    private void tocarUma(Faixa f, String de) {
        // Checks the link against the device type first; a non-null reason is shown as an error
        // and nothing is queued.
        String bloq = Midia.bloqueio(f.item().url(), tablet());
        if (bloq != null) {
            avisoErro(bloq);
            return;
        }
        Midia.lembrarCanal(f.item().url(), f.artista());
        PhoneRuntime pr = PhoneRuntime.get();
        pr.setPocket(true);
        // Queues the single track right after the current one instead of replacing the queue, so
        // what was lined up before stays in the queue.
        pr.addNext(f.item(), true);
        MediaLibrary.recordTrack(f.item());
        tocandoDe = de;
        miniFechado = -1;
        ir(Pag.TOCANDO, 2);
    }

    /** Curte/descurte e avisa na hora. */
    private void curtir(MediaItem it) {
        // `toggleFavorite` returns the new state, which picks the toast: pink heart with a check
        // for a like, grey heart with an X for an unlike.
        boolean agora = MediaLibrary.toggleFavorite(it);
        if (agora) aviso(Glifo.CORACAO, PeraOS.ILHA_ROSA, Glifo.CHECK, PeraOS.ILHA_VERDE);
        else aviso(Glifo.CORACAO, PeraOS.ILHA_CINZA, Glifo.FECHAR, PeraOS.ILHA_CINZA);
    }

    // ── biblioteca ──
    /** "1 música" / "N músicas". */
    private static String quantas(int n) {
        // Uses the singular text only for exactly 1; 0 uses the plural form.
        return n == 1 ? txt("braberix.peraos.mu.uma_musica")
                : txt("braberix.peraos.mu.n_musicas", n);
    }

    /** Entradas da biblioteca do tipo pedido, na ordem, até o máximo. */
    private static List<Faixa> faixas(List<MediaLibrary.Entry> l, MediaLibrary.Kind kind,
                                      int max) {
        // Keeps only entries of the requested kind, in list order, and stops once `max` is
        // reached. The artist is the remembered channel, or the entry subtitle when no channel is
        // known.
        List<Faixa> out = new ArrayList<>();
        for (MediaLibrary.Entry e : l) {
            if (e.kind != kind) continue;
            String c = Midia.canal(e.url);
            out.add(new Faixa(e.toItem(), c.isEmpty() ? e.subtitle : c));
            if (out.size() >= max) break;
        }
        return out;
    }

    /**
     * Switches the playlist page to liked songs. `plUrl` becomes null so `tick` does not cache or
     * record a pending import under it, and `faixasDaPlaylist` reads favorites live. `plSub` is
     * left alone because the liked-songs subtitle is always the count.
     */
    private void abrirCurtidas() {
        plCurtidas = true;
        plUrl = null;
        plTitulo = txt("braberix.peraos.mu.curtidas");
        plCapa = "";
        plErro = null;
        rolPl.topo();
        ir(Pag.PLAYLIST, 1);
    }

    /** Abre uma playlist: a já lida neste cliente ou uma nova leitura em fundo. O
     * {@code url} é a chave do cache {@link #LIDAS}. */
    private void abrirPlaylist(String url, String titulo, String sub, String capa) {
        plCurtidas = false;
        plUrl = url;
        plTitulo = titulo;
        plSub = sub;
        plCapa = capa;
        plErro = null;
        // A cache hit fills the rows right away without a request; a miss sets `plFaixas` to null,
        // which the page draws as loading until `tick` gets the import result.
        List<MediaItem> lida = LIDAS.get(url);
        if (lida != null) {
            plFaixas = paraFaixas(lida);
            plLendo = null;
        } else {
            plFaixas = null;
            plLendo = MediaImporter.load(url);
        }
        rolPl.topo();
        ir(Pag.PLAYLIST, 1);
    }

    /**
     * Turns plain items into rows, with each artist taken from the remembered channel of its URL.
     */
    private static List<Faixa> paraFaixas(List<MediaItem> l) {
        List<Faixa> out = new ArrayList<>();
        for (MediaItem it : l)
            out.add(new Faixa(it, Midia.canal(it.url())));
        return out;
    }

    @Override
    public void tick() {
        // resolução da playlist
        if (plLendo != null && plLendo.isDone()) {
            // `join` runs only after `isDone`, so it returns at once; a failed import throws here,
            // and the catch takes the wrapped cause so its own message is shown.
            try {
                ImportResult r = plLendo.join();
                List<MediaItem> l = new ArrayList<>(r.items());
                // Only link imports are cached and saved to the library. A title or cover that is
                // still blank, as it is for a pasted link, is filled from the import result.
                if (plUrl != null) {
                    LIDAS.put(plUrl, l);
                    // salva a playlist na biblioteca
                    MediaLibrary.recordCollection(plUrl, r);
                    if (plTitulo.isBlank()) plTitulo = r.title();
                    if (plCapa.isBlank()) plCapa = r.thumb();
                }
                plFaixas = paraFaixas(l);
                // An import that succeeds with no items still shows a message, using the same text
                // as an empty list.
                if (l.isEmpty()) plErro = txt("braberix.gui.tape.nothing");
            } catch (Exception e) {
                Throwable c = e.getCause() != null ? e.getCause() : e;
                // A cause without a message is shown through `toString`, so the error text is
                // never null.
                plErro = c.getMessage() == null ? c.toString() : c.getMessage();
                // An empty list instead of null ends the loading spinner so the error can be
                // drawn.
                plFaixas = List.of();
            }
            plLendo = null;
        }
        // busca digitada: só começa quando o texto fica parado
        String q = campo.texto().strip();
        // Any change to the trimmed text restarts the wait, so a search starts only after the text
        // has stayed unchanged for `DIGITAR_MS`.
        if (!q.equals(digitado)) {
            digitado = q;
            digitadoEm = Util.m_137550_();
        }
        // This runs on every tick once the wait has passed, but `comecar` ignores a query equal to
        // `buscaDe` ignoring case, so one stable query starts only one search. Typing "rock" and
        // then "Rock" does not search again.
        if (atual() == Pag.BUSCA && !q.isEmpty()
                && Util.m_137550_() - digitadoEm >= DIGITAR_MS) {
            comecar(q);
        }
        if (buscando != null && buscando.isDone()) {
            try {
                List<Faixa> l = new ArrayList<>();
                // Turns each hit into a YouTube item with its known thumbnail, and remembers the
                // channel so later rows show the artist.
                for (YtDlp.SearchHit h : buscando.join()) {
                    Midia.lembrarCanal(h.url(), h.channel());
                    l.add(new Faixa(new MediaItem(h.url(), h.title(), h.durationMs(),
                            YtDlp.knownThumb(h.url()), MusicSource.YOUTUBE.id), h.channel()));
                }
                achados = l;
            } catch (Exception e) {
                // A failed search leaves an empty list plus an error text, and `busca` shows the
                // error instead of the "no results" message.
                achados = List.of();
                erroBusca = txt("braberix.peraos.pt.erro_busca");
            }
            buscando = null;
        }
    }

    /** Começa a busca da frase ou a abertura do link colado. Link não usável vira erro e o
     * campo não apaga. */
    private void comecar(String q) {
        // Link rule: Spotify, Apple and Deezer links are always accepted; any other link is
        // accepted if its policy status is usable or is NOT_ALLOWED. Every other status becomes an
        // error worded for a tablet or a phone.
        if (Midia.pareceLink(q)) {
            String url = Midia.normalizarLink(q);
            UrlPolicy.Check c = ClientPolicy.check(url);
            // Spotify, Apple e Deezer são importáveis mesmo quando o link não é usável direto
            MusicSource src = MusicSource.detect(url);
            boolean importa = src == MusicSource.SPOTIFY || src == MusicSource.APPLE
                    || src == MusicSource.DEEZER;
            if (!importa && !c.status().usable() && c.status() != UrlPolicy.Status.NOT_ALLOWED) {
                erroBusca = ClientPolicy.erro(c.status(), tablet() ? "tablet" : "fone");
                return;
            }
            // Clears the field before opening the page, so the next tick sees empty text and does
            // not start the link again.
            campo.texto("");
            abrirPlaylist(url, "", "", "");
            return;
        }
        // Plain text needs at least 2 characters and must differ from the last query ignoring
        // case; results are reset and the list scrolls to the top.
        if (q.length() >= 2 && !q.equalsIgnoreCase(buscaDe)) {
            buscaDe = q;
            achados = null;
            erroBusca = null;
            // Asks the search for 20 results.
            buscando = YtDlp.search(q, 20);
            rolBusca.topo();
        }
    }

    @Override
    protected void quadro(float pt) {
        // `saindo` is read before it may be cleared, so the last transition frame still draws the
        // outgoing page under the new one.
        Pag p = atual();
        Pag s = saindo;
        if (!trocando()) saindo = null;
        // The outgoing page is passed only while it differs from the current one; otherwise only
        // the current page is drawn.
        paginas(s != null && s != p ? () -> pagina(s) : null, () -> pagina(p));
    }

    private void pagina(Pag p) {
        switch (p) {
            case BIBLIOTECA -> biblioteca();
            case PLAYLIST -> playlist();
            case TOCANDO -> tocando();
            case BUSCA -> busca();
        }
    }

    // ── peças comuns ──
    private void capa(MediaItem it, int x, int y, int d, int r, int fundo) {
        // Uses the same corner color at the top and at the bottom, for covers on a flat
        // background.
        capa(it, x, y, d, r, fundo, fundo);
    }

    /** capa com os cantos arredondados na cor do fundo de cima e de baixo. */
    private void capa(MediaItem it, int x, int y, int d, int r, int cima, int baixo) {
        // Draws the cover with a dark fallback and a music glyph, then paints the rounded corners
        // over it, so the corner colors must match what lies behind.
        capas().desenhar(t, Capas.de(it), x, y, d, d, 0xFF212121, Glifo.MUSICA);
        t.cantos(x, y, d, d, r, cima, baixo);
    }

    /** Linha de música 26px: capa · título/canal · tempo. {@code fundo} é a cor que está
     * atrás (no "tocando" acompanha o degradê da página). */
    private void linhaMusica(Faixa f, int x, int y, int w, int fundo, Runnable tocar) {
        // On the now-playing page the background is a vertical gradient, so the corner color is
        // taken from that gradient at the row's middle (y + 13). Any other page passes FUNDO and
        // keeps it.
        if (fundo != FUNDO && atual() == Pag.TOCANDO)
            fundo = Tela.corDaFaixa(0, telaH, fundo, FUNDO, 7, y + 13); // fundo desenhado pela página
        MediaItem cur = tocandoAgora();
        // The playing track is matched by URL, so the same song turns pink wherever it appears in
        // a list.
        boolean essa = cur != null && cur.url().equals(f.item().url());
        if (apertado(x - 2, y, w + 4, 26)) t.arred(x - 2, y, w + 4, 26, 4, 0x17FFFFFF);
        capa(f.item(), x, y + 2, 22, 2, fundo);
        String dur = f.item().hintMs() > 0 ? Midia.tempo(f.item().hintMs()) : "";
        int dw = (int) Math.ceil(t.largura(dur, 0.6666667f));
        // Text width is what remains after the 22px cover plus gaps and the duration. For example,
        // w = 200 with a 20px duration gives 200 - 28 - 20 - 6 = 146.
        int tw = w - 28 - dw - 6;
        t.texto(t.cabe(Midia.titulo(f.item()), tw, 0.6666667f), x + 27, y + 5,
                essa ? ROSA : 0xFFFFFFFF, 0.6666667f);
        t.texto(t.cabe(Midia.subtitulo(f.item(), f.artista()), tw, 0.6666667f), x + 27, y + 14,
                0xFFAAAAAA, 0.6666667f);
        // The playing row shows animated bars in place of its duration, but only while playback is
        // running.
        if (essa && PhoneRuntime.get().playing()) barrinhasTocando(x + w - 6, y + 9, ROSA);
        else t.texto(dur, x + w - dw, y + 9, 0xFFAAAAAA, 0.6666667f);
        // The whole 26px row, with 2px padding on each side, is the tap target.
        zona(x - 2, y, w + 4, 26, tocar);
    }

    /** Mostra o mini-player quando há música atual e ele não foi fechado para este
     * programa. */
    private boolean temMini() {
        PhoneRuntime pr = PhoneRuntime.get();
        if (tocandoAgora() == null) return false;
        // Side effect: if playback is running, an earlier dismissal is cleared before the check.
        if (pr.playing()) miniFechado = -1; // tocando de novo reabre o mini na hora
        // A dismissal is tied to the program serial, so a dismissal made for one program does not
        // hide the mini-player for a different serial.
        return miniFechado != pr.program().serial();
    }

    private void mini(int y) {
        PhoneRuntime pr = PhoneRuntime.get();
        MediaItem cur = tocandoAgora();
        if (cur == null) return;
        t.ret(0, y, W, 28, 0xFF212121);
        t.ret(0, y, W, 1, LINHA);
        // The position is read against the server clock and floored at 0. The thin progress line
        // is drawn only when the duration is known.
        long dur = pr.durationMs(), pos = Math.max(0, pr.positionMs(ClientClock.serverNow()));
        if (dur > 0) t.ret(0, y, Math.round(W * Mth.m_14036_(
                (float) pos / dur, 0, 1)), 1, ROSA);
        capa(cur, 5, y + 4, 20, 2, 0xFF212121);
        int tw = W - 31 - 46;
        t.texto(t.cabe(Midia.titulo(cur), tw, 0.6666667f), 31, y + 7, 0xFFFFFFFF, 0.6666667f);
        t.texto(t.cabe(Midia.subtitulo(cur, Midia.canal(cur.url())), tw, 0.6666667f),
                31, y + 15, 0xFFAAAAAA, 0.6666667f);
        // coração · tocar/pausar (ou carregando) · próxima
        boolean fav = MediaLibrary.isFavorite(cur.url());
        Glifo.CORACAO.desenhar(t, W - 40, y + 10, fav ? ROSA : 0x80FFFFFF);
        // The spinner replaces the play/pause icon only while it is loading and meant to be
        // playing.
        if (pr.status() == ScreenRuntime.Status.LOADING && pr.playing())
            t.carregando(W - 23, y + 14, 0xFFFFFFFF);
        else (pr.playing() ? Glifo.PAUSA : Glifo.PLAY).desenhar(t, W - 27, y + 10, 0xFFFFFFFF);
        // The next icon is dimmed when the current index is the last one in the queue, but its
        // zone stays active.
        Glifo.PROXIMO.desenhar(t, W - 14, y + 10,
                pr.program().index() < pr.items().size() - 1 ? 0xFFFFFFFF : 0x59FFFFFF);
        if (apertado(0, y, W - 46, 28)) t.ret(0, y + 1, W - 46, 27, 0x17FFFFFF);
        // The tap zones split the bar: everything left of the last 46px opens the now-playing
        // page, and the rest is like, toggle and next in 14-16px slices.
        zona(0, y, W - 46, 28, () -> ir(Pag.TOCANDO, 2)); // abre a tocando
        zona(W - 46, y, 14, 28, () -> curtir(cur));
        zona(W - 32, y, 16, 28, () -> pr.control(ControlAction.TOGGLE, 0));
        zona(W - 16, y, 16, 28, () -> pr.control(ControlAction.NEXT, 0));
    }

    private void biblioteca() {
        t.ret(0, 0, W, telaH, FUNDO);
        t.texto(txt("braberix.peraos.app.musica"), 8, Y0 + 5, 0xFFFFFFFF, 1.0f);
        Glifo.BUSCA.desenhar(t, W - 17, Y0 + 4, 0xFFFFFFFF);
        // The search icon's zone focuses the field before pushing the page, so the keyboard is up
        // when search opens.
        zona(W - 26, Y0, 26, 19, () -> {
            campo.foco(true);
            ir(Pag.BUSCA, 1);
        });
        boolean mini = temMini();
        // The list area ends 28px higher when the mini-player is shown, so rows never sit under
        // it.
        int ly0 = Y0 + 20, ly1 = Y0 + H - (mini ? 28 : 0);
        List<MediaLibrary.Entry> hist = MediaLibrary.history();
        int curtidas = MediaLibrary.favorites().size();
        List<MediaLibrary.Entry> pls = new ArrayList<>();
        // Saved playlists are the first 12 collection entries in history order.
        for (MediaLibrary.Entry e : hist) { // coleções = playlists salvas no aparelho
            if (e.kind == MediaLibrary.Kind.COLLECTION) pls.add(e);
            if (pls.size() >= 12) break;
        }
        List<Faixa> recentes = faixas(hist, MediaLibrary.Kind.TRACK, 30);
        // Tablet: a 148px left column with liked songs and playlists, and the recent tracks in a
        // separate column starting at x = 160, each with its own clip and scroll.
        if (tablet()) {
            // curtidas + playlists na esquerda, recentes na direita
            int lw = 148;
            t.recortar(0, ly0, lw + 8, ly1 - ly0);
            // Tap zones are clipped to the same rectangle as the drawing, so rows scrolled out of
            // view cannot be tapped.
            cortarZonas(0, ly0, lw + 8, ly1 - ly0);
            float sc = rolBib.pos(maxBib);
            int y = Math.round(ly0 + 2 - sc), y0 = y;
            y += curtidasCartao(6, y, lw - 6, curtidas) + 8;
            y += playlistsGrade(pls, 6, y) + 4;
            // Content height beyond the visible height becomes the scroll limit used on the next
            // frame.
            maxBib = Math.max(0, y - y0 - (ly1 - ly0));
            soltarZonas();
            t.soltar();
            area(0, ly0, lw + 8, ly1 - ly0, rolBib, false);

            int rx = 160, rw = W - rx - 6;
            t.texto(txt("braberix.peraos.mu.recentes"), rx + 2, ly0 + 2, 0xFFAAAAAA, 0.6666667f);
            int ry0 = ly0 + 11;
            t.recortar(rx - 3, ry0, rw + 6, ly1 - ry0);
            cortarZonas(rx - 3, ry0, rw + 6, ly1 - ry0);
            // Here the scroll limit is known up front: 26px per row plus 4px padding, minus the
            // visible height.
            float sc2 = rolBibDir.pos(Math.max(0, recentes.size() * 26 + 4 - (ly1 - ry0)));
            for (int i = 0; i < recentes.size(); i++) {
                int yy = Math.round(ry0 + i * 26 - sc2);
                // Only rows that overlap the visible band are drawn and get zones.
                if (yy + 26 >= ry0 && yy <= ly1) {
                    Faixa f = recentes.get(i);
                    linhaMusica(f, rx, yy, rw, FUNDO, () -> tocarUma(f, txt("braberix.peraos.mu.recentes_de")));
                }
            }
            soltarZonas();
            t.soltar();
            area(rx - 3, ry0, rw + 6, ly1 - ry0, rolBibDir, false);
        } else {
            // Phone: a single scrolling column with liked songs, playlists and then recents.
            t.recortar(0, ly0, W, ly1 - ly0);
            cortarZonas(0, ly0, W, ly1 - ly0);
            float sc = rolBib.pos(maxBib);
            int y = Math.round(ly0 + 2 - sc), y0 = y;
            y += curtidasCartao(6, y, W - 12, curtidas) + 8;
            y += playlistsGrade(pls, 6, y);
            if (!recentes.isEmpty()) {
                t.texto(txt("braberix.peraos.mu.recentes"), 8, y, 0xFFAAAAAA, 0.6666667f);
                y += 9;
                for (Faixa f : recentes) {
                    // The position advances for every row, but only visible rows are drawn, which
                    // keeps the total height right for the scroll limit.
                    if (y + 26 >= ly0 && y <= ly1)
                        linhaMusica(f, 6, y, W - 12, FUNDO,
                                () -> tocarUma(f, txt("braberix.peraos.mu.recentes_de")));
                    y += 26;
                }
            } else if (pls.isEmpty()) {
                List<String> ls = t.quebrar(txt("braberix.peraos.mu.vazio"), W - 24, 0.6666667f, 4);
                for (String l : ls) {
                    t.texto(l, (W - t.largura(l, 0.6666667f)) / 2f, y + 10, 0xFFAAAAAA, 0.6666667f);
                    y += 8;
                }
                y += 14;
            }
            // Same scroll-limit rule as the tablet column, with 4px of bottom padding.
            maxBib = Math.max(0, y + 4 - y0 - (ly1 - ly0));
            soltarZonas();
            t.soltar();
            area(0, ly0, W, ly1 - ly0, rolBib, false);
        }
        // The mini-player is drawn last so it sits above the scrolled list.
        if (mini) mini(Y0 + H - 28);
    }

    /** Card translúcido "Músicas curtidas": coração rosa · nome · quantas (abre a página). */
    private int curtidasCartao(int x, int y, int w, int n) {
        // Fixed 34px card; the returned height lets the caller stack the next block.
        boolean ap = apertado(x, y, w, 34);
        t.arred(x, y, w, 34, 6, ap ? 0x22FFFFFF : 0x12FFFFFF);
        t.arred(x + 4, y + 4, 26, 26, 5, ROSA);
        Glifo.CORACAO.desenhar(t, x + 4 + 8.666667f, y + 4 + 8.666667f, 0xFFFFFFFF);
        t.texto(txt("braberix.peraos.mu.curtidas"), x + 36, y + 9, 0xFFFFFFFF, 1.0f);
        t.texto(quantas(n), x + 36, y + 20, 0xFFAAAAAA, 0.6666667f);
        zona(x, y, w, 34, this::abrirCurtidas);
        return 34;
    }

    /** Playlists salvas em grade de duas colunas: capa quadrada arredondada com o nome e
     * "N músicas · Plataforma". Devolve a altura consumida. */
    private int playlistsGrade(List<MediaLibrary.Entry> pls, int x, int y) {
        if (pls.isEmpty()) return 0;
        t.texto(txt("braberix.peraos.mu.playlists"), x + 2, y, 0xFFAAAAAA, 0.6666667f);
        y += 9;
        int cw = 66, ch = 92, gap = 6;
        // Two columns: even indices on the left, odd ones 72px to the right, and a new row every
        // 92px.
        for (int i = 0; i < pls.size(); i++) {
            MediaLibrary.Entry e = pls.get(i);
            int tx = x + (i % 2) * (cw + gap), ty = y + (i / 2) * ch;
            capas().desenhar(t, e.thumb, tx, ty, cw, cw, 0xFF212121, Glifo.FILA);
            t.cantos(tx, ty, cw, cw, 4, FUNDO);
            // A collection without a title shows its URL, and the subtitle leaves out the count
            // when it is unknown (0).
            String nome = e.title.isBlank() ? e.url : e.title;
            String sub = (e.count > 0 ? quantas(e.count) + " · " : "") + e.musicSource().label;
            t.texto(t.cabe(nome, cw, 0.6666667f), tx, ty + cw + 3, 0xFFFFFFFF, 0.6666667f);
            t.texto(t.cabe(sub, cw, 0.6666667f), tx, ty + cw + 11, 0xFFAAAAAA, 0.6666667f);
            if (apertado(tx - 2, ty - 2, cw + 4, ch - 4))
                t.arred(tx - 2, ty - 2, cw + 4, ch - 4, 5, 0x17FFFFFF);
            // Opens with the grid's name, subtitle and cover, so the header shows right away even
            // before the list loads.
            zona(tx - 2, ty - 2, cw + 4, ch - 4,
                    () -> abrirPlaylist(e.url, nome, sub, e.thumb));
        }
        // Header plus rounded-up rows: for 3 playlists, 9 + ((3 + 1) / 2) * 92 = 193.
        return 9 + ((pls.size() + 1) / 2) * ch;
    }

    /** Faixas da página playlist: as curtidas vivas (sincronizam na hora) ou a lista lida. */
    @Nullable
    private List<Faixa> faixasDaPlaylist() {
        // Liked songs are read again every frame, up to 500, so a like or unlike shows at once;
        // other playlists return `plFaixas`, which is null while loading.
        if (plCurtidas)
            return faixas(MediaLibrary.favorites(), MediaLibrary.Kind.TRACK, 500);
        return plFaixas;
    }

    // ── página playlist ──
    private void playlist() {
        List<Faixa> l = faixasDaPlaylist();
        // degradê no topo tingido pela cor da capa (45% → 12%), fundo puro abaixo
        int cor = plCurtidas ? ROSA : plCapa.isBlank() ? 0 : capas().cor(plCapa);
        int tint = cor != 0 ? cor | 0xFF000000 : 0xFF5A6E8C;
        int topo = Y0 + 98;
        t.faixas(0, 0, W, topo, Tela.mistura(FUNDO, tint, 0.45f),
                Tela.mistura(FUNDO, tint, 0.12f), 4);
        t.ret(0, topo - 1, W, 1, 0x14FFFFFF);
        t.ret(0, topo, W, telaH - topo, FUNDO);
        Glifo.VOLTAR.desenhar(t, 5, Y0 + 5, 0xFFFFFFFF);
        zona(0, Y0, 17, 20, this::voltarPag);
        // capa maior + nome · subtítulo
        int fc = Tela.mistura(FUNDO, tint, 0.45f), fb = Tela.mistura(FUNDO, tint, 0.12f);
        if (plCurtidas) {
            t.arred(8, Y0 + 20, 56, 56, 6, ROSA);
            // The heart's offsets center it in the 56px pink tile at 3x scale.
            Glifo.CORACAO.desenhar(t, 8 + 14.5f, Y0 + 20 + 28 - 13.5f, 3.0f, 0xFFFFFFFF);
        } else {
            capas().desenhar(t, plCapa, 8, Y0 + 20, 56, 56, 0xFF212121, Glifo.FILA);
            // cantos na cor do degradê atrás da capa
            t.cantos(8, Y0 + 20, 56, 56, 4,
                    Tela.corDaFaixa(0, topo, fc, fb, 4, Y0 + 20),
                    Tela.corDaFaixa(0, topo, fc, fb, 4, Y0 + 75));
        }
        int tx = 70, tw = W - tx - 8;
        // A blank title, as with a pasted link before it loads, shows a waiting text; titles wrap
        // to at most two lines, and the subtitle moves down with them.
        List<String> ls = t.quebrar(plTitulo.isBlank() ? txt("braberix.phone.pick_wait") : plTitulo,
                tw, 1.0f, 2);
        for (int j = 0; j < ls.size(); j++)
            t.texto(ls.get(j), tx, Y0 + 22 + j * 10, 0xFFFFFFFF, 1.0f);
        // Subtitle priority: liked songs show the count; others show `plSub` if set, otherwise the
        // count, or nothing while loading.
        String sub = plCurtidas ? quantas(l == null ? 0 : l.size())
                : !plSub.isBlank() ? plSub
                : l == null ? "" : quantas(l.size());
        t.texto(t.cabe(sub, tw, 0.6666667f), tx, Y0 + 24 + ls.size() * 10, 0xFFAAAAAA,
                0.6666667f);
        // Reproduzir + Aleatório
        boolean tem = l != null && !l.isEmpty();
        int px = 8;
        // Both buttons stay disabled while the list is loading or empty. Shuffle passes index -1,
        // which `tocarLista` forwards along with the shuffle flag.
        px += botaoTocar(px, Y0 + 80, tem, () -> tocarLista(l, 0, false, plTitulo)) + 4;
        pilula(px, Y0 + 80, Glifo.ALEATORIO, txt("braberix.peraos.mu.aleatorio"), false, tem,
                () -> tocarLista(l, -1, true, plTitulo));
        int ly0 = topo + 2, ly1 = Y0 + H;
        // A null list means the import is still running, so only the spinner is drawn.
        if (l == null) {
            t.carregando(W / 2, ly0 + 24, 0xFFAAAAAA);
            return;
        }
        if (l.isEmpty()) {
            // An import error is shown in red; with no error, an empty list gets the matching
            // empty text for liked songs or for a playlist.
            String m = plErro != null ? plErro
                    : txt(plCurtidas ? "braberix.peraos.mu.vazio_curtidas" : "braberix.gui.tape.nothing");
            List<String> ms = t.quebrar(m, W - 24, 0.6666667f, 4);
            for (int i = 0; i < ms.size(); i++)
                t.texto(ms.get(i), (W - t.largura(ms.get(i), 0.6666667f)) / 2f, ly0 + 14 + i * 8,
                        plErro != null ? ERRO : 0xFFAAAAAA, 0.6666667f);
            return;
        }
        int cols = tablet() ? 2 : 1;
        // Tablets use two columns with an 8px gutter. Rows round up, so 5 tracks on a tablet make
        // (5 + 1) / 2 = 3 rows.
        int cw = (W - 12 - (cols - 1) * 8) / cols;
        int n = (l.size() + cols - 1) / cols;
        t.recortar(0, ly0, W, ly1 - ly0);
        cortarZonas(0, ly0, W, ly1 - ly0);
        float sc = rolPl.pos(Math.max(0, n * 26 + 4 - (ly1 - ly0)));
        for (int i = 0; i < l.size(); i++) {
            int x = 6 + (i % cols) * (cw + 8);
            int y = Math.round(ly0 + (i / cols) * 26 - sc);
            if (y + 26 >= ly0 && y <= ly1) {
                int fi = i;
                // Tapping a row plays the whole list starting from that row, not just the single
                // track.
                linhaMusica(l.get(i), x, y, cw, FUNDO, () -> tocarLista(l, fi, false, plTitulo));
            }
        }
        soltarZonas();
        t.soltar();
        area(0, ly0, W, ly1 - ly0, rolPl, false);
    }

    /** Botão pílula "▶ Tocar" com ícone. Devolve a largura. */
    private int botaoTocar(int x, int y, boolean pode, Runnable acao) {
        String s = txt("braberix.peraos.mu.tocar");
        // The width fits the label plus the icon area; the tap zone is 2px taller than the pill,
        // and it is only registered when enabled.
        int w = (int) Math.ceil(t.largura(s, 0.6666667f)) + 22;
        boolean ap = pode && apertado(x, y, w, 14);
        int cor = pode ? (ap ? Tela.mistura(ROSA, 0xFFFFFFFF, 0.2f) : ROSA)
                : Tela.mistura(ROSA, 0x000000, 0.5f);
        t.arred(x, y, w, 14, 6, cor);
        Glifo.PLAY.desenhar(t, x + 4, y + 3, pode ? 0xFFFFFFFF : 0x80FFFFFF);
        t.texto(s, x + 16, y + 5, pode ? 0xFFFFFFFF : 0x80FFFFFF, 0.6666667f);
        if (pode) zona(x, y - 1, w, 16, acao);
        return w;
    }

    // ── tocando (sem mini-player: ela é a tela cheia) ──
    private void tocando() {
        PhoneRuntime pr = PhoneRuntime.get();
        MediaItem cur = tocandoAgora();
        // o fundo nasce da cor da capa: topo no matiz, acaba no fundo
        String capa = cur == null ? "" : Capas.de(cur);
        // The page gradient starts from the cover color mixed halfway into FUNDO, falling back to
        // pink when no cover color is available.
        int cor = capa.isEmpty() ? 0 : capas().cor(capa);
        int tint = cor != 0 ? cor | 0xFF000000 : ROSA;
        int fc = Tela.mistura(FUNDO, tint, 0.5f);
        t.faixas(0, 0, W, telaH, fc, FUNDO, 7);
        Glifo.BAIXO.desenhar(t, 5, Y0 + 4, 0xFFFFFFFF); // descer = voltar
        zona(0, Y0, 20, 16, this::voltarPag);
        // The header names the source set by the last `tocarLista`/`tocarUma`, such as a playlist
        // title or "recents", in upper case and cut to fit.
        String de = tocandoDe.isBlank() ? txt("braberix.peraos.mu.tocando")
                : txt("braberix.peraos.mu.tocando_de", tocandoDe);
        de = t.cabe(de.toUpperCase(Locale.ROOT), W - 44, 0.6666667f);
        t.texto(de, (W - t.largura(de, 0.6666667f)) / 2f, Y0 + 6, 0xFFAAAAAA, 0.6666667f);
        // With nothing playing, only the header and an empty state are drawn.
        if (cur == null) {
            vazio(Y0 + 20, Y0 + H, txt("braberix.peraos.pt.nada_tocando"), Glifo.MUSICA);
            return;
        }
        // Tablet: a fixed 128px cover on the left, with controls and the up-next list on the
        // right. Only the list scrolls, and its limit comes from the height `aSeguir` returns.
        if (tablet()) {
            int d = 128, cx = 18, cy = Y0 + 18;
            capa(cur, cx, cy, d, 6, Tela.corDaFaixa(0, telaH, fc, FUNDO, 7, cy),
                    Tela.corDaFaixa(0, telaH, fc, FUNDO, 7, cy + d - 1));
            int tx = cx + d + 20, tw = W - tx - 10;
            int y = controles(pr, cur, tx, Y0 + 24, tw);
            t.texto(txt("braberix.peraos.pt.a_seguir"), tx, y + 4, 0xFFAAAAAA, 0.6666667f);
            int ly0 = y + 13, ly1 = Y0 + H;
            t.recortar(tx - 3, ly0, tw + 6, ly1 - ly0);
            cortarZonas(tx - 3, ly0, tw + 6, ly1 - ly0);
            float sc = rolToc.pos(maxToc);
            int alt = aSeguir(pr, tx, Math.round(ly0 - sc), tw, ly0, ly1, fc);
            maxToc = Math.max(0, alt + 4 - (ly1 - ly0));
            soltarZonas();
            t.soltar();
            area(tx - 3, ly0, tw + 6, ly1 - ly0, rolToc, false);
            return;
        }
        // Phone: a centered 118px cover, then the controls and the up-next list, all in one
        // scrolling column.
        int ly0 = Y0 + 16, ly1 = Y0 + H;
        t.recortar(0, ly0, W, ly1 - ly0);
        cortarZonas(0, ly0, W, ly1 - ly0);
        float sc = rolToc.pos(maxToc);
        int y0 = Math.round(ly0 + 2 - sc);
        int d = 118;
        capa(cur, (W - d) / 2, y0, d, 6, Tela.corDaFaixa(0, telaH, fc, FUNDO, 7, y0),
                Tela.corDaFaixa(0, telaH, fc, FUNDO, 7, y0 + d - 1));
        int y = controles(pr, cur, 8, y0 + d + 8, W - 16);
        t.ret(0, y + 2, W, 1, LINHA);
        t.texto(txt("braberix.peraos.pt.a_seguir"), 8, y + 7, 0xFFAAAAAA, 0.6666667f);
        y += 16;
        y += aSeguir(pr, 6, y, W - 12, ly0, ly1, fc);
        // The scroll limit is measured from the top of the drawn content (`y0`), so it stays right
        // however far the view is scrolled.
        maxToc = Math.max(0, y + 4 - y0 - (ly1 - ly0));
        soltarZonas();
        t.soltar();
        area(0, ly0, W, ly1 - ly0, rolToc, false);
    }

    /** Controles da página tocando: título, barra de tempo, botões de reprodução, volume e
     * a pílula Transmitir. Devolve o y do fim. */
    private int controles(PhoneRuntime pr, MediaItem cur, int tx, int y, int tw) {
        t.texto(t.cabe(Midia.titulo(cur), tw - 14, 1.0f), tx, y, 0xFFFFFFFF, 1.0f);
        t.texto(t.cabe(Midia.subtitulo(cur, Midia.canal(cur.url())), tw - 14, 0.6666667f),
                tx, y + 11, 0xFFAAAAAA, 0.6666667f);
        boolean fav = MediaLibrary.isFavorite(cur.url());
        Glifo.CORACAO.desenhar(t, tx + tw - 9, y + 3, fav ? ROSA : 0x80FFFFFF);
        zona(tx + tw - 13, y - 2, 16, 16, () -> curtir(cur));

        long dur = pr.durationMs(), pos = Math.max(0, pr.positionMs(ClientClock.serverNow()));
        int by = y + 25;
        // During a drag the bar and the times follow `fracTempo`; otherwise they follow the
        // position. An unknown duration shows an empty bar and no times.
        float frac = fracTempo >= 0 ? fracTempo : dur > 0
                ? Mth.m_14036_((float) pos / dur, 0, 1) : 0;
        barrinha(tx, by, tw, frac, 0xFFFFFFFF, dur > 0);
        long mostra = fracTempo >= 0 ? (long) (fracTempo * dur) : pos;
        // The right label counts down the remaining time, so 3:00 played of 4:00 shows "-1:00".
        String esq = dur <= 0 ? "" : Midia.tempo(mostra), dir = dur > 0 ? "-" + Midia.tempo(Math.max(0, dur - mostra)) : "";
        t.texto(esq, tx, by + 5, 0xFFAAAAAA, 0.6666667f);
        t.texto(dir, tx + tw - t.largura(dir, 0.6666667f), by + 5, 0xFFAAAAAA, 0.6666667f);
        // Seeking is only possible with a known duration. Dragging only updates `fracTempo`, and
        // release sends one seek: half of a 200000 ms track seeks to 100000, and `fracTempo` goes
        // back to -1 so the position takes over again.
        if (dur > 0) barra(tx - 2, by - 5, tw + 4, 12, new Arraste() {
            @Override
            public void mover(int x, int yy) {
                fracTempo = Mth.m_14036_((float) (x - tx) / tw, 0, 1);
            }

            @Override
            public void soltar(int x, int yy) {
                pr.control(ControlAction.SEEK, (long) (fracTempo * dur));
                fracTempo = -1;
            }
        });

        int cy = by + 28, mid = tx + tw / 2;
        boolean aleat = pr.program().shuffle();
        RepeatMode rep = pr.program().repeat();
        Glifo.ALEATORIO.desenhar(t, tx, cy - 4, aleat ? ROSA : 0x99FFFFFF);
        zona(tx - 3, cy - 8, 15, 16, () -> pr.control(ControlAction.SHUFFLE, 0));
        Glifo.ANTERIOR.desenhar(t, mid - 32, cy - 4, 0xFFFFFFFF);
        zona(mid - 38, cy - 10, 22, 20, () -> pr.control(ControlAction.PREV, 0));
        boolean ap = apertado(mid - 14, cy - 14, 28, 28);
        t.arred(mid - 14 - (ap ? 1 : 0), cy - 14 - (ap ? 1 : 0), 28 + (ap ? 2 : 0),
                28 + (ap ? 2 : 0), 14, 0xFFFFFFFF);
        if (pr.status() == ScreenRuntime.Status.LOADING && pr.playing())
            t.carregando(mid, cy, 0xFF0F0F0F);
        else (pr.playing() ? Glifo.PAUSA : Glifo.PLAY).desenhar(t, mid - 9, cy - 9, 2.0f,
                0xFF0F0F0F);
        zona(mid - 15, cy - 15, 30, 30, () -> pr.control(ControlAction.TOGGLE, 0));
        // Next is enabled when a later item exists, or when shuffle or repeat-all can pick one.
        // Without it no zone is registered, unlike the mini-player.
        boolean temProx = pr.program().index() < pr.items().size() - 1 || aleat
                || rep == RepeatMode.TODOS;
        Glifo.PROXIMO.desenhar(t, mid + 23, cy - 4, temProx ? 0xFFFFFFFF : 0x59FFFFFF);
        if (temProx) zona(mid + 17, cy - 10, 22, 20, () -> pr.control(ControlAction.NEXT, 0));
        Glifo.REPETIR.desenhar(t, tx + tw - 9, cy - 4,
                rep != RepeatMode.NENHUM ? ROSA : 0x99FFFFFF);
        // Repeat-one adds a small "1" next to the pink repeat icon.
        if (rep == RepeatMode.UM) t.texto("1", tx + tw - 2, cy - 7, ROSA, 0.6666667f);
        zona(tx + tw - 12, cy - 8, 15, 16, () -> pr.control(ControlAction.REPEAT, 0));

        int vy = cy + 24;
        boolean mudo = pr.isMuted();
        (mudo ? Glifo.MUDO : Glifo.VOLUME).desenhar(t, tx, vy, 0xFFAAAAAA);
        zona(tx - 3, vy - 3, 15, 15, () -> pr.control(ControlAction.MUTE, 0));
        int vx = tx + 14, vw = tw - 16;
        // Muted shows an empty volume bar whatever the stored volume is.
        float vf = mudo ? 0 : pr.volume();
        t.ret(vx, vy + 4, vw, 1, 0x40FFFFFF);
        t.ret(vx, vy + 4, Math.round(vw * vf), 1, 0xFFFFFFFF);
        t.arred(vx + Math.round(vw * vf) - 2, vy + 2, 5, 5, 2, 0xFFFFFFFF);
        // The touch x maps along the bar to 0..100 for the volume control: the left end sends 0
        // and the right end sends 100.
        barra(vx - 4, vy - 3, vw + 8, 15, (x, yy) -> pr.control(ControlAction.VOLUME,
                Math.round(Mth.m_14036_((float) (x - vx) / vw, 0, 1) * 100)));

        int py = vy + 15;
        pilula(tx, py, Glifo.TRANSMITIR, txt("braberix.peraos.pt.transmitir"), false, true,
                () -> {
            // leva a música atual e a posição ao vivo para o app Transmitir
            long inicio = Math.max(1, pr.positionMs(ClientClock.serverNow()));
            abrirOutro("transmitir", a -> {
                if (a instanceof Transmitir tr)
                    tr.transmitirDeFora(cur, Midia.canal(cur.url()), inicio);
            });
        });
        // The returned y is just under the transmit pill; the callers place the next section from
        // it.
        return py + 18;
    }

    /** Fila a seguir: linhas de 26px depois da música atual. Devolve a altura consumida
     * (relativa a "y"). */
    private int aSeguir(PhoneRuntime pr, int x, int y, int w, int ly0, int ly1, int fundo) {
        List<MediaItem> fila = pr.items();
        int idx = pr.program().index();
        int n = 0;
        // Lists only the items after the current index. `n` counts every row, including those off
        // screen, so the returned height is complete.
        for (int i = idx + 1; i < fila.size(); i++) {
            MediaItem it = fila.get(i);
            int ry = y + n * 26, fi = i;
            if (ry + 26 >= ly0 && ry <= ly1) {
                linhaMusica(new Faixa(it, Midia.canal(it.url())), x, ry, w, fundo, () -> {
                    // The queue may change between drawing and tapping, so the tap jumps only if
                    // index `fi` still holds the same URL; JUMP then PLAY starts that item.
                    if (fi < pr.items().size() && pr.items().get(fi).url().equals(it.url())) {
                        pr.control(ControlAction.JUMP, fi);
                        pr.control(ControlAction.PLAY, 0);
                    }
                });
            }
            n++;
        }
        // An empty rest of queue still takes 14px for the end-of-queue text.
        if (n == 0) {
            t.texto(t.cabe(txt("braberix.peraos.mu.fim_da_fila"), w, 0.6666667f),
                    x + 2, y + 4, 0xFFAAAAAA, 0.6666667f);
            return 14;
        }
        return n * 26;
    }

    // ── busca ──
    private void busca() {
        t.ret(0, 0, W, telaH, FUNDO);
        Glifo.VOLTAR.desenhar(t, 5, Y0 + 5, 0xFFFFFFFF);
        zona(0, Y0, 17, 19, this::voltarPag);
        int fx = 18, fw = W - 24;
        String q = campo.texto();
        t.arred(fx, Y0 + 3, fw, 13, 6, campo.foco() ? 0xFF2A2A2A : 0xFF212121);
        // The text area is narrower when there is text, leaving room for the clear button.
        campo.desenhar(t, fx + 7, Y0 + 3, fw - 7 - (q.isEmpty() ? 7 : 17), 13,
                txt("braberix.peraos.mu.pesquisar"), 0xFFFFFFFF, ROSA);
        // Tapping the field passes the touch x to `campo.tocar`.
        zona(fx, Y0 + 2, fw, 15, () -> campo.tocar(t, toqueX));
        if (!q.isEmpty()) {
            t.xis(fx + fw - 11, Y0 + 7, 5, 0xFFAAAAAA);
            // The clear button empties the text and keeps focus, so the user can type again at
            // once.
            zona(fx + fw - 16, Y0 + 2, 16, 15, () -> {
                campo.texto("");
                campo.foco(true);
            });
        }
        boolean mini = temMini();
        int ly0 = Y0 + 21, ly1 = Y0 + H - (mini ? 28 : 0);
        String s = q.strip();
        // The error shows only while there is text, and it moves the list down by its wrapped
        // lines.
        if (erroBusca != null && !s.isEmpty()) {
            List<String> ls = t.quebrar(erroBusca, W - 16, 0.6666667f, 2);
            for (String l : ls) {
                t.texto(l, 8, ly0 + 2, ERRO, 0.6666667f);
                ly0 += 8;
            }
            ly0 += 4;
        }
        List<Faixa> l;
        String de;
        // Empty search text shows up to 30 recent tracks instead of results.
        if (s.isEmpty()) {
            l = faixas(MediaLibrary.history(), MediaLibrary.Kind.TRACK, 30);
            de = txt("braberix.peraos.mu.recentes_de");
            if (l.isEmpty()) {
                vazio(ly0, ly1, txt("braberix.peraos.mu.vazio"), Glifo.MUSICA);
                if (mini) mini(Y0 + H - 28);
                return;
            }
            t.texto(txt("braberix.peraos.mu.recentes"), 8, ly0 + 2, 0xFFAAAAAA, 0.6666667f);
            ly0 += 11;
        } else {
            // Results count only when they belong to the current text ignoring case; otherwise `l`
            // is null and the page waits.
            l = s.equalsIgnoreCase(buscaDe) ? achados : null;
            de = txt("braberix.peraos.mu.busca");
            if (l == null) {
                // The spinner is also shown for text that looks like a link.
                if (buscando != null || Midia.pareceLink(s))
                    t.carregando(W / 2, ly0 + 24, 0xFFAAAAAA);
                if (mini) mini(Y0 + H - 28);
                return;
            }
            if (l.isEmpty()) {
                // "No results" is shown only when there is no error, since the error was already
                // drawn above.
                if (erroBusca == null) vazio(ly0, ly1, txt("braberix.gui.tape.search_none", s), Glifo.BUSCA);
                if (mini) mini(Y0 + H - 28);
                return;
            }
        }
        int cols = tablet() ? 2 : 1;
        int cw = (W - 12 - (cols - 1) * 8) / cols;
        int n = (l.size() + cols - 1) / cols;
        t.recortar(0, ly0, W, ly1 - ly0);
        cortarZonas(0, ly0, W, ly1 - ly0);
        float sc = rolBusca.pos(Math.max(0, n * 26 + 4 - (ly1 - ly0)));
        for (int i = 0; i < l.size(); i++) {
            int x = 6 + (i % cols) * (cw + 8);
            int y = Math.round(ly0 + (i / cols) * 26 - sc);
            if (y + 26 >= ly0 && y <= ly1) {
                Faixa f = l.get(i);
                // A search result is queued after the current track with `tocarUma`, not played as
                // a whole list.
                linhaMusica(f, x, y, cw, FUNDO, () -> tocarUma(f, de));
            }
        }
        soltarZonas();
        t.soltar();
        area(0, ly0, W, ly1 - ly0, rolBusca, false);
        if (mini) mini(Y0 + H - 28);
    }

    // ── entrada: arrastar ou tocar fora do campo baixa o teclado ──
    @Override
    public boolean arrastou(int x, int y, float dx, float dy) {
        // A vertical drag on the search page with text in the focused field drops the keyboard,
        // and the drag is still passed on so the list scrolls.
        if (atual() == Pag.BUSCA && Math.abs(dy) > 0 && campo.foco() && !campo.texto().isBlank())
            campo.foco(false);
        return super.arrastou(x, y, dx, dy);
    }

    @Override
    public boolean toque(int x, int y) {
        // A tap outside the field's band (above it, below it, or left of x = 18) drops focus, and
        // the tap is still handled.
        if (atual() == Pag.BUSCA && campo.foco() && (y < Y0 || y >= Y0 + 19 || x < 18))
            campo.foco(false);
        return super.toque(x, y);
    }

    @Override
    public boolean tecla(int key, int scan, int mods) {
        // The focused search field takes every key first; on other pages keys go nowhere except on
        // the now-playing page.
        if (atual() == Pag.BUSCA && campo.foco()) return campo.tecla(key, mods);
        if (atual() == Pag.TOCANDO) {
            PhoneRuntime pr = PhoneRuntime.get();
            switch (key) {
                case GLFW.GLFW_KEY_SPACE -> pr.control(ControlAction.TOGGLE, 0);   // espaço: play/pause
                case GLFW.GLFW_KEY_LEFT -> pr.control(ControlAction.SKIP, -5000); // ← volta 5s
                case GLFW.GLFW_KEY_RIGHT -> pr.control(ControlAction.SKIP, 5000);  // → avança 5s
                // The volume steps by 0.05 within 0..1 and is sent as a percent: 0.50 becomes 55
                // going up or 45 going down.
                case GLFW.GLFW_KEY_DOWN -> pr.control(ControlAction.VOLUME, Math.round(Mth.m_14036_(
                        pr.volume() - 0.05f, 0, 1) * 100)); // ↓ volume
                case GLFW.GLFW_KEY_UP -> pr.control(ControlAction.VOLUME, Math.round(Mth.m_14036_(
                        pr.volume() + 0.05f, 0, 1) * 100)); // ↑ volume
                default -> { return false; }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean caractere(char c, int mods) {
        // Typed characters reach the field only on the search page; elsewhere they are reported as
        // unhandled.
        return atual() == Pag.BUSCA && campo.caractere(c);
    }
}
