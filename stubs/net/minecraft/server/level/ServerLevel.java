// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server's level of one dimension, with its saved data in the world's data folder. */
public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final DimensionDataStorage dataStorage;

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
		super(false, dimension);
		this.server = server;
		this.dataStorage = new DimensionDataStorage(dataFolder);
	}

	public MinecraftServer m_7654_() {
		return server;
	}

	public DimensionDataStorage m_8895_() {
		return dataStorage;
	}
}
