// Stands in for yt-dlp's reading of YouTube: one command line of the yt-dlp stand-in (stubs/services/yt-dlp), answered from the catalogue.
package services;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Searches, lists and videos as yt-dlp prints them: each entry once for every --print, a template of fields or "urls". */
final class YtDlpAnswer {
	private YtDlpAnswer() {
	}

	static final String VERSION = "2026.12.01";
	private static final Pattern FIELDS = Pattern.compile("%\\(\\.\\{([a-z_,]+)\\}\\)j");
	private static final Pattern SEARCH = Pattern.compile("ytsearch(\\d*):(.*)", Pattern.DOTALL);

	/** What the run printed: on standard output when it succeeded, else on standard error. */
	record Result(boolean ok, String text) {
	}

	/** The answer to the command line, the media of a video served from {@code media} ("http://127.0.0.1:port/media/"). */
	static Result answer(Catalogue cat, String media, List<String> args) {
		if (args.contains("--version")) return new Result(true, VERSION + "\n");
		// "-U" always reports being up to date without checking for a newer release, where yt-dlp
		// checks online.
		if (args.contains("-U")) return new Result(true, "Latest version: " + VERSION + "\nyt-dlp is up to date (" + VERSION + ")\n");
		List<String> prints = new ArrayList<>();
		int max = Integer.MAX_VALUE;
		boolean noPlaylist = false;
		String url = "";
		for (int i = 0; i < args.size(); i++) {
			switch (args.get(i)) {
				case "--print" -> prints.add(args.get(++i));
				// Only the number after the last colon is kept, as a count of leading entries;
				// yt-dlp reads full item ranges and steps, so "2:5" here prints the first five.
				case "-I" -> max = Integer.parseInt(args.get(++i).replaceFirst(".*:", ""));
				case "--no-playlist" -> noPlaylist = true;
				// These options and their values are skipped with no effect, and unknown options
				// fall to the empty default, where yt-dlp rejects them.
				case "-f", "--socket-timeout", "--extractor-args" -> i++;
				case "--" -> {
					url = String.join(" ", args.subList(i + 1, args.size()));
					i = args.size();
				}
				default -> {
				}
			}
		}
		List<JsonObject> entries = new ArrayList<>();
		Matcher s = SEARCH.matcher(url);
		if (s.matches()) {
			max = Math.min(max, s.group(1).isEmpty() ? 1 : Integer.parseInt(s.group(1)));
			for (Catalogue.Video v : cat.search(s.group(2), false)) entries.add(entry(v, false, media));
		} else {
			URI u;
			try {
				u = URI.create(url);
			} catch (IllegalArgumentException e) {
				return new Result(false, "ERROR: '" + url + "' is not a valid URL\n");
			}
			String host = u.getHost() == null ? "" : u.getHost().replaceFirst("^(www|m)\\.", "");
			if (!host.equals("youtube.com") && !host.equals("music.youtube.com") && !host.equals("youtu.be")) {
				return new Result(false, "ERROR: Unsupported URL: " + url + "\n");
			}
			String path = u.getPath() == null ? "" : u.getPath();
			String list = param(u, "list");
			String id = host.equals("youtu.be") ? path.substring(1) : path.matches("/(shorts|live)/.+") ? path.replaceFirst("/\\w+/", "") : param(u, "v");
			if (path.equals("/search") || path.equals("/results")) {
				boolean songs = host.equals("music.youtube.com");
				for (Catalogue.Video v : cat.search(param(u, songs ? "q" : "search_query"), songs)) entries.add(entry(v, songs, media));
			} else if (!list.isEmpty() && !(noPlaylist && !id.isEmpty())) {
				Catalogue.Collection c = cat.list("youtube", list);
				if (c == null) return notFound(list);
				for (Catalogue.Video v : c.videos()) {
					JsonObject e = entry(v, false, media);
					e.addProperty("playlist_title", c.title());
					e.addProperty("playlist_count", c.videos().size());
					entries.add(e);
				}
			} else {
				Catalogue.Video v = cat.videos.get(id);
				if (v == null) return notFound(id.isEmpty() ? url : id);
				entries.add(entry(v, host.equals("music.youtube.com"), media));
			}
		}
		StringBuilder out = new StringBuilder();
		for (JsonObject e : entries.subList(0, Math.min(max, entries.size()))) {
			for (String p : prints) {
				Matcher f = FIELDS.matcher(p);
				if (p.equals("urls")) {
					out.append(e.get("media").getAsString()).append('\n');
				} else if (f.matches()) {
					JsonObject o = new JsonObject();
					for (String k : f.group(1).split(",")) if (e.has(k)) o.add(k, e.get(k));
					out.append(o).append('\n');
				}
			}
		}
		return new Result(true, out.toString());
	}

	/** Everything yt-dlp knows of a video, as YouTube (or YouTube Music, which names the song alone) shows it. */
	private static JsonObject entry(Catalogue.Video v, boolean music, String media) {
		JsonObject e = new JsonObject();
		String page = (music ? "https://music.youtube.com/watch?v=" : "https://www.youtube.com/watch?v=") + v.id();
		e.addProperty("url", page);
		e.addProperty("webpage_url", page);
		e.addProperty("title", music ? v.title() : v.fullTitle());
		e.addProperty("duration", v.seconds());
		e.addProperty("channel", v.artist());
		e.addProperty("uploader", v.artist());
		e.addProperty("live_status", "not_live");
		e.addProperty("is_live", false);
		e.addProperty("thumbnail", "https://i.ytimg.com/vi/" + v.id() + "/mqdefault.jpg");
		e.addProperty("media", media + v.id() + (v.clip() ? ".mp4" : ".mp3"));
		return e;
	}

	private static Result notFound(String id) {
		return new Result(false, "ERROR: [youtube] " + id + ": Unable to download webpage: HTTP Error 404: Not Found\n");
	}

	/** The query parameter, decoded; "" when missing. */
	static String param(URI u, String name) {
		String q = u.getRawQuery() == null ? "" : u.getRawQuery();
		for (String p : q.split("&")) {
			if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return "";
	}
}
