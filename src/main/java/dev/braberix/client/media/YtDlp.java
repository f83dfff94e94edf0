package dev.braberix.client.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.Platform;

import dev.braberix.BrabeRix;
import dev.braberix.client.FileUtil;
import dev.braberix.config.CBConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Resolve vídeos de sites (YouTube, Twitch, Kick, Vimeo, SoundCloud etc.) em URLs diretas de mídia
 * executando o yt-dlp (https://github.com/yt-dlp/yt-dlp) como processo.
 *
 * <p>UMA chamada por URL serve tudo: com a opção {@code -f} ele resolve a URL do vídeo E a do
 * áudio — duas URLs separadas quando o melhor é um formato sem áudio embutido, uma só no formato
 * progressivo. Lives/DVR entram como stream contínuo.
 */
public final class YtDlp {

    private YtDlp() {
    }

    /**
     * @param audio URL de um stream só de áudio que casa com o vídeo da mesma chamada;
     *              {@code null} quando o áudio já vem embutido no formato do vídeo.
     * @param live  true para lives/DVR.
     */
    public record Resolved(String video, @Nullable String audio, boolean live, String title, long durationMs) {
    }

    /**
     * Uma mídia encontrada ao expandir uma playlist/canal, com a URL da própria entrada.
     */
    public record PlaylistEntry(String url, String title, long durationMs, String playlistTitle, int playlistCount) {
    }

    /**
     * Metadados de UMA chamada, para a fila mostrar nome real em vez da URL. {@link #durationMs} é
     * 0 em live. {@link #thumb} é a capa pronta para baixar (miniatura do vídeo no YouTube, derivada
     * do id sem rede; nos demais cai na {@code thumbnail} do próprio yt-dlp).
     */
    public record Meta(String url, String title, long durationMs, String thumb, boolean live) {
    }

    // Sites cujas páginas precisam do yt-dlp para virar URL de mídia.
    private static final Set<String> HOSTS = Set.of(
            "youtube.com", "youtu.be", "twitch.tv", "kick.com", "vimeo.com", "soundcloud.com",
            "dailymotion.com", "twitter.com", "x.com", "tiktok.com", "instagram.com", "reddit.com",
            "streamable.com", "bilibili.com", "facebook.com", "fb.watch", "rumble.com", "odysee.com",
            "bandcamp.com", "mixcloud.com");

    // Resolvida uma vez vale por horas. Entradas que falharam não são reaproveitadas: `resolve`
    // roda de novo e as descarta na limpeza.
    private static final long CACHE_MS = 3 * 60 * 60_000L;
    // yt-dlp em uso atualiza uma vez por dia em background.
    private static final long UPDATE_EVERY_MS = 24 * 60 * 60_000L;
    // Intervalo mínimo entre verificações disparadas pelo aviso "yt-dlp -U" do próprio yt-dlp.
    private static final long UPDATE_SOON_MIN_MS = 6 * 60 * 60_000L;
    private static final int RESOLVE_TIMEOUT_S = 30;
    private static final int PLAYLIST_TIMEOUT_S = 45;
    private static final String RELEASES = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/";
    private static final String POINTER = "yt-dlp-atual.txt";

    // Mensagens estáveis do bloqueio do antivírus, para quem as recebe poder reconhecê-las sem
    // testar o texto livre do diagnóstico.
    static final String AV_DELETED = "antiv\u00edrus apagou o yt-dlp: libere a pasta braberix";
    static final String AV_DELETED_PART = "antiv\u00edrus apagou parte do yt-dlp: libere a pasta braberix";
    static final String AV_BLOCKED = "antiv\u00edrus bloqueou o yt-dlp: libere a pasta braberix";

    /**
     * createdAt is the request time, not the completion time, so the 3-hour window includes the
     * time spent resolving.
     */
    private record Entry(CompletableFuture<Resolved> future, long createdAt) {
    }

    /** Resoluções indexadas por {@code url|altura|sóÁudio}, com a URL como foi pedida. */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    /** Títulos já conhecidos (playlist, meta, resolução) para escrever o nome na faixa, nunca na URL. */
    private static final Map<String, String> TITLES = new ConcurrentHashMap<>();
    /** Busca → URL vencedora, para não repetir a busca ao tocar a mesma faixa de novo. */
    private static final Map<String, String> SEARCHES = new ConcurrentHashMap<>();
    /** Prontidão do binário: completa quando instalado. Completar de novo após falha = tenta de novo. */
    private static volatile CompletableFuture<Path> binary;
    @Nullable
    private static volatile Path installed;
    private static volatile boolean warmed;
    private static volatile boolean updating;
    /** Uma reinstalação por sessão: evita laço de download após falha de integridade repetida. */
    private static volatile boolean reinstalled;
    private static volatile long lastUpdateCheck;
    /** Pool próprio: cada resolução segura a sua thread por segundos. */
    private static final ExecutorService RUNNER = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "BrabeRix-ytdlp");
        t.setDaemon(true);
        return t;
    });
    /**
     * Drena stdout/stderr do yt-dlp. Daemon: a leitura não pode trancar o desligamento do jogo. O
     * FIM do processo continua sendo decidido pelo {@code waitFor(timeout)} de {@link #finish}, que
     * mata o filho.
     */
    private static final ExecutorService DRAIN = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BrabeRix-ytdlp-io");
        t.setDaemon(true);
        return t;
    });
    /** Até quando as chamadas ficam bloqueadas depois de o antivírus apagar o binário. */
    private static volatile long blockedUntil;
    /** Serializa as instalações em pasta sem segurar a trava da classe usada por {@link #binary}. */
    private static final Object INSTALL_LOCK = new Object();

    /** true se a URL pede o yt-dlp. */
    public static boolean needsResolver(String url) {
        try {
            String host = URI.create(url).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            for (String h : HOSTS) {
                // Exact host or a subdomain only: "m.youtube.com" matches, "notyoutube.com"
                // doesn't. Any parse failure means no resolver.
                if (host.equals(h) || host.endsWith("." + h)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolve (com cache de {@value #CACHE_MS}ms) sem bloquear quem pede: tudo roda em segundo
     * plano, e quem chama nunca espera o yt-dlp.
     */
    public static CompletableFuture<Resolved> resolve(String url, int maxHeight, boolean audioOnly) {
        // A chave guarda a URL pedida: pedidos repetidos da mesma URL esperam a MESMA resolução
        // em vez de subirem outro processo.
        String key = url + "|" + maxHeight + "|" + audioOnly;
        Entry e = CACHE.get(key);
        long now = System.currentTimeMillis();
        // Falha não é reaproveitada: uma entrada que falhou ou expirou é substituída por uma nova.
        if (e != null && !e.future.isCompletedExceptionally() && now - e.createdAt < CACHE_MS) {
            return e.future;
        }
        // Cleanup runs only above 256 entries and drops only expired or failed ones, so pending
        // entries can keep the map over that size. The new entry is added after the sweep.
        if (CACHE.size() > 256) {
            CACHE.values().removeIf(x -> now - x.createdAt >= CACHE_MS || x.future.isCompletedExceptionally());
        }
        // Dentro do RUNNER (não no chamador): a instalação e o spawn do yt-dlp bloqueiam. Uma URL
        // de BUSCA do music.youtube resolve virando a URL da faixa (ver runSearch).
        CompletableFuture<Resolved> f = binary().thenApplyAsync(
                bin -> isSearch(url) ? runSearch(bin, url, maxHeight, audioOnly) : run(bin, url, maxHeight, audioOnly),
                RUNNER);
        CACHE.put(key, new Entry(f, now));
        return f;
    }

    /**
     * A URL é a página de BUSCA do YouTube Music ({@code /search?q=}), não uma música.
     */
    public static boolean isSearch(String url) {
        try {
            URI u = URI.create(url);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            // The host must be exactly this one and the path exactly "/search".
            return host.equals("music.youtube.com") && "/search".equals(u.getPath())
                    && u.getRawQuery() != null && u.getRawQuery().contains("q=");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Id curto de URL do YouTube (watch, youtu.be, shorts, live); vazio se a URL não for parseável
     * ou não for de YouTube.
     */
    public static String youtubeId(String url) {
        if (url == null) {
            return "";
        }
        try {
            URI u = URI.create(url);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            String path = u.getPath() == null ? "" : u.getPath();
            if (host.equals("youtu.be")) {
                // Drops the leading slash: "/abc" gives "abc". A path of "/" or nothing gives "".
                return path.length() > 1 ? path.substring(1) : "";
            }
            if (!host.equals("youtube.com") && !host.endsWith(".youtube.com")) {
                return "";
            }
            if (path.startsWith("/shorts/") || path.startsWith("/live/")) {
                // Everything after the second slash: "/shorts/abc" gives "abc".
                return path.substring(path.indexOf('/', 1) + 1);
            }
            String q = u.getRawQuery() == null ? "" : u.getRawQuery();
            for (String part : q.split("&")) {
                // The first v= parameter wins, returned raw and not percent-decoded. An empty "v="
                // returns "".
                if (part.startsWith("v=")) {
                    return part.substring(2);
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Id da mídia apurada para esta entrada — da própria URL ou, para uma busca já resolvida, do
     * vídeo que venceu.
     */
    public static String knownVideoId(String url) {
        String id = youtubeId(url);
        if (!id.isEmpty()) {
            return id;
        }
        String picked = url == null ? null : SEARCHES.get(url);
        return picked == null ? "" : youtubeId(picked);
    }

    /**
     * Endereço da miniatura do vídeo da mídia, por id, sem rede: o YouTube a publica num padrão
     * fixo. Vazio fora do YouTube. Usa {@code mqdefault} (320x180).
     */
    public static String knownThumb(String url) {
        String id = youtubeId(url);
        if (id.isEmpty()) {
            String picked = url == null ? null : SEARCHES.get(url);
            id = picked == null ? "" : youtubeId(picked);
        }
        return id.isEmpty() ? "" : "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
    }

    /**
     * Metadados de uma URL, sem baixar a mídia (uma ida ao yt-dlp).
     */
    public static CompletableFuture<Meta> metadata(String url) {
        return binary().thenApplyAsync(bin -> runMeta(bin, url), RUNNER);
    }

    /**
     * Nome já conhecido da URL — a playlist, a busca, o meta e a resolução gravam todo título que
     * veem —, ou vazio.
     */
    public static String knownTitle(String url) {
        return url == null ? "" : TITLES.getOrDefault(url, "");
    }

    static void rememberTitle(String url, String title) {
        // From 4096 entries on, every write is dropped, including updates to URLs already stored.
        // Blank titles are ignored, so they never overwrite a known name.
        if (url != null && title != null && !title.isBlank() && TITLES.size() < 4096) {
            TITLES.put(url, title.strip());
        }
    }

    public static void invalidate(String url) {
        // The trailing "|" stops a URL from matching a longer one that starts with it. Every
        // height and audio mode of the URL is dropped, and futures already handed out still
        // complete.
        CACHE.keySet().removeIf(k -> k.startsWith(url + "|"));
    }

    /**
     * Uma mídia encontrada por BUSCA: URL direta pronta para enfileirar, título, duração quando o site
     * informa no resultado ({@code 0} = desconhecida) e canal.
     */
    public record SearchHit(String url, String title, long durationMs, String channel) {
    }

    /**
     * Busca no YouTube pelo próprio yt-dlp ({@code ytsearchN:termo}). Roda no {@link #RUNNER}
     * (atrás do binário pronto).
     */
    public static CompletableFuture<List<SearchHit>> search(String query, int max) {
        // O termo vira uma linha só: com \n no meio, o yt-dlp receberia o pedido cortado.
        String q = query.replaceAll("[\r\n]+", " ").strip();
        return binary().thenApplyAsync(bin -> {
            // max is clamped to 1..30: 50 gives "ytsearch30", 0 gives "ytsearch1".
            Exec r = exec(List.of(bin.toString(), "--flat-playlist", "--no-warnings", "--no-progress",
                    "--no-config", "--socket-timeout", "15",
                    "--print", "%(.{url,title,duration,channel,live_status})j",
                    // `--` fecha as opções do yt-dlp. Sem ele, um termo que comece com hífen vai
                    // para o parser e não vira busca.
                    "--", "ytsearch" + Math.max(1, Math.min(30, max)) + ":" + q), 30);
            List<SearchHit> out = new ArrayList<>();
            for (JsonObject o : jsonLines(r.out)) {
                String u = str(o, "url");
                String t = str(o, "title");
                // Só vídeos e shorts; listas e canais ficam de fora.
                if (!u.contains("/watch?v=") && !u.contains("/shorts/")) {
                    continue;
                }
                rememberTitle(u, t);
                out.add(new SearchHit(u, t, (long) (num(o, "duration") * 1000), str(o, "channel")));
            }
            if (out.isEmpty() && !r.err.isBlank()) {
                throw new IllegalStateException(friendlyError(r.err));
            }
            return out;
        }, RUNNER);
    }

    /**
     * Página de RESULTADOS do YouTube na ordem em que o YouTube a monta. {@code sp} é o filtro da
     * própria busca do YouTube; lives e estreias ficam de fora.
     */
    public static CompletableFuture<List<SearchHit>> searchPage(String query, @Nullable String sp,
                                                               int max, String lang, String region) {
        String q = query.replaceAll("[\r\n]+", " ").strip();
        String url = "https://www.youtube.com/results?search_query="
                + URLEncoder.encode(q, StandardCharsets.UTF_8)
                + (sp == null || sp.isEmpty() ? "" : "&sp=" + sp)
                // Região pedida ao YouTube (`gl=`), quando informada.
                + (region.isEmpty() ? "" : "&gl=" + region);
        return binary().thenApplyAsync(bin -> {
            List<String> cmd = new ArrayList<>(List.of(bin.toString(), "--flat-playlist",
                    "--no-warnings", "--no-progress", "--no-config", "--socket-timeout", "15",
                    "-I", "1:" + Math.max(1, Math.min(40, max))));
            if (!lang.isEmpty()) {
                cmd.addAll(List.of("--extractor-args", "youtube:lang=" + lang));
            }
            cmd.addAll(List.of("--print", "%(.{url,title,duration,channel,live_status})j",
                    "--", url));
            Exec r = exec(cmd, 30);
            List<SearchHit> out = new ArrayList<>();
            for (JsonObject o : jsonLines(r.out)) {
                String u = str(o, "url");
                String t = str(o, "title");
                String live = str(o, "live_status");
                // Unlike search, shorts are dropped here, together with untitled entries and live
                // or upcoming streams.
                if (!u.contains("/watch?v=") || t.isBlank()
                        || live.equals("is_live") || live.equals("is_upcoming")) {
                    continue;
                }
                rememberTitle(u, t);
                out.add(new SearchHit(u, t, (long) (num(o, "duration") * 1000), str(o, "channel")));
            }
            if (out.isEmpty() && !r.err.isBlank()) {
                throw new IllegalStateException(friendlyError(r.err));
            }
            return out;
        }, RUNNER);
    }

    /**
     * Vídeos da mistura ({@code RD}) do YouTube para {@code videoId}. {@code --flat-playlist} cospe
     * uma linha por vídeo com {@code %(.{url,title,duration,channel,uploader})j}; sem canal, vale
     * o uploader.
     */
    public static CompletableFuture<List<SearchHit>> related(String videoId, int max) {
        String url = "https://www.youtube.com/watch?v=" + videoId + "&list=RD" + videoId;
        return binary().thenApplyAsync(bin -> {
            // Clamped to 1..50 items, with 45 seconds for the mix page.
            Exec r = exec(List.of(bin.toString(), "--flat-playlist", "--no-warnings", "--no-progress",
                    "--no-config", "--socket-timeout", "15",
                    "-I", "1:" + Math.max(1, Math.min(50, max)),
                    "--print", "%(.{url,title,duration,channel,uploader})j",
                    "--", url), 45);
            List<SearchHit> out = new ArrayList<>();
            for (JsonObject o : jsonLines(r.out)) {
                String u = str(o, "url");
                String t = str(o, "title");
                if (!u.contains("/watch?v=") || t.isBlank()) {
                    continue;
                }
                rememberTitle(u, t);
                String ch = str(o, "channel");
                out.add(new SearchHit(u, t, (long) (num(o, "duration") * 1000),
                        ch.isBlank() ? str(o, "uploader") : ch));
            }
            if (out.isEmpty() && !r.err.isBlank()) {
                throw new IllegalStateException(friendlyError(r.err));
            }
            return out;
        }, RUNNER);
    }

    /**
     * "A Seguir" de um vídeo: lê a página do vídeo ({@link PaginaDoVideo}) primeiro; se ela trouxer
     * vídeos e não for de música, usa essa lista. Senão cai para {@link #related} (mistura
     * {@code RD}), e se a mistura vier vazia usa o que a página tiver.
     */
    public static CompletableFuture<List<SearchHit>> aSeguir(String videoId, int max, String lang, String region) {
        return CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return PaginaDoVideo.ler(videoId, lang, region);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }, SafeHttp.IO)
                .handle((pg, erro) -> {
                    // A page failure is logged at debug and becomes null, so the mix fallback
                    // still runs.
                    if (erro != null) {
                        BrabeRix.LOG.debug("[BrabeRix] a p\u00e1gina do v\u00eddeo {} n\u00e3o veio: {}",
                                videoId, erro.toString());
                    }
                    return pg;
                })
                .thenCompose(pg -> {
                    // The page list is used only when it loaded, isn't a music page and has
                    // videos.
                    if (pg != null && !pg.musica() && !pg.videos().isEmpty()) {
                        return CompletableFuture.completedFuture(primeiros(pg, max));
                    }
                    return related(videoId, max).handle((mix, erro) -> {
                        if (mix != null && !mix.isEmpty()) {
                            return mix;
                        }
                        if (pg != null && !pg.videos().isEmpty()) {
                            return primeiros(pg, max); // mistura vazia: fica a lista da página.
                        }
                        if (erro != null) {
                            // Reached only when both the mix and the page gave nothing. An
                            // existing CompletionException is rethrown as is, so it is not wrapped
                            // twice.
                            throw erro instanceof CompletionException ce ? ce : new CompletionException(erro);
                        }
                        return List.of();
                    });
                });
    }

    private static List<SearchHit> primeiros(PaginaDoVideo.Lida pg, int max) {
        // subList is a view of the page's list. List.copyOf returns an unmodifiable list that
        // callers can keep.
        List<SearchHit> l = pg.videos().size() > max ? pg.videos().subList(0, max) : pg.videos();
        for (SearchHit h : l) {
            rememberTitle(h.url(), h.title());
        }
        return List.copyOf(l);
    }

    /**
     * Expande uma playlist/canal em até {@code max} faixas, com URL, título e duração — uma ida ao
     * yt-dlp em vez de uma resolução por faixa.
     */
    public static CompletableFuture<List<PlaylistEntry>> expandPlaylist(String url, int max) {
        return binary().thenApplyAsync(bin -> runPlaylist(bin, url, max), RUNNER);
    }

    /**
     * Aquece a instalação do yt-dlp logo no boot, para a 1ª resolução não pagar a instalação e o
     * 1º spawn do exe. Ao ficar pronta, um {@code --version} confirma que ele roda.
     */
    public static void warmUp() {
        if (warmed) {
            return;
        }
        // Set before the checks, so later calls return at once even when this one skips the
        // warm-up.
        warmed = true;
        // Só prepara se for usado: binário manual, auto-download ligado, ou uma instalação já
        // presente.
        if (CBConfig.safe(CBConfig.YTDLP_PATH, "").isBlank()
                && !CBConfig.safe(CBConfig.YTDLP_AUTO_DOWNLOAD, true)
                && !Files.exists(baseDir().resolve(POINTER))
                && !Files.exists(baseDir().resolve(singleAsset()))) {
            return;
        }
        binary().thenAcceptAsync(bin -> {
            try {
                Exec r = exec(List.of(bin.toString(), "--version", "--no-config"), 20);
                BrabeRix.LOG.info("[BrabeRix] yt-dlp {} pronto ({})", r.out.strip(), bin.getParent().getFileName());
            } catch (Exception ex) {
                // Não é fatal: a 1ª resolução tenta de novo e traz o erro real.
                BrabeRix.LOG.warn("[BrabeRix] yt-dlp n\u00e3o respondeu no aquecimento: {}", ex.getMessage());
            }
        }, SafeHttp.IO);
    }

    private static Resolved run(Path bin, String url, int maxHeight, boolean audioOnly) {
        // audioOnly pede só a faixa de áudio (ba/b).
        String format = audioOnly ? "ba/b"
                : "bv*[height<=" + maxHeight + "][vcodec^=avc1]+ba[acodec^=mp4a]/bv*[height<=" + maxHeight + "]+ba/b[height<=" + maxHeight + "]/b";
        List<String> cmd = List.of(bin.toString(),
                "--no-playlist", "--no-warnings", "--no-progress", "--no-config",
                "--socket-timeout", "15", "-f", format,
                // `is_live` no mesmo JSON do título e da duração: uma chamada traz tudo. Quem é
                // live não tem duração (vira 0).
                "--print", "%(.{title,duration,is_live})j",
                "--print", "urls", "--", url); // formato 'V+A' devolve vídeo e áudio como 2 URLs
        Exec r = exec(cmd, RESOLVE_TIMEOUT_S);

        List<String> urls = new ArrayList<>();
        String title = "";
        long durationMs = 0;
        boolean live = false;
        // URL lines and the JSON line come from separate --print outputs. The first URL is the
        // video or the single progressive stream, a second is audio, and any further URLs are
        // ignored.
        for (String line : r.out.split("\\R")) {
            String l = line.strip();
            if (l.startsWith("http://") || l.startsWith("https://")) {
                urls.add(l);
            } else if (l.startsWith("{")) {
                JsonObject o = parse(l);
                if (o != null) {
                    title = str(o, "title");
                    // duration is in seconds and may be fractional: 212.5 gives 212500 ms. Absent
                    // gives 0.
                    durationMs = (long) (num(o, "duration") * 1000);
                    live = o.has("is_live") && o.get("is_live").isJsonPrimitive()
                            && o.get("is_live").getAsBoolean();
                }
            }
        }
        if (urls.isEmpty()) {
            throw new IllegalStateException(friendlyError(r.err));
        }
        rememberTitle(url, title);
        // HLS/DASH também conta como live.
        boolean liveHint = urls.get(0).contains(".m3u8") || urls.get(0).contains("/manifest/");
        live = live || liveHint;
        return new Resolved(urls.get(0), urls.size() > 1 ? urls.get(1) : null, live, title, live ? 0 : durationMs);
    }

    /**
     * Resolve uma URL de BUSCA do YouTube Music virando a URL da música: busca seis vídeos no
     * YouTube (com duração), busca a música no YouTube Music e prefere o Music, a menos que a
     * duração dele não bata com a da faixa e a de um vídeo do YouTube bata.
     */
    private static Resolved runSearch(Path bin, String searchUrl, int maxHeight, boolean audioOnly) {
        // A mesma busca vira a mesma música: sem refazer as buscas a cada play.
        String cached = SEARCHES.get(searchUrl);
        // The remembered winner is resolved directly. A failure here propagates, and the entry
        // stays.
        if (cached != null) {
            return run(bin, cached, maxHeight, audioOnly);
        }
        TrackMatcher.Query q = TrackMatcher.parse(searchUrl);
        if (q.searchText().isBlank()) {
            throw new IllegalStateException("faixa sem nome");
        }
        // Dispara a busca no YouTube primeiro e faz a do Music enquanto ela roda; lê o vídeo no fim.
        Running yt = start(List.of(bin.toString(), "--flat-playlist", "--no-warnings", "--no-progress",
                "--no-config", "--socket-timeout", "15", "--print", "%(.{url,title,duration,channel})j",
                "--", "ytsearch6:" + q.searchText()));
        String music = null;
        String video = null;
        boolean videoDurationOk = false;
        // No YouTube Music o corte é pela nota do título: só vence um resultado que parece a
        // MESMA música (ver `TrackMatcher`).
        String songs = "https://music.youtube.com/search?q="
                + URLEncoder.encode(q.searchText(), StandardCharsets.UTF_8).replace("+", "%20") + "#songs";
        try {
            Exec m = exec(List.of(bin.toString(), "--flat-playlist", "--no-warnings", "--no-progress",
                    "--no-config", "--socket-timeout", "15",
                    "-I", "1:5", "--print", "%(.{url,title})j",
                    "--", songs), 30);
            double best = 0.75;
            for (JsonObject o : jsonLines(m.out)) {
                double s = TrackMatcher.songScore(q, str(o, "title"));
                // The first title scoring at least 0.75 is taken. A later one replaces it only
                // with a strictly higher score, so ties keep the earlier, higher-ranked result.
                // Scores 0.8, 0.8, 0.9 pick the third; scores 0.7 and 0.74 pick none, and music
                // stays null.
                if (s >= best && (music == null || s > best)) {
                    music = str(o, "url");
                    best = s;
                }
            }
        } catch (RuntimeException ex) {
            BrabeRix.LOG.debug("[BrabeRix] busca no YouTube Music falhou: {}", ex.getMessage());
        }
        try {
            Exec y = finish(yt, 30);
            // Só vence um vídeo aceito pelo `TrackMatcher`; se nenhum for, `video` fica nulo.
            double best = Double.NEGATIVE_INFINITY;
            for (JsonObject o : jsonLines(y.out)) {
                String t = str(o, "title");
                String ch = str(o, "channel");
                // Kept in seconds because TrackMatcher compares it with q.seconds(). The fraction
                // is dropped: 212.9 becomes 212.
                long d = (long) num(o, "duration");
                if (!TrackMatcher.acceptable(q, t, d, ch)) {
                    continue;
                }
                double s = TrackMatcher.score(q, t, d, ch);
                if (s > best) {
                    video = str(o, "url");
                    best = s;
                    videoDurationOk = TrackMatcher.durationOk(d, q.seconds());
                }
            }
        } catch (RuntimeException ex) {
            BrabeRix.LOG.debug("[BrabeRix] busca no YouTube falhou: {}", ex.getMessage());
        }
        if (music == null && video == null) {
            throw new IllegalStateException("m\u00fasica n\u00e3o encontrada no YouTube");
        }
        Resolved kept = null;
        if (music != null) {
            try {
                Resolved r = run(bin, music, maxHeight, audioOnly);
                long got = r.durationMs() / 1000;
                // O vídeo do YouTube só substitui o Music quando a duração do Music NÃO bate e a do
                // vídeo bate; durações desconhecidas mantêm o Music.
                if (video == null || !videoDurationOk || got <= 0 || q.seconds() <= 0
                        || TrackMatcher.durationOk(got, q.seconds())) {
                    // SEARCHES is written only after a successful resolve, so a failed search runs
                    // in full again on the next play.
                    SEARCHES.put(searchUrl, music);
                    return r;
                }
                BrabeRix.LOG.info("[BrabeRix] '{}': YouTube Music tem {} s, a faixa tem {} s; tocando o v\u00eddeo do YouTube que bate", q.searchText(), got, q.seconds());
                // The Music result is kept so it can still be returned if the video fails to
                // resolve.
                kept = r;
            } catch (RuntimeException ex) {
                // Music failed. With no video there is nothing left, so its error propagates;
                // otherwise the video is tried.
                if (video == null) {
                    throw ex;
                }
            }
        }
        try {
            Resolved r = run(bin, video, maxHeight, audioOnly);
            SEARCHES.put(searchUrl, video);
            return r;
        } catch (RuntimeException ex) {
            // O vídeo falhou mas o Music resolveu: vale o Music em vez de quebrar o pedido.
            if (kept == null) {
                throw ex;
            }
            SEARCHES.put(searchUrl, music);
            return kept;
        }
    }

    /** Linhas {@code --print <json>} do yt-dlp cuja {@code url} começa com https://. */
    private static List<JsonObject> jsonLines(String out) {
        List<JsonObject> list = new ArrayList<>();
        for (String line : out.split("\\R")) {
            String l = line.strip();
            JsonObject o = l.startsWith("{") ? parse(l) : null;
            // Lines that aren't JSON objects, or whose url is missing or not https, are dropped.
            // Unlike runPlaylist, http URLs never pass.
            if (o == null || !str(o, "url").startsWith("https://")) {
                continue;
            }
            list.add(o);
        }
        return list;
    }

    /** Lê título/duração/capa sem baixar a mídia (--skip-download + --no-playlist). */
    private static Meta runMeta(Path bin, String url) {
        List<String> cmd = List.of(bin.toString(),
                "--no-playlist", "--skip-download", "--no-warnings", "--no-progress",
                "--no-config", "--socket-timeout", "15",
                "--print", "%(.{title,duration,thumbnail,is_live,webpage_url})j",
                "--", url);
        Exec r = exec(cmd, RESOLVE_TIMEOUT_S);
        for (String line : r.out.split("\\R")) {
            // Only the first parseable JSON line is used. With none, stderr becomes the error.
            JsonObject o = line.strip().startsWith("{") ? parse(line.strip()) : null;
            if (o == null) {
                continue;
            }
            String title = str(o, "title");
            rememberTitle(url, title);
            boolean live = o.has("is_live") && o.get("is_live").isJsonPrimitive() && o.get("is_live").getAsBoolean();
            // YouTube: capa pelo id da URL (sem rede); nos demais, a `thumbnail` do yt-dlp.
            String thumb = knownThumb(url);
            if (thumb.isEmpty()) {
                thumb = str(o, "thumbnail");
            }
            return new Meta(url, title, live ? 0 : (long) (num(o, "duration") * 1000), thumb, live);
        }
        throw new IllegalStateException(friendlyError(r.err));
    }

    /** Lista a playlist/canal sem baixar nada: só metadados por entrada. */
    private static List<PlaylistEntry> runPlaylist(Path bin, String url, int max) {
        List<String> cmd = List.of(bin.toString(),
                "--flat-playlist", "--no-warnings", "--no-progress",
                "--no-config", "--socket-timeout", "15",
                "-I", "1:" + Math.max(1, max),
                "--print", "%(.{url,title,duration,playlist_title,playlist_count})j",
                // `--` fecha as opções: a URL nunca é lida como opção.
                "--", url);
        // Listas grandes ganham mais tempo, mas nunca um tempo indefinido.
        Exec r = exec(cmd, max > 100 ? 90 : PLAYLIST_TIMEOUT_S);
        List<PlaylistEntry> out = new ArrayList<>();
        for (String line : r.out.split("\\R")) {
            JsonObject o = line.strip().startsWith("{") ? parse(line.strip()) : null;
            if (o == null) {
                continue;
            }
            String u = str(o, "url");
            if (!u.startsWith("https://") && !u.startsWith("http://")) {
                continue;
            }
            String t = str(o, "title");
            rememberTitle(u, t);
            out.add(new PlaylistEntry(u, t, (long) (num(o, "duration") * 1000),
                    str(o, "playlist_title"), (int) num(o, "playlist_count")));
            // Stops at max even if more lines arrived. With max of 0 or less, it stops after the
            // first entry.
            if (out.size() >= max) {
                break;
            }
        }
        if (out.isEmpty()) {
            throw new IllegalStateException(friendlyError(r.err));
        }
        return out;
    }

    private record Exec(int code, String out, String err) {
    }

    /** Processo rodando com a leitura de stdout/stderr JÁ no ar. */
    private record Running(Path exe, Process process, CompletableFuture<String> out, CompletableFuture<String> err) {
    }

    /**
     * Roda e captura stdout/stderr com timeout DURO; os leitores drenam até o EOF enquanto o
     * processo roda, então não há deadlock.
     */
    private static Exec exec(List<String> cmd, int timeoutSeconds) {
        return finish(start(cmd), timeoutSeconds);
    }

    /**
     * Sobe o processo e já entrega stdout/stderr sendo drenados. Separado de {@link #finish} para
     * rodar buscas em PARALELO (ver {@link #runSearch}).
     */
    private static Running start(List<String> cmd) {
        Path exe = Path.of(cmd.get(0));
        Process p;
        try {
            p = new ProcessBuilder(cmd).start();
        } catch (IOException ex) {
            throw new IllegalStateException(cannotStart(exe, ex), ex);
        }
        // Leitura dos DOIS canais desde o primeiro instante: um stderr grande enche o pipe do SO e
        // trancaria o processo.
        return new Running(exe, p,
                CompletableFuture.supplyAsync(() -> readAll(p.getInputStream()), DRAIN),
                CompletableFuture.supplyAsync(() -> readAll(p.getErrorStream()), DRAIN));
    }

    /**
     * Traduz o erro de CRIAR o processo. Sem o arquivo (ou com error=193), o antivírus o apagou ou
     * estragou: a instalação é descartada. Com o arquivo presente, os códigos de acesso negado
     * viram o aviso de bloqueio; o resto fica com o texto cru.
     */
    private static String cannotStart(Path exe, IOException ex) {
        String m = String.valueOf(ex.getMessage());
        BrabeRix.LOG.warn("[BrabeRix] O yt-dlp n\u00e3o abriu ({}): {}", exe, m);
        // A missing file, or this text in the message, marks the install unusable. brokenInstall
        // drops the .ok so the next attempt reinstalls.
        if (!Files.exists(exe) || m.contains("error=193,")) {
            brokenInstall(exe); // some o .ok para a próxima tentativa reinstalar.
            return AV_DELETED;
        }
        // Checked only when the file exists. Any other message is returned raw.
        for (String code : new String[]{"error=5,", "error=225,", "error=1260,", "error=4551,"}) {
            if (m.contains(code)) {
                return AV_BLOCKED;
            }
        }
        return "n\u00e3o foi poss\u00edvel rodar o yt-dlp: " + m;
    }

    /**
     * Espera o processo com timeout, mata-o se passar, e examina a saída quando o código não é 0.
     */
    private static Exec finish(Running r, int timeoutSeconds) {
        Process p = r.process();
        try {
            // On timeout the child is killed, and the readers then hit EOF by themselves. The
            // caller gets a timeout message, never partial output.
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IllegalStateException("o site demorou demais para responder");
            }
            // Os leitores terminam com o processo: a espera aqui é curta.
            Exec e = new Exec(p.exitValue(), r.out().get(5, TimeUnit.SECONDS), r.err().get(5, TimeUnit.SECONDS));
            // A nonzero exit alone is not an error. Output is returned for the caller to parse
            // unless both channels are empty.
            if (e.code != 0) {
                inspectFailure(r.exe(), e);
                // Saiu sem escrever nada em canal nenhum.
                if (e.out.isBlank() && e.err.isBlank()) {
                    throw new IllegalStateException("o yt-dlp fechou sem responder (antiv\u00edrus?)");
                }
            }
            return e;
        } catch (InterruptedException ex) {
            p.destroyForcibly();
            // The interrupt flag is restored after killing the child, so the owning thread still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrompido");
        } catch (ExecutionException | TimeoutException ex) {
            throw new IllegalStateException("falha ao ler a resposta do yt-dlp", ex);
        }
    }

    /** Conteúdo do canal até o EOF; falha de leitura vira vazio (o exit-code decide). */
    private static String readAll(InputStream in) {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Runtime incompleto descarta a instalação; o aviso "yt-dlp -U" dispara uma verificação de
     * atualização; saída vazia só é registrada.
     */
    private static void inspectFailure(Path exe, Exec r) {
        String low = r.err.toLowerCase(Locale.ROOT);
        if (brokenRuntime(low)) {
            BrabeRix.LOG.warn("[BrabeRix] yt-dlp incompleto (antiv\u00edrus?): {}",
                    r.err.lines().findFirst().orElse(""));
            brokenInstall(exe);
        } else if (r.err.contains("yt-dlp -U")) {
            updateSoon();
        } else if (r.out.isBlank() && r.err.isBlank()) {
            BrabeRix.LOG.warn("[BrabeRix] yt-dlp fechou sem dizer nada (c\u00f3digo {}); antiv\u00edrus? Pasta: {}",
                    r.code, exe.getParent());
        }
    }

    /** Falha de runtime (parte do bundle sumiu), não da mídia. */
    private static boolean brokenRuntime(String low) {
        return low.contains("failed to load python dll")
                || low.contains("[pyi-")
                || low.contains("failed to execute script")
                || low.contains("dll load failed");
    }

    /**
     * Uma linha legível, NÃO o stderr inteiro: casos conhecidos viram frase pronta; o resto usa a
     * primeira linha com ERROR, cortada em 140 caracteres.
     */
    static String friendlyError(String stderr) {
        String err = stderr == null ? "" : stderr;
        String low = err.toLowerCase(Locale.ROOT);
        if (brokenRuntime(low)) {
            return AV_DELETED_PART;
        }
        if (low.contains("private video")) {
            return "v\u00eddeo privado";
        }
        if (low.contains("confirm your age") || low.contains("age-restricted")) {
            return "v\u00eddeo com restri\u00e7\u00e3o de idade (precisa de login)";
        }
        if (low.contains("not a bot")) {
            return "o YouTube pediu verifica\u00e7\u00e3o; tentando de novo daqui a pouco";
        }
        if (low.contains("live event will begin") || low.contains("premieres in")) {
            return "a transmiss\u00e3o ainda n\u00e3o come\u00e7ou";
        }
        if (low.contains("video unavailable") || low.contains("this video is not available")) {
            return "v\u00eddeo indispon\u00edvel";
        }
        if (low.contains("unsupported url")) {
            return "site ou link n\u00e3o suportado";
        }
        if (low.contains("http error 404")) {
            return "n\u00e3o encontrado (404)";
        }
        if (low.contains("http error 403")) {
            return "o site recusou o acesso (403)";
        }
        // This is the first line containing ERROR, with the prefix removed. With none, the whole
        // stripped stderr is used, even if it spans several lines.
        String line = err.lines().filter(s -> s.contains("ERROR"))
                .findFirst().orElse(err.strip())
                .replace("ERROR: ", "");
        if (line.isBlank()) {
            return "o yt-dlp n\u00e3o achou a m\u00eddia";
        }
        // Over 140 characters, the first 137 are kept plus "...": a 200-character line comes out
        // at 140.
        return line.length() > 140 ? line.substring(0, 137) + "..." : line;
    }

    @Nullable
    private static JsonObject parse(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Campo string do JSON do yt-dlp ("" se ausente/não-primitivo). */
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Numbers come back in their string form.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Campo numérico do JSON do yt-dlp como double, 0 se ausente/inválido. */
    private static double num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        try {
            // Non-numeric strings and booleans throw NumberFormatException here and read as 0.
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    // ============ Runtime de PASTA + auto-atualização ============

    /**
     * Prontidão do binário. Depois de uma falha, a próxima chamada tenta de novo — exceto enquanto
     * durar o bloqueio marcado em {@link #blockedUntil}.
     */
    private static synchronized CompletableFuture<Path> binary() {
        // A new install attempt starts only when none exists yet, or when the last one failed and
        // the block window has passed. A pending or successful future is shared by every caller.
        // Until blockedUntil passes, the failed future keeps being returned, so each call fails at
        // once without downloading.
        if (binary == null || (binary.isCompletedExceptionally()
                && System.currentTimeMillis() >= blockedUntil)) {
            binary = CompletableFuture.supplyAsync(YtDlp::locateOrInstall, SafeHttp.IO);
        }
        return binary;
    }

    private static Path baseDir() {
        return FMLPaths.GAMEDIR.get().resolve("braberix").resolve("bin");
    }

    /** Asset .zip por SO/arquitetura (pasta+versão), ou {@code null} = só o binário único. */
    @Nullable
    private static String zipAsset() {
        if (!Platform.isWindows()) {
            return null; // macOS/Linux: binário único.
        }
        return Platform.isARM() ? "yt-dlp_win_arm64.zip"
                : Platform.is64Bit() ? "yt-dlp_win.zip" : "yt-dlp_win_x86.zip";
    }

    /** Nome do binário ÚNICO do SO na release. */
    private static String singleAsset() {
        if (Platform.isWindows()) {
            return "yt-dlp.exe";
        }
        if (Platform.isMac()) {
            return "yt-dlp_macos";
        }
        return Platform.isARM() ? "yt-dlp_linux_aarch64" : "yt-dlp_linux";
    }

    /** Caminho manual tem prioridade; senão a instalação local (instala/atualiza sozinha por padrão). */
    private static Path locateOrInstall() {
        String custom = CBConfig.safe(CBConfig.YTDLP_PATH, "").strip();
        if (!custom.isEmpty()) {
            Path p = Path.of(custom);
            // A manual path must be a regular file. It is never downloaded or updated, and
            // brokenInstall leaves it alone.
            if (Files.isRegularFile(p)) {
                return p;
            }
            throw new IllegalStateException("yt-dlp n\u00e3o encontrado em " + custom);
        }
        try {
            String zip = zipAsset();
            Path exe = zip != null ? locateFolderBuild(zip) : locateSingleFile();
            // installed is set only for mod-managed copies, so updateSoon does nothing with a
            // manual path.
            installed = exe;
            return exe;
        } catch (Blocked b) {
            // Antivírus apagou a instalação recém-feita: não tenta baixar de novo por 10 minutos.
            blockedUntil = System.currentTimeMillis() + 10 * 60_000L;
            throw new IllegalStateException(b.getMessage(), b);
        } catch (IOException e) {
            throw new IllegalStateException("falha ao preparar o yt-dlp: " + e.getMessage(), e);
        }
    }

    /** Instalação apagada pelo antivírus logo depois de gravada. */
    private static final class Blocked extends IOException {
        Blocked(String message) {
            super(message);
        }
    }

    /**
     * Descarta a instalação local quebrada (uma vez por sessão): apaga o marcador {@code .ok} da
     * pasta e zera {@link #binary} para a próxima chamada reinstalar. Caminhos manuais, fora da
     * pasta do mod, não são tocados.
     */
    private static void brokenInstall(Path exe) {
        // This runs at most once per session, and only for an exe under the mod's bin folder. A
        // manual path keeps its file and binary future.
        if (reinstalled || !exe.toAbsolutePath().startsWith(baseDir().toAbsolutePath())) {
            return;
        }
        reinstalled = true;
        try {
            Files.deleteIfExists(exe.resolveSibling(".ok"));
        } catch (IOException ignored) {
        }
        synchronized (YtDlp.class) {
            // Taken under the class lock, the same one binary() holds, so the reset can't
            // interleave with a caller creating a new future.
            binary = null; // a próxima resolução reinstala.
        }
    }

    /**
     * Verificação de atualização pedida pelo próprio yt-dlp, no máximo uma a cada
     * {@link #UPDATE_SOON_MIN_MS}.
     */
    private static void updateSoon() {
        Path exe = installed;
        // Skipped without a mod-managed install, while a check is running, or within 6 hours of
        // the last check.
        if (exe == null || updating || System.currentTimeMillis() - lastUpdateCheck < UPDATE_SOON_MIN_MS) {
            return;
        }
        String zip = zipAsset();
        if (zip != null) {
            checkFolderUpdate(zip, exe.getParent().getFileName().toString());
        } else {
            selfUpdateAsync(exe);
        }
    }

    /**
     * Por pasta+versão: usa a pasta atual se o {@code .ok} (hash + manifesto) existir e nenhum
     * arquivo do manifesto tiver sumido; senão instala de novo.
     */
    private static Path locateFolderBuild(String asset) throws IOException {
        Path base = baseDir();
        Path pointer = base.resolve(POINTER);
        if (Files.isRegularFile(pointer)) {
            String dir = Files.readString(pointer, StandardCharsets.UTF_8).strip();
            Path folder = base.resolve(dir);
            Path exe = folder.resolve("yt-dlp.exe");
            Path ok = folder.resolve(".ok");
            // Empty content would resolve to the base folder itself, and ".." could leave it.
            // Either case falls through to a fresh install.
            if (!dir.isEmpty() && !dir.contains("..")
                    && Files.isRegularFile(exe) && Files.isRegularFile(ok)) {
                // Confere a pasta contra o manifesto antes de entregá-la.
                List<String> gone = FileUtil.missing(folder, FileUtil.readManifest(ok));
                if (!gone.isEmpty()) {
                    BrabeRix.LOG.warn("[BrabeRix] Sumiram {} arquivo(s) do yt-dlp (antiv\u00edrus?), ex.: {}; reinstalando",
                            gone.size(), gone.get(0));
                    // Removing .ok makes installFolder download again instead of reusing this
                    // folder by name.
                    Files.deleteIfExists(ok);
                } else {
                    // The age comes from the pointer's timestamp, which installFolder rewrites and
                    // checkFolderUpdate touches.
                    long age = System.currentTimeMillis() - Files.getLastModifiedTime(pointer).toMillis();
                    if (age > UPDATE_EVERY_MS && !updating) {
                        checkFolderUpdate(asset, dir);
                    }
                    return exe;
                }
            }
        }
        // Consulted only when no usable folder exists. An installed copy keeps running with
        // auto-download off.
        if (!CBConfig.safe(CBConfig.YTDLP_AUTO_DOWNLOAD, true)) {
            throw new IllegalStateException("yt-dlp ausente (download autom\u00e1tico desligado na config)");
        }
        return installFolder(asset, fetchExpectedHash(asset));
    }

    /** Roda em background: baixa a versão nova numa pasta NOVA e só então troca o ponteiro. */
    private static void checkFolderUpdate(String asset, String currentDir) {
        // Both flags are set before the task is submitted, so callers arriving meanwhile skip. The
        // finally clears updating even on failure.
        updating = true;
        lastUpdateCheck = System.currentTimeMillis();
        CompletableFuture.runAsync(() -> {
            try {
                String expected = fetchExpectedHash(asset);
                Path base = baseDir();
                // A matching folder name means the release hash is unchanged. Only the pointer's
                // timestamp is refreshed, which restarts the 24-hour age check in
                // locateFolderBuild.
                if (currentDir.equals(folderName(expected))) {
                    Files.setLastModifiedTime(base.resolve(POINTER), FileTime.fromMillis(System.currentTimeMillis()));
                    BrabeRix.LOG.info("[BrabeRix] yt-dlp j\u00e1 \u00e9 a vers\u00e3o mais nova.");
                    return;
                }
                Path exe = installFolder(asset, expected);
                // Troca a instalação EM USO pela recém-baixada, sem esperar reiniciar.
                synchronized (YtDlp.class) {
                    // Swapped under the class lock, so the next binary() call hands out the new
                    // folder. Processes already running keep the old exe.
                    binary = CompletableFuture.completedFuture(exe);
                    installed = exe;
                }
                BrabeRix.LOG.info("[BrabeRix] yt-dlp atualizado.");
            } catch (Exception e) {
                BrabeRix.LOG.warn("[BrabeRix] N\u00e3o deu para verificar atualiza\u00e7\u00e3o do yt-dlp: {}", e.toString());
            } finally {
                updating = false;
            }
        }, SafeHttp.IO);
    }

    /** Nome da pasta da VERSÃO: prefixo curto do SHA-256. */
    private static String folderName(String sha256) {
        // Needs at least 12 characters, or substring throws. A SHA-256 hex digest has 64, and the
        // result is "yt-dlp-" plus the first 12, lower-cased.
        return "yt-dlp-" + sha256.substring(0, 12).toLowerCase(Locale.ROOT);
    }

    /** Baixa o zip, valida o SHA-256, extrai para a pasta da versão e ATUALIZA o ponteiro. */
    private static Path installFolder(String asset, String expected) throws IOException {
        synchronized (INSTALL_LOCK) {
            Path base = baseDir();
            Files.createDirectories(base);
            String dirName = folderName(expected);
            Path target = base.resolve(dirName);
            Path exe = target.resolve("yt-dlp.exe");
            // The folder name comes from the hash. An existing folder with both .ok and the exe is
            // therefore this same version, and the download is skipped. Only the pointer and cleanup
            // run.
            if (!Files.isRegularFile(target.resolve(".ok")) || !Files.isRegularFile(exe)) {
                BrabeRix.LOG.info("[BrabeRix] Baixando yt-dlp oficial ({}) para {}", asset, base);
                byte[] data = download(asset, expected);
                // Limpa restos da pasta antes de extrair.
                deleteTree(target);
                List<String> written = extract(data, target);
                // Dá tempo ao antivírus de agir e confere se os arquivos continuam lá.
                FileUtil.sleepQuietly(1000L);
                List<String> gone = FileUtil.missing(target, written);
                if (!gone.isEmpty()) {
                    BrabeRix.LOG.warn("[BrabeRix] O antiv\u00edrus apagou {} arquivo(s) do yt-dlp logo depois de "
                            + "gravados (ex.: {}). Libere a pasta {}", gone.size(), gone.get(0), target);
                    // AV_DELETED when the exe itself is among the missing names, the partial message
                    // otherwise.
                    throw new Blocked(gone.contains("yt-dlp.exe") ? AV_DELETED : AV_DELETED_PART);
                }
                // .ok holds the expected hash on its first line, then one manifest line per extracted
                // file. locateFolderBuild reads it back to check for deleted files.
                written.add(0, expected);
                FileUtil.writeWithRetry(target.resolve(".ok"), String.join("\n", written).getBytes(StandardCharsets.UTF_8));
            }
            // The pointer is written after .ok exists in the target folder, so locateFolderBuild never
            // follows it into a half-extracted folder.
            FileUtil.writeWithRetry(base.resolve(POINTER), dirName.getBytes(StandardCharsets.UTF_8));
            // Old versions go only after the pointer names the new folder. If the pointer write
            // throws, nothing is deleted.
            cleanupOld(base, dirName); // some binário isolado .exe antigo + pastas de versões antigas.
            BrabeRix.LOG.info("[BrabeRix] yt-dlp pronto (SHA-256 conferido, vers\u00e3o em pasta).");
            return exe;
        }
    }

    /** Extrai o zip para {@code dest}, sem path traversal. Devolve uma linha de manifesto por
     *  arquivo gravado. */
    private static List<String> extract(byte[] zip, Path dest) throws IOException {
        Files.createDirectories(dest);
        Path root = dest.toAbsolutePath().normalize();
        List<String> list = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Each entry name is resolved and normalized against the absolute target. A name
                // such as "../x" falls outside it and aborts the whole extraction before that
                // entry is written.
                Path out = root.resolve(e.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("zip com caminho inv\u00e1lido: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    byte[] data = in.readAllBytes();
                    FileUtil.writeWithRetry(out, data);
                    list.add(FileUtil.manifestLine(root, out, data.length));
                }
            }
        }
        // The archive must place yt-dlp.exe at its root, the path that installFolder and
        // locateFolderBuild use.
        if (!Files.isRegularFile(root.resolve("yt-dlp.exe"))) {
            throw new IOException("zip do yt-dlp sem yt-dlp.exe");
        }
        return list;
    }

    /** Remove um yt-dlp.exe isolado e as pastas de versões que não são a atual. */
    private static void cleanupOld(Path base, String keep) {
        try (Stream<Path> s = Files.list(base)) {
            s.filter(p -> {
                // The isDirectory check is what spares the pointer file, whose name also starts
                // with "yt-dlp-". A loose yt-dlp.exe in the base folder is always removed.
                String n = p.getFileName().toString();
                return (n.startsWith("yt-dlp-") && !n.equals(keep) && Files.isDirectory(p))
                        || n.equals("yt-dlp.exe");
            }).forEach(YtDlp::deleteTree);
        } catch (IOException ignored) {
        }
    }

    private static void deleteTree(Path p) {
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before their parent, so each directory is empty by the
            // time it is deleted. Per-file errors are swallowed and the walk goes on. A missing
            // root is ignored.
            s.sorted(Comparator.reverseOrder()).forEach(f -> {
                try {
                    Files.deleteIfExists(f);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /** Binário único (macOS/Linux): baixa se ausente, auto-atualiza. */
    private static Path locateSingleFile() throws IOException {
        Path bin = baseDir().resolve(singleAsset());
        if (Files.isRegularFile(bin)) {
            // The age is the binary's own timestamp, which is touched after every -U run.
            long age = System.currentTimeMillis() - Files.getLastModifiedTime(bin).toMillis();
            if (age > UPDATE_EVERY_MS) {
                selfUpdateAsync(bin);
            }
            return bin;
        }
        if (!CBConfig.safe(CBConfig.YTDLP_AUTO_DOWNLOAD, true)) {
            throw new IllegalStateException("yt-dlp ausente (download autom\u00e1tico desligado na config)");
        }
        String asset = singleAsset();
        byte[] data = download(asset, fetchExpectedHash(asset));
        Files.createDirectories(bin.getParent());
        Path tmp = bin.resolveSibling(asset + ".tmp");
        // The file is written under a .tmp name and moved atomically, so the final path never
        // holds a partly written binary. REPLACE_EXISTING covers a leftover file.
        Files.write(tmp, data);
        Files.move(tmp, bin, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        bin.toFile().setExecutable(true);
        BrabeRix.LOG.info("[BrabeRix] yt-dlp pronto (SHA-256 conferido).");
        return bin;
    }

    /** Auto-atualização do binário único via {@code yt-dlp -U} em background. */
    private static void selfUpdateAsync(Path bin) {
        if (updating) {
            return;
        }
        updating = true;
        lastUpdateCheck = System.currentTimeMillis();
        CompletableFuture.runAsync(() -> {
            try {
                Exec r = exec(List.of(bin.toString(), "-U", "--no-config"), 90);
                // Touched whatever -U returned, so a failed update waits another day. exec throws
                // only on timeout, failure to start, or a failed exit with no output.
                Files.setLastModifiedTime(bin, FileTime.fromMillis(System.currentTimeMillis()));
                BrabeRix.LOG.info("[BrabeRix] yt-dlp verificado/atualizado ({}).", r.code);
            } catch (Exception e) {
                BrabeRix.LOG.warn("[BrabeRix] N\u00e3o deu para atualizar o yt-dlp: {}", e.toString());
            } finally {
                updating = false;
            }
        }, SafeHttp.IO);
    }

    private static HttpClient http() {
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15)).build();
    }

    /** Hash oficial do asset no SHA2-256SUMS da release mais recente. */
    private static String fetchExpectedHash(String asset) throws IOException {
        try {
            String sums = http().send(HttpRequest.newBuilder(URI.create(RELEASES + "SHA2-256SUMS"))
                    .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString()).body();
            // Each line is a hash followed by a name. Matching on " " + asset at the end keeps
            // "yt-dlp" from matching "yt-dlp.exe". The first token is the hash. No match throws
            // IOException.
            return sums.lines().filter(l -> l.endsWith(" " + asset)).map(l -> l.split("\\s+")[0])
                    .findFirst().orElseThrow(() -> new IOException("hash do yt-dlp n\u00e3o encontrado"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("download interrompido");
        }
    }

    /** Baixa o asset e VALIDA o SHA-256 antes de expor/extrair. */
    private static byte[] download(String asset, String expected) throws IOException {
        try {
            byte[] data = http().send(HttpRequest.newBuilder(URI.create(RELEASES + asset))
                    .timeout(Duration.ofMinutes(3)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            // HexFormat produces lowercase, and the comparison ignores case. A mismatch throws
            // before the bytes reach disk.
            String got = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            if (!got.equalsIgnoreCase(expected)) {
                throw new IOException("hash do yt-dlp n\u00e3o confere (download corrompido?)");
            }
            return data;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("download interrompido");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
