// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

/** A registered spec and its file, <modid>-<type>.toml in the config folder. */
public class ModConfig {
	public enum Type { CLIENT, SERVER }

	private final ForgeConfigSpec spec;
	private final String fileName;

	public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
		this.spec = spec;
		this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
	}

	/** Host hook: reads the file (made when missing), fixes missing or bad values to their defaults and writes it back. */
	public void load() {
		Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
		try {
			Files.createDirectories(file.getParent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		spec.setConfig(CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build());
	}

	/** Host hook: drops the loaded values; reads throw IllegalStateException again. */
	public void unload() { spec.setConfig(null); }
}
