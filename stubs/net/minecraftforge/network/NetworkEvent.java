// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
	/** What a handler knows of the packet it got: its sender and the receiving side's main loop. */
	public static class Context {
		@Nullable private final ServerPlayer sender;
		private final Executor mainLoop;
		private boolean handled;

		public Context(@Nullable ServerPlayer sender, Executor mainLoop) {
			this.sender = sender;
			this.mainLoop = mainLoop;
		}

		/** The player who sent a client-to-server packet; null on the client. */
		@Nullable
		public ServerPlayer getSender() { return sender; }

		public void setPacketHandled(boolean packetHandled) { handled = packetHandled; }

		public boolean getPacketHandled() { return handled; }

		/** Runs the work on the receiving side's main loop; a failure there completes the future with it and reaches the loop. */
		public CompletableFuture<Void> enqueueWork(Runnable work) {
			CompletableFuture<Void> done = new CompletableFuture<>();
			mainLoop.execute(() -> {
				try {
					work.run();
					done.complete(null);
				} catch (RuntimeException | Error e) {
					done.completeExceptionally(e);
					throw e;
				}
			});
			return done;
		}
	}
}
