package dev.braberix.client.media.imports;

import dev.braberix.client.media.MediaUrls;
import dev.braberix.client.media.YtDlp;
import dev.braberix.screen.MediaItem;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Despacha uma importação para o leitor certo e devolve o resultado. */
public final class MediaImporter {
	private MediaImporter() {}

	/**
	 * At most two imports run at once and the rest queue. Daemon threads do not keep the JVM
	 * alive.
	 */
	private static final ExecutorService EXEC = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "BrabeRix-importar");
		t.setDaemon(true);
		return t;
	});

	/** Lê o link e devolve a lista/álbum/música. Falhas saem como exceção com mensagem a mostrar. */
	public static CompletableFuture<ImportResult> load(String url) {
		// Detection runs on the calling thread; the network work runs on EXEC.
		MusicSource src = MusicSource.detect(url);
		return CompletableFuture.supplyAsync(() -> {
			try {
				return loadNow(url.strip(), src);
			} catch (IOException e) {
				// Wrapping keeps the IOException as the cause, so its message reaches whoever
				// handles the failed future.
				throw new CompletionException(e);
			}
		}, EXEC);
	}

	private static ImportResult loadNow(String url, MusicSource src) throws IOException {
		return switch (src) {
			case SPOTIFY -> SpotifyImporter.load(url);
			case APPLE -> AppleMusicImporter.load(url);
			case DEEZER -> DeezerImporter.load(url);
			default -> {
				if (YtDlp.needsResolver(url)) yield fromYtDlp(url, src);
				// Arquivo direto / qualquer outro site: item unico, sem expandir.
				String name = fileName(url);
				yield new ImportResult(src, name, host(url), "",
						List.of(new MediaItem(url, name, 0L, "", src.id)), 1);
			}
		};
	}

	/** Lê uma playlist/álbum ou música avulsa via yt-dlp. */
	private static ImportResult fromYtDlp(String url, MusicSource src) throws IOException {
		try {
			// Só URLs de lista/coleção são expandidas; o resto vira música única.
			if (MediaUrls.isPlaylist(url) || isCollection(url)) {
				// `join()` blocks this worker thread. Failures arrive as CompletionException and
				// are unwrapped below.
				List<YtDlp.PlaylistEntry> entries = YtDlp.expandPlaylist(url, 500).join();
				List<MediaItem> items = new ArrayList<>(entries.size());
				for (YtDlp.PlaylistEntry e : entries) {
					items.add(new MediaItem(e.url(), e.title(), e.durationMs(), YtDlp.knownThumb(e.url()), src.id));
				}
				YtDlp.PlaylistEntry first = entries.get(0);
				String title = first.playlistTitle().isBlank() ? src.label : first.playlistTitle();
				String thumb = items.get(0).thumb();
				// The reported count is raised to the loaded count when the source reports fewer.
				return new ImportResult(src, title, src.label, thumb, items,
						Math.max(first.playlistCount(), items.size()));
			}
			// Música avulsa: vira item unico.
			YtDlp.Meta m = YtDlp.metadata(url).join();
			String title = m.title().isBlank() ? fileName(url) : m.title();
			MediaItem it = new MediaItem(url, title, m.durationMs(), m.thumb(), src.id);
			return new ImportResult(src, title, m.live() ? "AO VIVO" : src.label, m.thumb(), List.of(it), 1);
		} catch (CompletionException e) {
			Throwable c = e.getCause() != null ? e.getCause() : e;
			// Some exceptions have no message, so `toString()` keeps the text non-null.
			throw new IOException(c.getMessage() == null ? c.toString() : c.getMessage());
		}
	}

	/**
	 * Links de coleção tratados como lista: páginas "/browse/" do YouTube Music, conjuntos do
	 * SoundCloud ("/sets/") e álbuns do Bandcamp.
	 */
	private static boolean isCollection(String url) {
		String low = url.toLowerCase(Locale.ROOT);
		return low.contains("music.youtube.com/browse/") || low.contains("/sets/")
				|| low.contains(".bandcamp.com/album/");
	}

	private static String fileName(String url) {
		try {
			String path = URI.create(url).getPath();
			String n = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
			n = URLDecoder.decode(n, StandardCharsets.UTF_8);
			int dot = n.lastIndexOf('.');
			// `dot > 0` keeps names that start with a dot whole. For example, `minha_musica.mp3`
			// becomes `minha musica`.
			if (dot > 0) n = n.substring(0, dot);
			n = n.replace('_', ' ').strip();
			// An empty last segment (path ending in `/` or no path) falls back to the host.
			return n.isEmpty() ? host(url) : n;
		} catch (Exception e) {
			return url;
		}
	}

	private static String host(String url) {
		try {
			String h = URI.create(url).getHost();
			return h == null ? "" : h.replaceFirst("^www\\.", "");
		} catch (Exception e) {
			return "";
		}
	}
}
