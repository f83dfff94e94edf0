// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
	private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

	public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
			Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
		SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
		if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Channel " + name + " already registered");
		return channel;
	}

	/**
	 * Host hook, on connecting: true when every channel's client accepts the server's version and its server the client's.
	 * Both sides run in this process, so each side's version comes from the same channel.
	 */
	public static boolean checkVersions() {
		return CHANNELS.values().stream().allMatch(c -> c.clientAccepts(c.version()) && c.serverAccepts(c.version()));
	}
}
