// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.sounds;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/** The sounds an event may play; none are loaded here, so it holds nothing. */
public class WeighedSoundEvents {
	public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {}
}
