// Stands in for the web sites the mod's client reads over HTTPS (GitHub's yt-dlp release, YouTube, Spotify, Deezer, Apple Music and their pictures), answered from the catalogue.
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** One page, file or API answer a request: the hosts' own paths, a 404 for what the catalogue does not hold. */
final class Sites {
	/** The hosts answered: the certificate names them all. */
	static final List<String> HOSTS = List.of("github.com", "www.youtube.com", "youtube.com", "m.youtube.com", "music.youtube.com",
			"i.ytimg.com", "open.spotify.com", "accounts.spotify.com", "api.spotify.com", "spotify.link", "i.scdn.co", "api.deezer.com",
			"www.deezer.com", "link.deezer.com", "deezer.page.link", "e-cdns-images.dzcdn.net", "music.apple.com", "is1-ssl.mzstatic.com");
	private static final Set<String> ART = Set.of("i.ytimg.com", "i.scdn.co", "e-cdns-images.dzcdn.net", "is1-ssl.mzstatic.com");
	/** The release's single-file assets, each the yt-dlp stand-in. */
	private static final List<String> ASSETS = List.of("yt-dlp_linux", "yt-dlp_linux_aarch64", "yt-dlp_macos");
	private static final Pattern RELEASE = Pattern.compile("/yt-dlp/yt-dlp/releases/(?:latest/download|download/[^/]+)/([^/]+)");
	private static final Pattern SPOTIFY_PAGE = Pattern.compile("/(?:intl-[a-zA-Z-]+/)?(embed/)?(playlist|album|track|artist)/([A-Za-z0-9]+)");
	private static final Pattern SPOTIFY_API = Pattern.compile("/v1/(playlist|album)s/([A-Za-z0-9]+)(/tracks)?");
	private static final Pattern DEEZER_API = Pattern.compile("/(playlist|album|track)/(\\d+)(/tracks)?");
	private static final Pattern DEEZER_PAGE = Pattern.compile("/(?:[a-z]{2}(?:-[a-z]{2})?/)?(playlist|album)/(\\d+)");
	private static final Pattern APPLE_PAGE = Pattern.compile("/[a-z]{2}/(playlist|album)/[^/]+/([^/]+)");
	/** Deezer's API pages its tracks; a small page, so that a list of the catalogue takes two. */
	private static final int DEEZER_PAGE_SIZE = 4;

	private final Catalogue cat;
	private final byte[] ytDlp;
	/** Spotify's tokens given out for client credentials. */
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	Sites(Catalogue cat, byte[] ytDlp) {
		this.cat = cat;
		this.ytDlp = ytDlp;
	}

	/** A request's answer, over TLS for one of {@link #HOSTS}. */
	record Request(String method, URI uri, Map<String, String> headers, byte[] body) {
		String param(String name) {
			return YtDlpAnswer.param(uri, name);
		}
	}

	record Response(int status, String type, byte[] body, String location) {
		static Response of(String type, String body) {
			return new Response(200, type, body.getBytes(StandardCharsets.UTF_8), null);
		}

		static Response json(JsonElement body) {
			return of("application/json; charset=utf-8", body.toString());
		}
	}

	static final Response NOT_FOUND = new Response(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8), null);

	Response answer(Request r) throws IOException {
		String host = r.uri().getHost(), path = r.uri().getPath();
		Matcher m;
		if (ART.contains(host)) return cat.knows(path) ? picture(path) : NOT_FOUND;
		if (cat.shortLinks.containsKey("https://" + host + path)) return new Response(302, "text/plain", new byte[0], cat.shortLinks.get("https://" + host + path));
		switch (host) {
			case "github.com" -> {
				if (!(m = RELEASE.matcher(path)).matches()) return NOT_FOUND;
				if (m.group(1).equals("SHA2-256SUMS")) {
					StringBuilder sums = new StringBuilder();
					for (String a : ASSETS) sums.append(sha256(ytDlp)).append("  ").append(a).append('\n');
					return Response.of("text/plain", sums.toString());
				}
				return ASSETS.contains(m.group(1)) ? new Response(200, "application/octet-stream", ytDlp, null) : NOT_FOUND;
			}
			case "www.youtube.com", "youtube.com", "m.youtube.com", "music.youtube.com" -> {
				Catalogue.Video v = cat.videos.get(r.param("v"));
				return path.equals("/watch") && v != null ? watchPage(v) : NOT_FOUND;
			}
			case "open.spotify.com" -> {
				JsonObject entity = (m = SPOTIFY_PAGE.matcher(path)).matches() ? spotifyEntity(m.group(2), m.group(3)) : null;
				if (entity == null) return NOT_FOUND;
				return m.group(1) == null ? page(entity.get("name").getAsString()) : spotifyEmbed(entity);
			}
			case "accounts.spotify.com" -> {
				return path.equals("/api/token") && r.method().equals("POST") ? spotifyToken(r) : NOT_FOUND;
			}
			case "api.spotify.com" -> {
				// A token handed out here stays valid for the whole life of the process, even
				// though the token answer says expires_in 3600. Spotify's own tokens stop working
				// after that hour.
				if (!tokens.contains(r.headers().getOrDefault("authorization", "").replaceFirst("^Bearer ", ""))) {
					return new Response(401, "application/json", "{\"error\":{\"status\":401,\"message\":\"Invalid access token\"}}".getBytes(StandardCharsets.UTF_8), null);
				}
				Catalogue.Collection c = (m = SPOTIFY_API.matcher(path)).matches() ? cat.list("spotify", m.group(2)) : null;
				if (c == null || !c.type().equals(m.group(1))) return NOT_FOUND;
				return m.group(3) == null ? Response.json(spotifyHead(c)) : Response.json(spotifyTracks(c, r));
			}
			case "api.deezer.com" -> {
				Catalogue.Collection c = (m = DEEZER_API.matcher(path)).matches() ? cat.list("deezer", m.group(2)) : null;
				Catalogue.Video song = m.matches() && m.group(1).equals("track") && m.group(3) == null ? cat.song(m.group(2)) : null;
				if (song != null) return Response.json(deezerTrack(song, "https://e-cdns-images.dzcdn.net/images/cover/" + song.id() + ".jpg"));
				// Deezer answers an id it does not know with an error object, not a status.
				if (c == null || !c.type().equals(m.group(1))) return Response.json(obj("error", obj("type", "DataException", "message", "no data", "code", 800)));
				// Only index is read here. The limit parameter, which Deezer's own API honours, is
				// ignored, so every page holds at most DEEZER_PAGE_SIZE tracks.
				int from = r.param("index").isEmpty() ? 0 : Integer.parseInt(r.param("index"));
				return Response.json(m.group(3) == null ? deezerHead(c) : deezerTracks(c, from));
			}
			case "www.deezer.com" -> {
				Catalogue.Collection c = (m = DEEZER_PAGE.matcher(path)).matches() ? cat.list("deezer", m.group(2)) : null;
				return c != null && c.type().equals(m.group(1)) ? page(c.title()) : NOT_FOUND;
			}
			case "music.apple.com" -> {
				Catalogue.Collection c = (m = APPLE_PAGE.matcher(path)).matches() ? cat.list("apple", m.group(2)) : null;
				return c != null && c.type().equals(m.group(1)) ? applePage(c) : NOT_FOUND;
			}
			default -> {
				return NOT_FOUND;
			}
		}
	}

	/** A watch page: its related videos (the others of its artist first, then those sharing words) and its category. */
	private Response watchPage(Catalogue.Video v) {
		JsonArray related = new JsonArray();
		for (Catalogue.Video o : cat.search(v.artist() + " " + v.title(), false)) {
			if (o == v) continue;
			related.add(obj("compactVideoRenderer", obj("videoId", o.id(), "title", obj("simpleText", o.fullTitle()),
					"longBylineText", obj("runs", arr(obj("text", o.artist()))),
					"lengthText", obj("simpleText", o.seconds() / 60 + ":" + String.format("%02d", o.seconds() % 60)))));
		}
		JsonObject data = obj("contents", obj("twoColumnWatchNextResults",
				obj("secondaryResults", obj("secondaryResults", obj("results", related)))));
		JsonObject player = obj("videoDetails", obj("videoId", v.id(), "title", v.fullTitle(), "lengthSeconds", "" + v.seconds()),
				"microformat", obj("playerMicroformatRenderer", obj("category", v.clip() ? "Entertainment" : "Music")));
		return Response.of("text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + v.fullTitle() + " - YouTube</title></head><body><script>var ytInitialPlayerResponse = "
				+ player + ";</script><script>var ytInitialData = " + data + ";</script></body></html>");
	}

	/** What Spotify's embed page says of a list, a track or an artist (its songs); null for what the catalogue does not hold. */
	private JsonObject spotifyEntity(String type, String id) {
		Catalogue.Collection c = cat.list("spotify", id);
		List<Catalogue.Video> songs = type.equals("track") ? Stream.ofNullable(cat.song(id)).toList()
				: type.equals("artist") ? cat.artistSongs(id) : c != null && c.type().equals(type) ? c.videos() : List.of();
		if (songs.isEmpty()) return null;
		Catalogue.Video first = songs.get(0);
		JsonObject cover = obj("sources", arr(obj("url", "https://i.scdn.co/image/" + (c != null ? c.id() : first.id()), "width", 300)));
		if (type.equals("track")) {
			return obj("type", type, "name", first.title(), "artists", arr(obj("name", first.artist())), "duration", first.seconds() * 1000, "coverArt", cover);
		}
		JsonArray tracks = new JsonArray();
		for (Catalogue.Video v : songs)
			if (v != null) tracks.add(obj("title", v.title(), "subtitle", v.artist(), "duration", v.seconds() * 1000));
		JsonObject entity = obj("type", type, "name", c != null ? c.title() : first.artist(), "subtitle", c != null ? c.owner() : "", "trackList", tracks, "coverArt", cover);
		if (type.equals("album")) entity.add("artists", arr(obj("name", c.owner())));
		return entity;
	}

	private Response spotifyEmbed(JsonObject entity) {
		JsonObject next = obj("props", obj("pageProps", obj("state", obj("data", obj("entity", entity)))));
		return Response.of("text/html; charset=utf-8", "<!DOCTYPE html><html><body><script id=\"__NEXT_DATA__\" type=\"application/json\">" + next
				+ "</script></body></html>");
	}

	/** Client credentials: any client id and secret, both given, get a token for the API. */
	private Response spotifyToken(Request r) {
		String creds;
		try {
			creds = new String(Base64.getDecoder().decode(r.headers().getOrDefault("authorization", "").replaceFirst("^Basic ", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			creds = "";
		}
		String body = new String(r.body(), StandardCharsets.UTF_8);
		// Any non-empty id with any secret passes this check. Spotify's own token endpoint answers
		// invalid_client for credentials it has not issued.
		if (!creds.matches("[^:]+:.+") || !body.contains("grant_type=client_credentials")) {
			return new Response(400, "application/json", "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8), null);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		return Response.json(obj("access_token", token, "token_type", "Bearer", "expires_in", 3600));
	}

	private JsonObject spotifyHead(Catalogue.Collection c) {
		JsonObject o = obj("name", c.title(), "images", arr(obj("url", cover("https://i.scdn.co/image/", c))),
				"tracks", obj("total", c.videos().size()));
		if (c.type().equals("album")) o.add("artists", arr(obj("name", c.owner())));
		else o.add("owner", obj("display_name", c.owner()));
		return o;
	}

	/** A page of tracks ({@code offset}, {@code limit}), with {@code next} while more are left. */
	private JsonObject spotifyTracks(Catalogue.Collection c, Request r) {
		int from = r.param("offset").isEmpty() ? 0 : Integer.parseInt(r.param("offset"));
		// The limit has no upper bound here. Spotify's API rejects a limit above 50.
		int limit = r.param("limit").isEmpty() ? 20 : Integer.parseInt(r.param("limit"));
		JsonArray items = new JsonArray();
		for (Catalogue.Video v : c.videos().subList(Math.min(from, c.videos().size()), Math.min(from + limit, c.videos().size()))) {
			JsonElement t = v == null ? JsonNull.INSTANCE : obj("name", v.title(), "duration_ms", v.seconds() * 1000, "artists", arr(obj("name", v.artist())));
			items.add(c.type().equals("album") ? t : obj("track", t));
		}
		String next = from + limit < c.videos().size()
				? "https://api.spotify.com/v1/" + c.type() + "s/" + c.id() + "/tracks?offset=" + (from + limit) + "&limit=" + limit : null;
		JsonObject o = obj("items", items, "total", c.videos().size());
		o.addProperty("next", next);
		return o;
	}

	private JsonObject deezerHead(Catalogue.Collection c) {
		String cover = cover("https://e-cdns-images.dzcdn.net/images/cover/", c) + "/250x250.jpg";
		JsonObject o = obj("id", Long.parseLong(c.id()), "title", c.title(), "nb_tracks", c.videos().size(), "tracks", deezerTracks(c, 0));
		if (c.type().equals("album")) {
			o.addProperty("cover_medium", cover);
			o.add("artist", obj("name", c.owner()));
		} else {
			o.addProperty("picture_medium", cover);
			o.add("creator", obj("name", c.owner()));
		}
		return o;
	}

	/** Deezer's page of tracks from {@code index}, with {@code next} while more are left. */
	private JsonObject deezerTracks(Catalogue.Collection c, int from) {
		JsonArray data = new JsonArray();
		List<Catalogue.Video> vs = c.videos();
		for (Catalogue.Video v : vs.subList(Math.min(from, vs.size()), Math.min(from + DEEZER_PAGE_SIZE, vs.size()))) {
			JsonObject t = deezerTrack(v, cover("https://e-cdns-images.dzcdn.net/images/cover/", c) + "/" + v.id() + ".jpg");
			if (!c.type().equals("playlist")) t.remove("album");
			data.add(t);
		}
		JsonObject o = obj("data", data, "total", vs.size());
		if (from + DEEZER_PAGE_SIZE < vs.size()) {
			o.addProperty("next", "https://api.deezer.com/" + c.type() + "/" + c.id() + "/tracks?index=" + (from + DEEZER_PAGE_SIZE));
		}
		return o;
	}

	/** A Deezer track: its number, title, length in seconds, artist and album's cover. */
	private JsonObject deezerTrack(Catalogue.Video v, String cover) {
		return obj("id", cat.number(v), "title", v.title(), "duration", v.seconds(), "artist", obj("name", v.artist()), "album", obj("cover_medium", cover));
	}

	/** The page's server data: a header lockup (the list) and the track lockups. */
	private Response applePage(Catalogue.Collection c) {
		JsonObject art = obj("dictionary", obj("url", cover("https://is1-ssl.mzstatic.com/image/thumb/", c) + "/{w}x{h}{c}.{f}"));
		JsonArray tracks = new JsonArray();
		for (Catalogue.Video v : c.videos()) tracks.add(obj("id", "" + cat.number(v), "title", v.title(), "artistName", v.artist(), "duration", v.seconds() * 1000, "artwork", art));
		JsonArray sections = arr(obj("itemKind", "containerDetailHeaderLockup", "items", arr(obj("title", c.title(),
				"subtitleLinks", arr(obj("title", c.owner())), "artwork", art))), obj("itemKind", "trackLockup", "items", tracks));
		JsonObject data = obj("data", arr(obj("data", obj("sections", sections))));
		return Response.of("text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + c.title() + " - Apple Music</title></head><body>"
				+ "<script type=\"application/json\" id=\"serialized-server-data\">" + data + "</script></body></html>");
	}

	private static Response page(String title) {
		return Response.of("text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title + "</title></head><body></body></html>");
	}

	private static String cover(String base, Catalogue.Collection c) {
		return base + c.id();
	}

	/** A picture for the path: a JPEG of a colour of its own. */
	private static Response picture(String path) throws IOException {
		// Every picture is 320 by 180, whatever size the path names (for example 250x250 on Deezer
		// cover paths). It is a tinted field with a white circle, not the real cover art that the
		// image hosts serve.
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
		g.fillRect(0, 0, 320, 180);
		g.setColor(Color.WHITE);
		g.fillOval(120, 50, 80, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return new Response(200, "image/jpeg", out.toByteArray(), null);
	}

	static String sha256(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JSON object of names and values (text, numbers, booleans or JSON). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement e) o.add(k, e);
			else if (v instanceof Number n) o.addProperty(k, n);
			else if (v instanceof Boolean b) o.addProperty(k, b);
			else o.addProperty(k, (String) v);
		}
		return o;
	}

	private static JsonArray arr(JsonElement... items) {
		JsonArray a = new JsonArray();
		for (JsonElement e : items) a.add(e);
		return a;
	}
}
