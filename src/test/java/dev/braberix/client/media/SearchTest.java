package dev.braberix.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.library.Recommendations;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SControl;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Searching and importing without the network: yt-dlp is the stand-in's (stubs/services), downloaded and checked by the mod itself from the
 * stand-in's GitHub release, answering from the stand-in's catalogue; links are recognised, the library kept and suggestions
 * merged by the mod's own code.
 */
class SearchTest {
	@TempDir
	static Path run;
	private static TestGame game;

	@BeforeAll
	static void start() throws Exception {
		game = new TestGame(run);
	}

	@AfterAll
	static void quit() {
		game.act("quit");
	}

	@Test
	void aPlaylistImportsACatalogueTrackFindsItsSongAndTheHistorySuggestsMore() throws Exception {
		ImportResult list = MediaImporter.load("https://www.youtube.com/playlist?list=PLbraberix01").get(30, TimeUnit.SECONDS);
		assertEquals("Minha Lista", list.title());
		assertEquals(3, list.items().size());
		assertEquals(new MediaItem("https://www.youtube.com/watch?v=serena00001", "Lia Serena - Mar Aberto", 243_000,
				"https://i.ytimg.com/vi/serena00001/mqdefault.jpg", "youtube"), list.items().get(1));
		// A track from a music service becomes a search that yt-dlp answers: the cover loses to the original, and the YouTube
		// Music song is passed over for the clip because its length is not the track's.
		MediaItem track = ImportResult.searchItem("Banda Aurora", "Canção do Sol", 226_000, "", MusicSource.SPOTIFY);
		YtDlp.Resolved r = YtDlp.resolve(track.url(), 360, true).get(30, TimeUnit.SECONDS);
		assertTrue(r.video().endsWith("/media/aurora00002.mp4"), r.video());
		assertEquals(226_000, r.durationMs());
		// What was loaded and played goes into the history, newest first, and a favourite is kept apart.
		MediaLibrary.recordCollection("https://www.youtube.com/playlist?list=PLbraberix01", list);
		Thread.sleep(5);
		MediaLibrary.recordTrack(list.items().get(0));
		Thread.sleep(5);
		MediaLibrary.recordTrack(track);
		assertTrue(MediaLibrary.toggleFavorite(track));
		assertEquals(List.of(track.url(), list.items().get(0).url(), "https://www.youtube.com/playlist?list=PLbraberix01"),
				MediaLibrary.history().stream().map(e -> e.url).toList());
		assertEquals(track.url(), MediaLibrary.favorites().get(0).url);
		// Suggestions come from the last tracks' mix, or a search for them when they have none: what was just played and what
		// is too short are left out, and a video in both lists comes first.
		long end = System.currentTimeMillis() + 30_000;
		while (Recommendations.get().isEmpty() && System.currentTimeMillis() < end) {
			game.act("tick");
			Thread.sleep(20);
		}
		assertEquals(List.of("aurora00003", "vento000001", "serena00003", "vento000002", "serena00001"),
				Recommendations.get().stream().map(Recommendations.Rec::videoId).toList());
		// A search from the radio's player that finds nothing says so, with what was searched.
		for (String line : List.of("place radio -2 0 3", "use -2 0 3", "click 403 262", "type nada", "key enter")) game.act(line);
		String shown = "";
		for (end = System.currentTimeMillis() + 10_000; !shown.contains(" Nothing found for\n") && System.currentTimeMillis() < end; Thread.sleep(20))
			shown = game.act("tick") + game.act("screen");
		assertTrue(shown.contains(" Nothing found for\n"), shown);
		// The library is written to the game folder.
		Path file = run.resolve("braberix/biblioteca.json");
		for (end = System.currentTimeMillis() + 5_000; !saved(file, track.url()) && System.currentTimeMillis() < end; ) Thread.sleep(50);
		assertTrue(saved(file, track.url()));
	}

	@Test
	void linksOfTheMusicServicesImportAndATrackPlaysOnATvThroughYouTubeMusic() throws Exception {
		ImportResult spotify = MediaImporter.load("https://spotify.link/braberix").get(30, TimeUnit.SECONDS);
		assertEquals(List.of("Verão", "Dev", "Canção do Sol — Banda Aurora"), List.of(spotify.title(), spotify.subtitle(), spotify.items().get(0).title()));
		// With a client id and secret, through Spotify's API: a track gone from the service (null) is passed over, still counted.
		CBConfig.SPOTIFY_CLIENT_ID.set("id");
		CBConfig.SPOTIFY_CLIENT_SECRET.set("segredo");
		ImportResult api = MediaImporter.load("https://open.spotify.com/playlist/5braberixVerao01").get(30, TimeUnit.SECONDS);
		assertEquals(List.of(3, 4), List.of(api.items().size(), api.total()));
		// Deezer's short link, its tracks over two pages.
		ImportResult deezer = MediaImporter.load("https://link.deezer.com/s/braberix").get(30, TimeUnit.SECONDS);
		assertEquals(5, deezer.items().size());
		assertEquals("Canção do Sol — Banda Aurora", deezer.items().get(4).title());
		ImportResult apple = MediaImporter.load("https://music.apple.com/br/album/folhas/1440857781").get(30, TimeUnit.SECONDS);
		assertEquals(List.of("Folhas", "Trio Vento", 2), List.of(apple.title(), apple.subtitle(), apple.items().size()));
		// A song's link: the album's one track of that id, titled as the song.
		ImportResult song = MediaImporter.load("https://music.apple.com/br/album/folhas/1440857781?i=900009").get(30, TimeUnit.SECONDS);
		assertEquals(List.of("Folhas ao Vento — Trio Vento", 1), List.of(song.title(), song.items().size()));
		ExecutionException none = assertThrows(ExecutionException.class, () -> MediaImporter.load("https://www.deezer.com/album/1").get(30, TimeUnit.SECONDS));
		assertEquals("o Deezer não achou esse link", none.getCause().getMessage());
		// Spotify's first track on a TV: its YouTube Music search resolves to the song, whose sound reaches the sound engine.
		BlockPos tv = new BlockPos(2, 0, 3);
		game.act("place tv 2 0 3", "look 2.5 0.5 3.5");
		game.send(new C2SControl(tv, ControlAction.POWER, 0));
		PlaylistUploader.send(tv, "", new MediaProgram.Edit(List.of(spotify.items().get(0)), false, RepeatMode.TODOS, 10));
		long before = Minecraft.m_91087_().m_91106_().audible;
		long end = System.currentTimeMillis() + 30_000;
		while (Minecraft.m_91087_().m_91106_().audible < before + 10_000) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			game.act("tick");
			Thread.sleep(25);
		}
		assertEquals("aurora00001", YtDlp.knownVideoId(spotify.items().get(0).url()));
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
