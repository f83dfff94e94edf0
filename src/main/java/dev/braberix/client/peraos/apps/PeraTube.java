package dev.braberix.client.peraos.apps;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.ClientPolicy;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.library.Recommendations;
import dev.braberix.client.media.PhoneRuntime;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.Aparelhos;
import dev.braberix.client.peraos.App;
import dev.braberix.client.peraos.Campo;
import dev.braberix.client.peraos.Capas;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.peraos.Midia;
import dev.braberix.client.peraos.Mola;
import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Preferencias;
import dev.braberix.client.peraos.Rolagem;
import dev.braberix.client.peraos.Tela;
import dev.braberix.client.peraos.TrocaPagina;
import dev.braberix.client.peraos.Zonas;
import dev.braberix.net.C2SPhoneCast;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.security.UrlPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * PeraTube, the PeraOS video app: a <b>home</b> feed with topic tabs, <b>search</b> (recent
 * searches, results, or importing a pasted link) and the <b>watching</b> page (info, repeat,
 * autoplay and the "a seguir" list). Pages slide over each other, the mini player morphs into
 * the watching page, and bottom sheets hold the card actions and casting. Playback runs on
 * {@link PhoneRuntime}; searches go through {@link YtDlp#searchPage}.
 */
public final class PeraTube extends App {

    // ---- palette ------------------------------------------------------------
    private static final int FUNDO     = 0xFF0F0F0F;
    private static final int CARTAO    = 0xFF212121;
    private static final int CINZA     = 0xFFAAAAAA;
    private static final int LINHA     = 0xFF2E2E2E;
    private static final int BRANCO    = 0xFFFFFFFF;
    private static final int ESCURO    = 0xFF0F0F0F;
    private static final int VERMELHO  = 0xFFFF3340;
    private static final int FOLHA_COR = 0xFF1E1E21;
    private static final int CLARAO    = 0x17FFFFFF;
    private static final float K = 2f / 3f;  // PeraTube's own text scale
    private static final long DIGITAR_MS = 600; // debounce before live-searching as you type
    private static final long CONTROLES_MS = 3000; // how long the player controls stay up
    private static final String[] FICHAS = { "para_voce", "historico", "musica", "minecraft", "jogos", "humor",
        "podcasts" };

    // ---- pages --------------------------------------------------------------
    private enum Pagina { INICIO, BUSCA, ASSISTINDO }
    private enum Folha { NENHUMA, ACOES, TRANSMITIR }

    // ---- state --------------------------------------------------------------
    private Pagina pagina = Pagina.INICIO;
    /** The page the watching screen pushed over — where the arrow/back returns to. */
    private Pagina voltarPara = Pagina.INICIO;
    @Nullable private Pagina saindo;
    private int trocaDir;
    private final TrocaPagina troca = new TrocaPagina();

    private Tela t;
    private int W, Y0, H, telaH;
    private int mx, my;
    private boolean vivo;
    private final Zonas zonas = new Zonas();
    private final List<Area> areas = new ArrayList<>();
    private long vistoEm; // last frame drawn — the watching flag drops when frames stop

    private int toqueX = -1, toqueY = -1;
    private int ultimoX;
    private boolean toqueVivo, toqueParou;
    @Nullable private Area rolando;

    // home
    private int ficha = -1;
    /** The topic-tab strip scrolls horizontally when the tabs run wider than the screen. */
    private final Rolagem rolFichas = new Rolagem();
    private final Rolagem rolInicio = new Rolagem();
    private int miniFechado = -1;

    // search
    private final Campo campo = new Campo(100);
    private final Rolagem rolBusca = new Rolagem();
    private String digitado = "", buscaDe = "", importDe = "";
    private long digitadoEm;
    @Nullable private Pedido pedidoBusca;
    @Nullable private CompletableFuture<ImportResult> importando;
    @Nullable private List<Video> importados;
    @Nullable private String erroLink;

    // watching
    private final Rolagem rolAssistindo = new Rolagem();
    private final Rolagem rolSeguir = new Rolagem();
    private float maxAssistindo;
    private long controlesAte;
    /** Fullscreen player — the video fills the screen with its own controls. */
    private boolean telaCheia;
    private boolean arrastandoTempo;
    private boolean arrastandoVolume;
    private float fracTempo;
    @Nullable private int[] barraTempo;
    @Nullable private int[] barraVolume;

    // the expand/minimize morph: 0 = the mini player, 1 = the watching page. Pulling the
    // video (or its mini) moves this directly.
    private final Mola aberta = new Mola(0.38f, 0.86f, 1f);
    private boolean morfando;
    private boolean puxandoJanela; // this morph follows the finger
    private boolean semPlayer;     // assistindo() draws the page without the player
    private float puxaY0, puxaP0;  // grab point + openness at grab

    // pull gestures on the video and the mini
    private boolean toqueNoVideo, toqueNoMini, subiuVideo, desceuCheia, descendoMini, fechandoMini;
    @Nullable private int[] videoRect, miniRect;
    private final Mola miniSai = new Mola(0.30f, 1f, 0f);

    private static final int MINI_TAB_W = 160, MINI_TAB_H = 34; // the tablet's corner mini, floating

    // double-tap seek on the video: ±10 s, stacking for quick repeats
    private long ultimoToqueVideo;
    private long puloEm = Long.MIN_VALUE / 2; // when the last skip started
    private int ladoToqueVideo;               // -1 back, +1 forward, 0 middle
    private int puloLado, puloSeg;            // which side + total seconds the overlay shows

    // action sheets
    private Folha folha = Folha.NENHUMA;
    private Folha ultimaFolha = Folha.ACOES;
    private final Mola folhaMola = new Mola(0.36f, 1f, 0f);
    @Nullable private Video folhaVideo;
    private int folhaFila = -1;     // queue position the actions target; -1 = a card
    private long folhaInicio;       // non-zero while casting the CURRENT video from its position
    private final Rolagem rolFolha = new Rolagem();
    private boolean arrastandoFolha;
    private float arrastoFolha;
    @Nullable private int[] alcaFolha;

    /** A rendered video: the item to play and its channel. */
    private record Video(MediaItem item, String canal) { String url() { return item.url(); } }

    private record Area(int x, int y, int w, int h, Rolagem rol, boolean deitada) {
        boolean tem(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** An in-flight cached search; refetched after ~15 min so home stays fresh-ish. */
    private static final class Pedido {
        final CompletableFuture<List<YtDlp.SearchHit>> f;
        /**
         * This is the request's start time, not when it answered. The 15-minute and 20-second
         * expiry in buscar() and the one-minute retry in parecidos() are measured from here.
         */
        final long em = Util.m_137550_();
        @Nullable List<Video> res;
        @Nullable String erro;

        Pedido(CompletableFuture<List<YtDlp.SearchHit>> f) { this.f = f; }

        /**
         * The finished future is converted only once. After res or erro is set it is never
         * recomputed, so callers can poll this every frame.
         */
        boolean pronto() {
            if (res == null && erro == null && f.isDone()) {
                try {
                    List<Video> l = new ArrayList<>();
                    for (var h : f.join()) l.add(video(h));
                    res = l;
                } catch (Exception e) {
                    // join() reports the real failure as its cause. Unwrap it so the message names
                    // that failure, and fall back to toString() when there is no message.
                    Throwable c = e.getCause() != null ? e.getCause() : e;
                    erro = c.getMessage() == null ? c.toString() : c.getMessage();
                }
            }
            return res != null || erro != null;
        }
    }

    private static final Map<String, Pedido> BUSCAS = new HashMap<>();
    /** Related videos per video id, least recently used dropped past 48. */
    private static final Map<String, Pedido> PARECIDOS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Pedido> e) {
            // With access order on (the true in the constructor), the eldest entry is the one
            // least recently read or written. Adding a 49th id evicts the id that went longest
            // unused.
            return size() > 48;
        }
    };

    /** Search filter tokens passed to {@link YtDlp#searchPage}. */
    private static final String SEMANA = "EgQIAxAB";
    private static final String MES = "EgQIBBAB";

    private static Video video(YtDlp.SearchHit h) {
        // Records each hit's channel under its URL so later Midia.canal() lookups for queue,
        // history and mini rows can find it.
        Midia.lembrarCanal(h.url(), h.channel());
        return new Video(new MediaItem(h.url(), h.title(), h.durationMs(),
            YtDlp.knownThumb(h.url()), MusicSource.YOUTUBE.id), h.channel());
    }

    /** The player's language as YouTube's "hl"/"gl" pair, for localized results. */
    private static String[] idioma() {
        // A null language code is treated as "en_us".
        String c = Minecraft.m_91087_().m_91102_().m_264236_();
        String[] p = (c == null ? "en_us" : c).split("_");
        // Languages outside this list fall back to "en", but the region is kept: "zh_cn" gives
        // {"en", "CN"}, "pt_br" gives {"pt", "BR"}, and a code with no underscore gets region
        // "US".
        String lang = switch (p[0]) {
            case "pt", "es", "fr", "de", "it", "ru", "ja", "ko", "pl", "tr", "nl", "uk",
                 "sv", "cs" -> p[0];
            default -> "en";
        };
        return new String[] { lang, p.length > 1 ? p[1].toUpperCase(Locale.ROOT) : "US" };
    }

    private static Pedido buscar(String q) { return buscar(q, null, 20); }

    private static Pedido buscar(String q, @Nullable String sp, int max) {
        String[] l = idioma();
        // The key is the stripped, lower-cased query, the filter token and the language, so
        // "Minecraft " and "minecraft" share one request. A null filter becomes the text "null" in
        // the key. The region from idioma() is not part of it.
        String k = q.strip().toLowerCase(Locale.ROOT) + "|" + sp + "|" + l[0];
        Pedido p = BUSCAS.get(k);
        long agora = Util.m_137550_();
        // Answers expire after 15 minutes; errors are retried after 20 seconds.
        if (p == null || (p.pronto() && (agora - p.em > 15 * 60_000L
            || p.erro != null && agora - p.em > 20_000L))) {
            // Only a finished request is ever replaced; one still in flight is shared by every
            // caller with the same key. Expiry counts from the request's start: one started at t =
            // 0 is reused until t = 900 000 ms, and a failed one is redone on the first read after
            // t = 20 000 ms.
            p = new Pedido(YtDlp.searchPage(q.strip(), sp, max, l[0], l[1]));
            BUSCAS.put(k, p);
        }
        return p;
    }

    private static void esquecer(String q, @Nullable String sp) {
        // Must build exactly the same key as buscar() (strip, lower case, filter, language), or
        // nothing is removed and the cached answer stays.
        BUSCAS.remove(q.strip().toLowerCase(Locale.ROOT) + "|" + sp + "|" + idioma()[0]);
    }

    /** The "para você" feed: searches for up to three channels from the user's history plus
     *  rotating interest topics, merged round-robin with the music recommendations. The topic
     *  picks rotate every 30 minutes or on refresh. */
    private static final class Feed {
        private static final String[] ASSUNTOS_PT = {
            "minecraft", "jogos", "humor", "futebol", "receitas", "tecnologia",
            "curiosidades", "animais", "desafio", "vlog", "filmes", "música" };
        private static final String[] ASSUNTOS_EN = {
            "minecraft", "gaming", "funny", "football", "recipes", "tech",
            "facts", "animals", "challenge", "vlog", "movies", "music" };

        /**
         * Seeded from the wall clock in 30-minute steps (1 800 000 ms), so restarts within the
         * same half hour pick the same topics.
         */
        private static int semente = (int) (System.currentTimeMillis() / 1_800_000L);
        /**
         * Half of Long.MIN_VALUE keeps "agora - feitoEm" a large positive number without
         * overflowing, so the first preparar() always builds. Long.MIN_VALUE itself would wrap.
         * puloEm and atualizandoEm use the same start value.
         */
        private static long feitoEm = Long.MIN_VALUE / 2;
        private static final List<Pedido> FONTES = new ArrayList<>();
        private static final List<String[]> CHAVES = new ArrayList<>(); // query+sp, for refreshing

        /** Re-pull everything and rotate the topic picks the next time the feed is read. */
        private static void atualizar() {
            // Drops every search the feed made, so the next preparar() sends fresh requests
            // instead of reusing answers younger than 15 minutes.
            for (String[] k : CHAVES) esquecer(k[0], k[1]);
            FONTES.clear();
            CHAVES.clear();
            // The seed is bumped here because the rebuild in preparar() starts from an empty list,
            // and preparar() only rotates on a non-empty, stale one.
            semente++;
            feitoEm = Long.MIN_VALUE / 2; // the pulls happen in preparar()
        }

        private static void preparar() {
            long agora = Util.m_137550_();
            // While sources exist they are rebuilt at most every 30 minutes. An empty list (first
            // use, or after atualizar()) always rebuilds.
            if (!FONTES.isEmpty() && agora - feitoEm < 30 * 60_000L) return;
            // Reaching this line means the list is empty or stale, and only the stale case rotates
            // the topics. The empty case is either the first build or follows atualizar(), which
            // already bumped the seed.
            if (FONTES.isEmpty() || agora - feitoEm >= 30 * 60_000L) semente += FONTES.isEmpty() ? 0 : 1;
            FONTES.clear();
            CHAVES.clear();
            feitoEm = agora;
            // Lane 1 — the user's own channels, from their TRACK history.
            Set<String> canais = new HashSet<>();
            // History is walked in its own order and stops at three distinct channels, compared
            // case-insensitively. An entry without a known channel falls back to its subtitle;
            // blank names are skipped.
            for (var e : MediaLibrary.history()) {
                if (e.kind != MediaLibrary.Kind.TRACK) continue;
                String c = Midia.canal(e.url);
                if (c.isBlank()) c = e.subtitle == null ? "" : e.subtitle;
                c = c.strip();
                if (c.isEmpty() || !canais.add(c.toLowerCase(Locale.ROOT))) continue;
                // Each channel is searched as its quoted name with the MES filter and 10 results.
                fonte("\"" + c + "\"", MES, 10);
                if (canais.size() >= 3) break;
            }
            // Lane 2 — topic picks: one steady staple plus five that rotate.
            String[] assuntos = idioma()[0].equals("pt") ? ASSUNTOS_PT : ASSUNTOS_EN;
            // assuntos[0] is always searched; the five other picks come from indices 1..11.
            fonte(assuntos[0], SEMANA, 14);
            // The index is 1 + floorMod(semente * 5 + i, 11). Example: semente 2 gives 10..14, mod
            // 11 = 10, 0, 1, 2, 3, so indices 11, 1, 2, 3, 4. Five consecutive residues never
            // repeat in one build, and floorMod stays in range even for a negative seed.
            for (int i = 0; i < 5; i++) {
                fonte(assuntos[1 + Math.floorMod(semente * 5 + i, assuntos.length - 1)], SEMANA, 14);
            }
        }

        /** Register a pull (and its refresh key) — keeps sources and their keys in lockstep. */
        private static void fonte(String q, String sp, int max) {
            // FONTES and CHAVES must grow together. atualizar() forgets searches by walking
            // CHAVES, so a source added without its key would never be refreshed.
            FONTES.add(buscar(q, sp, max));
            CHAVES.add(new String[]{ q, sp });
        }

        /** Has any source answered with videos? Until then home shows skeletons. */
        private static boolean algumaPronta() {
            preparar();
            for (Pedido p : FONTES) {
                if (p.pronto() && p.res != null && !p.res.isEmpty()) return true;
            }
            // Music recommendations alone count as content, so home drops the skeletons once they
            // exist, even if no search has answered.
            return !Recommendations.get().isEmpty();
        }

        /** Did EVERY source answer with an error, with nothing else standing in? Then the feed
         *  is broken — say so, instead of showing skeletons forever. */
        private static boolean tudoComErro() {
            preparar();
            // No sources, or recommendations present, is never "all failed". A single source still
            // in flight also keeps this false.
            if (FONTES.isEmpty() || !Recommendations.get().isEmpty()) return false;
            for (Pedido p : FONTES) {
                if (!p.pronto() || p.erro == null) return false;
            }
            return true;
        }

        /** The feed itself: all lanes merged round-robin (at most two videos per channel),
         *  deduped by video, capped at 60 cards. */
        private static List<Video> videos() {
            preparar();
            List<List<Video>> listas = new ArrayList<>();
            List<Video> musica = new ArrayList<>();
            for (Recommendations.Rec r : Recommendations.get()) {
                Midia.lembrarCanal(r.url(), r.channel());
                musica.add(new Video(r.toItem(), r.channel()));
            }
            // The feed is rebuilt from scratch on every call, which is every frame via paraVoce().
            // Lanes join as their searches answer, and a lane still in flight is simply absent
            // this frame.
            for (int i = 0; i < FONTES.size(); i++) {
                Pedido p = FONTES.get(i);
                if (p.pronto() && p.res != null && !p.res.isEmpty()) listas.add(p.res);
                // The music lane joins mid-mix — a break between video topics, not a wall of it.
                if (i == Math.min(2, FONTES.size() - 1) && !musica.isEmpty()) listas.add(musica);
            }
            // With no search sources the loop above never runs, so the music lane is added on its
            // own.
            if (FONTES.isEmpty() && !musica.isEmpty()) listas.add(musica);
            List<Video> out = new ArrayList<>();
            Set<String> vistos = new HashSet<>();
            Map<String, Integer> porCanal = new HashMap<>();
            // idx[j] is lane j's read cursor and only moves forward, so a video rejected once is
            // never reconsidered in a later pass.
            int[] idx = new int[listas.size()];
            boolean andou = true;
            // Each pass every lane contributes its next acceptable video; the loop stops when
            // 60 videos are in or no lane has anything left.
            while (out.size() < 60 && andou) {
                andou = false;
                for (int j = 0; j < listas.size() && out.size() < 60; j++) {
                    List<Video> l = listas.get(j);
                    while (idx[j] < l.size()) {
                        Video v = l.get(idx[j]++);
                        long d = v.item().hintMs();
                        // A duration of 0 or less (unknown) passes this filter.
                        if (d > 3 * 3_600_000L) continue; // skip anything longer than 3 h
                        String c = v.canal() == null ? "" : v.canal().toLowerCase(Locale.ROOT);
                        // The key is marked seen before the channel test, so a video dropped by
                        // the cap is not retried. merge() counts every unseen video of a channel,
                        // so the third and later ones fail the <= 2 test. A video with an empty
                        // channel is never capped.
                        if (vistos.add(chave(v.item().url()))
                            && (c.isEmpty() || porCanal.merge(c, 1, Integer::sum) <= 2)) {
                            out.add(v);
                            andou = true; // progress was made this pass
                            break;
                        }
                    }
                }
            }
            return out;
        }
    }

    /** Related videos for the "a seguir" list, cached per YouTube video id; null when the
     *  item isn't a YouTube video. */
    @Nullable
    private static Pedido parecidos(MediaItem it) {
        // Only URLs with a known YouTube id get related videos. The id, not the URL, is the cache
        // key, so different URLs of one video share an entry.
        String id = YtDlp.knownVideoId(it.url());
        if (id.isEmpty()) return null;
        Pedido p = PARECIDOS.get(id);
        // A failed request is retried after a minute.
        if (p == null || (p.pronto() && p.erro != null && Util.m_137550_() - p.em > 60_000L)) {
            String[] l = idioma();
            p = new Pedido(YtDlp.aSeguir(id, 20, l[0], l[1]));
            PARECIDOS.put(id, p);
        }
        return p;
    }

    /** Dedup key: the YouTube video id, or the URL itself when there is none. */
    private static String chave(String url) {
        String id = YtDlp.knownVideoId(url);
        return id.isEmpty() ? url : id;
    }

    /** Autoplay: the first related video not in the queue, not in the recent history and not
     *  blocked. */
    @Nullable
    private static MediaItem automatico(@Nullable MediaItem atual, boolean agora) {
        Preferencias.carregar();
        if (atual == null || !Preferencias.automatico) return null;
        Pedido p = parecidos(atual);
        // The request starts as soon as the track is known; the pick only happens when asked for now.
        if (!agora || p == null || !p.pronto() || p.res == null) return null;

        // Excluded: every queue entry (before or after the current one) and the TRACK entries
        // among the most recent history entries.
        Set<String> ja = new HashSet<>();
        for (MediaItem m : PhoneRuntime.get().items()) ja.add(chave(m.url()));
        int n = 0;
        for (var e : MediaLibrary.history()) {
            if (e.kind == MediaLibrary.Kind.TRACK) ja.add(chave(e.url));
            // n counts every history entry, including non-TRACK ones, so fewer than 40 tracks may
            // be checked.
            if (++n >= 40) break; // only the most recent history entries
        }
        for (Video v : p.res) {
            if (ja.contains(chave(v.url())) || Midia.bloqueio(v.url()) != null) continue;
            // The pick is written to history before it is returned, so the next autoplay call
            // skips it even before it plays.
            MediaLibrary.recordTrack(v.item());
            return v.item();
        }
        return null;
    }

    // ====================================================================== life

    @Override public String id() { return "peratube"; }

    @Override public int fundo() { return FUNDO; }

    /** Fullscreen while the player is maximized or the device is held sideways. */
    @Override public boolean telaCheia() { return telaCheia || deitadoAgora(); }

    /** The phone turns sideways for the fullscreen player; the tablet doesn't. */
    @Override public boolean deitado() { return telaCheia && !tablet(); }

    @Override public void abriu() {
        Preferencias.carregar();
        // Reopening on the watching page with nothing loaded falls back to home.
        if (pagina == Pagina.ASSISTINDO && atual() == null) pagina = Pagina.INICIO;
        saindo = null;
        troca.acabar();
        puxandoJanela = false;
        morfando = false;
        // Controls start visible.
        controlesAte = Util.m_137550_() + CONTROLES_MS;
    }

    @Override public void fechou() {
        PhoneRuntime.setWatching(false); // visual ends with the screen — playback does not
        // Every drag, morph and sheet flag is reset so a gesture cut off by closing does not carry
        // over to the next open.
        folha = Folha.NENHUMA;
        folhaMola.ir(0f);
        telaCheia = false;
        campo.foco(false);
        arrastandoFolha = false;
        arrastandoVolume = false;
        arrastandoTempo = false;
        rolando = null;
        fechandoMini = false;
        descendoMini = false;
        puxandoJanela = false;
        morfando = false;
        miniSai.ir(0f);
    }

    @Override public void tick() {
        // desenhar() stamps vistoEm every frame. After 400 ms without a frame the watching flag
        // drops, even if fechou() never ran.
        if (Util.m_137550_() - vistoEm > 400) PhoneRuntime.setWatching(false);
        if (pagina == Pagina.BUSCA) {
            String q = campo.texto().strip();
            // digitadoEm restarts whenever the stripped text changes, so the search fires 600 ms
            // (DIGITAR_MS) after the last keystroke.
            if (!q.equals(digitado)) {
                digitado = q;
                digitadoEm = Util.m_137550_();
            }
            // This runs on every tick after the debounce. comecar() ignores a repeat of the last
            // query (buscaDe, importDe), so only the first call does anything.
            if (!q.isEmpty() && Util.m_137550_() - digitadoEm >= DIGITAR_MS) comecar(q);
        }
        // isDone() was checked, so join() here returns at once.
        if (importando != null && importando.isDone()) {
            try {
                ImportResult r = importando.join();
                List<Video> l = new ArrayList<>();
                for (MediaItem it : r.items()) {
                    l.add(new Video(it, Midia.canal(it.url())));
                    if (l.size() >= 50) break; // a link can be a whole playlist — cap it
                }
                importados = l;
                // An import with no items is shown as an error line rather than an empty list.
                erroLink = l.isEmpty() ? Component.m_237115_("braberix.gui.tape.nothing").getString() : null;
            } catch (Exception e) {
                Throwable c = e.getCause() != null ? e.getCause() : e;
                erroLink = c.getMessage() == null ? c.toString() : c.getMessage();
                importados = null;
            }
            importando = null;
        }
        // If playback ends in fullscreen, fullscreen is dropped so the pages return.
        if (telaCheia && atual() == null) telaCheia = false;
    }

    @Override public boolean digitando() {
        // Keys go to the field only with the search page settled (no slide running), focused, and
        // no sheet or fullscreen over it.
        return pagina == Pagina.BUSCA && saindo == null && campo.foco()
            && folha == Folha.NENHUMA && !telaCheia;
    }

    // ====================================================================== pages

    private void irPara(Pagina p, int dir) {
        // Going to the current page does nothing, so no slide starts.
        if (p == pagina) return;
        puxandoJanela = false;
        morfando = false;
        // The old page is kept in saindo so desenhar() can draw both during the slide.
        saindo = pagina;
        pagina = p;
        trocaDir = dir;
        // dir is ±1 between home and search and ±2 for the watching page; TrocaPagina animates by
        // it.
        troca.comecar(dir);
        rolando = null;
        arrastandoVolume = false;
        arrastandoTempo = false;
        // Entering search focuses the field; going to any other page unfocuses it.
        campo.foco(p == Pagina.BUSCA);
        if (p == Pagina.ASSISTINDO) {
            rolAssistindo.topo();
            rolSeguir.topo();
            controlesAte = Util.m_137550_() + CONTROLES_MS;
        }
    }

    /** Open straight on the watching page, without a transition, when something is playing. */
    public void abrirAssistindo() {
        if (atual() == null) return;
        pagina = Pagina.ASSISTINDO;
        // Opened directly like this, back returns to home.
        voltarPara = Pagina.INICIO;
        saindo = null;
        puxandoJanela = false;
        morfando = false;
        telaCheia = false;
        controlesAte = Util.m_137550_() + CONTROLES_MS;
    }

    /** Slide to the watching page (or scroll it back to the top if it's already open). */
    private void abrirAssistindoAgora() {
        if (pagina == Pagina.ASSISTINDO) {
            rolAssistindo.topo();
            rolSeguir.topo();
            return;
        }
        // Remembers the page underneath, so back and minimize return to it.
        voltarPara = pagina;
        irPara(Pagina.ASSISTINDO, 2);
    }

    /**
     * Back handles, in order: an open sheet, fullscreen, the keyboard when the field has text,
     * then the page. With an empty field it leaves search directly. It returns false on home.
     */
    @Override public boolean voltar() {
        if (folha != Folha.NENHUMA) {
            fecharFolha();
            return true;
        }
        if (telaCheia) {
            telaCheia = false;
            return true;
        }
        if (pagina == Pagina.BUSCA && campo.foco() && !campo.texto().isBlank()) {
            campo.foco(false);
            return true;
        }
        return switch (pagina) {
            case ASSISTINDO -> { minimizar(); yield true; }
            case BUSCA -> { irPara(Pagina.INICIO, -1); yield true; }
            default -> false;
        };
    }

    @Nullable
    private static MediaItem atual() {
        PhoneRuntime pr = PhoneRuntime.get();
        if (!pr.program().hasMedia()) return null;
        int i = pr.program().index();
        // An index outside the queue counts as nothing playing.
        return i >= 0 && i < pr.items().size() ? pr.items().get(i) : null;
    }

    // ============================================================== act on cards

    private void tocar(Video v) {
        // Fail before every side effect: a blocked address leaves the search and queue as they were.
        String bloq = Midia.bloqueio(v.url(), tablet());
        if (bloq != null) { avisoErro(bloq); return; }
        Midia.lembrarCanal(v.url(), v.canal());
        PhoneRuntime.get().setPocket(false);
        PhoneRuntime.get().addNext(v.item(), true);
        MediaLibrary.recordTrack(v.item());
        // Only queries that led to a play are saved to recent searches from here; links never are.
        if (pagina == Pagina.BUSCA && !campo.texto().isBlank()
            && !Midia.pareceLink(campo.texto())) Preferencias.lembrarBusca(campo.texto());
        campo.foco(false);
        // Clears the closed mark so the mini returns for the new video.
        miniFechado = -1;
        abrirAssistindoAgora();
    }

    private void pular(int i, String url) {
        PhoneRuntime pr = PhoneRuntime.get();
        // The queue may have changed since the row was drawn, so the jump only happens if position
        // i still holds the same URL.
        if (i < 0 || i >= pr.items().size() || !pr.items().get(i).url().equals(url)) return;
        pr.control(ControlAction.JUMP, i);
        pr.control(ControlAction.PLAY, 0);
        rolAssistindo.topo();
        rolSeguir.topo();
    }

    // ==================================================================== search

    /** Set the query and search right now — recents, the field's enter and autotest all
     *  converge here, so they never wait out the live-typing debounce. */
    private void pesquisarAgora(String q) {
        campo.texto(q);
        campo.foco(false);
        digitado = q;
        // A zero timestamp leaves the tick() debounce already elapsed, so nothing waits 600 ms.
        digitadoEm = 0;
        comecar(q);
        // Links go to the importer and are never stored as recent searches.
        if (!Midia.pareceLink(q)) Preferencias.lembrarBusca(q);
        rolBusca.topo();
    }

    /** Start the query — or the link import — as the field changes; results then update
     *  live under the keyboard (debounced). */
    private void comecar(String q) {
        if (Midia.pareceLink(q)) {
            // Each link is imported once; retyping the same text does not restart it.
            if (q.equals(importDe)) return;
            importDe = q;
            importados = null;
            erroLink = null;
            // Links must pass the URL policy; Spotify, Apple and Deezer links are imported instead.
            String url = Midia.normalizarLink(q);
            UrlPolicy.Check c = ClientPolicy.check(url);
            var src = MusicSource.detect(url);
            boolean importa = src == MusicSource.SPOTIFY || src == MusicSource.APPLE
                || src == MusicSource.DEEZER;
            // The policy error shows only for non-import links whose status is unusable and not
            // NOT_ALLOWED. NOT_ALLOWED links and the three import sources all go on to
            // MediaImporter.
            if (!importa && !c.status().usable()
                && c.status() != UrlPolicy.Status.NOT_ALLOWED) {
                erroLink = ClientPolicy.erro(c.status(), tablet() ? "tablet" : "fone");
                return;
            }
            // A new import replaces the running one, whose result is never read.
            importando = MediaImporter.load(url);
            return;
        }
        // Queries shorter than 2 characters do not search. One that differs from the last only in
        // case reuses it.
        if (q.length() >= 2 && !q.equalsIgnoreCase(buscaDe)) {
            buscaDe = q;
            pedidoBusca = buscar(q);
            rolBusca.topo();
        }
    }

    // ====================================================================== autotest

    @Override public void autotest(String acao, String arg) {
        switch (acao) {
            case "adicionar" -> irPara(Pagina.BUSCA, 1);
            case "digitar" -> {
                if (pagina != Pagina.BUSCA) irPara(Pagina.BUSCA, 1);
                pesquisarAgora(arg);
            }
            case "escolher" -> {
                String q = campo.texto().strip();
                // Picks from the list on screen: imported items for a link, search results
                // otherwise. Nothing happens if that list is not ready or the index is out of
                // range.
                List<Video> l = Midia.pareceLink(q) ? importados
                    : pedidoBusca != null && pedidoBusca.pronto() ? pedidoBusca.res : null;
                int i = Integer.parseInt(arg);
                if (l != null && i >= 0 && i < l.size()) tocar(l.get(i));
            }
            case "cheia" -> telaCheia = !telaCheia;
            case "transmitir_este" -> {
                MediaItem cur = atual();
                if (cur == null) return;
                folhaVideo = new Video(cur, Midia.canal(cur.url()));
                folhaFila = -1;
                // At least 1, so a position of 0 still counts as casting from a position
                // (folhaInicio > 0).
                folhaInicio = Math.max(1, PhoneRuntime.get().positionMs(ClientClock.serverNow()));
                abrirFolha(Folha.TRANSMITIR);
            }
            case "transmitir" -> {
                List<ScreenBlockEntity> perto = Aparelhos.perto();
                int i = Integer.parseInt(arg);
                if (folha == Folha.TRANSMITIR && i >= 0 && i < perto.size()) transmitirPara(perto.get(i));
            }
            default -> {}
        }
    }

    @Override public String autotestEstado() {
        return "página=" + pagina + (telaCheia ? " (tela cheia)" : "")
            + (folha != Folha.NENHUMA ? " folha=" + folha : "")
            + " busca=\"" + campo.texto() + "\"";
    }

    // ====================================================================== draw

    @Override
    public void desenhar(Tela t, int x0, int y0, int w, int h, int mx, int my, float pt) {
        this.t = t;
        this.W = w;
        this.Y0 = y0;
        this.H = h;
        // Sheets and fullscreen span the whole screen height (telaH); pages use the app area from
        // Y0 with height H.
        this.telaH = alturaTela();
        this.mx = mx;
        this.my = my;
        // Zones, scroll areas and hit rectangles are rebuilt every frame from what is drawn, so
        // anything not drawn this frame cannot be touched.
        zonas.limpar();
        areas.clear();
        alcaFolha = null;
        barraVolume = null;
        barraTempo = null;
        miniRect = null;
        videoRect = null;
        // Set on every frame; tick() drops it 400 ms after frames stop.
        PhoneRuntime.setWatching(true);
        vistoEm = Util.m_137550_();

        // Fullscreen takes input only without a sheet. With nothing playing, only the sheet is
        // drawn.
        if (telaCheia || deitadoAgora()) {
            // Fullscreen or sideways: the player fills the whole screen with its own controls.
            vivo = folha == Folha.NENHUMA;
            MediaItem c = atual();
            if (c != null) {
                t.ret(0, 0, W, telaH, 0xFF000000);
                player(c, 0, 0, W, telaH, true);
            }
            folha();
            return;
        }

        // the morph: it resolves itself the frame its spring settles (unless the finger holds it)
        if (morfando) {
            if (atual() == null) {
                terminarMorfe(false); // the video ended under the morph — nothing to expand
            } else if (!puxandoJanela && aberta.chegou(0.004f)) {
                terminarMorfe(aberta.alvo() >= .5f);
            }
        }
        if (morfando) {
            vivo = false;
            // While morphing, the page under the frame is the one being left or returned to, never
            // the watching page, which the morph draws inside its frame. vivo false keeps both
            // inert.
            pagina(pagina == Pagina.ASSISTINDO ? voltarPara : pagina, 0, 0);
            morfe();
            folha();
            return;
        }

        // a running slide animates; then the page is exact again and interactive
        if (saindo != null && troca.andando()) {
            // Copied for the lambdas; both pages are drawn inert during the slide.
            Pagina velha = saindo, nova = pagina;
            vivo = false;
            TrocaPagina.desenhar(t, troca.dir(), troca.andamento(), W, telaH,
                (dx, dy) -> pagina(velha, dx, dy), (dx, dy) -> pagina(nova, dx, dy));
        } else {
            // Clearing saindo when the slide ends also lets digitando() route keys to the field
            // again.
            saindo = null;
            vivo = folha == Folha.NENHUMA; // sheets take the input
            pagina(pagina, 0, 0);
        }
        folha();
    }

    private void pagina(Pagina p, int dx, int dy) {
        boolean mexe = dx != 0 || dy != 0;
        if (mexe) {
            // The translation is pushed only when there is an offset, and the pop below must match
            // this push.
            t.g().m_280168_().m_85836_();
            t.g().m_280168_().m_252880_(dx, dy, 0);
        }
        t.ret(0, 0, W, telaH, FUNDO);
        switch (p) {
            case ASSISTINDO -> assistindo();
            case BUSCA -> busca();
            case INICIO -> inicio();
            default -> {}
        }
        if (mexe) t.g().m_280168_().m_85849_();
    }

    private void zona(int x, int y, int w, int h, Runnable acao) {
        // Zones and scroll areas register only when vivo, so pages drawn during slides, morphs or
        // under a sheet ignore touches.
        if (vivo) zonas.zona(x, y, w, h, acao);
    }

    private void area(int x, int y, int w, int h, Rolagem rol, boolean deitada) {
        if (vivo) areas.add(new Area(x, y, w, h, rol, deitada));
    }

    private boolean apertado(int x, int y, int w, int h) {
        // Press highlight only while the finger is down and has not moved; arrastou() clears
        // toqueVivo.
        return vivo && toqueVivo && toqueX >= x && toqueX < x + w && toqueY >= y && toqueY < y + h;
    }

    // ---------------------------------------------------------------- atoms

    /** The red rounded rect with the white triangle cut out — a tube, yes. */
    private void logo(int x, int y) {
        t.arred(x, y, 13, 9, 3, VERMELHO);
        for (int j = 0; j < 5; j++) {
            // Row widths 1, 2, 3, 2, 1 for j = 0..4 form the right-pointing triangle.
            int hl = Math.min(j, 4 - j) + 1;
            t.ret(x + 5, y + 2 + j, hl, 1, BRANCO);
        }
        t.texto("PeraTube", x + 16, y + 1, -1, 1f);
    }

    private void pontos(int x, int y) {
        for (int j = 0; j < 3; j++) t.ret(x, y + j * 3, 1, 1, CINZA);
    }

    private static String txt(String chave, Object... args) {
        return Component.m_237110_("braberix.peraos.pt." + chave, args).getString();
    }

    private static String nomeFicha(String id) { return txt("ficha." + id); }

    private static String sub(Video v) { return Midia.subtitulo(v.item(), v.canal()); }

    /** The thumbnail — or the live picture when asked for the playing video. */
    private void imagem(MediaItem it, int x, int y, int w, int h, boolean video) {
        ScreenRuntime.Content c = video ? PhoneRuntime.get().content() : null;
        if (c != null && c.width() > 0 && c.height() > 0) {
            // Fit the video into the box, black bars kept — never stretched.
            t.ret(x, y, w, h, 0xFF000000);
            // Letterboxing shrinks the relatively larger side. Example: a 16:9 picture into a
            // 40×22 box: 40 / 22 ≈ 1.82 > 1.78, so fh stays 22 and fw ≈ 39, leaving half-pixel
            // bars at the sides.
            float ma = (float) c.width() / c.height(), fw = w, fh = h;
            if (ma > (float) w / h) fh = w / ma; else fw = h * ma;
            t.imgParte(c.texture(), x + (w - fw) / 2f, y + (h - fh) / 2f, fw, fh,
                0, 0, c.width(), c.height(), c.width(), c.height());
        } else {
            capas().desenhar(t, Capas.de(it), x, y, w, h, CARTAO, Glifo.PLAY);
        }
    }

    private void vazio(int ly0, int ly1, String msg, Glifo g) {
        // The message sits mid-area, raised 30 px, but never closer than 16 px to the top.
        int cy = ly0 + Math.max(16, (ly1 - ly0) / 2 - 30);
        g.desenhar(t, W / 2f - 9, cy, 2f, 0x59FFFFFF);
        List<String> ls = t.quebrar(msg, W - 36, K, 3);
        for (int i = 0; i < ls.size(); i++) {
            t.texto(ls.get(i), (W - t.largura(ls.get(i), K)) / 2f, cy + 26 + i * 8, CINZA, K);
        }
    }

    /** Pulsing placeholder cards shown while a feed is still downloading — a 3×2 grid on the
     *  tablet, three full-width cards handheld, laid out like the real cards. */
    private void esqueletos(int ly0) {
        // Alpha pulses between 0x22 and 0x38 on a sine with a period of 2π × 240 ms ≈ 1.5 s.
        int a = 0x22 + Math.round(0x16 * (0.5f + 0.5f * (float) Math.sin(Util.m_137550_() / 240.0)));
        int cor = (a << 24) | 0xFFFFFF;
        if (tablet()) {
            for (int i = 0; i < 6; i++) {
                int x = 8 + (i % 3) * 104, y = ly0 + 4 + (i / 3) * 92;
                t.arred(x, y, 96, 54, 4, cor); // thumb
                t.arred(x, y + 58, 12, 12, 6, cor); // avatar
                t.ret(x + 16, y + 59, 70, 5, cor); // title line
                t.ret(x + 16, y + 67, 44, 5, cor); // subline
            }
        } else {
            // Same geometry as the phone cards in cartoes(): a 16:9 thumb plus 36 px of text.
            int cw = W - 12, th = Math.round(cw * 9 / 16f);
            for (int i = 0; i < 3; i++) {
                int y = ly0 + 4 + i * (th + 36);
                t.arred(6, y, cw, th, 4, cor);
                t.arred(6, y + th + 4, 12, 12, 6, cor);
                t.ret(22, y + th + 5, cw - 34, 5, cor);
                t.ret(22, y + th + 13, cw / 2, 5, cor);
            }
        }
    }

    // ======================================================================= home

    /** Index into {@link #FICHAS}; "para_voce" until the user taps another tab. */
    private int fichaAtual() {
        // ficha starts at -1 and resolves to 0, "para_voce", on first read.
        if (ficha < 0) ficha = 0;
        return ficha;
    }

    /** Re-run whichever feed the active tab reads (pulling home down lands here). "Para você"
     *  re-pulls the feed; topic tabs drop their own cached query. History has nothing to pull. */
    private void atualizarInicio() {
        String f = FICHAS[fichaAtual()];
        // Topic tabs are cached under their translated name with SEMANA, the same key topico()
        // uses, so dropping it makes the next frame search again.
        if (f.equals("para_voce")) Feed.atualizar();
        else if (!f.equals("historico")) esquecer(nomeFicha(f), SEMANA);
        atualizandoEm = Util.m_137550_(); // keeps the spinner up briefly as feedback
        clique();
    }

    private void inicio() {
        logo(8, Y0 + 5);
        Glifo.BUSCA.desenhar(t, W - 17, Y0 + 4, BRANCO);
        zona(W - 26, Y0, 26, 19, () -> irPara(Pagina.BUSCA, 1));

        fichas(Y0 + 21);

        boolean mini = temMini();
        int ly0 = Y0 + 35;
        // The phone's mini bar takes the last 28 px; the tablet's floating mini does not shorten
        // the list.
        int ly1 = Y0 + H - (mini && !tablet() ? 28 : 0);
        t.recortar(0, ly0, W, ly1 - ly0);
        zonas.cortar(0, ly0, W, ly1 - ly0);
        String f = FICHAS[fichaAtual()];
        switch (f) {
            case "para_voce" -> paraVoce(ly0, ly1);
            case "historico" -> historico(ly0, ly1);
            default -> topico(f, ly0, ly1);
        }
        // The pull-to-refresh spinner above the content, while pulling or just after a refresh.
        float puxado = -rolInicio.agora();
        // The spinner stays 900 ms after a refresh, whether or not the new answers have arrived.
        boolean girando = Util.m_137550_() - atualizandoEm < 900;
        if (!f.equals("historico") && (puxado > 3 || girando)) {
            // Overscroll above the top reads as negative scroll. Alpha reaches 230 at a 24 px
            // pull, the same distance soltou() needs to refresh.
            int a = girando ? 230
                : Math.round(Math.min(1f, puxado / 24f) * 230);
            // The spinner follows the pull at half the distance, 8 to 15 px below the list top.
            t.carregando(W / 2, ly0 + Math.round(Math.max(8f, Math.min(puxado, 30f) / 2f)),
                (a << 24) | 0xFFFFFF);
        }
        zonas.soltar();
        t.soltar();
        area(0, ly0, W, ly1 - ly0, rolInicio, false);

        if (mini) mini();
    }

    /** When home was last refreshed; drives the spinner. */
    private long atualizandoEm = Long.MIN_VALUE / 2;

    static {
        // Autoplay is hooked into PhoneRuntime when this class loads, independent of any PeraTube
        // instance, which is why automatico() is static.
        PhoneRuntime.automatico = PeraTube::automatico;
    }

    /** The topic tabs; drag-scrolls horizontally, a tap selects a tab. */
    private void fichas(int y) {
        int sel = fichaAtual();
        int[] larg = new int[FICHAS.length]; // each tab's own width — no tab ever truncates
        // Strip width is an 8 px lead, each tab plus a 4 px gap, then a 4 px tail. Example: three
        // 30 px tabs give 8 + 3 × 34 + 4 = 114.
        int total = 8;
        for (int i = 0; i < FICHAS.length; i++) {
            // Each tab is its text width plus 5 px of padding on either side.
            larg[i] = (int) Math.ceil(t.largura(nomeFicha(FICHAS[i]), K)) + 10;
            total += larg[i] + 4;
        }
        total += 4;
        // The scroll range is the overflow beyond the screen, 0 when all tabs fit.
        float sc = rolFichas.pos(Math.max(0, total - W));
        t.recortar(0, y - 1, W, 13);
        zonas.cortar(0, y - 1, W, 13);
        int x = 8 - Math.round(sc);
        for (int i = 0; i < FICHAS.length; i++) {
            boolean s = i == sel;
            t.arred(x, y, larg[i], 11, 4, s ? BRANCO : apertado(x, y, larg[i], 11) ? 0xFF3A3A3A : CARTAO);
            t.texto(nomeFicha(FICHAS[i]), x + 5, y + 3, s ? ESCURO : BRANCO, K);
            int fi = i;
            // Switching tabs puts the list back at the top.
            zona(x, y - 1, larg[i], 13, () -> { ficha = fi; rolInicio.topo(); });
            x += larg[i] + 4;
        }
        zonas.soltar();
        t.soltar();
        area(0, y - 2, W, 15, rolFichas, true);
    }

    /** "Para você": the personal feed. Skeletons until a source has answered; an error line
     *  when every source failed. */
    private void paraVoce(int ly0, int ly1) {
        if (!Feed.algumaPronta()) {
            if (Feed.tudoComErro()) vazio(ly0, ly1, txt("erro_busca"), Glifo.BUSCA);
            else esqueletos(ly0);
            return;
        }
        cartoes(Feed.videos(), ly0, ly1);
    }

    /** Watch history: the latest 50 TRACK entries, newest first. */
    private void historico(int ly0, int ly1) {
        List<Video> l = new ArrayList<>();
        for (var e : MediaLibrary.history()) {
            if (e.kind != MediaLibrary.Kind.TRACK) continue;
            String c = Midia.canal(e.url);
            l.add(new Video(e.toItem(), c.isEmpty() ? e.subtitle : c));
            if (l.size() >= 50) break;
        }
        if (l.isEmpty()) { vazio(ly0, ly1, txt("vazio_historico"), Glifo.RELOGIO); return; }
        linhas(l, ly0, ly1, rolInicio);
    }

    private void topico(String f, int ly0, int ly1) {
        Pedido p = buscar(nomeFicha(f), SEMANA, 20); // cached — flipping tabs is instant
        if (!p.pronto()) { esqueletos(ly0); return; }
        if (p.res == null || p.res.isEmpty()) {
            vazio(ly0, ly1,
                p.erro != null ? txt("erro_busca")
                    : Component.m_237110_("braberix.gui.tape.search_none", nomeFicha(f)).getString(),
                Glifo.BUSCA);
            return;
        }
        cartoes(p.res, ly0, ly1);
    }

    /** Full-width cards: thumbnail, then avatar + title + channel. On the tablet a
     *  three-column grid instead. */
    private void cartoes(List<Video> l, int ly0, int ly1) {
        if (tablet()) {
            int rowH = 92;
            // Row count rounds up: 7 videos need (7 + 2) / 3 = 3 rows.
            int linhas = (l.size() + 2) / 3;
            float sc = rolInicio.pos(Math.max(0, linhas * rowH + 4 - (ly1 - ly0)));
            for (int i = 0; i < l.size(); i++) {
                // Three columns at x = 8, 112 and 216, 96 px wide with 8 px gutters.
                int x = 8 + (i % 3) * 104, y = Math.round(ly0 + 4 + (i / 3) * rowH - sc);
                if (y + rowH < ly0 || y > ly1) continue; // off-window: nothing to draw or hit
                cartao(l.get(i), x, y, 96);
            }
            return;
        }
        // Phone cards are W - 12 wide: a 16:9 thumb plus 36 px of text. Example: W = 200 gives cw
        // = 188, th = 106 and a card height of 142.
        int cw = W - 12, ch = Math.round(cw * 9 / 16f) + 36;
        float sc = rolInicio.pos(Math.max(0, l.size() * ch + 4 - (ly1 - ly0)));
        for (int i = 0; i < l.size(); i++) {
            int y = Math.round(ly0 + 4 + i * ch - sc);
            if (y + ch < ly0 || y > ly1) continue;
            cartao(l.get(i), 6, y, cw);
        }
    }

    private void cartao(Video v, int x, int y, int cw) {
        // The thumb keeps 16:9: 96 wide gives 54 tall.
        int th = Math.round(cw * 9 / 16f);
        capas().desenhar(t, Capas.de(v.item()), x, y, cw, th, CARTAO, Glifo.PLAY);
        t.cantos(x, y, cw, th, 4, FUNDO);
        if (v.item().hintMs() > 0) Midia.selo(t, Midia.tempo(v.item().hintMs()), x + cw - 2, y + th - 2);
        Midia.avatar(t, sub(v), x, y + th + 4, 12);
        int tx = x + 16, tw = cw - 16 - 8;
        List<String> ls = t.quebrar(Midia.titulo(v.item()), tw, K, 2);
        for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), tx, y + th + 4 + j * 7, BRANCO, K);
        t.texto(t.cabe(sub(v), tw, K), tx, y + th + 5 + ls.size() * 7, CINZA, K);
        pontos(x + cw - 2, y + th + 5);
        if (apertado(x, y, cw, th + 28)) t.arred(x - 2, y - 2, cw + 4, th + 32, 5, CLARAO);
        zona(x, y, cw, th + 28, () -> tocar(v));
        zona(x + cw - 9, y + th + 1, 11, 14, () -> menu(v, -1));
    }

    /** The compact 38 px row list — one column on the handheld, two on the tablet. */
    private void linhas(List<Video> l, int ly0, int ly1, Rolagem rol) {
        int cols = tablet() ? 2 : 1;
        int rh = 38;
        // W - 12 is split between the columns with an 8 px gap; n rounds the row count up.
        int cw = (W - 12 - (cols - 1) * 8) / cols;
        int n = (l.size() + cols - 1) / cols;
        float sc = rol.pos(Math.max(0, n * rh + 4 - (ly1 - ly0)));
        for (int i = 0; i < l.size(); i++) {
            int x = 6 + (i % cols) * (cw + 8);
            int y = Math.round(ly0 + 2 + (i / cols) * rh - sc);
            if (y + rh < ly0 || y > ly1) continue;
            Video v = l.get(i);
            linha(v, x, y, cw, () -> tocar(v), () -> menu(v, -1));
        }
    }

    private void linha(Video v, int x, int y, int w, Runnable tocar, Runnable menu) {
        capas().desenhar(t, Capas.de(v.item()), x, y + 3, 56, 32, CARTAO, Glifo.PLAY);
        t.cantos(x, y + 3, 56, 32, 3, FUNDO);
        if (v.item().hintMs() > 0) Midia.selo(t, Midia.tempo(v.item().hintMs()), x + 54, y + 33);
        int tx = x + 61, tw = w - 61 - 8;
        List<String> ls = t.quebrar(Midia.titulo(v.item()), tw, K, 2);
        for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), tx, y + 5 + j * 7, BRANCO, K);
        t.texto(t.cabe(sub(v), tw, K), tx, y + 7 + ls.size() * 7, CINZA, K);
        pontos(x + w - 3, y + 6);
        if (apertado(x, y, w, 38)) t.arred(x - 3, y, w + 6, 38, 4, CLARAO);
        zona(x, y, w - 10, 38, tocar);
        zona(x + w - 10, y, 13, 38, menu);
    }

    /** The smaller 31 px row used by the tablet's "a seguir" column. */
    private void linhaPequena(Video v, int x, int y, int w, Runnable tocar, Runnable menu) {
        // Thumb, two title lines and the channel line; the three dots open the sheet.
        capas().desenhar(t, Capas.de(v.item()), x, y + 2, 44, 25, CARTAO, Glifo.PLAY);
        t.cantos(x, y + 2, 44, 25, 2, FUNDO);
        if (v.item().hintMs() > 0) Midia.selo(t, Midia.tempo(v.item().hintMs()), x + 42, y + 25);
        int tx = x + 48, tw = w - 48 - 6;
        List<String> ls = t.quebrar(Midia.titulo(v.item()), tw, K, 2);
        for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), tx, y + 3 + j * 7, BRANCO, K);
        t.texto(t.cabe(sub(v), tw, K), tx, y + 4 + ls.size() * 7, CINZA, K);
        pontos(x + w - 2, y + 4);
        if (apertado(x, y, w, 31)) t.arred(x - 2, y, w + 4, 31, 4, CLARAO);
        zona(x, y, w - 8, 31, tocar);
        zona(x + w - 8, y, 10, 31, menu);
    }

    // =================================================================== the mini

    /** The mini player shows while something is loaded, unless the user closed it for this
     *  program; playing again brings it back. */
    private boolean temMini() {
        PhoneRuntime pr = PhoneRuntime.get();
        if (atual() == null || morfando) return false;
        // Resuming playback forgets a close with ×.
        if (pr.playing()) miniFechado = -1; // playing again earns a fresh view
        // The mini stays hidden while the program's serial equals the one recorded at close; once
        // the serial changes it shows again.
        return miniFechado != pr.program().serial(); // closed with × for this program
    }

    /** The watching page's video box. */
    private int[] videoCheio() { // x, y, w, h
        // Tablet box 192×108 (16:9) inset 6; phone box full width, 84 tall. assistindo() draws the
        // player in these same boxes.
        return tablet() ? new int[] { 6, Y0 + 2, 192, 108 } : new int[] { 0, Y0, W, 84 };
    }

    private int[] miniRet() { // x, y, w, h — the mini's frame, anchored bottom
        // The tablet mini floats 6 px from the bottom-right corner; the phone mini is the bottom
        // 28 px bar.
        return tablet()
            ? new int[] { W - MINI_TAB_W - 6, Y0 + H - MINI_TAB_H - 6, MINI_TAB_W, MINI_TAB_H }
            : new int[] { 0, Y0 + H - 28, W, 28 };
    }

    /**
     * Must match the picture box miniDesenho() draws, x + 3 or 4 and y + 3.
     */
    private int[] videoMini() { // x, y, w, h — the picture's own frame in the mini
        int[] m = miniRet();
        return tablet()
            ? new int[] { m[0] + 3, m[1] + 3, 50, 28 }
            : new int[] { m[0] + 4, m[1] + 3, 40, 22 };
    }

    /** The mini player: a bar along the bottom on the phone, a floating window in the corner
     *  on the tablet. It slides down and away while being closed. */
    private void mini() {
        MediaItem cur = atual();
        if (cur == null) return;
        int[] m = miniRet();
        float sai = Math.max(0, miniSai.get()); // how far it has slid down
        // fecharMini() aims the spring at h + 8, so it passes h + 7 before settling and the close
        // completes here.
        if (fechandoMini && sai >= m[3] + 7) {
            // fully out: remember it was closed for this program
            miniFechado = PhoneRuntime.get().program().serial();
            fechandoMini = false;
            miniSai.ir(0f);
            return;
        }
        t.recortar(0, Y0, W, H); // never drawn outside the app area
        // Zones only when not closing, not being dragged down, and back at rest (under half a
        // pixel of slide).
        miniDesenho(cur, m[0], Math.round(m[1] + sai), m[2], m[3], 1f, true, true, !fechandoMini && !descendoMini && sai < .5f);
        t.soltar();
        if (vivo && !fechandoMini) miniRect = m;
    }

    /** The mini's body — shared with the morph, which fades it with {@code a}. */
    private void miniDesenho(MediaItem cur, int x, int y, int w, int h, float a,
                             boolean fundo, boolean comVideo, boolean comZonas) {
        PhoneRuntime pr = PhoneRuntime.get();
        boolean tab = tablet();
        if (fundo) {
            if (tab) {
                t.arred(x + 1, y + 2, w, h, 6, 0x66000000); // the window's own shadow
                t.arred(x, y, w, h, 6, apertado(x, y, w - 32, h) && comZonas ? 0xFF2C2C2C : CARTAO);
            } else {
                t.ret(x, y, w, h, CARTAO);
                t.ret(x, y, w, 1, LINHA); // top hairline
                if (comZonas && apertado(x, y, w - 32, h)) t.ret(x, y + 1, w - 32, h - 1, CLARAO);
            }
        }
        // a8 is the fade as 0..255. At 8 or below, text and progress are skipped.
        int a8 = Math.round(255 * Mth.m_14036_(a, 0f, 1f));

        // progress: the bottom edge on the tablet, the top edge on the phone
        long dur = pr.durationMs();
        long pos = Math.max(0, pr.positionMs(ClientClock.serverNow()));
        if (dur > 0 && a8 > 8) {
            float fr = Mth.m_14036_(pos / (float) dur, 0f, 1f);
            if (tab) t.ret(x + 6, y + h - 1, Math.round((w - 12) * fr), 1, alfa(VERMELHO, a8));
            else t.ret(x, y, Math.round(w * fr), 1, alfa(VERMELHO, a8));
        }

        int vx = x + (tab ? 3 : 4), vy = y + 3, vw = tab ? 50 : 40, vh = tab ? 28 : 22;
        if (comVideo) {
            imagem(cur, vx, vy, vw, vh, true);
            t.cantos(vx, vy, vw, vh, 2, CARTAO);
        }

        // title and channel next to the picture, play/pause and close on the right
        int meio = y + h / 2, tx = vx + vw + 6, tw = x + w - tx - 32;
        if (a8 > 8) {
            t.texto(t.cabe(Midia.titulo(cur), tw, K), tx, meio - 7, alfa(BRANCO, a8), K);
            t.texto(t.cabe(Midia.subtitulo(cur, Midia.canal(cur.url())), tw, K),
                tx, meio + 1, alfa(CINZA, a8), K);

            if (pr.status() == ScreenRuntime.Status.LOADING && pr.playing()) {
                t.carregando(x + w - 23, meio, alfa(BRANCO, a8));
            } else {
                (pr.playing() ? Glifo.PAUSA : Glifo.PLAY)
                    .desenhar(t, x + w - 27, meio - 4, alfa(BRANCO, a8));
            }
            Glifo.FECHAR.desenhar(t, x + w - 14, meio - 4, alfa(CINZA, a8));
        }
        if (!comZonas) return;
        // The body expands; the last 32 px hold play/pause and close, 16 px each.
        zona(x, y, w - 32, h, this::expandir);
        zona(x + w - 32, y, 16, h, () -> pr.control(ControlAction.TOGGLE, 0));
        zona(x + w - 16, y, 16, h, this::fecharMini);
    }

    /** The colour with its alpha scaled by {@code a8}/255. */
    private static int alfa(int argb, int a8) {
        // Scales only the alpha byte. Example: VERMELHO 0xFFFF3340 at a8 = 128 gives 255 × 128 /
        // 255 = 128, so 0x80FF3340.
        return ((((argb >>> 24) * a8) / 255) << 24) | (argb & 0xFFFFFF);
    }

    /** Pause and slide the mini away — it comes back when something plays again. */
    private void fecharMini() {
        PhoneRuntime.get().control(ControlAction.PAUSE, 0);
        fechandoMini = true;
        // Pausing is part of closing; temMini() brings the mini back when playback resumes.
        miniSai.alvo(miniRet()[3] + 8);
    }

    /** Morph the mini up into the watching page. */
    private void expandir() {
        if (atual() == null || morfando) return;
        if (pagina != Pagina.ASSISTINDO) voltarPara = pagina;
        campo.foco(false);
        morfando = true;
        // Starts from the mini's end and aims at the page, whatever value the spring held before.
        aberta.ir(0f).alvo(1f);
    }

    /** Minimize: morph the watching page back down into the mini; without a video, just
     *  slide back to the previous page. */
    private void minimizar() {
        if (morfando) return; // a running morph resolves itself
        if (pagina == Pagina.ASSISTINDO && atual() != null) {
            // Clears the closed mark so the mini is there when the morph lands.
            miniFechado = -1; // the minimized video stays in the mini
            morfando = true;
            aberta.ir(1f).alvo(0f);
            return;
        }
        // With nothing playing there is no mini to morph into, so the page just slides back.
        if (pagina == Pagina.ASSISTINDO) irPara(voltarPara, -2);
    }

    /** Start a finger-driven morph from openness {@code p0}, grabbed at {@code y0}. */
    private void comecarPuxar(int y0, float p0) {
        morfando = true;
        puxandoJanela = true;
        puxaY0 = y0;
        puxaP0 = p0; // the openness where the gesture began
        miniFechado = -1;
        // Pins the spring at the grab openness so it does not run on its own while the finger
        // drives it.
        aberta.segurar(p0);
    }

    /** The pull's scale: the travel of the picture between the watching page and the mini. */
    private float distanciaJanela() {
        // On the phone the picture moves from Y0 to Y0 + H - 25, so a pull of H - 25 px spans the
        // whole morph. The 40 px floor also keeps the divisions in arrastou() and soltou() away
        // from zero.
        return Math.max(40, videoMini()[1] - videoCheio()[1]);
    }

    private void terminarMorfe(boolean abriu) {
        puxandoJanela = false;
        morfando = false;
        aberta.ir(abriu ? 1f : 0f);
        if (abriu && pagina != Pagina.ASSISTINDO) {
            pagina = Pagina.ASSISTINDO;
            rolAssistindo.topo();
            rolSeguir.topo();
            controlesAte = Util.m_137550_() + CONTROLES_MS;
        } else if (!abriu && pagina == Pagina.ASSISTINDO) {
            pagina = voltarPara;
        }
    }

    /** The morph itself: the mini's frame growing into the watching page while the picture
     *  moves between the two boxes and the mini's own content fades out. */
    private void morfe() {
        MediaItem cur = atual();
        if (cur == null) return;
        // p is the openness clamped to 0..1: 0 is the mini, 1 is the watching page.
        float p = Mth.m_14036_(aberta.get(), 0f, 1f);
        int[] m = miniRet(), vf = videoCheio(), vm = videoMini();

        // the frame grows to the full area, its colour blending and its corner radius easing to zero
        if (p > .002f) t.ret(0, Y0, W, H, Math.round(.6f * p * 255) << 24);
        // The frame interpolates linearly from the mini's rectangle to the whole app area (0, Y0,
        // W, H).
        int jx = Math.round(Mth.m_14179_(p, m[0], 0));
        int jy = Math.round(Mth.m_14179_(p, m[1], Y0));
        int jw = Math.round(Mth.m_14179_(p, m[2], W));
        int jh = Math.round(Mth.m_14179_(p, m[3], H));
        int cor = misturar(CARTAO, FUNDO, p);
        // On the tablet the corner radius eases from 6 to 0; the phone's mini bar is already
        // square.
        int r = Math.round((tablet() ? 6 : 0) * (1f - p));
        // Shadow alpha 102 (0x66, as in miniDesenho()), fading to 0 by p = 0.6.
        if (tablet() && p < .6f) // the shadow fades as the window grows
            t.arred(jx + 1, jy + 2, jw, jh, r, Math.round(102 * (1f - p / .6f)) << 24);
        t.arred(jx, jy, jw, jh, r, cor);
        // the watching page inside the frame, fading in over the last 60% of the morph
        float da = Mth.m_14036_((p - .4f) / .6f, 0f, 1f);
        // da = (p - 0.4) / 0.6, so the page starts appearing at 40% open and is fully shown at
        // 100%.
        if (da > .01f) {
            t.recortar(jx, jy, jw, jh);
            PoseStack ps = t.g().m_280168_();
            ps.m_85836_();
            // assistindo() lays out from Y0, so shifting by jy - Y0 puts its top at the frame's
            // top.
            ps.m_252880_(jx, jy - Y0, 0f);
            // The picture is drawn once, below, moving between the two boxes. semPlayer keeps
            // assistindo() from drawing a second player inside the frame.
            semPlayer = true;
            assistindo();
            semPlayer = false;
            ps.m_85849_();
            // Covers the page with the frame colour at alpha 1 - da to fade it in.
            if (da < .999f)
                t.ret(jx, jy, jw, jh, Math.round((1f - da) * 255) << 24 | (cor & 0xFFFFFF));
            t.soltar();
        }

        // the picture: from the mini's box to the watching page's box
        int ix = Math.round(Mth.m_14179_(p, vm[0], vf[0]));
        // The picture box interpolates between videoMini() and videoCheio(), the same boxes the
        // mini and the watching page draw.
        int iy = Math.round(Mth.m_14179_(p, vm[1], vf[1]));
        int iw = Math.round(Mth.m_14179_(p, vm[2], vf[2]));
        int ih = Math.round(Mth.m_14179_(p, vm[3], vf[3]));
        imagem(cur, ix, iy, iw, ih, true);
        // Rounded corners only while the picture is closer to its mini size.
        if (p < .5f) t.cantos(ix, iy, iw, ih, 2, cor);

        // the mini's own content, fading out over the first 35% of the morph
        float ma = Mth.m_14036_((.35f - p) / .35f, 0f, 1f);
        // ma = (0.35 - p) / 0.35: fully shown at p = 0 and gone by p = 0.35.
        if (ma > .01f) miniDesenho(cur, jx, jy, jw, jh, ma, false, false, false);
    }

    /** Blend two colours' RGB by {@code f}; the result is opaque. */
    private static int misturar(int a, int b, float f) {
        // f = 0 gives a, f = 1 gives b; alpha is always opaque.
        int r = Math.round(Mth.m_14179_(f, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Math.round(Mth.m_14179_(f, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        return 0xFF000000 | (r << 16) | (g << 8) | Math.round(Mth.m_14179_(f, a & 0xFF, b & 0xFF));
    }

    // ==================================================================== search

    private void busca() {
        Glifo.VOLTAR.desenhar(t, 5f, Y0 + 5, BRANCO);
        zona(0, Y0, 17, 19, () -> irPara(Pagina.INICIO, -1));

        int fx = 18, fw = W - 24;
        String q = campo.texto();
        t.arred(fx, Y0 + 3, fw, 13, 6, campo.foco() ? 0xFF2A2A2A : CARTAO);
        // The field ends before the ×'s own column so typed text never hides under the icon.
        int cw = fw - 7 - (q.isEmpty() ? 7 : 17);
        campo.desenhar(t, fx + 7, Y0 + 3, cw, 13, txt("pesquisar"), BRANCO, VERMELHO);
        zona(fx, Y0 + 2, fw, 15, () -> campo.tocar(t, ultimoX)); // the whole well is the field
        if (!q.isEmpty()) {
            t.xis(fx + fw - 11, Y0 + 7, 5, CINZA);
            // Clearing keeps the focus so typing can go on.
            zona(fx + fw - 16, Y0 + 2, 16, 15, () -> { campo.texto(""); campo.foco(true); });
        }

        boolean mini = temMini();
        int ly0 = Y0 + 20;
        int ly1 = Y0 + H - (mini && !tablet() ? 28 : 0);
        t.recortar(0, ly0, W, ly1 - ly0);
        zonas.cortar(0, ly0, W, ly1 - ly0);
        String s = q.strip();
        if (s.isEmpty()) recentes(ly0, ly1);
        else resultados(s, ly0, ly1);
        zonas.soltar();
        t.soltar();
        area(0, ly0, W, ly1 - ly0, rolBusca, false);

        if (mini) mini();
    }

    /** Empty search = recent searches (tap = search now, ↖ = send to the field to edit). */
    private void recentes(int ly0, int ly1) {
        List<String> b = Preferencias.buscas;
        if (b.isEmpty()) { vazio(ly0, ly1, txt("dica_busca"), Glifo.BUSCA); return; }
        t.texto(txt("recentes"), 8f, ly0 + 4, CINZA, K);
        for (int i = 0; i < b.size(); i++) {
            // 16 px rows start 13 px below the list top. Rows past the bottom are not drawn and
            // get no zones.
            int y = ly0 + 13 + i * 16;
            if (y > ly1) break;
            String q = b.get(i);
            if (apertado(0, y, W - 22, 16)) t.ret(0, y, W, 16, CLARAO);
            Glifo.RELOGIO.desenhar(t, 8f, y + 3, CINZA);
            t.texto(t.cabe(q, W - 24 - 24, K), 24f, y + 5, BRANCO, K);
            // the "↖" puts the query back in the field for editing
            int ax = W - 13, ay = y + 5;
            t.ret(ax, ay, 3, 1, CINZA);
            t.ret(ax, ay, 1, 3, CINZA);
            for (int j = 1; j < 4; j++) t.ret(ax + j, ay + j, 1, 1, CINZA);
            zona(0, y, W - 22, 16, () -> pesquisarAgora(q));
            // Puts the query back with a trailing space and focuses the field.
            zona(W - 22, y, 22, 16, () -> { campo.texto(q + " "); campo.foco(true); });
        }
    }

    /** Live results for the running query (or the busy / error / nothing line). */
    private void resultados(String s, int ly0, int ly1) {
        if (Midia.pareceLink(s)) {
            if (s.equals(importDe) && importados != null && !importados.isEmpty())
                linhas(importados, ly0, ly1, rolBusca);
            else if (s.equals(importDe) && erroLink != null) vazio(ly0, ly1, erroLink, Glifo.FECHAR);
            else if (s.equals(importDe) && importando != null) t.carregando(W / 2, ly0 + 30, CINZA);
            else pesquisarPor(s, ly0);
            return;
        }
        // The stored request is used only if it belongs to this text (case-insensitive); otherwise
        // the text has not been searched yet.
        Pedido p = pedidoBusca != null && buscaDe.equalsIgnoreCase(s) ? pedidoBusca : null;
        if (p == null) { pesquisarPor(s, ly0); return; } // not launched yet
        if (!p.pronto()) { t.carregando(W / 2, ly0 + 30, CINZA); return; }
        if (p.res == null || p.res.isEmpty()) {
            vazio(ly0, ly1,
                p.erro != null ? txt("erro_busca")
                    : Component.m_237110_("braberix.gui.tape.search_none", s).getString(),
                Glifo.BUSCA);
            return;
        }
        linhas(p.res, ly0, ly1, rolBusca);
    }

    /** The "search for …" row under the field; tapping it searches right away. */
    private void pesquisarPor(String s, int y) {
        if (apertado(0, y + 2, W, 16)) t.ret(0, y + 2, W, 16, CLARAO);
        Glifo.BUSCA.desenhar(t, 8f, y + 5, CINZA);
        t.texto(t.cabe(txt("pesquisar_por", s), W - 30, K), 24f, y + 7, BRANCO, K);
        zona(0, y + 2, W, 16, () -> pesquisarAgora(s));
    }

    // ================================================================== watching

    private int volX, volW;

    private void assistindo() {
        MediaItem cur = atual();
        if (cur == null) {
            vazio(Y0, Y0 + H, txt("nada_tocando"), Glifo.PLAY);
            zona(0, Y0, W, H, () -> irPara(voltarPara, -2));
            return;
        }
        if (tablet()) {
            // video + info on the left, the "a seguir" list on the right
            int vx = 6, vy = Y0 + 2, vw = 192, vh = 108;
            info(cur, 6, vy + vh + 4, vw);
            // The "a seguir" column starts right of the video column, at 6 + 192 + 8 = 206.
            int rx = 206, rw = W - 6 - rx;
            aSeguirCabecalho(rx, Y0 + 4, rw);
            int ly0 = Y0 + 14, ly1 = Y0 + H;
            t.recortar(rx - 3, ly0, rw + 6, ly1 - ly0);
            zonas.cortar(rx - 3, ly0, rw + 6, ly1 - ly0);
            // The scroll range comes from the previous frame's measured height, so a change in
            // list length takes effect one frame later.
            float sc = rolSeguir.pos(maxAssistindo);
            int alt = aSeguir(cur, rx, Math.round(ly0 + 1 - sc), rw, ly0, ly1, true);
            maxAssistindo = Math.max(0, alt + 4 - (ly1 - ly0));
            zonas.soltar();
            t.soltar();
            area(rx - 3, ly0, rw + 6, ly1 - ly0, rolSeguir, false);
            // The player is drawn last, so its controls and zones sit above the info.
            if (!semPlayer) player(cur, vx, vy, vw, vh, false);
            if (vivo) videoRect = new int[] { vx, vy, vw, vh };
            return;
        }

        // Phone: the video takes the top 84 px; info and list scroll below it.
        int vh = 84;
        int ly0 = Y0 + vh, ly1 = Y0 + H;
        t.recortar(0, ly0, W, ly1 - ly0);
        zonas.cortar(0, ly0, W, ly1 - ly0);
        float sc = rolAssistindo.pos(maxAssistindo);
        // y0 keeps the scrolled top, so the content height is y - y0.
        int y0 = Math.round(ly0 + 4 - sc), y = y0;

        y += info(cur, 8, y, W - 16);

        // a hairline, then the "a seguir" header with the autoplay switch
        t.ret(0, y + 2, W, 1, LINHA);
        aSeguirCabecalho(8, y + 7, W - 16);
        y += 16;

        // the rest of the queue, then the related videos, in the same rows
        y += aSeguir(cur, 6, y, W - 12, ly0, ly1, false);
        maxAssistindo = Math.max(0, y + 4 - y0 - (ly1 - ly0));
        zonas.soltar();
        t.soltar();
        area(0, ly0, W, ly1 - ly0, rolAssistindo, false);

        // Drawn after the list's clip is released, outside the scroll area.
        if (!semPlayer) player(cur, 0, Y0, W, vh, false);
        if (vivo) videoRect = new int[] { 0, Y0, W, vh };
    }

    /** Title, channel · duration, the cast/repeat pills and the volume; returns the height used. */
    private int info(MediaItem cur, int x, int y, int w) {
        PhoneRuntime pr = PhoneRuntime.get();
        List<String> ls = t.quebrar(Midia.titulo(cur), w, 1f, 2);
        for (int j = 0; j < ls.size(); j++) t.texto(ls.get(j), x, y + j * 10, BRANCO, 1f);
        int yy = y + ls.size() * 10 + 2;
        long dur = pr.durationMs();
        String sub = Midia.subtitulo(cur, Midia.canal(cur.url())) + (dur > 0 ? " · " + Midia.tempo(dur) : "");
        t.texto(t.cabe(sub, w, K), x, yy, CINZA, K);
        yy += 10;
        int px = x;
        px += pilula(px, yy, Glifo.TRANSMITIR, txt("transmitir"), false, () -> {
            folhaVideo = new Video(cur, Midia.canal(cur.url()));
            folhaFila = -1;
            folhaInicio = Math.max(1, pr.positionMs(ClientClock.serverNow()));
            abrirFolha(Folha.TRANSMITIR);
        }) + 4;
        boolean rep = pr.repeating();
        pilula(px, yy, Glifo.REPETIR, txt("repetir"), rep, () -> {
            pr.setRepeating(!rep);
            // a toast confirms repeat on/off
            if (rep) aviso(Glifo.REPETIR, PeraOS.ILHA_CINZA, Glifo.FECHAR, PeraOS.ILHA_CINZA);
            else aviso(Glifo.REPETIR, PeraOS.ILHA_AZUL, Glifo.CHECK, PeraOS.ILHA_VERDE);
        });
        yy += 20;
        volume(x, yy, w);
        yy += 13;
        // Height: 10 px per title line, 2 + 10 for the subtitle, 20 for the pills, 13 for the
        // volume.
        return yy - y;
    }

    /** Pill button with a glyph — "transmitir" / "repetir" on the info row. */
    private int pilula(int x, int y, Glifo g, String texto, boolean ativo, Runnable acao) {
        // A 16 px glyph column before the text and 6 px of padding after it.
        int w = (int) Math.ceil(t.largura(texto, K)) + 22;
        boolean ap = apertado(x, y, w, 14);
        t.arred(x, y, w, 14, 6, ativo ? BRANCO : ap ? 0xFF3A3A3A : CARTAO);
        int cor = ativo ? ESCURO : BRANCO;
        g.desenhar(t, x + 4, y + 3, cor);
        t.texto(texto, x + 16, y + 5, cor, K);
        zona(x, y - 1, w, 16, acao);
        return w;
    }

    /** The mute icon and the volume slider; pressing or dragging the bar sets the level. */
    private void volume(int x, int y, int w) {
        PhoneRuntime pr = PhoneRuntime.get();
        boolean mudo = pr.isMuted();
        (mudo ? Glifo.MUDO : Glifo.VOLUME).desenhar(t, x, y, CINZA);
        zona(x - 3, y - 3, 15, 15, () -> pr.control(ControlAction.MUTE, 0));
        int bx = x + 14, bw = w - 16;
        float f = mudo ? 0f : pr.volume();
        t.ret(bx, y + 4, bw, 1, 0x40FFFFFF);
        t.ret(bx, y + 4, Math.round(bw * f), 1, BRANCO);
        t.arred(bx + Math.round(bw * f) - 2, y + 2, 5, 5, 2, BRANCO);
        // Kept for mudarVolume(), which runs on drags between frames.
        volX = bx;
        volW = bw;
        // The hit box is 4 px wider on each side and 15 px tall, so the 1 px track is easy to hit.
        if (vivo) barraVolume = new int[] { bx - 4, y - 3, bw + 8, 15 };
    }

    private void mudarVolume(int px) {
        // Maps the finger to 0..100 along the track. Math.max(1, ...) avoids dividing by zero
        // before a frame has set volW.
        float f = Mth.m_14036_((px - volX) / (float) Math.max(1, volW), 0f, 1f);
        PhoneRuntime.get().control(ControlAction.VOLUME, Math.round(f * 100));
    }

    /** The "a seguir" header: the label on the left, the autoplay label and switch on the right. */
    private void aSeguirCabecalho(int x, int y, int w) {
        t.texto(txt("a_seguir"), x, y, CINZA, K);
        boolean on = Preferencias.automatico;
        String a = txt("automatico");
        int sx = x + w - 14, lw = (int) Math.ceil(t.largura(a, K));
        t.texto(a, sx - 4 - lw, y, CINZA, K);
        t.arred(sx, y - 1, 14, 7, 3, on ? VERMELHO : 0xFF4A4A4A);
        t.arred(on ? sx + 8 : sx + 1, y, 5, 5, 2, BRANCO);
        // The toggle zone covers both the label and the switch.
        zona(sx - 6 - lw, y - 4, lw + 22, 13, () -> {
            Preferencias.automatico = !Preferencias.automatico;
            Preferencias.salvar();
        });
    }

    /** The "a seguir" list: the rest of the queue, then the related videos not already
     *  queued. Returns the height used. */
    private int aSeguir(MediaItem cur, int x, int y, int w, int ly0, int ly1, boolean pequena) {
        PhoneRuntime pr = PhoneRuntime.get();
        List<MediaItem> fila = pr.items();
        int idx = pr.program().index();
        int rh = pequena ? 31 : 38;
        int n = 0;
        Set<String> ja = new HashSet<>();
        for (MediaItem m : fila) ja.add(chave(m.url()));
        // Only entries after the current one are listed, but every queue entry counts in ja for
        // deduping.
        for (int i = idx + 1; i < fila.size(); i++) {
            MediaItem m = fila.get(i);
            Video v = new Video(m, Midia.canal(m.url()));
            int ry = y + n * rh;
            int fi = i;
            // Rows outside the visible band are skipped but still counted, so the returned height
            // covers the whole list.
            if (ry + rh >= ly0 && ry <= ly1) {
                if (pequena) linhaPequena(v, x, ry, w, () -> pular(fi, m.url()), () -> menu(v, fi));
                else linha(v, x, ry, w, () -> pular(fi, m.url()), () -> menu(v, fi));
            }
            n++;
        }
        // related videos, minus what is already in the queue
        Pedido p = parecidos(cur);
        // While related videos load, a spinner row of 24 px is reserved.
        if (p != null && !p.pronto()) {
            t.carregando(x + w / 2, y + n * rh + 12, CINZA);
            return n * rh + 24;
        }
        if (p != null && p.res != null) {
            for (Video v : p.res) {
                if (ja.contains(chave(v.url()))) continue;
                int ry = y + n * rh;
                if (ry + rh >= ly0 && ry <= ly1) {
                    if (pequena) linhaPequena(v, x, ry, w, () -> tocar(v), () -> menu(v, -1));
                    else linha(v, x, ry, w, () -> tocar(v), () -> menu(v, -1));
                }
                n++;
            }
        }
        return n * rh;
    }

    /** The player controls show while paused, for a few seconds after a touch, and while seeking. */
    private boolean controles(PhoneRuntime pr) {
        return !pr.playing() || Util.m_137550_() < controlesAte || arrastandoTempo;
    }

    /** The player: the picture with its controls drawn over it. */
    private void player(MediaItem cur, int x, int y, int w, int h, boolean cheia) {
        PhoneRuntime pr = PhoneRuntime.get();
        if (!cheia) t.ret(x, y, w, h, 0xFF000000);
        imagem(cur, x, y, w, h, true);
        pulo(x, y, w, h);
        ScreenRuntime.Status st = pr.status();
        boolean ctl = controles(pr);
        // The spinner replaces play/pause only while loading something that should be playing.
        boolean carregando = st == ScreenRuntime.Status.LOADING && pr.playing();

        long dur = pr.durationMs();
        long pos = Math.max(0, pr.positionMs(ClientClock.serverNow()));
        // While dragging, the bar shows the finger's position rather than playback.
        float frac = arrastandoTempo ? fracTempo
            : dur > 0 ? Mth.m_14036_(pos / (float) dur, 0f, 1f) : 0f;
        // The timeline: inset near the bottom when fullscreen, the bottom edge otherwise.
        int by = cheia ? y + h - (deitadoAgora() ? 14 : 22) : y + h - 2;

        if (ctl) {
            // the picture dims under the controls
            t.ret(x, y, w, h, 0x73000000);
            // The whole-picture zone is registered first and the buttons inside it after.
            zona(x, y, w, h, () -> tocouVideo(x, w, true));
            int cx = x + w / 2, cy = y + h / 2;
            // previous track
            Glifo.ANTERIOR.desenhar(t, cx - 34, cy - 4, BRANCO);
            zona(cx - 40, cy - 10, 22, 20, () -> {
                pr.control(ControlAction.PREV, 0);
                controlesAte = Util.m_137550_() + CONTROLES_MS;
            });
            // play/pause on a dark translucent disc
            t.arred(cx - 12, cy - 12, 24, 24, 12, apertado(cx - 12, cy - 12, 24, 24) ? 0x80000000 : 0x59000000);
            if (carregando) t.carregando(cx, cy, BRANCO);
            else (pr.playing() ? Glifo.PAUSA : Glifo.PLAY).desenhar(t, cx - 9, cy - 9, 2f, BRANCO);
            zona(cx - 13, cy - 13, 26, 26, () -> {
                pr.control(ControlAction.TOGGLE, 0);
                controlesAte = Util.m_137550_() + CONTROLES_MS;
            });
            // Next is always visible — dimmed and inert at the end of the queue.
            boolean temProx = pr.program().index() < pr.items().size() - 1;
            Glifo.PROXIMO.desenhar(t, cx + 25, cy - 4, temProx ? BRANCO : 0x59FFFFFF);
            // At the end of the queue "next" is drawn but gets no zone.
            if (temProx) zona(cx + 18, cy - 10, 22, 20, () -> {
                pr.control(ControlAction.NEXT, 0);
                controlesAte = Util.m_137550_() + CONTROLES_MS;
            });
            if (cheia) t.texto(t.cabe(Midia.titulo(cur), w - 40, 1f), x + 10, y + 8, BRANCO, 1f);
            else { // the minimize chevron — back to the mini
                Glifo.BAIXO.desenhar(t, x + 5, y + 4, BRANCO);
                zona(x, y, 20, 18, this::minimizar);
            }
            String tempo = Midia.tempo(arrastandoTempo ? (long) (frac * dur) : pos)
                + (dur > 0 ? " / " + Midia.tempo(dur) : "");
            t.texto(tempo, x + (cheia ? 10 : 6), by - 10, BRANCO, K);
            (cheia ? Glifo.SAIR_TELA_CHEIA : Glifo.TELA_CHEIA)
                .desenhar(t, x + w - (cheia ? 19 : 14), by - 12, BRANCO);
            zona(x + w - (cheia ? 24 : 18), by - 16, 20, 16, () -> {
                telaCheia = !telaCheia;
                controlesAte = Util.m_137550_() + CONTROLES_MS;
            });
        } else {
            if (carregando) t.carregando(x + w / 2, y + h / 2, BRANCO);
            zona(x, y, w, h, () -> tocouVideo(x, w, false));
        }
        if (st == ScreenRuntime.Status.ERROR) {
            String m = Component.m_237110_("braberix.screen.error", "").getString();
            t.texto(t.cabe(m, w - 12, K), x + 6, y + h / 2f + 16, 0xFFFF6B6B, K);
        }

        // the progress track and its played part; fullscreen shows it only with the controls
        if (!cheia || ctl) {
            // In fullscreen the track is inset 10 px on each side.
            int bx = x + (cheia ? 10 : 0), bw = w - (cheia ? 20 : 0);
            t.ret(bx, by, bw, 2, 0x40FFFFFF);
            t.ret(bx, by, Math.round(bw * frac), 2, VERMELHO);
            if (ctl && dur > 0) {
                t.arred(bx + Math.round(bw * frac) - 2, by - 1, 5, 4, 2, VERMELHO);
                // The seek hit box is 11 px tall around the 2 px track and exists only while the
                // controls are up and the duration is known.
                if (vivo) barraTempo = new int[] { bx, by - 6, bw, 11 };
            }
        }
        if (arrastandoTempo && dur > 0) {
            String s = Midia.tempo((long) (frac * dur));
            int lw = (int) Math.ceil(t.largura(s, 1f));
            t.arred(x + (w - lw) / 2 - 5, y + h / 2 - 22, lw + 10, 12, 5, 0xB3000000);
            t.texto(s, x + (w - lw) / 2f, y + h / 2f - 20, BRANCO, 1f);
        }
    }

    /** A tap on the picture. A double tap on the right third skips +10 s, on the left third
     *  -10 s, and quick repeats stack their count. A single tap toggles the controls. */
    private void tocouVideo(int x, int w, boolean ctl) {
        long agora = Util.m_137550_();
        // Thirds of the picture. Example: x = 0 and w = 300 give left below 100 and right from
        // 200.
        int lado = ultimoX < x + w / 3 ? -1 : ultimoX >= x + w - w / 3 ? 1 : 0;
        // A double tap needs the same outer third within 320 ms. The first tap of a pair runs the
        // single-tap path below. From the second tap on each one skips, because ultimoToqueVideo
        // is refreshed each time.
        if (lado != 0 && lado == ladoToqueVideo && agora - ultimoToqueVideo < 320) {
            PhoneRuntime pr = PhoneRuntime.get();
            long dur = pr.durationMs();
            long pos = Math.max(0, pr.positionMs(ClientClock.serverNow()));
            // Never before 0, and with a known duration never later than 500 ms before the end.
            long alvo = Math.max(0, pos + lado * 10_000L);
            if (dur > 0) alvo = Math.min(alvo, Math.max(0, dur - 500));
            pr.control(ControlAction.SEEK, alvo);
            // A second skip on the SAME side within the window adds on; otherwise it restarts at 10.
            puloSeg = puloLado == lado && agora - puloEm < 900 ? puloSeg + 10 : 10;
            puloLado = lado;
            puloEm = agora;
            ultimoToqueVideo = agora;
            controlesAte = 0; // the skip hides the controls; the overlay answers instead
            return;
        }
        // a lone tap shows the controls, or hides them if they were up
        ultimoToqueVideo = agora;
        ladoToqueVideo = lado;
        // A single tap flips the controls: hides them if they were shown, otherwise shows them for
        // 3000 ms.
        controlesAte = ctl ? 0 : agora + CONTROLES_MS;
    }

    /** The skip overlay: a soft white wedge over its side while "N s" shows, fading out. */
    private void pulo(int x, int y, int w, int h) {
        long d = Util.m_137550_() - puloEm;
        if (d < 0 || d > 700) return;
        // Alpha ramps up over 120 ms, holds until 450 ms, then fades out by 700 ms. Example: d =
        // 575 gives 1 - 125 / 250 = 0.5.
        float a = d < 120 ? d / 120f : 1f - Math.max(0, d - 450) / 250f;
        int lw = w / 3, ex = lw / 2; // the wedge reaches past the edge for a rounded inner side
        t.recortar(x, y, w, h);
        // A radius of h turns the oversized rectangle into a wedge; 64 is the wedge's peak alpha.
        t.arred(puloLado < 0 ? x - ex : x + w - lw, y - h / 6, lw + ex, h + h / 3, h,
            (Math.round(64 * a) << 24) | 0xFFFFFF);
        t.soltar();
        int ta = Math.round(240 * a);
        if (ta < 9) return;
        String s = (puloLado < 0 ? "« " : "") + puloSeg + " s" + (puloLado > 0 ? " »" : "");
        float cx = puloLado < 0 ? x + lw / 2f : x + w - lw / 2f;
        t.texto(s, cx - t.largura(s, K) / 2f, y + h / 2f - 2, (ta << 24) | 0xFFFFFF, K);
    }

    // ======================================================================= sheets

    private void menu(Video v, int fila) {
        folhaVideo = v;
        folhaFila = fila;
        // 0 means this sheet does not cast from a position.
        folhaInicio = 0;
        abrirFolha(Folha.ACOES);
    }

    private void abrirFolha(Folha f) {
        folha = f;
        // ultimaFolha outlives folha, so a closing sheet keeps drawing its content while it slides
        // away.
        ultimaFolha = f;
        arrastoFolha = 0;
        folhaMola.alvo(1f);
        rolFolha.topo();
        campo.foco(false);
    }

    private void fecharFolha() {
        folha = Folha.NENHUMA;
        arrastandoFolha = false;
        folhaMola.soltar(0f);
    }

    private int alturaFolha(Folha f) {
        if (f == Folha.TRANSMITIR) {
            // room for up to four nearby screens (at least one row for the empty line)
            int n = Math.max(1, Math.min(4, Aparelhos.perto().size()));
            // Example: two nearby screens give 52 + 48 + 16 = 116; none still reserves one row,
            // giving 92.
            return 52 + n * 24 + 16;
        }
        return 116;
    }

    private void folha() {
        float s = Math.max(0, folhaMola.get());
        Video v = folhaVideo;
        // Still drawn while the spring is above 0.01 after folha became NENHUMA, so the close
        // animates.
        if (s < .01f || v == null) {
            if (s < .01f) arrastoFolha = 0;
            return;
        }
        // Takes input only when open and more than 60% up.
        boolean viva = folha != Folha.NENHUMA && s > .6f;
        // The backdrop darkens up to alpha 140.
        t.ret(0, 0, W, telaH, Math.round(s * 140) << 24);

        int sw = tablet() ? 220 : W, sx = (W - sw) / 2;
        // Height follows the last sheet so it does not jump while closing. sy rises from the
        // bottom as s grows.
        int sh = alturaFolha(ultimaFolha), sy = telaH - Math.round(sh * s);
        t.arred(sx, sy, sw, sh + 10, 8, FOLHA_COR);
        t.arred(sx + sw / 2 - 12, sy + 4, 24, 2, 1, 0x4DFFFFFF);
        // vivo is swapped so the sheet's zones depend on the sheet rather than the page, then
        // restored.
        boolean antes = vivo;
        vivo = viva;
        if (viva) {
            zona(0, 0, W, telaH, this::fecharFolha);
            zona(sx, sy, sw, sh + 10, () -> {}); // conteúdo não fecha
            alcaFolha = new int[] { sx, sy, sw, 12 };
        }
        if (ultimaFolha == Folha.TRANSMITIR) folhaTransmitir(v, sx, sy, sw, sh);
        else folhaAcoes(v, sx, sy, sw);
        vivo = antes;
    }

    /** The shared sheet head: the video's thumb, title and a second line. */
    private void cabecaFolha(Video v, int sx, int y, int sw, String linha2) {
        capas().desenhar(t, Capas.de(v.item()), sx + 8, y, 32, 18, CARTAO, Glifo.PLAY);
        t.cantos(sx + 8, y, 32, 18, 2, FOLHA_COR);
        t.texto(t.cabe(Midia.titulo(v.item()), sw - 56, K), sx + 46, y + 3, BRANCO, K);
        t.texto(t.cabe(linha2, sw - 56, K), sx + 46, y + 11, CINZA, K);
    }

    private void folhaAcoes(Video v, int sx, int sy, int sw) {
        cabecaFolha(v, sx, sy + 12, sw, sub(v));
        t.ret(sx + 8, sy + 35, sw - 16, 1, LINHA);

        int y = sy + 38;
        // Queue actions re-check index + URL: the queue may have moved while the sheet was open.

        // "Tocar agora": a queue row jumps to it; a card plays it now.
        acao(sx, y, sw, Glifo.PLAY, txt("tocar_agora"), () -> {
            fecharFolha();
            if (folhaFila >= 0) pular(folhaFila, v.url());
            else tocar(v);
        });
        y += 20;
        // A queue row can be removed; a card can be queued to play next.
        if (folhaFila >= 0) {
            int fi = folhaFila;
            acao(sx, y, sw, Glifo.LIXO, txt("tirar_da_fila"), () -> {
                PhoneRuntime pr = PhoneRuntime.get();
                // Removes only if fi still holds the same URL; fi is never negative on this
                // branch.
                if (fi < pr.items().size() && pr.items().get(fi).url().equals(v.url())) pr.remove(fi);
                fecharFolha();
                aviso(Glifo.FILA, BRANCO, Glifo.LIXO, PeraOS.ILHA_VERMELHO);
            });
        } else acao(sx, y, sw, Glifo.FILA, txt("tocar_a_seguir"), () -> {
            String bloq = Midia.bloqueio(v.url(), tablet());
            fecharFolha();
            if (bloq != null) { avisoErro(bloq); return; }
            Midia.lembrarCanal(v.url(), v.canal());
            PhoneRuntime.get().addNext(v.item(), false);
            miniFechado = -1;
            aviso(Glifo.FILA, BRANCO, Glifo.CHECK, PeraOS.ILHA_VERDE);
        });
        y += 20;
        // Casting the video that is playing now continues from its current position.
        acao(sx, y, sw, Glifo.TRANSMITIR, txt("transmitir"), () -> {
            MediaItem cur = atual();
            PhoneRuntime pr = PhoneRuntime.get();
            // Casting continues from the current position only when the sheet's video is the one
            // playing; otherwise folhaInicio is 0.
            folhaInicio = cur != null && cur.url().equals(v.url())
                ? Math.max(1, pr.positionMs(ClientClock.serverNow())) : 0;
            abrirFolha(Folha.TRANSMITIR);
        });
    }

    private void acao(int sx, int y, int sw, Glifo g, String texto, Runnable run) {
        if (apertado(sx, y, sw, 20)) t.ret(sx, y, sw, 20, CLARAO);
        g.desenhar(t, sx + 10, y + 5, BRANCO);
        t.texto(texto, sx + 26, y + 7, BRANCO, K);
        zona(sx, y, sw, 20, run);
    }

    private void folhaTransmitir(Video v, int sx, int sy, int sw, int sh) {
        t.texto(Component.m_237115_("braberix.phone.cast_to").getString(), sx + 8, sy + 11, BRANCO, 1f);
        // With a start position the second line says where casting will start from.
        String l2 = folhaInicio > 0
            ? Component.m_237110_("braberix.phone.cast_from", Midia.tempo(folhaInicio)).getString()
            : sub(v);
        cabecaFolha(v, sx, sy + 24, sw, l2);
        t.ret(sx + 8, sy + 47, sw - 16, 1, LINHA);

        List<ScreenBlockEntity> l = Aparelhos.perto();
        int ly0 = sy + 50, ly1 = sy + sh - 14;
        if (l.isEmpty()) {
            t.texto(t.cabe(Component.m_237115_("braberix.phone.none").getString(), sw - 16, K),
                sx + 8, ly0 + 8, CINZA, K);
            return;
        }
        t.recortar(sx, ly0, sw, ly1 - ly0);
        zonas.cortar(sx, ly0, sw, ly1 - ly0);
        // 24 px rows; the scroll range is whatever overflows the list band.
        float sc = rolFolha.pos(Math.max(0, l.size() * 24 + 2 - (ly1 - ly0)));
        for (int i = 0; i < l.size(); i++) {
            int y = Math.round(ly0 + 1 + i * 24 - sc);
            if (y + 24 < ly0 || y > ly1) continue;
            ScreenBlockEntity be = l.get(i);
            if (apertado(sx, y, sw, 24)) t.ret(sx, y, sw, 24, CLARAO);
            t.arred(sx + 8, y + 3, 18, 18, 5, Aparelhos.cor(be.type()));
            Aparelhos.glifo(be.type()).desenhar(t, sx + 8 + 4.6666665f, y + 3 + 4.6666665f, BRANCO);
            String d = Math.round(Aparelhos.distancia(be)) + " m";
            int dw = (int) Math.ceil(t.largura(d, K));
            t.texto(t.cabe(be.displayName().getString(), sw - 32 - dw - 14, K), sx + 32, y + 5, BRANCO, K);
            t.texto(t.cabe(Aparelhos.status(be), sw - 32 - 10, K), sx + 32, y + 13, CINZA, K);
            t.texto(d, sx + sw - 8 - dw, y + 5, CINZA, K);
            zona(sx, y, sw, 24, () -> transmitirPara(be));
        }
        zonas.soltar();
        t.soltar();
        if (vivo) areas.add(new Area(sx, ly0, sw, ly1 - ly0, rolFolha, false));
    }

    private void transmitirPara(ScreenBlockEntity be) {
        Video v = folhaVideo;
        if (v == null) return;
        // Blocked addresses are checked again before anything is sent.
        String bloq = Midia.bloqueio(v.url(), tablet());
        if (bloq != null) { avisoErro(bloq); return; }
        long inicio = folhaInicio;
        // The start position travels with the request, 0 when not continuing.
        CBNetwork.sendToServer(new C2SPhoneCast(be.m_58899_(), v.item(), inicio));
        MediaLibrary.recordTrack(v.item());
        PhoneRuntime pr = PhoneRuntime.get();
        // Local playback pauses only when the playing video is cast from its position.
        if (inicio > 0 && pr.playing() && v.url().equals(pr.program().currentUrl()))
            pr.control(ControlAction.PAUSE, 0); // the screen takes over from here
        fecharFolha();
        aviso(Glifo.TRANSMITIR, PeraOS.ILHA_AZUL, be.displayName().getString());
    }

    // ===================================================================== input

    @Override
    public boolean apertou(int x, int y) {
        toqueX = x;
        toqueY = y;
        toqueVivo = true;
        toqueParou = false;
        rolando = null;
        descendoMini = false;
        desceuCheia = false;
        subiuVideo = false;
        toqueNoMini = false;
        toqueNoVideo = false;
        // With a sheet open, only its handle (plus 4 px above it) starts a drag. Other presses
        // fall through to the scroll areas, which then include the sheet's list.
        if (folha != Folha.NENHUMA) {
            if (alcaFolha != null && x >= alcaFolha[0] && x < alcaFolha[0] + alcaFolha[2]
                && y >= alcaFolha[1] - 4 && y < alcaFolha[1] + alcaFolha[3]) {
                arrastandoFolha = true;
                return true;
            }
        } else {
            // The seek and volume bars are tested before the video, so they win where they overlap
            // its rectangle.
            if (barraTempo != null && dentro(barraTempo, x, y)) {
                arrastandoTempo = true;
                fracTempo = Mth.m_14036_((x - barraTempo[0]) / (float) Math.max(1, barraTempo[2]), 0f, 1f);
                return true;
            }
            if (barraVolume != null && dentro(barraVolume, x, y)) {
                arrastandoVolume = true;
                mudarVolume(x);
                return true;
            }
            // A press during a morph never starts a pull.
            if (!morfando) { // a running morph owns the screen
                if (telaCheia || deitadoAgora() || videoRect != null && dentro(videoRect, x, y)) {
                    toqueNoVideo = true; // arrastou decides whether this becomes a pull
                } else if (miniRect != null && dentro(miniRect, x, y)) {
                    toqueNoMini = true;
                    // Returning false lets a plain tap still reach the mini's zones; the scroll
                    // areas are skipped.
                    return false;
                }
            }
        }
        // The last registered area is topmost (the sheet's list after the page's), so the search
        // runs backwards.
        for (int i = areas.size() - 1; i >= 0; i--) {
            Area a = areas.get(i);
            if (a.tem(x, y)) {
                rolando = a;
                // Stores pegar()'s answer; toque() ignores the tap when it is true.
                toqueParou = a.rol.pegar();
                break;
            }
        }
        return false;
    }

    private static boolean dentro(int[] r, int x, int y) {
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    @Override
    public boolean arrastou(int x, int y, float dx, float dy) {
        toqueVivo = false;
        if (arrastandoTempo && barraTempo != null) {
            fracTempo = Mth.m_14036_((x - barraTempo[0]) / (float) Math.max(1, barraTempo[2]), 0f, 1f);
            return true;
        }
        if (arrastandoVolume) {
            mudarVolume(x);
            return true;
        }
        if (arrastandoFolha) {
            arrastoFolha = Math.max(0, arrastoFolha + dy); // only downward travel counts
            // The spring is held at 1 - drag / height. Dragging 58 px on a 116 px sheet holds it
            // half open.
            folhaMola.segurar(1f - arrastoFolha / Math.max(1, alturaFolha(ultimaFolha)));
            return true;
        }
        if (puxandoJanela) { // the finger drives the morph directly
            // Openness drops one unit per distanciaJanela() of downward travel. Example: distance
            // 100 px, grabbed fully open, finger 50 px down gives 0.5.
            aberta.segurar(Mth.m_14036_(puxaP0 - (y - puxaY0) / distanciaJanela(), 0f, 1f));
            return true;
        }
        if (descendoMini) { // the mini rides the finger down; soltou() decides close/stay
            miniSai.segurar(Math.max(0, y - toqueY));
            return true;
        }
        if (toqueNoVideo || toqueNoMini) {
            int ddx = x - toqueX, ddy = y - toqueY;
            // A pull only starts after more than 5 px of mostly vertical travel. Until then the
            // press stays a possible tap, but the move is still consumed.
            if (Math.abs(ddy) > 5 && Math.abs(ddy) > Math.abs(ddx)) {
                boolean video = toqueNoVideo;
                toqueNoMini = false;
                toqueNoVideo = false;
                if (video) { // fullscreen: down exits; boxed player: down minimizes, up goes fullscreen
                    if (telaCheia || deitadoAgora()) desceuCheia = ddy > 0;
                    else if (ddy > 0) comecarPuxar(toqueY, 1f);
                    else subiuVideo = true;
                } else if (ddy < 0) {
                    if (pagina != Pagina.ASSISTINDO) voltarPara = pagina;
                    comecarPuxar(toqueY, 0f); // pulling the mini up expands it
                } else descendoMini = true;
                // apply this frame's travel right away
                if (puxandoJanela) aberta.segurar(Mth.m_14036_(puxaP0 - (y - puxaY0) / distanciaJanela(), 0f, 1f));
                if (descendoMini) miniSai.segurar(Math.max(0, y - toqueY));
            }
            return true;
        }
        if (rolando != null) {
            rolando.rol.arrastar(rolando.deitada ? dx : dy);
            // scrolling the search results folds the keyboard away
            if (!rolando.deitada && pagina == Pagina.BUSCA) campo.foco(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean soltou(int x, int y, float vy) {
        toqueVivo = false;
        if (arrastandoTempo) {
            arrastandoTempo = false;
            PhoneRuntime pr = PhoneRuntime.get();
            long dur = pr.durationMs();
            if (dur > 0) pr.control(ControlAction.SEEK, (long) (fracTempo * dur));
            controlesAte = Util.m_137550_() + CONTROLES_MS;
            return true;
        }
        if (arrastandoVolume) {
            arrastandoVolume = false;
            return true;
        }
        if (arrastandoFolha) {
            arrastandoFolha = false;
            // Closes past 26 px of drag or on a downward flick faster than 300; otherwise it
            // springs back open.
            if (arrastoFolha > 26 || vy > 300) fecharFolha();
            else folhaMola.soltar(1f);
            arrastoFolha = 0;
            return true;
        }
        if (puxandoJanela) {
            puxandoJanela = false;
            // a fast flick decides; otherwise whichever side of halfway it is on
            boolean abrir = vy < -300 || (vy <= 300 && aberta.valor() > .5f);
            // The flick speed is handed over in openness units: divided by the pull distance and
            // negated, since moving down lowers openness.
            aberta.soltar(abrir ? 1f : 0f, -vy / distanciaJanela());
            return true;
        }
        if (descendoMini) {
            descendoMini = false;
            // Closes past 10 px of slide or on a fast downward flick; otherwise it springs back.
            if (miniSai.valor() > 10 || vy > 300) fecharMini();
            else miniSai.soltar(0f);
            return true;
        }
        if (subiuVideo || desceuCheia) {
            // Up on the boxed player enters fullscreen; down in fullscreen leaves it.
            telaCheia = subiuVideo;
            desceuCheia = false;
            subiuVideo = false;
            controlesAte = Util.m_137550_() + CONTROLES_MS;
            return true;
        }
        toqueNoMini = false;
        toqueNoVideo = false;
        if (rolando != null) {
            // A pull more than 24 px past the top of home triggers a refresh, the same distance at
            // which the spinner reaches full alpha.
            if (rolando.rol == rolInicio && pagina == Pagina.INICIO
                && rolInicio.agora() < -24f) atualizarInicio(); // pulled past the top: refresh
            // Horizontal strips get no fling on release.
            rolando.rol.soltar(rolando.deitada ? 0f : vy);
            rolando = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean toque(int x, int y) {
        toqueVivo = false;
        toqueNoMini = false;
        toqueNoVideo = false;
        Area r = rolando;
        rolando = null;
        if (r != null) r.rol.soltar(0f);
        if (toqueParou) return false; // this tap stopped the scroll, it doesn't select
        // ultimoX feeds the field's cursor placement and the thirds in tocouVideo(), both run from
        // zonas.tocar() below.
        ultimoX = x;
        // A tap outside the field's row drops the keyboard before the tap acts.
        if (pagina == Pagina.BUSCA && campo.foco() && !dentroCampo(x, y)) campo.foco(false);
        return zonas.tocar(x, y);
    }

    /** The search field's row — a tap elsewhere drops the keyboard. */
    private boolean dentroCampo(int x, int y) {
        // Matches the field's left edge (fx = 18) and the 19 px header row.
        return y >= Y0 && y < Y0 + 19 && x >= 18;
    }

    @Override
    public boolean rolou(int x, int y, double delta) {
        for (int i = areas.size() - 1; i >= 0; i--) {
            Area a = areas.get(i);
            // The topmost area under the pointer takes the wheel.
            if (a.tem(x, y)) { a.rol.rodinha(delta, 30f); return true; }
        }
        return false;
    }

    @Override
    public boolean tecla(int key, int scan, int mods) {
        // With a sheet open no key is handled here.
        if (folha != Folha.NENHUMA) return false;
        if (pagina == Pagina.BUSCA && campo.foco()) return campo.tecla(key, mods);
        // Player keys act only on the watching page or in fullscreen.
        if (pagina != Pagina.ASSISTINDO && !telaCheia) return false;
        PhoneRuntime pr = PhoneRuntime.get();
        switch (key) {
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_K -> pr.control(ControlAction.TOGGLE, 0);        // Space / K
            case 74, 263 -> pr.control(ControlAction.SKIP, -5_000);     // J / ← — back five seconds
            case 76, 262 -> pr.control(ControlAction.SKIP, 5_000);      // L / → — forward five seconds
            case 77 -> pr.control(ControlAction.MUTE, 0);              // M
            case 70 -> telaCheia = !telaCheia;                          // F
            case GLFW.GLFW_KEY_DOWN -> pr.control(ControlAction.VOLUME,                // ↓ — 5% per press
                Math.round(Mth.m_14036_(pr.volume() - 0.05f, 0f, 1f) * 100));
            case GLFW.GLFW_KEY_UP -> pr.control(ControlAction.VOLUME,                // ↑
                Math.round(Mth.m_14036_(pr.volume() + 0.05f, 0f, 1f) * 100));
            default -> { return false; }
        }
        // Any handled key shows the controls for 3000 ms.
        controlesAte = Util.m_137550_() + CONTROLES_MS;
        return true;
    }

    @Override
    public boolean caractere(char c, int mods) {
        return pagina == Pagina.BUSCA && folha == Folha.NENHUMA && campo.caractere(c);
    }
}
