/*
 * Turns a Deezer link into tracks through the public API. A short link is first followed to its
 * real address, and the regex then takes the kind (track, album or playlist) and the numeric id.
 * That pair picks the API object to fetch. A single track returns at once as one item. For an
 * album or playlist, the importer walks the paged track list by following each page's "next" link.
 */
package dev.braberix.client.media.imports;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.screen.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lê músicas, álbuns e playlists do Deezer pela API pública (api.deezer.com). */
final class DeezerImporter {
	private DeezerImporter() {}

	/**
	 * The optional segment skips a locale prefix, so "deezer.com/pt-br/album/123" gives kind
	 * "album" and id "123".
	 */
	private static final Pattern LINK = Pattern.compile(
			"deezer\\.com/(?:[a-z]{2}(?:-[a-z]{2})?/)?(track|album|playlist)/(\\d+)");

	static ImportResult load(String url) throws IOException {
		String u = url.strip();
		if (!u.startsWith("http")) u = "https://" + u;
		if (u.contains("link.deezer.com") || u.contains("deezer.page.link")) {
			u = ImportHttp.finalUrl(u); // encurtador: descobre o link real
		}
		Matcher m = LINK.matcher(u);
		if (!m.find()) throw new IOException("link do Deezer não reconhecido");
		String type = m.group(1), id = m.group(2);

		JsonObject o = JsonParser.parseString(ImportHttp.get("https://api.deezer.com/" + type + "/" + id)).getAsJsonObject();
		if (o.has("error")) throw new IOException("o Deezer não achou esse link");

		if (type.equals("track")) {
			JsonObject album = Json.obj(o, "album");
			String cover = album == null ? "" : Json.str(album, "cover_medium");
			String artist = artist(o);
			// The duration is multiplied by 1000, which treats the API value as seconds and turns
			// it into the milliseconds that searchItem expects.
			MediaItem it = ImportResult.searchItem(artist, Json.str(o, "title"), Json.num(o, "duration") * 1000L, cover, MusicSource.DEEZER);
			return new ImportResult(MusicSource.DEEZER, Json.str(o, "title"), artist, cover, List.of(it), 1);
		}

		String cover = type.equals("album") ? Json.str(o, "cover_medium") : Json.str(o, "picture_medium");
		List<MediaItem> items = new ArrayList<>();
		JsonObject tracks = Json.obj(o, "tracks");
		int guard = 0;
		// Paging stops after 500 items or 20 pages, or when a page has no "next" link.
		while (tracks != null && items.size() < 500 && guard++ < 20) {
			for (JsonElement e : tracks.getAsJsonArray("data")) {
				if (!e.isJsonObject() || items.size() >= 500) continue;
				JsonObject t = e.getAsJsonObject();
				JsonObject alb = Json.obj(t, "album");
				// A track that has no album object takes the album cover on album pages, and no
				// thumbnail on playlists.
				String thumb = alb != null ? Json.str(alb, "cover_medium") : (type.equals("album") ? cover : "");
				items.add(ImportResult.searchItem(artist(t), Json.str(t, "title"), Json.num(t, "duration") * 1000L, thumb, MusicSource.DEEZER));
			}
			String next = Json.str(tracks, "next");
			tracks = next.isEmpty() ? null : JsonParser.parseString(ImportHttp.get(next)).getAsJsonObject();
		}
		if (items.isEmpty()) throw new IOException("lista vazia");

		JsonObject creator = Json.obj(o, "creator");
		String sub = type.equals("album") ? artist(o) : (creator == null ? "" : Json.str(creator, "name"));
		long total = Json.num(o, "nb_tracks");
		// The total is never lower than the number of items loaded, even when nb_tracks is smaller
		// or missing.
		return new ImportResult(MusicSource.DEEZER, Json.str(o, "title"), sub, cover, items, (int) Math.max(total, items.size()));
	}

	private static String artist(JsonObject o) {
		JsonObject a = Json.obj(o, "artist");
		return a == null ? "" : Json.str(a, "name");
	}
}
