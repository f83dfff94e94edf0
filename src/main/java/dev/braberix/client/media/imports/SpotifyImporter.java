/*
 * Imports a Spotify track, album, playlist or artist link as a list of search-style media items.
 * load normalises the link, extracts the type and id, and tries the Web API for playlists and
 * albums when credentials are configured, falling back to the public embed page otherwise. Both
 * paths cap the list at 500 items and build each entry through ImportResult.searchItem, attaching
 * the cover only for albums. The API path shares a cached client-credentials token across calls.
 */
package dev.braberix.client.media.imports;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.BrabeRix;
import dev.braberix.config.CBConfig;
import dev.braberix.screen.MediaItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Links do Spotify (open.spotify.com/track|album|playlist|artist, spotify:, spotify.link). Dois
 *  caminhos:
 *   1. API Web — exige Client ID/Secret na config; só para playlist e álbum.
 *   2. Página pública (embed) — funciona sem credenciais; as músicas saem
 *      como busca.
 *  Sem API keys, ou se a API falhar, cai no 2º. */
final class SpotifyImporter {
    private SpotifyImporter() {}

    /**
     * Group 1 is the type and group 2 the 10 to 40 character alphanumeric id; an optional intl-xx/
     * locale segment and embed/ segment are skipped, so open.spotify.com/intl-pt/embed/album/X and
     * spotify:album:X both yield type album.
     */
    private static final Pattern LINK =
            Pattern.compile("(?:open\\.spotify\\.com/(?:intl-[a-zA-Z-]+/)?(?:embed/)?|spotify:)"
                    + "(track|album|playlist|artist)[/:]([A-Za-z0-9]{10,40})");
    /**
     * DOTALL lets the JSON span lines, and the lazy group stops at the first closing script tag.
     */
    private static final Pattern NEXT_DATA =
            Pattern.compile("<script id=\"__NEXT_DATA__\" type=\"application/json\">(.*?)</script>",
                    Pattern.DOTALL);

    static ImportResult load(String url) throws IOException {
        String u = url.strip();
        if (u.contains("spotify.link/")) {
            u = ImportHttp.finalUrl(u.startsWith("http") ? u : "https://" + u);
        }
        Matcher m = LINK.matcher(u);
        // find rather than matches, so query strings or surrounding text in the pasted link are
        // tolerated.
        if (!m.find()) throw new IOException("link do Spotify não reconhecido");
        String type = m.group(1);
        String id = m.group(2);

        // Tracks and artists always take the embed path; any exception from the API, not only
        // IOException, is logged and the embed page is tried instead.
        if (hasApiKeys() && (type.equals("playlist") || type.equals("album"))) {
            try {
                return api(type, id);
            } catch (Exception e) {
                BrabeRix.LOG.warn("[BrabeRix] API do Spotify falhou ({}); usando a página pública",
                        e.getMessage());
            }
        }
        return embed(type, id);
    }

    private static ImportResult embed(String type, String id) throws IOException {
        String html = ImportHttp.get("https://open.spotify.com/embed/" + type + "/" + id);
        Matcher m = NEXT_DATA.matcher(html);
        if (!m.find()) throw new IOException("o Spotify não devolveu a lista (página mudou?)");
        // The entity sits at props.pageProps.state.data.entity inside the page JSON.
        JsonObject ent = JsonParser.parseString(m.group(1)).getAsJsonObject()
                .getAsJsonObject("props").getAsJsonObject("pageProps")
                .getAsJsonObject("state").getAsJsonObject("data").getAsJsonObject("entity");
        String name = Json.str(ent, "name");
        if (name.isEmpty()) name = Json.str(ent, "title");
        String cover = cover(ent);

        List<MediaItem> items = new ArrayList<>();
        // A single track becomes one item and reports a total of 1.
        if (type.equals("track")) {
            String artists = artists(ent);
            items.add(ImportResult.searchItem(artists, name, Json.num(ent, "duration"),
                    cover, MusicSource.SPOTIFY));
            return new ImportResult(MusicSource.SPOTIFY, name, artists, cover, items, 1);
        }
        JsonArray list = ent.has("trackList") && ent.get("trackList").isJsonArray()
                ? ent.getAsJsonArray("trackList") : new JsonArray();
        for (JsonElement e : list) {
            // Once 500 items are collected the remaining elements are skipped, not parsed.
            if (!e.isJsonObject() || items.size() >= 500) continue;
            JsonObject t = e.getAsJsonObject();
            items.add(ImportResult.searchItem(Json.str(t, "subtitle"), Json.str(t, "title"),
                    Json.num(t, "duration"), type.equals("album") ? cover : "",
                    MusicSource.SPOTIFY));
        }
        if (items.isEmpty()) throw new IOException("lista vazia (playlist privada?)");
        // artista: subtítulo fixo; demais: artistas ou subtítulo da página
        String sub = type.equals("artist") ? "Top músicas" : artists(ent);
        // The embed page gives no separate count, so the total is the number of items read.
        return new ImportResult(MusicSource.SPOTIFY, name, sub, cover, items, items.size());
    }

    /**
     * Joins the names of all object entries in artists, e.g. two artists give "A, B"; with no such
     * names it falls back to subtitle.
     */
    private static String artists(JsonObject ent) {
        if (ent.has("artists") && ent.get("artists").isJsonArray()) {
            List<String> names = new ArrayList<>();
            for (JsonElement a : ent.getAsJsonArray("artists")) {
                if (a.isJsonObject()) names.add(Json.str(a.getAsJsonObject(), "name"));
            }
            if (!names.isEmpty()) return String.join(", ", names);
        }
        return Json.str(ent, "subtitle");
    }

    /** Capa com largura mais próxima de 300 px; as imagens vêm em
     * coverArt.sources (width) ou em visualIdentity.image (maxWidth). */
    private static String cover(JsonObject ent) {
        JsonArray list = null;
        String widthKey = "width";
        JsonObject ca = Json.obj(ent, "coverArt");
        if (ca != null && ca.has("sources") && ca.get("sources").isJsonArray()) {
            list = ca.getAsJsonArray("sources");
        } else {
            JsonObject vi = Json.obj(ent, "visualIdentity");
            if (vi != null && vi.has("image") && vi.get("image").isJsonArray()) {
                list = vi.getAsJsonArray("image");
                widthKey = "maxWidth";
            }
        }
        // Neither image list present means no cover.
        if (list == null) return "";
        String best = "";
        long bestDiff = Long.MAX_VALUE;
        for (JsonElement s : list) {
            if (!s.isJsonObject()) continue;
            String url = Json.str(s.getAsJsonObject(), "url");
            long w = Json.num(s.getAsJsonObject(), widthKey);
            // A missing or non-positive width counts as exactly 300. For widths 64, 300 and 640
            // the diffs are 236, 0 and 340, so the 300 px image wins; ties keep the earlier entry
            // because the comparison is strict.
            long diff = Math.abs((w <= 0 ? 300 : w) - 300);
            if (!url.isEmpty() && diff < bestDiff) {
                best = url;
                bestDiff = diff;
            }
        }
        return best;
    }

    // ---- API Web (opcional) ----

    private static boolean hasApiKeys() {
        // Both the client id and secret must be non-blank for the API path to be attempted.
        return !CBConfig.safe(CBConfig.SPOTIFY_CLIENT_ID, "").isBlank()
                && !CBConfig.safe(CBConfig.SPOTIFY_CLIENT_SECRET, "").isBlank();
    }

    /**
     * Cached token and its expiry in epoch milliseconds, shared by all imports.
     */
    private static volatile String token;
    private static volatile long tokenExpires;

    /**
     * Synchronized so that concurrent imports needing a new token request it only once.
     */
    private static synchronized String token() throws IOException {
        if (token != null && System.currentTimeMillis() < tokenExpires) return token;
        String creds = CBConfig.SPOTIFY_CLIENT_ID.get().strip() + ":"
                + CBConfig.SPOTIFY_CLIENT_SECRET.get().strip();
        String auth = Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8));
        JsonObject o = JsonParser.parseString(ImportHttp.postForm(
                "https://accounts.spotify.com/api/token", "grant_type=client_credentials", auth))
                .getAsJsonObject();
        token = Json.str(o, "access_token");
        // Expires 60 s before the reported lifetime, but never sooner than 60 s: expires_in 3600
        // gives 3540 s, while a missing value gives 60 s.
        tokenExpires = System.currentTimeMillis() + Math.max(60, Json.num(o, "expires_in") - 60) * 1000L;
        if (token.isEmpty()) throw new IOException("Spotify recusou o Client ID/Secret");
        return token;
    }

    private static ImportResult api(String type, String id) throws IOException {
        String tok = token();
        // The fields filter trims the header response to the name, images, owner, artists and
        // track count.
        JsonObject head = JsonParser.parseString(ImportHttp.get(
                "https://api.spotify.com/v1/" + type + "s/" + id
                        + "?fields=name,images,owner(display_name),artists(name),tracks(total)", tok))
                .getAsJsonObject();
        String name = Json.str(head, "name");
        String cover = "";
        if (head.has("images") && head.get("images").isJsonArray()
                && !head.getAsJsonArray("images").isEmpty()) {
            JsonArray imgs = head.getAsJsonArray("images");
            // Takes the second image when there are two or more, else the only one: three images
            // give index 1, one image gives index 0.
            cover = Json.str(imgs.get(Math.min(1, imgs.size() - 1)).getAsJsonObject(), "url");
        }

        List<MediaItem> items = new ArrayList<>();
        String next = "https://api.spotify.com/v1/" + type + "s/" + id
                + "/tracks?limit=" + (type.equals("album") ? 50 : 100);
        int total = 0;
        // Follows each page's next URL until it is null or empty, or 500 items are collected.
        while (next != null && !next.isEmpty() && items.size() < 500) {
            JsonObject page = JsonParser.parseString(ImportHttp.get(next, tok)).getAsJsonObject();
            // Overwritten on every page, so the last page's total is kept.
            total = (int) Json.num(page, "total");
            for (JsonElement e : page.getAsJsonArray("items")) {
                if (!e.isJsonObject() || items.size() >= 500) continue;
                // Playlist entries wrap the track under "track" (null for a removed or local
                // track, skipped). Album entries are the track itself.
                JsonElement te = e.getAsJsonObject().has("track")
                        ? e.getAsJsonObject().get("track") : e;
                if (!te.isJsonObject()) continue;
                JsonObject t = te.getAsJsonObject();
                items.add(ImportResult.searchItem(artists(t), Json.str(t, "name"),
                        Json.num(t, "duration_ms"),
                        type.equals("album") ? cover : "", MusicSource.SPOTIFY));
            }
            next = page.has("next") && !page.get("next").isJsonNull()
                    ? page.get("next").getAsString() : null;
        }
        if (items.isEmpty()) throw new IOException("lista vazia");
        // Playlists show the owner's display name; albums, which have no owner object, show their
        // artists.
        String sub = head.has("owner") && head.get("owner").isJsonObject()
                ? Json.str(head.getAsJsonObject("owner"), "display_name") : artists(head);
        // The reported count is never below the items read; a 1200-track playlist returns 500
        // items and a total of 1200.
        return new ImportResult(MusicSource.SPOTIFY, name, sub, cover, items, Math.max(total, items.size()));
    }
}
