package dev.braberix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.net.CBNetwork;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** A game through the host launcher for the tests: its console lines (an error fails the test), the client's packets, the server's side. */
public final class TestGame {
	/** A server config raising the edits a player may send a second (three by default), for tests that send more. */
	public static final String FAST_EDITS = "[limites]\nedicoesPorSegundo = 20\n";
	private final Launcher launcher;

	public TestGame(Path run) throws Exception {
		this(run, "");
	}

	/**
	 * A game whose server config file starts with the given lines (TOML), unless none. The configs load with the first game
	 * of a process, so every game of a test class gives the same.
	 */
	public TestGame(Path run, String serverConfig) throws Exception {
		if (!serverConfig.isEmpty()) {
			Files.createDirectories(run.resolve("config"));
			Files.writeString(run.resolve("config/braberix-server.toml"), serverConfig);
		}
		launcher = new Launcher(run);
		String out = launcher.take();
		assertFalse(out.contains("error:"), out);
	}

	/** The lines one after another; what they printed. */
	public String act(String... lines) {
		StringBuilder out = new StringBuilder();
		for (String line : lines) out.append(launcher.act(line));
		assertFalse(out.toString().contains("error:"), out::toString);
		return out.toString();
	}

	/** A message from the client, sent as its screens send it, and a tick; what came of it. */
	public String send(Object message) {
		CBNetwork.sendToServer(message);
		return act("tick");
	}

	/**
	 * Ticks a little real time apart until done (transfers, playback and the HUD follow the wall clock); ten seconds at most.
	 * What its own ticks print is kept in {@link #ticked}, so a message printed once is not missed.
	 */
	public void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		ticked.setLength(0);
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			ticked.append(act("tick"));
			Thread.sleep(20);
		}
	}

	/** What the ticks of the running {@link #until} printed. */
	public final StringBuilder ticked = new StringBuilder();

	public static ServerLevel level() {
		return ServerLifecycleHooks.getCurrentServer().m_129783_();
	}

	/** The server's screen block entity at x, y, z (null when there is none). */
	public static ScreenBlockEntity screen(int x, int y, int z) {
		return level().m_7702_(new BlockPos(x, y, z)) instanceof ScreenBlockEntity be ? be : null;
	}

	public static ServerPlayer player(String name) {
		return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(name);
	}
}
