// Stand-in for Forge's net.minecraftforge.client.event.MovementInputUpdateEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus each tick after the local player's movement keys are read; listeners may change them. */
public class MovementInputUpdateEvent extends Event {
	private final Input input;

	public MovementInputUpdateEvent(Input input) {
		this.input = input;
	}

	public Input getInput() { return input; }
}
