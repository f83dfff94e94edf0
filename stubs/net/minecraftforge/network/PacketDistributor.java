// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who gets a server-to-client message, worked out when it is sent. */
public class PacketDistributor<T> {
	public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
	public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> players());
	/** Tracking, in this host: the other players in the entity's level. */
	public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e, false));
	public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true));

	private final Function<T, List<ServerPlayer>> recipients;

	private PacketDistributor(Function<T, List<ServerPlayer>> recipients) { this.recipients = recipients; }

	public PacketTarget with(Supplier<T> arg) { return new PacketTarget(() -> recipients.apply(arg.get())); }

	public PacketTarget noArg() { return with(() -> null); }

	private static List<ServerPlayer> players() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
	}

	private static List<ServerPlayer> tracking(Entity e, boolean self) {
		return players().stream().filter(p -> p == e ? self : p.m_9236_() == e.m_9236_()).toList();
	}

	public static class PacketTarget {
		private final Supplier<List<ServerPlayer>> players;

		PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

		/** The players this target reaches now. */
		public List<ServerPlayer> players() { return players.get(); }
	}
}
