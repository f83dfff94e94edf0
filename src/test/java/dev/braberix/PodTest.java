package dev.braberix;

import static dev.braberix.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.client.perapod.PodOS;
import dev.braberix.item.Mp3Item;
import dev.braberix.portable.Mp3State;
import dev.braberix.portable.PortableManager;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pod's pages driven from its screen, its queue edits kept by the server, and the MP3's keys. */
class PodTest {
	private static final String A = "https://example.com/a.mp3", B = "https://example.com/b.mp3", C = "https://example.com/c.mp3";

	@Test
	void thePodPlaysALinkNextOrQueuesItAtTheEndAndTheKeysReachTheServer(@TempDir Path run) throws Exception {
		TestGame game = new TestGame(run);
		game.act("give mp3", "hold 0", "tick 20");
		assertTrue(game.act("useitem").contains("screen: dev.braberix.client.perapod.PodScreen"));
		frames(game, () -> false); // the arm brings it up
		// The menu's fourth entry, Add, then its first, Link: an address typed and Enter plays it.
		game.act("key down", "key down", "key down", "key enter", "key enter", "type " + A, "key enter");
		game.until(() -> program().size() == 1 && program().clock().playing());
		// Back on the link page, another one read and its second action: to the end of the queue, the first plays on.
		game.act("key backspace", "type " + B);
		game.until(() -> PodOS.get().autotestEstado().contains("cartão"));
		game.act("key down", "key down", "key enter");
		game.until(() -> program().size() == 2);
		assertEquals(0, program().index());
		// One played now goes right after the one playing; the right arrow skips to the next.
		game.act("type " + C, "key enter");
		game.until(() -> program().size() == 3 && program().index() == 1);
		assertEquals(List.of(A, C, B), program().items().stream().map(MediaItem::url).toList());
		assertTrue(game.act("key right", "tick").contains("packet to server: C2SMp3Control"));
		assertEquals(2, program().index());
		// Put away, its keys: a tap on the wheel's key pauses, each tap of volume up adds 5, sent at most every 150 ms.
		game.act("esc");
		frames(game, () -> Minecraft.m_91087_().f_91080_ == null);
		assertTrue(game.act("key key.braberix.mp3_wheel", "tick").contains("packet to server: C2SMp3Control"));
		assertFalse(program().clock().playing());
		for (int i = 0; i < 3; i++) game.act("key key.braberix.mp3_volume_up", "tick");
		game.until(() -> Math.round(state().volume * 100) == 85);
		game.act("quit");
	}

	/** Frames as the game draws them, a second long or until done: the pod is raised and put away by the arm. */
	private static void frames(TestGame game, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 25 && !done.getAsBoolean(); i++) {
			game.act("frame");
			Thread.sleep(40);
		}
	}

	private static Mp3State state() {
		return PortableManager.get(ServerLifecycleHooks.getCurrentServer()).get(Mp3Item.id(player("Dev").m_21205_()));
	}

	private static MediaProgram program() {
		return state().program;
	}
}
