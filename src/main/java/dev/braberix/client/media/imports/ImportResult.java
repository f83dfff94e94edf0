package dev.braberix.client.media.imports;

import dev.braberix.screen.MediaItem;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Resultado de importar uma playlist/álbum/música.
 * - {@code subtitle}: para álbum = artista; para lista de outros, quem montou.
 * - {@code thumb}: capa da própria lista (pode ser vazia).
 * - {@code total}: quantidade de faixas que a origem relata.
 */
public record ImportResult(MusicSource source, String title, String subtitle, String thumb,
						   List<MediaItem> items, int total) {

	/** Se o resultado é uma coleção (mais de um item carregado ou relatado). */
	public boolean collection() {
		// A single loaded item still counts as a collection when the source reports more tracks.
		return items.size() > 1 || total > 1;
	}

	/**
	 * Cria um item de busca do YT Music a partir de faixas das plataformas que nao expoem a faixa
	 * em si (Spotify/Apple/Deezer).
	 */
	public static MediaItem searchItem(String artist, String title, long durationMs, String thumb, MusicSource source) {
		// `strip()` does not treat U+00A0 as whitespace, so it is turned into a plain space first.
		String a = artist == null ? "" : artist.replace('\u00a0', ' ').strip();
		String t = title == null ? "" : title.replace('\u00a0', ' ').strip();
		String q = a.isEmpty() ? t : a + " - " + t;
		// cbd: duracao em segundos, quando conhecida
		String url = "https://music.youtube.com/search?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8).replace("+", "%20")
				+ (durationMs > 0 ? "&cbd=" + Math.round(durationMs / 1000.0) : "");
		// Titulo de exibicao: "faixa — artista".
		return new MediaItem(url, display(t, a), durationMs, thumb, source.id);
	}

	/** "Faixa — Artista", omitindo o artista quando nao houver. */
	public static String display(String title, String artist) {
		return (artist == null || artist.isBlank()) ? title : title + " — " + artist;
	}
}
