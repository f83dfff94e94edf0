// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
	/** Host hook: the physical side; a singleplayer game runs both logical sides in one CLIENT process. */
	public static Dist dist = Dist.CLIENT;
}
