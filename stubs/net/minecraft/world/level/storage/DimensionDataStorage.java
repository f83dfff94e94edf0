// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's SavedData, each in <folder>/<name>.dat as compressed NBT ({data: ...}). */
public class DimensionDataStorage {
	private final Path folder;
	private final Map<String, SavedData> cache = new LinkedHashMap<>();

	public DimensionDataStorage(Path folder) {
		this.folder = folder;
	}

	private File file(String name) {
		return folder.resolve(name + ".dat").toFile();
	}

	/** The data under name: already loaded, read from its file, or made new. */
	@SuppressWarnings("unchecked")
	public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
		SavedData d = cache.get(name);
		if (d == null) {
			File f = file(name);
			try {
				d = f.exists() ? load.apply(NbtIo.readCompressed(f).m_128469_("data")) : create.get();
			} catch (IOException e) {
				throw new UncheckedIOException("Could not read " + f, e);
			}
			cache.put(name, d);
		}
		return (T) d;
	}

	/** Writes every dirty data to its file. */
	public void save() {
		cache.forEach((name, d) -> {
			if (!d.isDirty()) return;
			CompoundTag root = new CompoundTag();
			root.m_128365_("data", d.m_7176_(new CompoundTag()));
			try {
				Files.createDirectories(folder);
				NbtIo.writeCompressed(root, file(name));
			} catch (IOException e) {
				throw new UncheckedIOException("Could not save " + name, e);
			}
			d.setDirty(false);
		});
	}
}
