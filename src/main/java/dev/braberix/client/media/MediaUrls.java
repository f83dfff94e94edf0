package dev.braberix.client.media;

import dev.braberix.files.FileRef;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helpers puros de URL: conversão de links de provedores, detecção de playlists
 * e classificação por extensão. Sem estado, sem mundo — testável.
 */
public final class MediaUrls {
    private MediaUrls() {}

    /** Tipo detectado pela URL, quando os metadados não resolvem a fonte. */
    public enum Kind {
        IMAGE, VIDEO
    }

    private static final Set<String> IMAGE_EXT = Set.of("png", "jpg", "jpeg", "gif", "bmp");
    private static final Set<String> VIDEO_EXT = Set.of(
            // vídeo
            "mp4", "webm", "mkv", "mov", "m4v", "avi", "flv", "m3u8", "mpd", "ts",
            // áudio e formatos animados: tratados como vídeo
            "mp3", "ogg", "oga", "opus", "wav", "flac", "aac", "m4a", "webp", "gifv");
    /** Hosts próprios de vídeo — sem extensão não dá pra adivinhar, então chutamos vídeo. */
    private static final Set<String> VIDEO_HOSTS = Set.of(
            "youtube.com", "youtu.be", "twitch.tv", "kick.com", "vimeo.com",
            "soundcloud.com", "streamable.com", "dailymotion.com");
    private static final Pattern DRIVE = Pattern.compile("drive\\.google\\.com/file/d/([A-Za-z0-9_-]+)");

    /** Aplica as reescritas conhecidas para URL direta quando for o caso. */
    public static String rewrite(String url) {
        var u = url;
        var low = u.toLowerCase(Locale.ROOT);
        // imgur gifv (HTML5 disfarçado de GIF) → .mp4 direto
        if (low.contains("i.imgur.com/") && low.endsWith(".gifv")) {
            // Cuts the 5 characters of ".gifv" from the original string so its case is kept, e.g.
            // "i.imgur.com/a.gifv" becomes "i.imgur.com/a.mp4".
            u = u.substring(0, u.length() - 5) + ".mp4";
        }
        // Dropbox: dl=0 (página) → dl=1 (download direto)
        if (low.contains("dropbox.com/") && low.contains("dl=0")) {
            u = u.replace("dl=0", "dl=1");
        }
        // Google Drive: /file/d/<id> → endpoint de download
        var m = DRIVE.matcher(u);
        // Runs last and replaces the whole URL, so any earlier rewrite and the original query are
        // dropped when a Drive file id is found anywhere in it.
        if (m.find()) {
            u = "https://drive.google.com/uc?export=download&id=" + m.group(1);
        }
        return u;
    }

    /** Detecção de playlist (YouTube, SoundCloud e álbuns do Bandcamp). */
    public static boolean isPlaylist(String url) {
        try {
            // A malformed or null URL throws here, and the catch turns that into false.
            var uri = new URI(url.strip());
            var host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            var path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            var query = uri.getRawQuery() == null ? "" : uri.getRawQuery();

            // Matches the exact host or a subdomain, so "notyoutube.com" is not accepted and
            // youtu.be links are never playlists.
            if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
                // The leading "&" lets the first parameter match like the rest and keeps
                // "playlist=" from counting, e.g. "list=PL1&v=abc" has both, so it is a video and
                // not a playlist.
                boolean list = ("&" + query).contains("&list=");
                boolean video = ("&" + query).contains("&v=")
                        || path.startsWith("/shorts/") || path.startsWith("/live/");
                return list && !video;
            }
            if (host.equals("soundcloud.com") || host.endsWith(".soundcloud.com")) {
                return path.contains("/sets/");
            }
            // Only subdomains count, so bare bandcamp.com is never a playlist.
            if (host.endsWith(".bandcamp.com")) {
                return path.startsWith("/album/");
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Chuta o tipo só pela URL — nulo quando não há pista. */
    public static Kind guess(String url) {
        var file = FileRef.parse(url);
        // A recognised FileRef decides first, and any kind other than IMAGE is treated as VIDEO.
        if (file != null) return file.kind() == FileRef.Kind.IMAGE ? Kind.IMAGE : Kind.VIDEO;

        try {
            var uri = new URI(url);
            var host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Host is checked before the extension, so a ".png" on a listed video host still
            // counts as VIDEO.
            for (var h : VIDEO_HOSTS) {
                if (host.equals(h) || host.endsWith("." + h)) return Kind.VIDEO;
            }
            var path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            int dot = path.lastIndexOf('.');
            // The dot must be in the last path segment, so "/a.b/c" gives null, and "/file."
            // yields an empty extension that matches neither set.
            if (dot < 0 || dot <= path.lastIndexOf('/')) return null;
            String ext = path.substring(dot + 1);
            if (IMAGE_EXT.contains(ext)) return Kind.IMAGE;
            if (VIDEO_EXT.contains(ext)) return Kind.VIDEO;
        } catch (Exception ignored) {}
        return null;
    }
}
