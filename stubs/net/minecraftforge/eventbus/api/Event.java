// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.eventbus.api;

/** Base of every event posted on a bus; a cancelled event reaches no later listener. */
public class Event {
	private boolean canceled;

	public boolean isCanceled() { return canceled; }

	public void setCanceled(boolean cancel) { canceled = cancel; }
}
