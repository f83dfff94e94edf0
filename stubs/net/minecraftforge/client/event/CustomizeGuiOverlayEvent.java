// Stand-in for Forge's net.minecraftforge.client.event.CustomizeGuiOverlayEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import net.minecraftforge.eventbus.api.Event;

public class CustomizeGuiOverlayEvent extends Event {
	/** Posted on the game bus while the debug screen (F3) is drawn; listeners add lines to its right side. */
	public static class DebugText extends CustomizeGuiOverlayEvent {
		private final ArrayList<String> right = new ArrayList<>();

		public ArrayList<String> getRight() { return right; }
	}
}
