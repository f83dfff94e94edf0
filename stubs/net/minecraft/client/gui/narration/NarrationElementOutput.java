// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui.narration;

/** Where a widget tells the narrator about itself; there is no narrator here. */
public interface NarrationElementOutput {
}
