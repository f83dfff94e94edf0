// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
	/** A Class registers its static @SubscribeEvent methods, an object its instance ones. */
	void register(Object target);

	<T extends Event> void addListener(Consumer<T> listener);

	/** Runs every listener of the event's type or a supertype of it; true when it ended cancelled. */
	boolean post(Event event);
}
