// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.server;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
	/** Host hook: the running server, null when none runs. */
	@Nullable public static volatile MinecraftServer currentServer;

	@Nullable
	public static MinecraftServer getCurrentServer() { return currentServer; }
}
