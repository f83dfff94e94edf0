// Stand-in for Forge's net.minecraftforge.event.GameShuttingDownEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted by the host on the game bus as the game closes. */
public class GameShuttingDownEvent extends Event {
}
