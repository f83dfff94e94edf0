/*
 * Fetches a YouTube watch page, pulls out the JSON embedded in its HTML, and builds a list of
 * related videos with title, channel and duration, plus a flag saying whether the video counts as
 * music. The network overload of ler only downloads and decodes the page, then hands the HTML to
 * the offline overload, which can also be called on saved HTML. json finds and parses the embedded
 * object, and coletar walks the sidebar, sending each entry to lockup or compacto depending on its
 * layout. The seen-id set and the Mix flag are threaded through that whole recursion.
 */
package dev.braberix.client.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

/**
 * Lê a página de um vídeo do YouTube e extrai os vídeos relacionados,
 * se o vídeo é de música e se a página oferece o Mix dele.
 */
final class PaginaDoVideo {
    private PaginaDoVideo() {}

    /** {@code musica}: categoria "Music" ou Mix do próprio vídeo na lateral. */
    record Lida(boolean musica, List<YtDlp.SearchHit> videos) {}

    /**
     * Redirects are not followed, so any 3xx reply lands in the non-200 branch and becomes an
     * "HTTP" IOException.
     */
    private static final HttpClient WEB = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /**
     * Eleven URL-safe characters; checked before the id is concatenated into the request URL and
     * reused to filter related entries.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    /** Duração no formato cronômetro dos textos ("23:39"). */
    private static final Pattern DURACAO = Pattern.compile("\\d{1,2}(:\\d{2}){1,2}");
    /** Categoria do vídeo no JSON da página. */
    private static final Pattern CATEGORIA = Pattern.compile("\"category\":\"([^\"]+)\"");
    private static final String VIDEO = "https://www.youtube.com/watch?v=";

    /**
     * An empty lang becomes "en". For example, lang "pt" with region "BR" sends hl=pt-BR&gl=BR and
     * Accept-Language "pt-BR,pt;q=0.9"; with an empty region, hl is just the language and no gl is
     * sent.
     */
    static Lida ler(String id, String lang, String region) throws IOException {
        if (!ID.matcher(id).matches()) throw new IOException("vídeo inválido");
        String l = lang.isEmpty() ? "en" : lang;
        String hl = region.isEmpty() ? l : l + "-" + region;
        var req = HttpRequest.newBuilder(URI.create(VIDEO + id
                        + "&hl=" + hl + (region.isEmpty() ? "" : "&gl=" + region)))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", SafeHttp.USER_AGENT)
                .header("Accept-Language", hl + "," + l + ";q=0.9")
                .header("Accept-Encoding", "gzip")
                .GET().build();
        HttpResponse<InputStream> res;
        try {
            res = WEB.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so code further up
            // still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("interrompido");
        }
        if (res.statusCode() != 200) {
            // The body stream is closed before throwing so the connection is released.
            res.body().close();
            throw new IOException("HTTP " + res.statusCode());
        }
        InputStream in = res.body();
        // Gzip was only requested, so the stream is unwrapped only when the response header says
        // it is compressed.
        if (res.headers().firstValue("content-encoding").orElse("").toLowerCase(Locale.ROOT)
                .contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        // The body is capped at 16 MiB by SafeHttp.readAll and decoded as UTF-8.
        return ler(new String(SafeHttp.readAll(in, 16 * 1024 * 1024), StandardCharsets.UTF_8), id);
    }

    /** Lê o HTML já baixado, sem rede. */
    static Lida ler(String html, String id) throws IOException {
        var dados = json(html, "ytInitialData");
        if (dados == null) throw new IOException("a página do vídeo veio sem os dados");

        List<YtDlp.SearchHit> out = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        // Seeding the set with the video's own id keeps it out of its own related list.
        vistos.add(id);
        // marca se a lateral traz o Mix ("RD" + id) deste vídeo
        boolean[] mix = {false};
        // Only the sidebar subtree is searched, not the main column.
        JsonElement lado = caminho(dados, "contents", "twoColumnWatchNextResults", "secondaryResults");
        if (lado != null) coletar(lado, id, out, vistos, mix, 0);
        // a categoria é procurada a partir do ytInitialPlayerResponse
        int p = html.indexOf("ytInitialPlayerResponse");
        var m = CATEGORIA.matcher(html);
        // The category match starts at the first ytInitialPlayerResponse marker, so earlier
        // "category" fields are skipped; if the marker or field is missing, cat is empty and only
        // the Mix flag can mark the video as music.
        String cat = p >= 0 && m.find(p) ? m.group(1) : "";
        return new Lida("Music".equals(cat) || mix[0], out);
    }

    @Nullable
    private static JsonElement json(String html, String nome) {
        int i = html.indexOf("var " + nome + " = ");
        // Two assignment forms are tried in order before giving up.
        if (i < 0) i = html.indexOf("window[\"" + nome + "\"] = ");
        if (i < 0) return null;
        i = html.indexOf('{', i);
        if (i < 0) return null;
        // leitor tolerante: o parser para no fim do primeiro objeto
        try {
            // The lenient reader parses a single value starting at the brace, so the script text
            // after the closing brace is never read; malformed JSON yields null and ler throws.
            var r = new JsonReader(new StringReader(html.substring(i)));
            r.setLenient(true);
            return JsonParser.parseReader(r);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void coletar(JsonElement e, String id, List<YtDlp.SearchHit> out,
                                Set<String> vistos, boolean[] mix, int prof) {
        // Recursion stops past depth 40, and once 40 hits exist, the rest of the tree is skipped.
        if (prof > 40 || out.size() >= 40) return;
        if (e.isJsonArray()) {
            for (var f : e.getAsJsonArray()) coletar(f, id, out, vistos, mix, prof + 1);
            return;
        }
        if (!e.isJsonObject()) return;
        var o = e.getAsJsonObject();
        var l = o.get("lockupViewModel");
        // Once an object is recognised as either entry layout, its children are not searched
        // further.
        if (l != null && l.isJsonObject()) { lockup(l.getAsJsonObject(), id, out, vistos, mix); return; }
        var c = o.get("compactVideoRenderer");
        if (c != null && c.isJsonObject()) { compacto(c.getAsJsonObject(), out, vistos); return; }
        for (var f : o.entrySet()) coletar(f.getValue(), id, out, vistos, mix, prof + 1);
    }

    private static void lockup(JsonObject l, String id, List<YtDlp.SearchHit> out,
                               Set<String> vistos, boolean[] mix) {
        String tipo = texto(l, "contentType");
        String cid = texto(l, "contentId");
        // A playlist whose id is "RD" plus this video's id is its Mix; it only sets the flag and
        // is never added as a hit.
        if (tipo.equals("LOCKUP_CONTENT_TYPE_PLAYLIST") && cid.equals("RD" + id)) {
            mix[0] = true;
            return;
        }
        // vistos.add returns false for an id already seen, dropping duplicates across both
        // layouts; the id is recorded before the title and duration checks, so a rejected entry
        // still blocks later copies.
        if (!tipo.equals("LOCKUP_CONTENT_TYPE_VIDEO") || !ID.matcher(cid).matches()
                || !vistos.add(cid)) return;

        var md = caminho(l, "metadata", "lockupMetadataViewModel");
        String titulo = texto(caminho(md, "title"), "content");
        String canal = "";
        var linhas = caminho(md, "metadata", "contentMetadataViewModel", "metadataRows");
        // The channel is the first part of the first metadata row, left empty when either is
        // missing.
        if (linhas instanceof JsonArray a && !a.isEmpty()) {
            var partes = caminho(a.get(0), "metadataParts");
            if (partes instanceof JsonArray p && !p.isEmpty()) canal = texto(caminho(p.get(0), "text"), "content");
        }
        // duração e live vêm das etiquetas da miniatura
        List<JsonObject> etiquetas = new ArrayList<>();
        achar(l.get("contentImage"), "thumbnailBadgeViewModel", etiquetas, 0);
        long ms = 0;
        for (var b : etiquetas) {
            // Any badge whose style contains LIVE drops the whole entry, even after a duration
            // badge was already read.
            if (texto(b, "badgeStyle").contains("LIVE")) return; // ao vivo não tem fim
            String t = texto(b, "text");
            // The first badge text that matches the duration pattern wins.
            if (ms == 0 && DURACAO.matcher(t).matches()) ms = duracao(t);
        }
        if (ms <= 0 || titulo.isBlank()) return;
        out.add(new YtDlp.SearchHit(VIDEO + cid, titulo.strip(), ms, canal.strip()));
    }

    private static void compacto(JsonObject c, List<YtDlp.SearchHit> out, Set<String> vistos) {
        String cid = texto(c, "videoId");
        if (!ID.matcher(cid).matches() || !vistos.add(cid)) return;
        String titulo = runs(c.get("title"), false);
        String canal = runs(c.get("longBylineText"), true);
        if (canal.isBlank()) canal = runs(c.get("shortBylineText"), true);
        String dur = runs(c.get("lengthText"), false);
        // Compact entries without a stopwatch-style length or a title are dropped.
        if (!DURACAO.matcher(dur).matches() || titulo.isBlank()) return;
        out.add(new YtDlp.SearchHit(VIDEO + cid, titulo.strip(), duracao(dur), canal.strip()));
    }

    /**
     * Accumulates base-60 fields left to right: "1:02:03" gives (1*60+2)*60+3 = 3723 s, returned
     * as 3723000 ms. The pattern checked beforehand guarantees only digits reach parseInt.
     */
    private static long duracao(String t) {
        long s = 0;
        for (String p : t.split(":")) s = s * 60 + Integer.parseInt(p);
        return s * 1000;
    }

    /**
     * simpleText is preferred; otherwise run texts are concatenated, or only the first one is
     * taken when primeiro is set, as for channel bylines.
     */
    private static String runs(@Nullable JsonElement e, boolean primeiro) {
        if (!(e instanceof JsonObject o)) return "";
        String s = texto(o, "simpleText");
        if (!s.isEmpty()) return s;
        if (!(o.get("runs") instanceof JsonArray a)) return "";
        StringBuilder b = new StringBuilder();
        for (var r : a) {
            b.append(texto(r, "text"));
            if (primeiro) break;
        }
        return b.toString();
    }

    @Nullable
    private static JsonElement caminho(@Nullable JsonElement e, String... chaves) {
        for (var k : chaves) {
            if (!(e instanceof JsonObject o)) return null;
            e = o.get(k);
        }
        return e;
    }

    /**
     * Yields "" for a missing key, a non-object container or a non-primitive value, so callers
     * never handle null.
     */
    private static String texto(@Nullable JsonElement e, String k) {
        var v = e instanceof JsonObject o ? o.get(k) : null;
        return v != null && v.isJsonPrimitive() ? v.getAsString() : "";
    }

    /**
     * Collects every object stored under chave down to depth 30, without descending into a matched
     * object.
     */
    private static void achar(@Nullable JsonElement e, String chave, List<JsonObject> out, int prof) {
        if (e == null || prof > 30) return;
        if (e.isJsonArray()) {
            for (var f : e.getAsJsonArray()) achar(f, chave, out, prof + 1);
        } else if (e.isJsonObject()) {
            for (var f : e.getAsJsonObject().entrySet()) {
                if (f.getKey().equals(chave) && f.getValue().isJsonObject()) {
                    out.add(f.getValue().getAsJsonObject());
                } else {
                    achar(f.getValue(), chave, out, prof + 1);
                }
            }
        }
    }
}
