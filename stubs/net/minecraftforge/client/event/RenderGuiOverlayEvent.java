// Stand-in for Forge's net.minecraftforge.client.event.RenderGuiOverlayEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RenderGuiOverlayEvent extends Event {
	private final NamedGuiOverlay overlay;

	protected RenderGuiOverlayEvent(NamedGuiOverlay overlay) {
		this.overlay = overlay;
	}

	public NamedGuiOverlay getOverlay() { return overlay; }

	/** Posted on the game bus before a HUD layer is drawn; cancelling skips it. */
	public static class Pre extends RenderGuiOverlayEvent {
		public Pre(NamedGuiOverlay overlay) {
			super(overlay);
		}
	}
}
