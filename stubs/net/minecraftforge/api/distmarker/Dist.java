// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.api.distmarker;

/** The physical side this process runs as (FMLEnvironment.dist). */
public enum Dist {
	CLIENT, DEDICATED_SERVER
}
