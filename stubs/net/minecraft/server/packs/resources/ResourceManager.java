// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: holds only what BrabeRix calls; not the real class.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** The loaded resources: here the files under assets/<namespace>/ on the class path. */
public interface ResourceManager {
	ResourceManager CLASSPATH = new ResourceManager() {};

	default Optional<Resource> m_213713_(ResourceLocation id) {
		URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
		return Optional.ofNullable(url).map(Resource::new);
	}

	default BufferedReader m_215597_(ResourceLocation id) throws IOException {
		return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString())).m_215508_();
	}

	/** Every file under assets/<any namespace>/<path>/ whose id passes the filter, by id. */
	default Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
		return list("assets", path, filter);
	}

	/** Host: every file under <top>/<any namespace>/<path>/ on the class path (assets, or a data pack's data) whose id passes the filter, by id. */
	static Map<ResourceLocation, Resource> list(String top, String path, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
		try {
			for (URL root : Collections.list(ResourceManager.class.getClassLoader().getResources(top))) {
				if (root.getProtocol().equals("jar")) {
					try {
						FileSystems.newFileSystem(root.toURI(), Map.of());
					} catch (FileSystemAlreadyExistsException ignored) {
					}
				}
				Path pack = Path.of(root.toURI());
				try (Stream<Path> namespaces = Files.list(pack)) {
					for (Path ns : (Iterable<Path>) namespaces::iterator) {
						Path dir = ns.resolve(path);
						if (!Files.isDirectory(dir)) continue;
						try (Stream<Path> files = Files.walk(dir)) {
							files.filter(Files::isRegularFile).forEach(f -> {
								String rel = ns.relativize(f).toString().replace('\\', '/');
								ResourceLocation id = new ResourceLocation(ns.getFileName().toString().replace("/", ""), rel);
								if (filter.test(id)) found.putIfAbsent(id, new Resource(toUrl(f)));
							});
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return found;
	}

	private static URL toUrl(Path file) {
		try {
			return file.toUri().toURL();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
