// Stands in for what the sites the mod reads hold: the videos, lists and short links of stubs/services/catalogue.txt.
package services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The catalogue file read: lookups by id and a search by words. */
final class Catalogue {
	/** A video: a song (sound alone) or a clip (picture and sound). */
	record Video(String id, int seconds, boolean clip, String artist, String title) {
		/** As YouTube names it: "artist - title". */
		String fullTitle() {
			return artist + " - " + title;
		}
	}

	/** A service's list: YouTube's playlist or mix, a music service's playlist or album. */
	record Collection(String service, String type, String id, String title, String owner, List<Video> videos) {
	}

	final Map<String, Video> videos = new LinkedHashMap<>();
	/** Lists by service and id ("deezer/302127"). */
	private final Map<String, Collection> lists = new HashMap<>();
	final Map<String, String> shortLinks = new HashMap<>();

	static Catalogue load(Path file) throws IOException {
		Catalogue c = new Catalogue();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.strip().split("\\s*\\|\\s*");
			switch (f[0]) {
				case "video" -> c.videos.put(f[1], new Video(f[1], Integer.parseInt(f[2]), f[3].equals("clip"), f[4], f[5]));
				case "list" -> {
					List<Video> vs = Arrays.stream(f[6].split(" +")).map(id -> {
						if (id.equals("-")) return null; // a track gone from the service
						Video v = c.videos.get(id);
						if (v == null) throw new IllegalArgumentException("catalogue: no video " + id + " for the list " + f[3]);
						return v;
					}).toList();
					c.lists.put(f[1] + "/" + f[3], new Collection(f[1], f[2], f[3], f[4], f[5], vs));
				}
				case "short" -> c.shortLinks.put(f[1], f[2]);
				default -> throw new IOException("catalogue: unknown entry " + line);
			}
		}
		return c;
	}

	/** The service's list of that id, null when there is none. */
	Collection list(String service, String id) {
		return lists.get(service + "/" + id);
	}

	/** The song of that id on a music service: the video's id (Spotify), else its number (Deezer, Apple Music); null for none. */
	Video song(String id) {
		Video v = videos.get(id);
		if (v == null && id.matches("\\d{1,9}")) v = videos.values().stream().filter(s -> number(s) == Integer.parseInt(id)).findFirst().orElse(null);
		return v == null || v.clip() ? null : v;
	}

	/** A video's number on Deezer and Apple Music: 900000 and its place among the videos, from 1. */
	int number(Video v) {
		return 900_001 + new ArrayList<>(videos.keySet()).indexOf(v.id());
	}

	/** The songs of the artist of that Spotify id ("artist" and the artist's words, joined). */
	List<Video> artistSongs(String id) {
		return videos.values().stream().filter(v -> !v.clip() && id.equals("artist" + String.join("", words(v.artist())))).toList();
	}

	/** Is the text (a picture's path) about a video or a list of the catalogue? */
	boolean knows(String text) {
		return videos.keySet().stream().anyMatch(text::contains) || lists.values().stream().anyMatch(l -> text.contains(l.id()));
	}

	/** The videos (songs alone if asked) sharing words with the query, the most shared first, in the catalogue's order else. */
	List<Video> search(String query, boolean songs) {
		Set<String> want = words(query);
		Map<Video, Long> hits = new LinkedHashMap<>();
		for (Video v : videos.values()) {
			long n = words(v.fullTitle()).stream().filter(want::contains).count();
			if (n > 0 && !(songs && v.clip())) hits.put(v, n);
		}
		List<Video> out = new ArrayList<>(hits.keySet());
		out.sort(Comparator.comparing(hits::get).reversed());
		return out;
	}

	/** Lower-case words without accents. */
	static Set<String> words(String text) {
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
		Set<String> out = new LinkedHashSet<>(Arrays.asList(plain.split("[^a-z0-9]+")));
		out.remove("");
		return out;
	}
}
