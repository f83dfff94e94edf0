// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: holds only what BrabeRix calls; not the real class.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The integrated server: the overworld, the player list, a task queue run on the server thread at
 * the start of each tick, and the world folder (saved data goes to world/data).
 */
public class MinecraftServer implements Executor {
	private final Path worldFolder;
	private final ServerLevel overworld;
	private final PlayerList playerList = new PlayerList();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public MinecraftServer(Path worldFolder) {
		this.worldFolder = worldFolder;
		this.overworld = new ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data"));
	}

	public ServerLevel m_129783_() {
		return overworld;
	}

	public PlayerList m_6846_() {
		return playerList;
	}

	public int m_7416_() {
		return playerList.m_11314_().size();
	}

	public Path m_129843_(LevelResource resource) {
		return worldFolder.resolve(resource.getId()).normalize();
	}

	/** Runs the task on the server thread at the start of the next tick. */
	@Override
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Host: one server tick: the queued tasks, then the level's tick. */
	public void tick() {
		for (Runnable r; (r = tasks.poll()) != null; ) r.run();
		overworld.tick();
	}

	/** Host: writes the dirty saved data. */
	public void saveAll() {
		overworld.m_8895_().save();
	}
}
