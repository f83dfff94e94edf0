// Stand-in for Forge's net.minecraftforge.event.level.LevelEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
	private final LevelAccessor level;

	public LevelEvent(LevelAccessor level) { this.level = level; }

	public LevelAccessor getLevel() { return level; }

	/** Posted by the host on the game bus as a level (client or server) is unloaded. */
	public static class Unload extends LevelEvent {
		public Unload(LevelAccessor level) { super(level); }
	}
}
