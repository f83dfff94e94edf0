// Stand-in for Forge's net.minecraftforge.fml.ModList: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
	private static final ModList INSTANCE = new ModList();
	/** Host hook: ids of the loaded mods (the host adds each mod it loads). */
	public final Set<String> loaded = ConcurrentHashMap.newKeySet();

	private ModList() {
		loaded.add("minecraft");
		loaded.add("forge");
	}

	public static ModList get() { return INSTANCE; }

	public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
