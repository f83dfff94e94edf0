// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus; each mapping registered joins the options' list. */
public class RegisterKeyMappingsEvent extends Event {
	private final Options options;

	public RegisterKeyMappingsEvent(Options options) {
		this.options = options;
	}

	public void register(KeyMapping key) {
		options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
		options.keyMappings[options.keyMappings.length - 1] = key;
	}
}
