// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientReloadListenersEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus; the host runs the listeners kept here when resources load. */
public class RegisterClientReloadListenersEvent extends Event {
	public final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

	public void registerReloadListener(ResourceManagerReloadListener listener) {
		listeners.add(listener);
	}
}
