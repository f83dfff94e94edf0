package dev.braberix.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.TestGame;
import dev.braberix.client.files.ClientFiles;
import dev.braberix.client.files.FileUpload;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SFileChunk;
import dev.braberix.net.S2CFileChunk;
import dev.braberix.server.FileStore;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A PC file goes up to the server in SHA-256-checked chunks, is kept once within the quota, and comes back whole. */
class FileTransferTest {
	private TestGame game;

	@Test
	void aFileUploadedComesBackWholeAndADamagedChunkIsRefusedEitherWay(@TempDir Path run) throws Exception {
		game = new TestGame(run, TestGame.FAST_EDITS);
		byte[] data = bytes(100_000, 1);
		FileUpload up = upload(run.resolve("clip.mp4"), data);
		assertEquals(FileUpload.Phase.DONE, up.phase());
		FileRef ref = up.ref();
		FileStore store = FileStore.get(ServerLifecycleHooks.getCurrentServer());
		assertTrue(store.has(ref) && store.usedBytes() == data.length && store.entry(ref).name().equals("clip.mp4"));
		// Once the sender's own file is gone, the client downloads the server's copy, as a player's media does.
		Files.delete(run.resolve("clip.mp4"));
		ClientFiles.State copy = ClientFiles.ensure(ref);
		game.until(() -> copy.phase() != ClientFiles.Phase.DOWNLOADING);
		assertEquals(ClientFiles.Phase.READY, copy.phase());
		assertArrayEquals(data, Files.readAllBytes(copy.path()));

		// A chunk damaged on the way down: the download fails and keeps nothing.
		byte[] other = bytes(70_000, 2);
		FileRef second = upload(run.resolve("song.mp3"), other).ref();
		Files.delete(run.resolve("song.mp3"));
		damageOne(S2CFileChunk.class);
		ClientFiles.State bad = ClientFiles.ensure(second);
		game.until(() -> bad.phase() != ClientFiles.Phase.DOWNLOADING);
		assertEquals(ClientFiles.Phase.FAILED, bad.phase());
		try (var left = Files.list(bad.path().getParent())) {
			assertEquals(1, left.count(), "only the first copy is kept");
		}
		// A chunk damaged on the way up: the server refuses the file.
		damageOne(C2SFileChunk.class);
		FileUpload broken = upload(run.resolve("other.mp4"), bytes(50_000, 3));
		assertEquals(FileUpload.Phase.FAILED, broken.phase());
		assertEquals("The file arrived damaged", broken.errorText());
		assertFalse(store.has(broken.ref()));
		assertEquals(2, store.count());
		// An index cut short on disk: the next start still finds the files stored beside it.
		Path index = FileStore.peek(ServerLifecycleHooks.getCurrentServer(), ref).resolveSibling("indice.json");
		game.act("quit");
		Files.writeString(index, "{\"");
		game = new TestGame(run);
		store = FileStore.get(ServerLifecycleHooks.getCurrentServer());
		assertTrue(store.has(ref) && store.has(second) && store.usedBytes() == data.length + other.length);
		game.act("quit");
	}

	@Test
	void theSameContentIsKeptOnceAndTheQuotaRefusesWhatDoesNotFit(@TempDir Path run) throws Exception {
		game = new TestGame(run, TestGame.FAST_EDITS);
		byte[] data = bytes(40_000, 4);
		upload(run.resolve("a.png"), data);
		FileUpload again = FileUpload.start(Files.write(run.resolve("b.png"), data));
		game.until(() -> !again.phase().active());
		assertTrue(again.phase() == FileUpload.Phase.DONE && again.already(), "the server had it: nothing sent");
		FileStore store = FileStore.get(ServerLifecycleHooks.getCurrentServer());
		assertTrue(store.count() == 1 && store.usedBytes() == data.length);
		// 16 MB in all: a file of 16 MB more does not fit.
		CBConfig.FILES_TOTAL_MB.set(16);
		try (RandomAccessFile big = new RandomAccessFile(run.resolve("big.mp4").toFile(), "rw")) {
			big.setLength(16 << 20);
		}
		try {
			FileUpload full = FileUpload.start(run.resolve("big.mp4"));
			game.until(() -> !full.phase().active());
			assertEquals("Server file space is full (16 MB)", full.errorText());
			// Offers past the edit rate (three a second), one after another as the pendrive's queue sends them, all go on.
			CBConfig.EDIT_PER_SECOND.set(3);
			for (int i = 0; i < 6; i++) assertEquals(FileUpload.Phase.DONE, upload(run.resolve(i + ".png"), data).phase());
		} finally {
			CBConfig.FILES_TOTAL_MB.set(20480);
			CBConfig.EDIT_PER_SECOND.set(20);
		}
		assertEquals(1, store.count());
		game.act("quit");
	}

	private FileUpload upload(Path file, byte[] data) throws Exception {
		FileUpload up = FileUpload.start(Files.write(file, data));
		game.until(() -> !up.phase().active());
		return up;
	}

	/** The next packet of that message type has its last byte (its data's) changed on the way. */
	private static void damageOne(Class<?> type) {
		SimpleChannel.Transport real = SimpleChannel.transport;
		AtomicBoolean done = new AtomicBoolean();
		SimpleChannel.transport = new SimpleChannel.Transport() {
			@Override
			public void toClient(ServerPlayer to, SimpleChannel channel, FriendlyByteBuf packet) {
				real.toClient(to, channel, damage(channel, packet));
			}

			@Override
			public void toServer(SimpleChannel channel, FriendlyByteBuf packet) {
				real.toServer(channel, damage(channel, packet));
			}

			private FriendlyByteBuf damage(SimpleChannel channel, FriendlyByteBuf packet) {
				byte[] b = new byte[packet.readableBytes()];
				packet.readBytes(b);
				if (channel.typeOf(new FriendlyByteBuf().writeBytes(b).m_130242_()) == type && !done.getAndSet(true)) b[b.length - 1] ^= 1;
				return new FriendlyByteBuf().writeBytes(b);
			}
		};
	}

	private static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}
}
