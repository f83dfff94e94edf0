package dev.braberix.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.library.Recommendations;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.config.CBConfig;
import dev.braberix.screen.MediaItem;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 22 without the network: yt-dlp is a script of the test's, set as the player's own yt-dlp, that answers each command
 * line the mod runs as yt-dlp would for a made-up catalogue; links are recognised, the library kept and suggestions merged
 * by the mod's own code.
 */
class SearchTest {
	private static final String YT_DLP = """
			#!/bin/sh
			for a; do u=$a; done
			j() { printf '{"url":"https://www.youtube.com/watch?v=%s","title":"%s","duration":%s,"channel":"%s","playlist_title":"Minha Lista","playlist_count":3}\\n' "$1" "$2" "$3" "$4"; }
			case "$u" in
			*list=RD*) j faixa000001 Primeira 200 A; j rec00000001 'Sugestão Um' 180 'Canal A'; j curta000001 Curta 20 A; j rec00000002 'Sugestão Dois' 200 'Canal B' ;;
			*list=*) j faixa000001 Primeira 200 A; j faixa000002 Segunda 210 A; j faixa000003 Terceira 220 A ;;
			*:nada) ;;
			ytsearch*) j cover000001 'Canção Bonita (Cover)' 240 Fulano; j outra000001 'Outra Música' 240 Artista; j video000001 'Artista - Canção Bonita (Official Video)' 242 Artista ;;
			*music.youtube.com/search*) echo '{"url":"https://music.youtube.com/watch?v=karaoke0001","title":"Canção Bonita (Karaoke Version)"}'
				echo '{"url":"https://music.youtube.com/watch?v=musica00001","title":"Canção Bonita"}' ;;
			*musica00001) echo '{"title":"Canção Bonita","duration":300}'; echo https://media.invalid/musica00001.m4a ;;
			*) echo '{"title":"Canção Bonita","duration":242}'; echo "https://media.invalid/${u##*=}.m4a" ;;
			esac
			""";

	@TempDir
	static Path run;
	private static Launcher game;

	@BeforeAll
	static void start() throws Exception {
		game = new Launcher(run);
		Path bin = Files.writeString(run.resolve("yt-dlp"), YT_DLP);
		assertTrue(bin.toFile().setExecutable(true));
		CBConfig.YTDLP_PATH.set(bin.toString());
	}

	@AfterAll
	static void quit() {
		game.act("quit");
	}

	@Test
	void aPlaylistImportsACatalogueTrackFindsItsSongAndTheHistorySuggestsMore() throws Exception {
		ImportResult list = MediaImporter.load("https://www.youtube.com/playlist?list=PLteste").get(10, TimeUnit.SECONDS);
		assertEquals("Minha Lista", list.title());
		assertEquals(3, list.items().size());
		assertEquals(new MediaItem("https://www.youtube.com/watch?v=faixa000002", "Segunda", 210_000,
				"https://i.ytimg.com/vi/faixa000002/mqdefault.jpg", "youtube"), list.items().get(1));
		// A track from a music service becomes a search that yt-dlp answers: the cover and the song that only shares the
		// artist lose to the original, and the YouTube Music hit is passed over because its length is not the track's.
		MediaItem track = ImportResult.searchItem("Artista", "Canção Bonita", 240_000, "", MusicSource.SPOTIFY);
		YtDlp.Resolved r = YtDlp.resolve(track.url(), 360, true).get(10, TimeUnit.SECONDS);
		assertEquals("https://media.invalid/video000001.m4a", r.video());
		assertEquals(242_000, r.durationMs());
		// What was loaded and played goes into the history, newest first, and a favourite is kept apart.
		MediaLibrary.recordCollection("https://www.youtube.com/playlist?list=PLteste", list);
		Thread.sleep(5);
		MediaLibrary.recordTrack(list.items().get(0));
		Thread.sleep(5);
		MediaLibrary.recordTrack(track);
		assertTrue(MediaLibrary.toggleFavorite(track));
		assertEquals(List.of(track.url(), list.items().get(0).url(), "https://www.youtube.com/playlist?list=PLteste"),
				MediaLibrary.history().stream().map(e -> e.url).toList());
		assertEquals(track.url(), MediaLibrary.favorites().get(0).url);
		// Suggestions come from the mixes of the last tracks: what was just played and what is too short are left out,
		// and a video in both mixes comes first.
		long end = System.currentTimeMillis() + 10_000;
		while (Recommendations.get().isEmpty() && System.currentTimeMillis() < end) {
			game.act("tick");
			Thread.sleep(20);
		}
		assertEquals(List.of("https://www.youtube.com/watch?v=rec00000001", "https://www.youtube.com/watch?v=rec00000002"),
				Recommendations.get().stream().map(Recommendations.Rec::url).toList());
		// A search from the radio's player that finds nothing says so, with what was searched.
		for (String line : List.of("place radio 2 0 3", "use 2 0 3", "click 403 262", "type nada", "key enter")) game.act(line);
		String shown = "";
		for (end = System.currentTimeMillis() + 10_000; !shown.contains(" Nothing found for\n") && System.currentTimeMillis() < end; Thread.sleep(20))
			shown = game.act("tick") + game.act("screen");
		assertTrue(shown.contains(" Nothing found for\n"), shown);
		// The library is written to the game folder.
		Path file = run.resolve("braberix/biblioteca.json");
		for (end = System.currentTimeMillis() + 5_000; !saved(file, track.url()) && System.currentTimeMillis() < end; ) Thread.sleep(50);
		assertTrue(saved(file, track.url()));
	}

	private static boolean saved(Path file, String favourite) throws Exception {
		String json = Files.exists(file) ? Files.readString(file) : "";
		return json.contains(favourite) && json.contains("\"favorito\": true");
	}

	@Test
	void linksAreRecognisedAndTheLibraryKeepsItsRules() throws Exception {
		assertEquals(MusicSource.YTMUSIC, MusicSource.detect("https://music.youtube.com/watch?v=x"));
		assertEquals(MusicSource.OTHER, MusicSource.detect("https://notyoutube.com/watch?v=x"));
		assertEquals(MusicSource.SPOTIFY, MusicSource.detect("spotify:track:abc"));
		assertEquals(MusicSource.SPOTIFY, MusicSource.detect("open.spotify.com/playlist/abc"));
		assertEquals(MusicSource.DIRECT, MusicSource.detect("https://cdn.example.invalid/a/som.flac"));
		assertEquals(MusicSource.OTHER, MusicSource.detect("https://cdn.example.invalid/v1.2/stream"));
		// A direct link is one item named after its file, with no yt-dlp.
		ImportResult one = MediaImporter.load("https://www.example.invalid/pasta/minha_musica.mp3").get(10, TimeUnit.SECONDS);
		assertEquals("minha musica", one.title());
		assertEquals("example.invalid", one.subtitle());
		assertFalse(one.collection());
		// A favourite outlives being forgotten and a cleared history; blank metadata keeps what was known; the history keeps
		// the newest 300.
		MediaLibrary.clearHistory();
		MediaItem a = new MediaItem("https://archive.invalid/a.mp3", "Título A", 1000);
		MediaLibrary.recordTrack(a);
		MediaLibrary.toggleFavorite(a);
		MediaLibrary.recordTrack(MediaItem.of(a.url()));
		MediaLibrary.Entry e = MediaLibrary.history().get(0);
		assertEquals("Título A", e.title);
		assertEquals(2, e.plays);
		MediaLibrary.forget(e);
		assertTrue(MediaLibrary.history().isEmpty() && MediaLibrary.isFavorite(a.url()));
		for (int i = 0; i <= MediaLibrary.MAX_HISTORY; i++) MediaLibrary.recordTrack(MediaItem.of("https://archive.invalid/" + i + ".mp3"));
		List<String> kept = MediaLibrary.history().stream().map(h -> h.url).toList();
		assertEquals(MediaLibrary.MAX_HISTORY, kept.size());
		assertFalse(kept.contains("https://archive.invalid/0.mp3"));
		assertTrue(MediaLibrary.isFavorite(a.url()));
		MediaLibrary.clearHistory();
		assertTrue(MediaLibrary.history().isEmpty() && MediaLibrary.isFavorite(a.url()));
		assertFalse(MediaLibrary.toggleFavorite(a));
		assertNull(MediaLibrary.favorites().stream().filter(f -> f.url.equals(a.url())).findAny().orElse(null));
	}
}
