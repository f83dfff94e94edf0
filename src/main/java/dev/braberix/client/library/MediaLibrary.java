package dev.braberix.client.library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.BrabeRix;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.screen.MediaItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * A biblioteca local do jogador. Dois universos separados:
 *
 * <ul>
 *   <li><b>Históricas</b> — tudo o que o jogador carregou (faixa avulsa, playlist, álbum,
 *       artista): a URL continua viva para recriar o player sem pedir colar de novo.</li>
 *   <li><b>Favoritas</b> — um clique para salvar.</li>
 * </ul>
 *
 * O arquivo {@code braberix/biblioteca.json} na pasta do jogo é a fonte da verdade na máquina
 * (GSON pretty, escritas atômicas). {@link #history()} é só uma lista em memória; o disco é tocado
 * num worker com debounce.
 */
public final class MediaLibrary {

    private MediaLibrary() {}

    public enum Kind { TRACK, COLLECTION }

    /** Uma entrada da biblioteca. Campos públicos simples: a tela lê direto, sem getter-salada. */
    public static final class Entry {
        public final String url;
        public final Kind kind;
        public String title = "";
        public String subtitle = "";
        public String thumb = "";
        public String source = "";     // id do serviço (MusicSource) ou "" para genérico
        public long durationMs;        // 0 = desconhecida
        public int count;              // coleções: nº de faixas conhecido
        public long lastUsed;          // epoch ms do último uso (histórico)
        public int plays;
        public boolean favorite;
        public long favoritedAt;

        Entry(String url, Kind kind) { this.url = url; this.kind = kind; }

        /** Converte num {@link MediaItem} para carregar no player. */
        public MediaItem toItem() {
            return new MediaItem(url, title, durationMs, thumb, source);
        }

        public MusicSource musicSource() {
            // An empty source falls back to detecting the service from the URL.
            return source.isEmpty() ? MusicSource.detect(url) : MusicSource.byId(source);
        }
    }

    /** Limite do histórico: passou disso, apara o mais velho (favoritos nunca são podados). */
    public static final int MAX_HISTORY = 300;

    /**
     * Keyed by URL, so each URL has at most one entry. Insertion order is the order serialize()
     * writes, and it breaks ties in trim().
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * There is one worker thread, so writes run one at a time in the order they were scheduled. As
     * a daemon thread it does not keep the process alive.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BrabeRix-biblioteca");
        t.setDaemon(true);
        return t;
    });

    private static boolean loaded;
    /**
     * Every change bumps this, and so does a successful load. Callers can compare two readings to
     * know whether to re-read the lists.
     */
    private static int version;
    private static ScheduledFuture<?> pendingSave;

    // ===== leitura =====

    /** Muda a cada alteração da biblioteca. */
    public static int version() { ensureLoaded(); return version; }

    /** Todo uso já registrado, mais recente primeiro. */
    public static List<Entry> history() {
        ensureLoaded();
        List<Entry> l = new ArrayList<>(ENTRIES.values());
        // A lastUsed of 0 marks a favorite that forget() or clearHistory() removed from history.
        // It stays stored but is not listed here.
        l.removeIf(e -> e.lastUsed <= 0);
        l.sort(Comparator.comparingLong((Entry e) -> e.lastUsed).reversed());
        return l;
    }

    /** Favoritas, mais recentes primeiro. */
    public static List<Entry> favorites() {
        ensureLoaded();
        List<Entry> l = new ArrayList<>();
        for (Entry e : ENTRIES.values()) if (e.favorite) l.add(e);
        l.sort(Comparator.comparingLong((Entry e) -> e.favoritedAt).reversed());
        return l;
    }

    public static boolean isFavorite(String url) {
        ensureLoaded();
        Entry e = url == null ? null : ENTRIES.get(url);
        return e != null && e.favorite;
    }

    // ===== escrita =====

    /** Registra uma música tocada (avulsa, ou faixa de uma playlist). Metadados vazios não apagam
     *  o que já tínhamos. */
    public static void recordTrack(MediaItem it) {
        // Entries are keyed by URL, so an item with a blank URL is ignored.
        if (it == null || it.url().isBlank()) return;
        Entry e = entry(it.url(), Kind.TRACK);
        fill(e, it);
        e.lastUsed = System.currentTimeMillis();
        e.plays++;
        changed();
    }

    /** Registra o álbum/playlist que acabou de carregar, com o nome já resolvido. */
    public static void recordCollection(String url, ImportResult r) {
        if (url == null || url.isBlank() || r == null) return;
        Entry e = entry(url, Kind.COLLECTION);
        e.title = r.title();
        e.subtitle = r.subtitle();
        e.thumb = r.thumb();
        e.source = r.source().id;
        // Takes whichever is larger, e.g. total 0 with 40 items gives 40, and total 120 with the
        // first 50 items gives 120.
        e.count = Math.max(r.total(), r.items().size());
        e.lastUsed = System.currentTimeMillis();
        e.plays++;
        changed();
    }

    /** Liga/desliga o favorito do item; devolve o estado novo. Funciona mesmo se o item estiver só
     *  no histórico. Uma favorita sobrevive a {@link #forget} no histórico. */
    public static boolean toggleFavorite(MediaItem it) {
        ensureLoaded();
        // Looks the URL up directly instead of calling entry(), so an existing collection under
        // this URL is toggled as-is and not replaced by a track.
        Entry e = ENTRIES.get(it.url());
        if (e == null) {
            e = entry(it.url(), Kind.TRACK);
            fill(e, it);
        }
        return toggle(e);
    }

    public static boolean toggleFavorite(Entry e) {
        ensureLoaded();
        Entry real = ENTRIES.get(e.url);
        // Toggles the stored instance when there is one. A stale copy would be flipped while
        // putIfAbsent left the stored entry unchanged.
        return toggle(real != null ? real : e);
    }

    private static boolean toggle(Entry e) {
        e.favorite = !e.favorite;
        e.favoritedAt = e.favorite ? System.currentTimeMillis() : 0L;
        ENTRIES.putIfAbsent(e.url, e); // favoritar algo de fora da biblioteca passa a guardá-lo
        // This must run after putIfAbsent. Un-favoriting something with no history leaves nothing
        // stored.
        if (!e.favorite && e.lastUsed <= 0) ENTRIES.remove(e.url); // sem histórico nem favorito, sai
        changed();
        return e.favorite;
    }

    /** Apaga do histórico (favoritas não somem — favorita continua, só sai da lista de carregados). */
    public static void forget(Entry e) {
        ensureLoaded();
        Entry real = ENTRIES.get(e.url);
        if (real == null) return;
        // The favorite stays. Zeroing lastUsed only hides it from history().
        if (real.favorite) real.lastUsed = 0L;
        else ENTRIES.remove(e.url);
        changed();
    }

    public static void clearHistory() {
        ensureLoaded();
        // Favoritas sobrevivem: zerar a biblioteca inteira é um formatar, não um "limpar histórico".
        ENTRIES.values().removeIf(e -> !e.favorite);
        // Only favorites remain at this point. Zeroing lastUsed removes them from history() but
        // keeps them as favorites.
        for (Entry e : ENTRIES.values()) e.lastUsed = 0L;
        changed();
    }

    // ===== internos =====

    private static Entry entry(String url, Kind kind) {
        ensureLoaded();
        Entry e = ENTRIES.get(url);
        // A change of kind replaces the whole entry. Title, plays and lastUsed start over, and
        // only the favorite state carries across.
        if (e == null || e.kind != kind) {
            // mesma URL reenviada como tipo diferente: a última vence (histórico não duplica).
            Entry fresh = new Entry(url, kind);
            if (e != null) { fresh.favorite = e.favorite; fresh.favoritedAt = e.favoritedAt; }
            ENTRIES.put(url, fresh);
            e = fresh;
        }
        return e;
    }

    /** Aprende metadados do {@link MediaItem}; campo vazio não sobrescreve informação boa. */
    private static void fill(Entry e, MediaItem it) {
        // Blank text never overwrites a known value, and the duration is taken only when positive.
        if (!it.title().isBlank()) e.title = it.title();
        if (!it.thumb().isBlank()) e.thumb = it.thumb();
        if (!it.source().isBlank()) e.source = it.source();
        if (it.hintMs() > 0) e.durationMs = it.hintMs();
    }

    private static void changed() {
        version++;
        trim();
        scheduleSave();
    }

    /** Apara o histórico passando do limite, sempre pelos mais velhos e nunca por favoritas. */
    private static void trim() {
        // Only non-favorites count toward the limit. With 305 of them, the 5 with the smallest
        // lastUsed go. The sort is stable, so ties go in map order.
        long nonFavorites = ENTRIES.values().stream().filter(e -> !e.favorite).count();
        if (nonFavorites <= MAX_HISTORY) return;
        List<Entry> old = new ArrayList<>();
        for (Entry e : ENTRIES.values()) if (!e.favorite) old.add(e);
        old.sort(Comparator.comparingLong(e -> e.lastUsed));
        for (int i = 0; i < nonFavorites - MAX_HISTORY; i++) ENTRIES.remove(old.get(i).url);
    }

    private static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("braberix").resolve("biblioteca.json");
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so a bad file is never read twice. Entries parsed before an error
        // stay, and the next change overwrites the file with what is in memory.
        loaded = true;
        Path f = file();
        if (!Files.isRegularFile(f)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray arr = root.has("itens") && root.get("itens").isJsonArray() ? root.getAsJsonArray("itens") : new JsonArray();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String url = str(o, "url");
                // Entries with a blank URL or one over 2048 chars are dropped. Text fields are
                // clipped to the lengths below.
                if (url.isBlank() || url.length() > 2048) continue;
                // Any other or missing "tipo" loads as a track.
                Kind kind = "colecao".equals(str(o, "tipo")) ? Kind.COLLECTION : Kind.TRACK;
                Entry e = new Entry(url, kind);
                e.title = clip(str(o, "titulo"), 200);
                e.subtitle = clip(str(o, "subtitulo"), 200);
                e.thumb = clip(str(o, "capa"), 512);
                e.source = clip(str(o, "servico"), 16);
                e.durationMs = num(o, "duracaoMs");
                e.count = (int) num(o, "faixas");
                e.lastUsed = num(o, "usadoEm");
                e.plays = (int) num(o, "vezes");
                e.favorite = o.has("favorito") && o.get("favorito").getAsBoolean();
                e.favoritedAt = num(o, "favoritadoEm");
                ENTRIES.put(url, e);
            }
            // The load counts as a change, so version moves off 0.
            version++;
        } catch (Exception ex) {
            BrabeRix.LOG.warn("[BrabeRix] biblioteca.json ilegível ({}); começando vazia", ex.getMessage());
        }
    }

    private static void scheduleSave() {
        // Debounce: each change cancels the pending write and schedules a new one 600 ms out, so a
        // burst of changes ends in one write. A write already running is not interrupted, and the
        // newer one runs after it.
        if (pendingSave != null) pendingSave.cancel(false);
        // The JSON is built on the caller's thread at change time, so the worker only writes a
        // fixed string and never touches ENTRIES.
        final String json = serialize();
        pendingSave = IO.schedule(() -> write(json), 600, TimeUnit.MILLISECONDS);
    }

    private static String serialize() {
        JsonArray arr = new JsonArray();
        for (Entry e : ENTRIES.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("url", e.url);
            o.addProperty("tipo", e.kind == Kind.COLLECTION ? "colecao" : "faixa");
            o.addProperty("titulo", e.title);
            // Default values are omitted. The loader reads missing keys as "" or 0, so a round
            // trip keeps them.
            if (!e.subtitle.isEmpty()) o.addProperty("subtitulo", e.subtitle);
            if (!e.thumb.isEmpty()) o.addProperty("capa", e.thumb);
            if (!e.source.isEmpty()) o.addProperty("servico", e.source);
            if (e.durationMs > 0) o.addProperty("duracaoMs", e.durationMs);
            if (e.count > 0) o.addProperty("faixas", e.count);
            if (e.lastUsed > 0) o.addProperty("usadoEm", e.lastUsed);
            if (e.plays > 0) o.addProperty("vezes", e.plays);
            if (e.favorite) {
                o.addProperty("favorito", true);
                o.addProperty("favoritadoEm", e.favoritedAt);
            }
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("versao", 1);
        root.add("itens", arr);
        return GSON.toJson(root);
    }

    private static void write(String json) {
        Path f = file();
        try {
            Files.createDirectories(f.getParent());
            // Writes a temp file and then renames it, so an interrupted write leaves the previous
            // file whole. If the move is not possible, the exception is only logged.
            Path tmp = f.resolveSibling("biblioteca.json.tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            // biblioteca é conveniência: falhar ao salvar não pode derrubar nada do jogo.
            BrabeRix.LOG.warn("[BrabeRix] não consegui salvar a biblioteca: {}", ex.getMessage());
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static long num(JsonObject o, String k) {
        try {
            JsonElement e = o.get(k);
            // A missing, non-primitive or non-numeric value reads as 0.
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
        } catch (Exception ignored) { return 0; }
    }

    private static String clip(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }
}
