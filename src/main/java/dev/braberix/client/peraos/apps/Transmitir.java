/*
 * Lets the user pick a piece of media and then cast it to a nearby screen, over two pages: the
 * "what" page (`oque`) and the "to whom" page (`para`). While `escolha` is null the app stays on
 * the "what" page. There, `lista` shows one of three lists chosen by the field text: recent
 * tracks, YtDlp search results, or items imported from a pasted link. `tick` polls the search,
 * import and upload futures and turns each finished one into `Escolha` rows or an error. `tick`
 * also starts a request once the text has been still for `DIGITAR_MS`. Picking a row fills
 * `escolha` and slides to the device list, where `transmitirPara` sends the cast and hands over to
 * the "controle" app.
 */
package dev.braberix.client.peraos.apps;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientPolicy;
import dev.braberix.client.files.FilePicker;
import dev.braberix.client.files.FileUpload;
import dev.braberix.client.gui.player.TapeScreen;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.media.PhoneRuntime;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.Aparelhos;
import dev.braberix.client.peraos.App;
import dev.braberix.client.peraos.AppComum;
import dev.braberix.client.peraos.Campo;
import dev.braberix.client.peraos.Capas;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Midia;
import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Rolagem;
import dev.braberix.client.peraos.Tela;
import dev.braberix.net.C2SPhoneCast;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.security.UrlPolicy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/** Content hub: search, links, drop, upload and the cast sheet — the phone flow. */
public final class Transmitir extends AppComum {
    /**
     * ARGB colours for the page background, the accent (field cursor, folder glyph, upload bar)
     * and error text.
     */
    private static final int FUNDO = 0xFF110D0A, LARANJA = 0xFFFF8A3D, ERRO = 0xFFFF6B6B;
    /**
     * Time in milliseconds that the field text must stay unchanged before `tick` starts a search
     * or import on its own.
     */
    private static final long DIGITAR_MS = 600L;

    /**
     * A candidate for casting: the item, the channel label used as its subtitle, and a start
     * offset in ms. Only `transmitirDeFora` sets a non-zero start; that start changes the preview
     * subtitle and can pause local playback in `transmitirPara`.
     */
    private record Escolha(MediaItem item, String canal, long inicio) {
        Escolha(MediaItem item, String canal) { this(item, canal, 0); }
    }

    private final Campo campo = new Campo(300);
    private final Rolagem rolOque = new Rolagem(), rolPara = new Rolagem();
    /**
     * A non-null `escolha` means the device page is showing. `ultima` keeps the last choice so the
     * device page can still be drawn while it slides away. `saindoPara` marks that slide back.
     */
    @Nullable private Escolha escolha, ultima;
    private boolean saindoPara;

    /**
     * `digitado` is the last stripped text seen by `tick`, and `buscaDe` and `importDe` are the
     * query and link of the latest request. Comparing against them keeps `comecar` from re-sending
     * the same request on every tick.
     */
    private String digitado = "", buscaDe = "", importDe = "";
    private long digitadoEm;
    @Nullable private CompletableFuture<List<YtDlp.SearchHit>> buscando;
    @Nullable private List<Escolha> achados;
    @Nullable private List<Escolha> importados;
    @Nullable private CompletableFuture<ImportResult> importando;
    @Nullable private String erro;
    @Nullable private FileUpload envio;

    public Transmitir() {
        // Submitting the field skips the typing delay and starts at once with the stripped text;
        // blank text does nothing.
        campo.enviar = () -> {
            var q = campo.texto().strip();
            if (!q.isEmpty()) { campo.foco(false); comecar(q); }
        };
    }

    @Override public String id() { return "transmitir"; }
    @Override public int fundo() { return FUNDO; }

    /**
     * Closing returns to the first page and cancels a running upload, so it cannot finish later
     * and select itself.
     */
    @Override public void fechou() {
        escolha = null;
        campo.foco(false);
        if (envio != null && envio.phase().active()) envio.cancel();
        envio = null;
    }

    /**
     * Keys reach the field only on the first page, while it has focus and no page transition is
     * under way.
     */
    @Override public boolean digitando() { return escolha == null && campo.foco() && !trocando(); }
    @Override public boolean tecla(int key, int scan, int mods) { return digitando() && campo.tecla(key, mods); }
    @Override public boolean caractere(char c, int mods) { return digitando() && campo.caractere(c); }

    @Override protected Runnable paginaDeTras() { return escolha != null ? this::oque : null; }

    /**
     * The first back press leaves the device page, the next one drops focus from a non-empty
     * field, and false leaves the press to the caller.
     */
    @Override public boolean voltar() {
        if (escolha != null) { voltarParaOque(); return true; }
        if (campo.foco() && !campo.texto().isBlank()) { campo.foco(false); return true; }
        return false;
    }

    // ── Entradas de fora ─────────────────────────────────────────────────────

    public void transmitirDeFora(MediaItem item, String canal, long inicio) {
        escolha = new Escolha(item, canal, inicio);
        ultima = escolha;
        saindoPara = false;
        campo.foco(false);
        rolPara.topo();
    }

    /**
     * Both choices are cleared so the finished upload can select itself, since `tick` only
     * auto-selects while `escolha` is null.
     */
    public void enviarArquivo(Path p) {
        escolha = null;
        ultima = null;
        saindoPara = false;
        if (!ClientPolicy.canSendFiles()) { avisoErro(txt(ClientPolicy.filesBlockedKey())); return; }
        enviar(p);
    }

    /**
     * A blocked URL shows an error and stays on the first page; otherwise focus is dropped, the
     * device list is scrolled to the top, and the page slides forward.
     */
    private void escolher(Escolha e) {
        var bloq = Midia.bloqueio(e.item().url(), tablet());
        if (bloq != null) { avisoErro(bloq); return; }
        escolha = e;
        campo.foco(false);
        saindoPara = false;
        rolPara.topo();
        deslizar(1);
    }

    /**
     * `ultima` takes the current choice so `quadro` can keep drawing the device page while it
     * slides out.
     */
    private void voltarParaOque() {
        ultima = escolha;
        escolha = null;
        saindoPara = true;
        deslizar(-1);
    }

    // ── Resultados ───────────────────────────────────────────────────────────

    @Override public void tick() {
        var q = campo.texto().strip();
        // Any change to the text restarts the pause timer.
        if (!q.equals(digitado)) { digitado = q; digitadoEm = Util.m_137550_(); }
        // This fires on every tick after the pause. Repeats are harmless because `comecar` ignores
        // a link equal to `importDe` or a query equal to `buscaDe`.
        if (escolha == null && !q.isEmpty() && Util.m_137550_() - digitadoEm >= DIGITAR_MS) comecar(q);

        if (buscando != null && buscando.isDone()) {
            try {
                var l = new ArrayList<Escolha>();
                // Each hit's channel is remembered through `Midia.lembrarCanal` and becomes a
                // YOUTUBE item with its known thumbnail. A failed search yields an empty list plus
                // a search error.
                for (var h : buscando.join()) {
                    Midia.lembrarCanal(h.url(), h.channel());
                    l.add(new Escolha(new MediaItem(h.url(), h.title(), h.durationMs(), YtDlp.knownThumb(h.url()),
                            MusicSource.YOUTUBE.id), h.channel()));
                }
                achados = l;
            } catch (Exception e) { achados = List.of(); erro = txt("braberix.peraos.pt.erro_busca"); }
            buscando = null;
        }
        if (importando != null && importando.isDone()) {
            try {
                var l = new ArrayList<Escolha>();
                // Imported items are capped at 50. `join` wraps failures, so the cause's message
                // is shown, or its `toString` when the message is null.
                for (var it : importando.join().items()) {
                    l.add(new Escolha(it, Midia.canal(it.url())));
                    if (l.size() >= 50) break;
                }
                importados = l;
                if (l.isEmpty()) erro = txt("braberix.gui.tape.nothing");
            } catch (Exception e) {
                var c = e.getCause() != null ? e.getCause() : e;
                erro = c.getMessage() == null ? c.toString() : c.getMessage();
                importados = List.of();
            }
            importando = null;
        }

        // The title is the file name without its last extension: "song.final.mp3" gives
        // "song.final". Because of the `ponto > 0` test, ".ogg" keeps its dot. The upload is
        // selected only if nothing was chosen meanwhile.
        if (envio != null && envio.phase() == FileUpload.Phase.DONE && envio.ref() != null) {
            var n = envio.name;
            int ponto = n.lastIndexOf('.');
            var it = new MediaItem(envio.ref().url(),
                    TapeScreen.clean(ponto > 0 ? n.substring(0, ponto) : n), 0L, "", MusicSource.DIRECT.id);
            envio = null;
            if (escolha == null) escolher(new Escolha(it, ""));
        } else if (envio != null && (envio.phase() == FileUpload.Phase.FAILED || envio.phase() == FileUpload.Phase.CANCELLED)) {
            // A cancelled upload clears the error silently; a failed one shows its error text.
            erro = envio.phase() == FileUpload.Phase.FAILED ? envio.errorText() : null;
            envio = null;
        }
    }

    /**
     * Text that looks like a link goes to the importer, and anything else becomes a search.
     */
    private void comecar(String q) {
        if (Midia.pareceLink(q)) {
            if (q.equals(importDe)) return;
            importDe = q;
            importados = null;
            erro = null;
            var url = Midia.normalizarLink(q);
            var c = ClientPolicy.check(url);
            var src = MusicSource.detect(url);
            // Spotify, Apple and Deezer links always go to the importer, whatever the URL check
            // says.
            boolean importa = src == MusicSource.SPOTIFY || src == MusicSource.APPLE || src == MusicSource.DEEZER;
            // Unusable links are refused up front, except importable services
            // and links that are merely not allowed.
            if (!importa && !c.status().usable() && c.status() != UrlPolicy.Status.NOT_ALLOWED) {
                // The refusal message depends on whether this is the tablet or the phone.
                erro = ClientPolicy.erro(c.status(), tablet() ? "tablet" : "fone");
                importados = List.of();
                return;
            }
            importando = MediaImporter.load(url);
            return;
        }
        // Searches need at least two characters and ignore case, so "Lofi" after "lofi" starts no
        // new request. Each search asks for 20 hits and resets the list scroll.
        if (q.length() >= 2 && !q.equalsIgnoreCase(buscaDe)) {
            buscaDe = q;
            achados = null;
            erro = null;
            buscando = YtDlp.search(q, 20);
            rolOque.topo();
        }
    }

    /**
     * The pasted text is stripped, and empty text is ignored. Otherwise it fills the field and
     * starts at once, without waiting for the pause.
     */
    private void colar() {
        var c = Minecraft.m_91087_().f_91068_.m_90876_().strip();
        if (c.isEmpty()) return;
        campo.texto(c);
        campo.foco(false);
        comecar(c);
    }

    private void escolherArquivo() {
        // Only one picker may be open; the chosen path goes to `enviar`.
        if (FilePicker.isOpen()) return;
        if (!ClientPolicy.canSendFiles()) { avisoErro(txt(ClientPolicy.filesBlockedKey())); return; }
        FilePicker.open(txt("braberix.gui.tape.pick_title"), txt("braberix.gui.tape.pick_filter"), true, this::enviar);
    }

    private void enviar(Path p) {
        // Only one upload is tracked, so starting another cancels the one still running.
        if (envio != null && envio.phase().active()) envio.cancel();
        envio = FileUpload.start(p);
        erro = null;
    }

    @Override public boolean arquivos(List<Path> paths) {
        // Dropped files are uploaded only while nothing has been chosen yet.
        if (escolha != null || paths.isEmpty()) return false;
        // When file sending is blocked, the drop is still consumed (true) so that the error shows
        // here; only the first dropped path is uploaded.
        if (!ClientPolicy.canSendFiles()) { avisoErro(txt(ClientPolicy.filesBlockedKey())); return true; }
        enviar(paths.get(0));
        return true;
    }

    /**
     * Returns the rows for the given text, or null while that text's results have not arrived.
     * Empty text gives up to 30 recent tracks, with the history subtitle used when no channel is
     * known. A link gives the import results only if that link is `importDe`. A query gives the
     * search hits if it equals `buscaDe`, ignoring case.
     */
    @Nullable
    private List<Escolha> lista(String s) {
        if (s.isEmpty()) {
            var l = new ArrayList<Escolha>();
            for (var e : MediaLibrary.history()) {
                if (e.kind != MediaLibrary.Kind.TRACK) continue;
                var c = Midia.canal(e.url);
                l.add(new Escolha(e.toItem(), c.isEmpty() ? e.subtitle : c));
                if (l.size() >= 30) break;
            }
            return l;
        }
        if (Midia.pareceLink(s)) return s.equals(importDe) ? importados : null;
        return s.equalsIgnoreCase(buscaDe) ? achados : null;
    }

    /**
     * "digitar" fills the field and starts at once. "escolher" and "transmitir" take an index into
     * the shown list or the nearby screens. Indices out of range are ignored, and a non-numeric
     * argument throws from `parseInt`.
     */
    @Override public void autotest(String acao, String arg) {
        switch (acao) {
            case "digitar" -> { campo.texto(arg); comecar(arg.strip()); }
            case "escolher" -> {
                var l = lista(campo.texto().strip());
                int i = Integer.parseInt(arg);
                if (l != null && i >= 0 && i < l.size()) escolher(l.get(i));
            }
            case "transmitir" -> {
                var perto = Aparelhos.perto();
                int i = Integer.parseInt(arg);
                if (escolha != null && i >= 0 && i < perto.size()) transmitirPara(escolha, perto.get(i));
            }
            default -> {}
        }
    }

    /**
     * Produces, for example, `campo="lofi" resultados=20`, or `resultados=(buscando)` while the
     * list is null.
     */
    @Override public String autotestEstado() {
        var l = lista(campo.texto().strip());
        return (escolha != null ? "para: " + Midia.titulo(escolha.item()) : "campo=\"" + campo.texto() + "\"")
                + " resultados=" + (l == null ? "(buscando)" : l.size())
                + (erro != null ? " erro=" + erro : "");
    }

    @Override protected void quadro(float pt) {
        // The choice is copied into a local so the page lambdas keep a non-null item even if
        // `escolha` is cleared later.
        var e = escolha;
        if (e != null) {
            ultima = e;
            paginas(saindoPara ? null : this::oque, () -> para(e));
        } else {
            var u = ultima;
            // While sliding back, the device page for `ultima` is passed with the "what" page;
            // otherwise only the "what" page is passed.
            paginas(saindoPara && u != null ? () -> para(u) : null, this::oque);
        }
    }

    /* ── Página 1: o quê? ── */

    private void oque() {
        t.ret(0, 0, W, telaH, FUNDO);
        t.texto(txt("braberix.peraos.app.transmitir"), 8, Y0 + 5, 0xFFFFFFFF, 1f);
        t.texto(txt("braberix.peraos.tr.sub"), 8, Y0 + 16, 0xFFAAAAAA, 0.6666667f);

        // The field is 180 wide on the tablet and spans the screen minus 6-pixel margins on the
        // phone. Its text area loses 17 pixels when the clear cross is shown, else 7.
        int fw = tablet() ? 180 : W - 12, fy = Y0 + 26;
        var q = campo.texto();
        t.arred(6, fy, fw, 13, 6, campo.foco() ? 0xFF2A2A2A : 0xFF212121);
        campo.desenhar(t, 13, fy, fw - 7 - (q.isEmpty() ? 7 : 17), 13, txt("braberix.peraos.tr.dica"), 0xFFFFFFFF, LARANJA);
        zona(6, fy - 1, fw, 15, () -> campo.tocar(t, toqueX));
        if (!q.isEmpty()) {
            t.xis(6 + fw - 11, fy + 4, 5, 0xFFAAAAAA);
            // Clearing keeps focus so the user can type again right away.
            zona(6 + fw - 16, fy - 1, 16, 15, () -> { campo.texto(""); campo.foco(true); });
        }

        // Paste / file buttons: a row below the field on the phone, beside it
        // on the tablet.
        int px = tablet() ? 6 + fw + 6 : 6, py = tablet() ? fy - 1 : fy + 17;
        px += pilula(px, py, Glifo.COLAR, txt("braberix.peraos.tr.colar"), false, true, this::colar) + 4;
        boolean arquivo = ClientPolicy.canSendFiles();
        int aw = pilula(px, py, Glifo.PASTA, txt("braberix.peraos.tr.arquivo"), false, arquivo, this::escolherArquivo);
        // The disabled file pill still gets a touch zone, which explains why files are blocked.
        if (!arquivo) zona(px, py - 1, aw, 16, () -> avisoErro(txt(ClientPolicy.filesBlockedKey())));

        // On the tablet the buttons sit beside the field, so the list starts under the field; on
        // the phone it starts under the button row.
        int y0 = tablet() ? fy + 18 : py + 19;
        int ly1 = Y0 + H;

        // Mode label.
        var s = q.strip();
        var secao = s.isEmpty() ? "braberix.phone.recent"
                : Midia.pareceLink(s) ? "braberix.phone.from_link" : "braberix.phone.results";
        t.texto(txt(secao).toUpperCase(Locale.ROOT), 8, y0, 0xFFAAAAAA, 0.6666667f);
        y0 += 9;

        // Upload progress and errors take their own rows above the list.
        var up = envio;
        if (up != null) {
            t.arred(6, y0, W - 12, 24, 5, 0x12FFFFFF);
            Glifo.PASTA.desenhar(t, 11, y0 + 4, LARANJA);
            t.texto(t.cabe(up.name, W - 12 - 26, 0.6666667f), 26, y0 + 4, 0xFFFFFFFF, 0.6666667f);
            t.texto(txt("braberix.gui.tape.sending", Math.round(up.progress() * 100) + "%"), 26, y0 + 12, 0xFFAAAAAA, 0.6666667f);
            // Progress is clamped to 0..1 for the bar; with W = 200 and progress 0.5 the bar is
            // round(162 × 0.5) = 81 wide.
            t.ret(26, y0 + 20, Math.round((W - 38) * Math.max(0f, Math.min(1f, up.progress()))), 1, LARANJA);
            y0 += 28;
        }
        if (erro != null) {
            for (var l : t.quebrar(erro, W - 16, 0.6666667f, 2)) { t.texto(l, 8, y0, ERRO, 0.6666667f); y0 += 8; }
            y0 += 3;
        }

        var l = lista(s);
        if (l == null) {
            // The spinner shows only when a request for exactly this text is in flight. Otherwise
            // the area stays blank until `tick` starts one.
            boolean anda = (buscando != null && s.equalsIgnoreCase(buscaDe)) || (importando != null && s.equals(importDe));
            if (anda) t.carregando(W / 2, y0 + 24, 0xFFAAAAAA);
            return;
        }
        if (l.isEmpty()) {
            // The empty-state message is skipped when an error is already shown above.
            if (erro == null) vazio(y0, ly1, s.isEmpty() ? txt("braberix.phone.pick_empty")
                    : Midia.pareceLink(s) ? txt("braberix.gui.tape.nothing")
                    : txt("braberix.gui.tape.search_none", s), Glifo.TRANSMITIR);
            return;
        }

        // Phone: one column of rows. Tablet: two.
        int cols = tablet() ? 2 : 1;
        // Rows are 38 high. With W = 300 and two columns, cw = (288 − 8) / 2 = 140, and 5 items
        // need n = 3 rows.
        int rh = 38, cw = (W - 12 - (cols - 1) * 8) / cols;
        int n = (l.size() + cols - 1) / cols;
        // Drawing and touch zones are both clipped to the list area and are released in reverse
        // order after the loop.
        t.recortar(0, y0 - 1, W, ly1 - y0 + 1);
        cortarZonas(0, y0 - 1, W, ly1 - y0 + 1);
        // The largest scroll is the rows' height plus 4 minus the visible height, never below 0.
        float sc = rolOque.pos(Math.max(0, n * rh + 4 - (ly1 - y0)));
        for (int i = 0; i < l.size(); i++) {
            int x = 6 + (i % cols) * (cw + 8), y = Math.round(y0 + (i / cols) * rh - sc);
            // Rows fully outside the visible band are neither drawn nor given a touch zone.
            if (y + rh < y0 || y > ly1) continue;
            linha(l.get(i), x, y, cw);
        }
        soltarZonas();
        t.soltar();
        area(0, y0 - 1, W, ly1 - y0 + 1, rolOque, false);
    }

    /**
     * Draws one result: a 56×32 cover with a duration badge when `hintMs` is positive, up to two
     * title lines, then the subtitle placed below however many title lines there are. The whole
     * 38-high row is a touch zone that calls `escolher`.
     */
    private void linha(Escolha e, int x, int y, int w) {
        capas().desenhar(t, Capas.de(e.item()), x, y + 3, 56, 32, 0xFF212121, Glifo.PLAY);
        t.cantos(x, y + 3, 56, 32, 3, FUNDO);
        if (e.item().hintMs() > 0) Midia.selo(t, Midia.tempo(e.item().hintMs()), x + 54, y + 33);

        int tx = x + 61, tw = w - 61 - 2;
        var ls = t.quebrar(Midia.titulo(e.item()), tw, 0.6666667f, 2);
        for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), tx, y + 5 + j * 7, 0xFFFFFFFF, 0.6666667f);
        t.texto(t.cabe(Midia.subtitulo(e.item(), e.canal()), tw, 0.6666667f), tx, y + 7 + ls.size() * 7, 0xFFAAAAAA, 0.6666667f);

        if (apertado(x, y, w, 38)) t.arred(x - 3, y, w + 6, 38, 4, 0x17FFFFFF);
        zona(x, y, w, 38, () -> escolher(e));
    }

    /* ── Página 2: para quem? ── */

    private void para(Escolha e) {
        t.ret(0, 0, W, telaH, FUNDO);
        Glifo.VOLTAR.desenhar(t, 5, Y0 + 5, 0xFFFFFFFF);
        // The top-left area, 17 wide and 22 high, acts as a back button, the same as `voltar` on
        // this page.
        zona(0, Y0, 17, 22, this::voltarParaOque);
        t.texto(txt("braberix.phone.cast_to"), 18, Y0 + 4, 0xFFFFFFFF, 1f);

        // Preview of what is about to be cast.
        String sub = e.inicio() > 0 ? txt("braberix.phone.cast_from", Midia.tempo(e.inicio())) : Midia.subtitulo(e.item(), e.canal());
        int lx, ly, lw;
        if (tablet()) {
            // Poster left, screens right.
            int cx = 10, cy = Y0 + 24, cw = 128, ch = 72;
            capas().desenhar(t, Capas.de(e.item()), cx, cy, cw, ch, 0xFF212121, Glifo.PLAY);
            t.cantos(cx, cy, cw, ch, 4, FUNDO);
            if (e.item().hintMs() > 0) Midia.selo(t, Midia.tempo(e.item().hintMs()), cx + cw - 2, cy + ch - 2);
            var ls = t.quebrar(Midia.titulo(e.item()), cw, 1f, 2);
            for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), cx, cy + ch + 6 + j * 10, 0xFFFFFFFF, 1f);
            t.texto(t.cabe(sub, cw, 0.6666667f), cx, cy + ch + 8 + ls.size() * 10, 0xFFAAAAAA, 0.6666667f);
            // On the tablet the device list sits at x = 150 beside the poster; on the phone it
            // sits under the 34-high preview card.
            lx = 150; ly = Y0 + 22; lw = W - 156;
        } else {
            int cx = 6, cy = Y0 + 22, cw = W - 12;
            t.arred(cx, cy, cw, 34, 6, 0x12FFFFFF);
            capas().desenhar(t, Capas.de(e.item()), cx + 4, cy + 4, 46, 26, 0xFF212121, Glifo.PLAY);
            t.cantos(cx + 4, cy + 4, 46, 26, 2, Tela.mistura(FUNDO, 0xFFFFFFFF, 0.07058824f));
            if (e.item().hintMs() > 0) Midia.selo(t, Midia.tempo(e.item().hintMs()), cx + 48, cy + 28);
            var ls = t.quebrar(Midia.titulo(e.item()), cw - 60, 0.6666667f, 2);
            for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), cx + 55, cy + 6 + j * 7, 0xFFFFFFFF, 0.6666667f);
            t.texto(t.cabe(sub, cw - 60, 0.6666667f), cx + 55, cy + 8 + ls.size() * 7, 0xFFAAAAAA, 0.6666667f);
            lx = 6; ly = cy + 42; lw = cw;
        }
        t.texto(txt("braberix.peraos.tr.telas"), lx + 2, ly, 0xFFAAAAAA, 0.6666667f);

        var l = Aparelhos.perto();
        int y0 = ly + 9, ly1 = Y0 + H;
        // With no screens nearby, up to three lines of explanation replace the list.
        if (l.isEmpty()) {
            var ls = t.quebrar(txt("braberix.phone.none") + ". " + txt("braberix.phone.none_sub"), lw - 4, 0.6666667f, 3);
            for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), lx + 2, y0 + 6 + j * 8, 0xFFAAAAAA, 0.6666667f);
            return;
        }

        t.recortar(lx - 3, y0, lw + 6, ly1 - y0);
        cortarZonas(lx - 3, y0, lw + 6, ly1 - y0);
        // Device rows are 30 high and are scrolled and clipped like the result rows.
        float sc = rolPara.pos(Math.max(0, l.size() * 30 + 4 - (ly1 - y0)));
        for (int i = 0; i < l.size(); i++) {
            int y = Math.round(y0 + i * 30 - sc);
            if (y + 30 < y0 || y > ly1) continue;
            var be = l.get(i);
            linhaAparelho(be, lx, y, lw, () -> transmitirPara(e, be));
        }
        soltarZonas();
        t.soltar();
        area(lx - 3, y0, lw + 6, ly1 - y0, rolPara, false);
    }

    /**
     * The block check is repeated here because `transmitirDeFora` reaches this page without going
     * through `escolher`. The cast is then sent to the server for that screen and recorded in the
     * track history.
     */
    private void transmitirPara(Escolha e, ScreenBlockEntity be) {
        var bloq = Midia.bloqueio(e.item().url(), tablet());
        if (bloq != null) { avisoErro(bloq); return; }
        CBNetwork.sendToServer(new C2SPhoneCast(be.m_58899_(), e.item(), e.inicio()));
        MediaLibrary.recordTrack(e.item());
        var pr = PhoneRuntime.get();
        // When casting from a point in the same URL the phone is already playing, the phone's
        // playback is paused.
        if (e.inicio() > 0 && pr.playing() && e.item().url().equals(pr.program().currentUrl()))
            pr.control(ControlAction.PAUSE, 0);
        aviso(Glifo.TRANSMITIR, PeraOS.ILHA_AZUL, be.displayName().getString());
        // The screen's name is shown in a notice, and then the "controle" app opens; that app
        // receives the screen if it implements `AbreAparelho`.
        abrirOutro("controle", app -> {
            if (app instanceof PeraOS.AbreAparelho abreAparelho) abreAparelho.abrirAparelho(be);
        });
    }
}
