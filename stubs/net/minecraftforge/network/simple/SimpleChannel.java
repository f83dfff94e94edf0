// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Messages by id: each is written to bytes as it is sent and read back from them on the receiving side. */
public class SimpleChannel {
	/** Host hook: carries packets between the sides; the receiving side passes each to {@link #receive}. */
	public interface Transport {
		void toClient(ServerPlayer player, SimpleChannel channel, FriendlyByteBuf packet);

		void toServer(SimpleChannel channel, FriendlyByteBuf packet);
	}

	/** Set by the host once a client is connected; while null, sent packets go nowhere. */
	@Nullable public static volatile Transport transport;

	private final ResourceLocation name;
	private final Supplier<String> version;
	private final Predicate<String> clientAccepts, serverAccepts;
	private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
	private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();

	public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
		this.name = name;
		this.version = version;
		this.clientAccepts = clientAccepts;
		this.serverAccepts = serverAccepts;
	}

	public String version() { return version.get(); }

	/** Does this side's client accept a server of that version? */
	public boolean clientAccepts(String serverVersion) { return clientAccepts.test(serverVersion); }

	public boolean serverAccepts(String clientVersion) { return serverAccepts.test(clientVersion); }

	public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
		return new MessageBuilder<>(this, type, id, direction);
	}

	public void send(PacketDistributor.PacketTarget target, Object message) {
		for (ServerPlayer player : target.players()) {
			FriendlyByteBuf packet = encode(message);
			Transport t = transport;
			if (t != null) t.toClient(player, this, packet);
		}
	}

	public void sendToServer(Object message) {
		FriendlyByteBuf packet = encode(message);
		Transport t = transport;
		if (t != null) t.toServer(this, packet);
	}

	/**
	 * Host hook: a packet arriving on the side the direction points to, with its sender on the server side. Decodes it
	 * and runs its handler, main-thread handlers through mainLoop. False when the packet is dropped (unknown, or sent
	 * the wrong way) or its handler did not mark it handled.
	 */
	public boolean receive(FriendlyByteBuf packet, NetworkDirection direction, @Nullable ServerPlayer sender, Executor mainLoop) {
		Message<?> m = byId.get(packet.m_130242_());
		return m != null && m.direction == direction && m.handle(packet, new NetworkEvent.Context(sender, mainLoop));
	}

	/** Host hook: the message type registered under the id (a packet's first varint), for the launcher's log; null when none. */
	@Nullable
	public Class<?> typeOf(int id) {
		Message<?> m = byId.get(id);
		return m == null ? null : m.type;
	}

	private FriendlyByteBuf encode(Object message) {
		Message<?> m = byClass.get(message.getClass());
		if (m == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
		FriendlyByteBuf packet = new FriendlyByteBuf().m_130130_(m.id);
		m.write(message, packet);
		return packet;
	}

	private record Message<M>(Class<M> type, int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
			Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer, boolean mainThread) {
		void write(Object message, FriendlyByteBuf packet) { encoder.accept(type.cast(message), packet); }

		boolean handle(FriendlyByteBuf packet, NetworkEvent.Context ctx) {
			M message = decoder.apply(packet);
			if (mainThread) {
				ctx.enqueueWork(() -> consumer.accept(message, () -> ctx));
				ctx.setPacketHandled(true);
			} else {
				consumer.accept(message, () -> ctx);
			}
			return ctx.getPacketHandled();
		}
	}

	public static class MessageBuilder<M> {
		private final SimpleChannel channel;
		private final Class<M> type;
		private final int id;
		private final NetworkDirection direction;
		private BiConsumer<M, FriendlyByteBuf> encoder;
		private Function<FriendlyByteBuf, M> decoder;
		private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
		private boolean mainThread;

		MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
			this.channel = channel;
			this.type = type;
			this.id = id;
			this.direction = direction;
		}

		public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
			this.encoder = encoder;
			return this;
		}

		public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
			this.decoder = decoder;
			return this;
		}

		/** The handler runs on the receiving side's main loop, and the packet counts as handled. */
		public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
			consumer = handler;
			mainThread = true;
			return this;
		}

		/** The handler runs as the packet arrives and marks it handled itself. */
		public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
			consumer = handler;
			mainThread = false;
			return this;
		}

		public void add() {
			Message<M> m = new Message<>(type, id, direction, encoder, decoder, consumer, mainThread);
			if (channel.byId.putIfAbsent(id, m) != null || channel.byClass.putIfAbsent(type, m) != null)
				throw new IllegalStateException("Message id " + id + " or " + type.getName() + " already registered on " + channel.name);
		}
	}
}
