// Stand-in for Forge's net.minecraftforge.client.gui.overlay.NamedGuiOverlay: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
