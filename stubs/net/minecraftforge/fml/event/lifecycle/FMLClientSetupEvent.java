// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus on the client after the common setup. */
public class FMLClientSetupEvent extends Event {
	/** The host posts this on its main thread, so queued work runs there at once; a failure stops the loading. */
	public CompletableFuture<Void> enqueueWork(Runnable work) {
		work.run();
		return CompletableFuture.completedFuture(null);
	}
}
