package dev.braberix.client.media.imports;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braberix.screen.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lê listas do Apple Music pelos dados que a própria página entrega (tag {@code
 * serialized-server-data}): um "lockup" de cabeçalho (a lista) e os "lockups" das faixas.
 */
final class AppleMusicImporter {
	private AppleMusicImporter() {}

	/**
	 * DOTALL lets the JSON span several lines; the lazy group stops at the first closing script
	 * tag after the marker.
	 */
	private static final Pattern DATA = Pattern.compile(
			"<script type=\"application/json\" id=\"serialized-server-data\">(.*?)</script>", Pattern.DOTALL);
	private static final Pattern TRACK_ID = Pattern.compile("[?&]i=(\\d+)");

	static ImportResult load(String url) throws IOException {
		String u = url.strip();
		if (!u.startsWith("http")) u = "https://" + u;
		if (!u.contains("music.apple.com/")) throw new IOException("link do Apple Music não reconhecido");

		// Se o link aponta uma faixa especifica dentro de um album (?i=ID), importamos so ela.
		Matcher ti = TRACK_ID.matcher(u);
		// The `i=` parameter is searched across the whole URL. When present, only lockups that
		// mention that ID are kept.
		String onlyTrack = ti.find() ? ti.group(1) : null;

		String html = ImportHttp.get(u);

		Matcher m = DATA.matcher(html);
		if (!m.find()) throw new IOException("o Apple Music não devolveu a lista (página mudou?)");

		JsonElement root = JsonParser.parseString(m.group(1));
		JsonArray sections = sections(root);
		if (sections == null) throw new IOException("lista não encontrada na página");

		String title = "", subtitle = "", cover = "";
		List<MediaItem> items = new ArrayList<>();
		for (JsonElement s : sections) {
			if (!s.isJsonObject()) continue;
			JsonObject sec = s.getAsJsonObject();
			String kind = Json.str(sec, "itemKind");
			// A section without an `items` array becomes an empty array, so the loops below need
			// no null checks.
			JsonArray its = sec.has("items") && sec.get("items").isJsonArray() ? sec.getAsJsonArray("items") : new JsonArray();

			if (kind.contains("HeaderLockup") && !its.isEmpty() && its.get(0).isJsonObject()) {
				JsonObject h = its.get(0).getAsJsonObject();
				title = Json.str(h, "title");
				subtitle = linkNames(h); // artista
				cover = artwork(h);
			} else if (kind.equals("trackLockup")) {
				for (JsonElement e : its) {
					// Caps the import at 500 tracks. Using `continue` instead of `break` skips the
					// rest of the section without leaving the outer loop.
					if (!e.isJsonObject() || items.size() >= 500) continue;
					JsonObject t = e.getAsJsonObject();
					// Se e link de faixa unica, filtra pelo ID da faixa em qualquer lugar do lockup.
					if (onlyTrack != null && !t.toString().contains(onlyTrack)) continue;
					String artist = Json.str(t, "artistName");
					if (artist.isEmpty()) artist = linkNames(t); // fallback: nomes dos artistas
					String thumb = artwork(t);
					items.add(ImportResult.searchItem(artist, Json.str(t, "title"), Json.num(t, "duration"),
							thumb.isEmpty() ? cover : thumb, MusicSource.APPLE));
				}
			}
		}

		if (items.isEmpty()) throw new IOException("nenhuma faixa encontrada (link privado?)");
		// Link de uma faixa especifica: usa o titulo da propria faixa no lugar do cabecalho do album.
		if (onlyTrack != null && items.size() == 1) {
			MediaItem it = items.get(0);
			return new ImportResult(MusicSource.APPLE, it.title(), subtitle, cover, items, 1);
		}
		return new ImportResult(MusicSource.APPLE, title, subtitle, cover, items, items.size());
	}

	private static JsonArray sections(JsonElement root) {
		try {
			// The root may be an object wrapping `data` or the array itself. Any other shape
			// throws, and the catch turns that into null.
			JsonElement data = root.isJsonObject() ? root.getAsJsonObject().get("data") : root;
			JsonObject first = data.getAsJsonArray().get(0).getAsJsonObject();
			return first.getAsJsonObject("data").getAsJsonArray("sections");
		} catch (Exception e) {
			return null;
		}
	}

	/** Junta os textos dos links do cabecalho (ex.: nomes dos artistas). */
	private static String linkNames(JsonObject o) {
		if (o.has("subtitleLinks") && o.get("subtitleLinks").isJsonArray()) {
			List<String> names = new ArrayList<>();
			for (JsonElement l : o.getAsJsonArray("subtitleLinks")) {
				if (l.isJsonObject()) names.add(Json.str(l.getAsJsonObject(), "title"));
			}
			return String.join(", ", names);
		}
		return "";
	}

	/** URL da capa, com o template trocado por um tamanho concreto. */
	private static String artwork(JsonObject o) {
		JsonObject art = Json.obj(o, "artwork");
		JsonObject dict = art == null ? null : Json.obj(art, "dictionary");
		String tpl = dict == null ? "" : Json.str(dict, "url");
		if (tpl.isEmpty()) return "";
		// Fills the size template with a fixed 300x300 JPEG.
		return tpl.replace("{w}", "300").replace("{h}", "300").replace("{c}", "bb").replace("{f}", "jpg");
	}
}
