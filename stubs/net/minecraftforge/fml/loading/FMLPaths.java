// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR, CONFIGDIR;

	/** Host hook: the run folder the game plays in; the config folder is inside it. */
	public static Path gameDir = Path.of("run").toAbsolutePath();

	public Path get() { return this == GAMEDIR ? gameDir : gameDir.resolve("config"); }
}
