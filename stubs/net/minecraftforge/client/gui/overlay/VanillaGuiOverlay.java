// Stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The game's own HUD layers; the stand-in draws nothing for them. */
public enum VanillaGuiOverlay {
	CROSSHAIR("crosshair");

	private final NamedGuiOverlay type;

	VanillaGuiOverlay(String id) {
		this.type = new NamedGuiOverlay(new ResourceLocation("minecraft", id), (gui, g, pt, w, h) -> {});
	}

	public ResourceLocation id() { return type.id(); }

	public NamedGuiOverlay type() { return type; }
}
