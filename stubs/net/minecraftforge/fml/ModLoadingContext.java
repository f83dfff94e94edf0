// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
	private static final ModLoadingContext INSTANCE = new ModLoadingContext();
	/** Host hook: the id of the mod being constructed; it names the mod's config files. */
	public String activeModId;
	/** The configs registered so far, for the host to load. */
	public final List<ModConfig> configs = new CopyOnWriteArrayList<>();

	public static ModLoadingContext get() { return INSTANCE; }

	public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
		if (activeModId == null) throw new IllegalStateException("No mod is being loaded");
		configs.add(new ModConfig(type, spec, activeModId));
	}
}
