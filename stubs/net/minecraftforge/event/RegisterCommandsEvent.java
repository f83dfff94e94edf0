// Stand-in for Forge's net.minecraftforge.event.RegisterCommandsEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

/** Posted by the host on the game bus as a server builds its commands. */
public class RegisterCommandsEvent extends Event {
	private final CommandDispatcher<CommandSourceStack> dispatcher;

	public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) { this.dispatcher = dispatcher; }

	public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
}
