package dev.braberix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.client.files.FileUpload;
import dev.braberix.files.FileRef;
import dev.braberix.net.C2SControl;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.security.UrlPolicy;
import dev.braberix.server.MediaRules;
import dev.braberix.server.PlaylistUploads;
import dev.braberix.server.ServerClock;

import host.Launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Media reaches a device, passes the rules, follows the transport, and the client plays it through libVLC. */
class PlaybackTest {
	/** One folder for the class: the config files stay where the first game in the process loaded them. */
	@TempDir
	static Path root;
	private Launcher game;

	@Test
	void aWavFromThePcPlaysOnATvThroughVlcIntoTheSoundEngine() throws Exception {
		Path run = start("tocar");
		BlockPos tv = new BlockPos(2, 0, 3);
		act("place tv 2 0 3");
		act("look 2.5 0.5 3.5");
		CBNetwork.sendToServer(new C2SControl(tv, ControlAction.POWER, 0));
		act("tick");
		// A PC file goes up to the server, as the player's screens send it, then into the TV's queue.
		Path wav = run.resolve("tom.wav");
		byte[] pcm = new byte[44100 * 3 * 2]; // 3 s of a 440 Hz tone, 16-bit mono
		for (int i = 0; i < pcm.length / 2; i++) {
			short v = (short) (9000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		AudioFormat mono = new AudioFormat(44100, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), mono, pcm.length / 2), AudioFileFormat.Type.WAVE, wav.toFile());
		FileUpload up = FileUpload.start(wav);
		until(() -> !up.phase().active(), 10_000);
		assertEquals(FileUpload.Phase.DONE, up.phase());
		PlaylistUploader.send(tv, "", new MediaProgram.Edit(List.of(MediaItem.of(up.ref().url())), false, RepeatMode.TODOS, 10));
		act("tick");
		// The client's session opens it in libVLC; its sound reaches the game's sound engine.
		long before = Minecraft.m_91087_().m_91106_().audible;
		until(() -> game.act("frame").contains(" Playing") && Minecraft.m_91087_().m_91106_().audible > before + 10_000, 15_000);
		// The client tells the server the file's length; a pause on the server's clock pauses the client's player.
		ScreenBlockEntity be = (ScreenBlockEntity) ServerLifecycleHooks.getCurrentServer().m_129783_().m_7702_(tv);
		until(() -> be.program().durationMs() > 0, 5_000);
		assertEquals(3000, be.program().durationMs(), 50);
		CBNetwork.sendToServer(new C2SControl(tv, ControlAction.PAUSE, 0));
		until(() -> game.act("frame").contains(" Paused"), 5_000);
		// An animated GIF whose frames are over the pixel limit is refused, not shown as a still of its first frame.
		Path gif = run.resolve("grande.gif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(gif.toFile())) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < 2; i++) writer.writeToSequence(new IIOImage(new BufferedImage(5200, 5000, BufferedImage.TYPE_BYTE_INDEXED), null, null), null);
			writer.endWriteSequence();
		}
		FileUpload big = FileUpload.start(gif);
		until(() -> !big.phase().active(), 10_000);
		PlaylistUploader.send(tv, "", new MediaProgram.Edit(List.of(MediaItem.of(big.ref().url())), false, RepeatMode.TODOS, 10));
		until(() -> game.act("frame").contains("in the world: Error dimensões de imagem"), 15_000);
		act("quit");
	}

	@Test
	void theRulesRefuseBadMediaAndTransportFollowsTheServerClock() throws Exception {
		start("regras");
		BlockPos pos = new BlockPos(2, 0, 3);
		act("place tv 2 0 3");
		act("join Bob");
		act("/braberix whitelist ligar");
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerPlayer dev = server.m_6846_().m_11255_("Dev"), bob = server.m_6846_().m_11255_("Bob");
		ScreenBlockEntity tv = (ScreenBlockEntity) server.m_129783_().m_7702_(pos);
		// Off the whitelist only an operator passes; a file nobody uploaded and other schemes pass for no one.
		List<MediaItem> list = List.of(MediaItem.of(" "), MediaItem.of("https://archive.org/a.mp3"), MediaItem.of("https://example.invalid/b.mp3"));
		MediaRules.Validated v = MediaRules.validate(list, bob);
		assertEquals(UrlPolicy.Status.NOT_ALLOWED, v.error());
		assertEquals(2, v.errorIndex());
		assertEquals(2, MediaRules.validate(list, dev).items().size());
		assertEquals(UrlPolicy.Status.FILE_MISSING, MediaRules.check(FileRef.of(new byte[32], "mp3").url(), dev).status());
		assertEquals(UrlPolicy.Status.SCHEME, MediaRules.check("ftp://archive.org/a.mp3", dev).status());
		// A refused list leaves the queue as it was; an accepted one comes in normalized.
		String out = upload(pos, "https://archive.org/a.mp3", FileRef.of(new byte[32], "mp3").url());
		assertTrue(out.contains("action bar: Item 2 is not allowed") && tv.program().items().isEmpty(), out);
		out = upload(pos, "https://archive.org/a.mp3", "archive.org/b.mp3", "https://archive.org/c.mp3");
		assertTrue(out.contains("action bar: Saved"), out);
		assertEquals("https://archive.org/b.mp3", tv.program().items().get(1).url());
		// Transport: the clock is stamped with the server's time and the client's copy reads the same position.
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.SEEK, 60_000));
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.PAUSE, 0));
		act("tick 20");
		ScreenBlockEntity mine = (ScreenBlockEntity) Minecraft.m_91087_().f_91073_.m_7702_(pos);
		assertFalse(mine.program().clock().playing());
		assertEquals(60_000, tv.program().position(ServerClock.now()), 100);
		assertEquals(60_000, mine.program().position(ClientClock.serverNow()), 100);
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.NEXT, 0));
		act("tick");
		assertEquals(1, mine.program().index());
		assertEquals(0, tv.program().position(ServerClock.now()), 500);
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.PREV, 0));
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.PREV, 0));
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.REPEAT, 0));
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.VOLUME, 40));
		CBNetwork.sendToServer(new C2SControl(pos, ControlAction.MUTE, 0));
		act("tick");
		assertEquals(2, tv.program().index()); // back past the first item, round to the last
		assertEquals(RepeatMode.TODOS.next(), mine.program().repeat());
		assertTrue(mine.settings().muted);
		assertEquals(0.4f, mine.settings().volume, 1e-6);
		// A player who may only control the TV moves it, but edits of the queue's mode are refused.
		C2SControl.apply(bob, tv, ControlAction.NEXT, 0);
		C2SControl.apply(bob, tv, ControlAction.SHUFFLE, 0);
		assertEquals(0, tv.program().index());
		assertFalse(tv.program().shuffle());
		// The parts of a list join in order whatever order they come in; over 500 items the whole list is dropped.
		assertNull(PlaylistUploads.accept(bob, 7, 1, 2, List.of(MediaItem.of("b"))));
		assertEquals(List.of("a", "b"), PlaylistUploads.accept(bob, 7, 0, 2, List.of(MediaItem.of("a"))).stream().map(MediaItem::url).toList());
		assertNull(PlaylistUploads.accept(bob, 8, 0, 2, Collections.nCopies(400, MediaItem.of("a"))));
		assertNull(PlaylistUploads.accept(bob, 8, 1, 2, Collections.nCopies(101, MediaItem.of("a"))));
		assertNull(PlaylistUploads.accept(bob, 8, 0, 2, List.of()));
		act("quit");
	}

	private String upload(BlockPos pos, String... urls) {
		PlaylistUploader.send(pos, "", new MediaProgram.Edit(Arrays.stream(urls).map(MediaItem::of).toList(), false, RepeatMode.TODOS, 10));
		return act("tick");
	}

	private void until(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			act("tick");
			Thread.sleep(25);
		}
	}

	private Path start(String folder) throws Exception {
		game = new Launcher(root.resolve(folder));
		String out = game.take();
		assertFalse(out.contains("error:"), out);
		return root.resolve(folder);
	}

	private String act(String line) {
		String out = game.act(line);
		assertFalse(out.contains("error:"), out);
		return out;
	}
}
