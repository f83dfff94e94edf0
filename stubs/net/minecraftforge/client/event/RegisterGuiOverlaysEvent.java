// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Posted on the mod bus. The HUD layers in drawing order, the game's first; a layer registered
 * below or above another goes just before or after it, one registered above all goes last. Ids
 * take the namespace of the mod being loaded.
 */
public class RegisterGuiOverlaysEvent extends Event {
	public final List<NamedGuiOverlay> overlays = new ArrayList<>();

	public RegisterGuiOverlaysEvent() {
		for (VanillaGuiOverlay o : VanillaGuiOverlay.values()) overlays.add(o.type());
	}

	private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
		return new NamedGuiOverlay(new ResourceLocation(ModLoadingContext.get().activeModId, id), overlay);
	}

	private int indexOf(ResourceLocation other) {
		for (int i = 0; i < overlays.size(); i++) if (overlays.get(i).id().equals(other)) return i;
		throw new IllegalArgumentException("No overlay " + other);
	}

	public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
		overlays.add(indexOf(other), named(id, overlay));
	}

	public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
		overlays.add(indexOf(other) + 1, named(id, overlay));
	}

	public void registerAboveAll(String id, IGuiOverlay overlay) {
		overlays.add(named(id, overlay));
	}
}
