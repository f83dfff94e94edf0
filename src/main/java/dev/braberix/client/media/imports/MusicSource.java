/*
 * Picks a source for a link from its host and file extension alone, with no network access. The id
 * of each constant travels with imported items, and byId maps it back, giving OTHER for unknown
 * ids. The host checks run in order, so music.youtube.com must come before youtube.com, which
 * would otherwise match it through the subdomain rule.
 */
package dev.braberix.client.media.imports;

import java.net.URI;
import java.util.Locale;

/** De onde um link veio. O {@code id} vai junto de cada item importado. */
public enum MusicSource {
	YOUTUBE("youtube", "YouTube"),
	YTMUSIC("ytmusic", "YouTube Music"),
	SPOTIFY("spotify", "Spotify"),
	APPLE("applemusic", "Apple Music"),
	DEEZER("deezer", "Deezer"),
	SOUNDCLOUD("soundcloud", "SoundCloud"),
	TWITCH("twitch", "Twitch"),
	DIRECT("link", "Arquivo"),
	OTHER("site", "Site");

	public final String id;
	public final String label;

	MusicSource(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public static MusicSource byId(String id) {
		for (MusicSource s : values()) if (s.id.equals(id)) return s;
		return OTHER;
	}

	/** Descobre a origem pelo host do link, sem ir à rede. */
	public static MusicSource detect(String url) {
		if (url == null) return OTHER;
		String u = url.strip();
		if (u.startsWith("spotify:")) return SPOTIFY;
		try {
			// A scheme is added when missing so that "deezer.com/track/1" still yields a host.
			URI uri = URI.create(u.contains("://") ? u : "https://" + u);
			String h = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
			String p = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
			if (is(h, "music.youtube.com")) return YTMUSIC;
			if (is(h, "youtube.com") || is(h, "youtu.be")) return YOUTUBE;
			if (is(h, "spotify.com") || is(h, "spotify.link")) return SPOTIFY;
			if (is(h, "music.apple.com") || is(h, "itunes.apple.com")) return APPLE;
			if (is(h, "deezer.com") || is(h, "deezer.page.link")) return DEEZER;
			if (is(h, "soundcloud.com")) return SOUNDCLOUD;
			if (is(h, "twitch.tv")) return TWITCH;
			int dot = p.lastIndexOf('.');
			// Only a dot in the last path segment counts as an extension, so "/a.b/c" has none.
			if (dot > p.lastIndexOf('/')) {
				String ext = p.substring(dot + 1);
				if (ext.matches("mp4|webm|mkv|mov|m4v|avi|flv|m3u8|mp3|ogg|oga|opus|wav|flac|aac|m4a|png|jpg|jpeg|gif|bmp")) {
					return DIRECT;
				}
			}
		} catch (Exception ignored) {
		}
		return OTHER;
	}

	private static boolean is(String host, String domain) {
		// Matching on "." plus the domain accepts "m.youtube.com" but rejects "notyoutube.com".
		return host.equals(domain) || host.endsWith("." + domain);
	}
}
