package dev.braberix.client.library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.braberix.BrabeRix;
import dev.braberix.client.media.YtDlp;
import dev.braberix.screen.MediaItem;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Sugestões baseadas no que o jogador ouve.
 *
 * <p>Para cada semente (as últimas tocadas) chama {@link YtDlp#related(String, int)}. 3 sementes em
 * paralelo, listas somadas por rank, dedup por id, sementes e recentes filtradas, durações curtas
 * ou longas demais excluídas, cap de 2 por canal para não virar discografia de uma banda só.
 *
 * <p>Persiste em {@code braberix/recomendacoes.json} na pasta do jogo: a lista da última visita
 * volta ao abrir e só é buscada de novo em segundo plano quando as sementes mudam ou a lista vence.
 */
public final class Recommendations {

    private Recommendations() {}

    /** Uma sugestão pronta para virar {@link MediaItem}. */
    public record Rec(String url, String title, String channel, long durationMs) {
        public String videoId() { return YtDlp.youtubeId(url); }

        public String thumb() { return "https://i.ytimg.com/vi/" + videoId() + "/mqdefault.jpg"; }

        public MediaItem toItem() { return new MediaItem(url, title, durationMs, thumb(), "youtube"); }
    }

    /** Formato do arquivo salvo. */
    private static final class Saved {
        String seeds = "";
        long fetchedAt;
        List<Rec> items = new ArrayList<>();
    }

    /**
     * 6 × 60 × 60,000 = 21,600,000 ms.
     */
    private static final long TTL_MS = 6 * 60 * 60_000L; // 6 h
    private static final long RETRY_MS = 60_000L;        // tentativa nova a cada 1 min no máximo
    private static final int SEEDS = 3;
    private static final int PER_SEED = 25;
    private static final int KEEP = 12;
    private static final int MAX_PER_CHANNEL = 2;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Always replaced by a new unmodifiable list and never changed in place, so readers on any
     * thread see a whole list.
     */
    private static volatile List<Rec> current = List.of();
    private static volatile boolean loading;
    private static String seedKey = "";
    private static long fetchedAt, lastAttempt;
    private static boolean loaded;
    private static java.util.concurrent.CompletableFuture<?> job;

    /** Lista atual. A primeira leitura hidrata do arquivo. */
    public static List<Rec> get() {
        ensureLoaded();
        refreshIfNeeded(false);
        return current;
    }

    public static boolean loading() { return loading; }

    /** Há sementes para derivar sugestões? */
    public static boolean hasSeeds() { return !seeds().isEmpty(); }

    /** Força uma rodada nova agora. */
    public static void refresh() {
        ensureLoaded();
        refreshIfNeeded(true);
    }

    // ===== refresh =====

    /** Uma semente: id quando a URL tem, a frase de busca quando não tem. */
    private record Seed(String id, String query) {
        /**
         * A query key gets the "q:" prefix and lowercase, so it cannot clash with a video id and
         * queries differing only in case match.
         */
        String key() { return id.isEmpty() ? "q:" + query.toLowerCase(Locale.ROOT) : id; }
    }

    private static void refreshIfNeeded(boolean force) {
        List<Seed> seeds = seeds();
        if (seeds.isEmpty()) return;
        List<String> keys = new ArrayList<>();
        for (Seed sd : seeds) keys.add(sd.key());
        // For example "abc,q:song x,def". Any change in the last three seeds, or in their order,
        // makes the list stale.
        String key = String.join(",", keys);
        long now = System.currentTimeMillis();
        boolean stale = !key.equals(seedKey) || now - fetchedAt > TTL_MS || current.isEmpty();
        if (!force && !stale) return;
        // Even a forced refresh never starts a second round while one is running.
        if (job != null && !job.isDone()) return; // já buscando
        if (!force && now - lastAttempt < RETRY_MS) return; // não martela o YouTube se falhou agora há pouco
        // Set before fetching, so a round that fails also waits RETRY_MS before an unforced retry.
        lastAttempt = now;
        loading = true;

        // O que tocou há pouco sai das sugestões.
        Set<String> skip = recentIds(60);
        // A forced refresh excludes the current suggestions so that it cannot return the same
        // list.
        if (force) for (Rec r : current) skip.add(r.videoId()); // atualizar de verdade trocaria algo
        // Ids das sementes (inclusive os achados por busca) também ficam fora das sugestões.
        Set<String> seedIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
        List<java.util.concurrent.CompletableFuture<List<YtDlp.SearchHit>>> calls = new ArrayList<>();
        for (Seed sd : seeds) calls.add(fetch(sd, seedIds));
        // After 90 s the round completes with whatever calls finished, and an unfinished call
        // counts as an empty list.
        job = java.util.concurrent.CompletableFuture.allOf(calls.toArray(new java.util.concurrent.CompletableFuture[0]))
                .orTimeout(90, TimeUnit.SECONDS)
                .whenComplete((v, e) -> {
                    List<List<YtDlp.SearchHit>> lists = new ArrayList<>();
                    for (var c : calls) lists.add(c.getNow(List.of()));
                    List<Rec> merged = merge(lists, seedIds, skip);
                    BrabeRix.LOG.info("[BrabeRix/recomendações] {} a partir de {} ({} listas, {} itens)",
                            merged.size(), key, lists.size(), lists.stream().mapToInt(List::size).sum());
                    Minecraft.m_91087_().execute(() -> {
                        loading = false;
                        // On failure seedKey stays unchanged, so the list remains stale and the
                        // next get() retries once RETRY_MS has passed.
                        if (merged.isEmpty()) return; // falhou tudo: mantém a lista antiga no ar
                        current = List.copyOf(merged);
                        seedKey = key;
                        fetchedAt = System.currentTimeMillis();
                        save();
                    });
                });
    }

    /** Busca a lista de relacionadas de uma semente; a filtragem fica para o merge. */
    private static java.util.concurrent.CompletableFuture<List<YtDlp.SearchHit>> fetch(
            Seed sd, Set<String> seedIds) {
        java.util.concurrent.CompletableFuture<String> id = !sd.id().isEmpty()
                ? java.util.concurrent.CompletableFuture.completedFuture(sd.id())
                : YtDlp.search(sd.query(), 1).thenApply(l ->
                        l.isEmpty() ? "" : YtDlp.youtubeId(l.get(0).url()));
        // The flow resolves the id (the top search hit when there is none), excludes that id, and
        // fetches related videos. Errors become an empty list. With 2 or fewer results and a
        // query, it runs a 15-result search instead.
        return id.thenCompose(v -> {
            if (v.isEmpty()) return java.util.concurrent.CompletableFuture.completedFuture(List.of());
            seedIds.add(v);
            return YtDlp.related(v, PER_SEED);
        }).exceptionally(e -> List.of()).thenCompose(l -> {
            // Lista vazia ou quase: cai na busca pela frase da semente.
            if (l.size() <= 2 && !sd.query().isBlank())
                return YtDlp.search(sd.query(), 15).exceptionally(e -> List.of());
            return java.util.concurrent.CompletableFuture.completedFuture(l);
        });
    }

    /** Até {@link #SEEDS} sementes distintas, mais recentes primeiro. URL com id vale o próprio id;
     *  sem id, vira busca pela frase salva (título+artista). */
    private static List<Seed> seeds() {
        List<Seed> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (MediaLibrary.Entry e : MediaLibrary.history()) {
            if (e.kind != MediaLibrary.Kind.TRACK) continue; // coleção não tem "próxima de" natural
            String id = YtDlp.knownVideoId(e.url);
            String q = query(e);
            if (id.isEmpty() && q.isBlank()) continue;
            Seed sd = new Seed(id, q);
            // Duplicate keys are skipped, and the loop stops at SEEDS distinct seeds.
            if (seen.add(sd.key())) out.add(sd);
            if (out.size() >= SEEDS) break;
        }
        return out;
    }

    /** Termo de busca de uma entrada: o `q=` da URL de busca, ou "artista - título" do histórico. */
    private static String query(MediaLibrary.Entry e) {
        if (YtDlp.isSearch(e.url)) {
            try {
                String raw = java.net.URI.create(e.url).getRawQuery();
                // A URL with no query string throws here and falls through to the title.
                for (String p : raw.split("&")) if (p.startsWith("q="))
                    return java.net.URLDecoder.decode(p.substring(2),
                            java.nio.charset.StandardCharsets.UTF_8).strip();
            } catch (Exception ignored) { /* só pega o próprio texto abaixo */ }
        }
        String t = e.title == null ? "" : e.title.strip();
        String a = e.subtitle == null ? "" : e.subtitle.strip();
        if (t.isEmpty()) return "";
        // For example, title "Song" with subtitle "Band" gives "Band - Song". Title "Band - Song"
        // stays as it is because it already holds the artist.
        return a.isEmpty() || t.toLowerCase(Locale.ROOT).contains(a.toLowerCase(Locale.ROOT)) ? t : a + " - " + t;
    }

    /** Ids dos últimos {@code n} do histórico para evitar sugerir o que acabou de tocar. */
    private static Set<String> recentIds(int n) {
        Set<String> out = new HashSet<>();
        int i = 0;
        for (MediaLibrary.Entry e : MediaLibrary.history()) {
            // Counts history entries, not ids, so entries without a known id still use up slots of
            // the n.
            if (i++ >= n) break;
            String id = YtDlp.knownVideoId(e.url);
            if (!id.isEmpty()) out.add(id);
        }
        return out;
    }

    /** Mescla as listas relacionadas das sementes: soma score por rank (topo vale mais em qualquer
     *  lista), descarta sementes, recentes e durações ruins, e devolve no máximo {@link #KEEP} com o
     *  cap de canal. Vídeos que aparecem em mais de uma lista somam o peso de todas. */
    static List<Rec> merge(List<List<YtDlp.SearchHit>> lists, Set<String> seeds, Set<String> skip) {
        Map<String, double[]> score = new LinkedHashMap<>();
        Map<String, YtDlp.SearchHit> hits = new HashMap<>();
        for (List<YtDlp.SearchHit> l : lists)
            for (int i = 0; i < l.size(); i++) {
                YtDlp.SearchHit h = l.get(i);
                String id = YtDlp.youtubeId(h.url());
                if (id.isEmpty() || seeds.contains(id) || skip.contains(id)) continue;
                long d = h.durationMs();
                // An unknown duration (0) is kept. Otherwise only 30 s to 2 h passes.
                if (d > 0 && (d < 30_000 || d > 7_200_000)) continue; // curtos demais ou longos demais
                // Weight 1/(1 + 0.12·rank): rank 0 gives 1.0, rank 5 gives 0.625, rank 24 about
                // 0.258. An id ranked first in two lists scores 2.0.
                score.computeIfAbsent(id, k -> new double[1])[0] += 1.0 / (1 + i * 0.12);
                // The first sighting supplies title, channel and duration.
                hits.putIfAbsent(id, h);
            }
        List<String> ids = new ArrayList<>(score.keySet());
        // The sort is stable, so equal scores keep first-seen order.
        ids.sort((a, b) -> Double.compare(score.get(b)[0], score.get(a)[0]));

        // Seleção em duas rodadas: primeiro o leque variado (2 por canal); se faltar, completa com a
        // melhor ordem geral sem limite de canal.
        List<Rec> out = new ArrayList<>();
        Map<String, Integer> perChannel = new HashMap<>();
        Set<String> used = new HashSet<>();
        for (int pass = 0; pass < 2 && out.size() < KEEP; pass++)
            for (String id : ids) {
                if (out.size() >= KEEP) break;
                if (used.contains(id)) continue;
                YtDlp.SearchHit h = hits.get(id);
                String ch = h.channel() == null ? "" : h.channel().toLowerCase(Locale.ROOT);
                // The cap applies only in the first pass, and a blank channel is never capped. The
                // second pass fills the remaining slots by score alone.
                if (pass == 0 && !ch.isEmpty() && perChannel.getOrDefault(ch, 0) >= MAX_PER_CHANNEL) continue;
                perChannel.merge(ch, 1, Integer::sum);
                used.add(id);
                // The URL is rebuilt from the id, so stored URLs are uniform. A negative duration
                // is stored as 0.
                out.add(new Rec("https://www.youtube.com/watch?v=" + id, h.title(),
                        h.channel() == null ? "" : h.channel(), Math.max(0, h.durationMs())));
            }
        return out;
    }

    // ===== persistência =====

    private static java.nio.file.Path file() {
        return FMLPaths.GAMEDIR.get().resolve("braberix").resolve("recomendacoes.json");
    }

    private static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        java.nio.file.Path f = file();
        if (!Files.isRegularFile(f)) return;
        try {
            Saved s = GSON.fromJson(Files.readString(f, java.nio.charset.StandardCharsets.UTF_8), Saved.class);
            if (s == null || s.items == null) return;
            List<Rec> ok = new ArrayList<>();
            // Items whose URL yields no YouTube id are dropped.
            for (Rec r : s.items) if (r != null && r.url() != null && !YtDlp.youtubeId(r.url()).isEmpty()) ok.add(r);
            current = List.copyOf(ok);
            seedKey = s.seeds == null ? "" : s.seeds;
            // Restoring seedKey and fetchedAt lets an unchanged seed set within the TTL skip
            // fetching at startup.
            fetchedAt = s.fetchedAt;
        } catch (Exception ex) {
            BrabeRix.LOG.warn("[BrabeRix] recomendacoes.json ilegível ({}); busca de novo", ex.getMessage());
        }
    }

    private static void save() {
        Saved s = new Saved();
        s.seeds = seedKey;
        s.fetchedAt = fetchedAt;
        s.items = new ArrayList<>(current);
        String json = GSON.toJson(s);
        // The JSON is built on the caller's thread, while the file write runs on the common pool
        // and replaces the file only by rename.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                java.nio.file.Path f = file();
                Files.createDirectories(f.getParent());
                java.nio.file.Path tmp = f.resolveSibling("recomendacoes.json.tmp");
                Files.writeString(tmp, json, java.nio.charset.StandardCharsets.UTF_8);
                Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.io.IOException ex) {
                BrabeRix.LOG.warn("[BrabeRix] não deu para guardar as recomendações: {}", ex.getMessage());
            }
        });
    }
}
