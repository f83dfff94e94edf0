package dev.braberix.client.vlc;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.win32.StdCallLibrary;

import dev.braberix.BrabeRix;
import dev.braberix.client.FileUtil;
import dev.braberix.config.CBConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

/** Locates and loads libVLC, extracting the bundled natives when needed. */
final class VlcNatives {

    private static final String BUNDLE_DIR = "/natives/windows-x64/";

    private VlcNatives() {}

    /** A loaded libVLC, where it came from, and where its plugins live. */
    record Loaded(LibVlc lib, String source, @Nullable Path pluginDir, boolean fresh) {}

    /**
     * No usable libVLC was found.
     * {@code reason} classifies the cause (platform, extraction failure or antivirus).
     */
    static final class Missing extends IllegalStateException {
        final String reason;

        Missing(final String reason, final String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * Makes JNA pass Java Strings to libVLC as UTF-8 char*.
     */
    private static final Map<String, Object> UTF8 = Map.of("string-encoding", "UTF-8");

    /** Loads by priority: libVLC already in the process > config path > bundled > system install > default search. */
    static Loaded load(final Path gameDir) {
        final List<String> errors = new ArrayList<>();
        final List<Candidate> candidates = new ArrayList<>();
        // default reason is the platform; extraction errors override it
        String reason = Platform.isWindows() ? "windows" : Platform.isMac() ? "mac" : "linux";

        // another mod may have loaded libVLC first; if so, use that one
        final Path already = loadedLibVlc();
        if (already != null) {
            // True when the loaded DLL lies under gameDir/braberix, for example because this
            // method loaded it earlier.
            final boolean ours = already.toAbsolutePath().startsWith(gameDir.resolve("braberix").toAbsolutePath());
            if (!ours) {
                BrabeRix.LOG.info("[BrabeRix] Já existe uma libVLC carregada por outro mod ({}); usando ela", already);
            }
            candidates.add(new Candidate(already.getParent(), ours ? "embutido" : "de outro mod: " + already.getParent(), false));
        }

        final String custom = CBConfig.safe(CBConfig.VLC_PATH, "");
        if (!custom.isBlank()) {
            candidates.add(new Candidate(Path.of(custom.strip()), "config", false));
        }

        // Once some libVLC is already in the process, only that library and the config path are
        // tried, so no second copy gets loaded.
        if (Platform.isWindows() && already == null) {
            // the bundled natives exist only for x86-64
            if ("x86-64".equals(Platform.ARCH)) {
                try {
                    final Candidate bundled = extractBundled(gameDir);
                    if (bundled != null) {
                        candidates.add(bundled);
                    }
                }
                catch (final Missing m) {
                    errors.add(m.getMessage());
                    // With several failures, the reason from the last one is kept.
                    reason = m.reason;
                }
                catch (final IOException e) {
                    errors.add("extrair natives: " + e);
                    reason = "extract";
                }
            }

            final String pf = System.getenv("ProgramFiles");
            // Falls back to C:/Program Files when the variable is unset or blank.
            candidates.add(new Candidate(Path.of(pf != null && !pf.isBlank() ? pf : "C:/Program Files",
                    "VideoLAN", "VLC"), "sistema", false));
        }
        else if (Platform.isMac()) {
            candidates.add(new Candidate(Path.of("/Applications/VLC.app/Contents/MacOS/lib"), "sistema", false));
        }

        // The first candidate that loads wins. Candidates returning null, meaning no directory or
        // no DLL, are skipped without an error entry. Exceptions are recorded and the next
        // candidate is tried.
        for (final Candidate c : candidates) {
            try {
                final Loaded l = loadFrom(c);
                if (l == null) {
                    continue;
                }
                if (!errors.isEmpty()) {
                    // report earlier failures even though a later candidate worked
                    BrabeRix.LOG.warn("[BrabeRix] VLC carregado de '{}' depois de falhas: {}", c.source, String.join(" | ", errors));
                }
                return l;
            }
            catch (final Throwable t) {
                errors.add(c.source + " (" + c.dir + "): " + t);
            }
        }

        // last chance: the default library search path
        try {
            // JNA maps "libvlc" to libvlc.dll on Windows and "vlc" to libvlc.so or libvlc.dylib
            // elsewhere. pluginDir is left null.
            return new Loaded(Native.load(Platform.isWindows() ? "libvlc" : "vlc", LibVlc.class, UTF8),
                    "sistema (busca padrão)", null, false);
        }
        catch (final Throwable t) {
            errors.add("busca padrão: " + t);
        }

        // the message lists every attempt and why it failed
        throw new Missing(reason, "VLC não encontrado. Tentativas: " + String.join(" | ", errors));
    }

    /** A place where libVLC might exist. */
    private record Candidate(Path dir, String source, boolean fresh) {}

    /** The minimum of kernel32 needed to find out if a DLL is already loaded in the process. */
    private interface Kernel32Min extends StdCallLibrary {
        Pointer GetModuleHandleW(WString moduleName);

        int GetModuleFileNameW(Pointer module, char[] buffer, int size);
    }

    /** libc, used to set environment variables. */
    private interface CLib extends Library {
        int setenv(String name, String value, int overwrite);
    }

    /** Path of the libVLC already loaded in the process (Windows), or {@code null} if none is loaded. */
    @Nullable
    private static Path loadedLibVlc() {
        if (!Platform.isWindows()) {
            return null;
        }
        try {
            final Kernel32Min k = Native.load("kernel32", Kernel32Min.class);
            final Pointer h = k.GetModuleHandleW(new WString("libvlc.dll"));
            if (h == null) {
                return null;
            }
            final char[] buf = new char[1024];
            // n is the number of chars copied. 0 means the call failed.
            final int n = k.GetModuleFileNameW(h, buf, buf.length);
            return n > 0 ? Path.of(new String(buf, 0, n)) : null;
        }
        catch (final Throwable t) {
            BrabeRix.LOG.warn("[BrabeRix] Não deu para ver se já há uma libVLC carregada: {}", t.toString());
            return null;
        }
    }

    /** Loads libVLC from a candidate directory, or {@code null} if there is no libVLC there. */
    @Nullable
    private static Loaded loadFrom(final Candidate c) {
        final Path dir = c.dir;
        if (!Files.isDirectory(dir)) {
            return null;
        }

        if (Platform.isWindows()) {
            final Path lib = dir.toAbsolutePath().resolve("libvlc.dll");
            if (!Files.isRegularFile(lib)) {
                return null;
            }
            // load the core explicitly from the same directory before libvlc.dll
            NativeLibrary.getInstance(dir.toAbsolutePath().resolve("libvlccore.dll").toString());
            return new Loaded(Native.load(lib.toString(), LibVlc.class, UTF8), c.source, dir.resolve("plugins"), c.fresh);
        }

        if (Platform.isMac()) {
            // The plugins folder is a sibling of the lib folder, e.g.
            // /Applications/VLC.app/Contents/MacOS/plugins.
            final Path plugins = dir.getParent().resolve("plugins");
            // Goes through native setenv because Java cannot change its own environment, and it
            // runs before libvlc is loaded.
            setEnv("VLC_PLUGIN_PATH", plugins.toString());
            final String d = dir.toAbsolutePath().toString();
            // both libraries are searched in the same directory
            NativeLibrary.addSearchPath("vlccore", d);
            NativeLibrary.addSearchPath("vlc", d);
            // preload the core before libvlc
            NativeLibrary.getInstance("vlccore");
            return new Loaded(Native.load("vlc", LibVlc.class, UTF8), c.source, plugins, false);
        }

        NativeLibrary.addSearchPath("vlc", dir.toAbsolutePath().toString());
        // On Linux only the directory is added to the search path. No plugin directory is
        // reported, and fresh is always false.
        return new Loaded(Native.load("vlc", LibVlc.class, UTF8), c.source, null, false);
    }

    /** Extracts the bundled libVLC to {@code gameDir/braberix/vlc/<version>/}. Returns
     * {@code null} if the natives are not packaged. If antivirus removed plugins, uses what survived;
     * if it removed {@code libvlc(core)} itself, throws a {@link Missing} with
     * {@code reason = "antivirus"}. On success, writes {@code .ok} with the surviving files for the cache. */
    @Nullable
    private static Candidate extractBundled(final Path gameDir) throws IOException {
        final String version;
        try (final InputStream v = VlcNatives.class.getResourceAsStream(BUNDLE_DIR + "vlc.version")) {
            if (v == null) {
                return null;
            }
            // The stripped version text becomes the folder name under braberix/vlc.
            version = new String(v.readAllBytes(), StandardCharsets.UTF_8).strip();
        }

        // Normalized so that the startsWith checks on entry paths compare like with like.
        final Path target = gameDir.resolve("braberix").resolve("vlc").resolve(version).toAbsolutePath().normalize();
        final Path ok = target.resolve(".ok");
        // without plugins.dat the plugin cache still has to be built
        final boolean noCache = !Files.isRegularFile(target.resolve("plugins").resolve("plugins.dat"));
        // the cache is valid only if every file listed in the manifest is still there
        final List<String> listed = FileUtil.readManifest(ok);
        // The manifest's first line is always the version, so a size above 1 means at least one
        // file was recorded. A missing or version-only manifest, or any listed file now absent,
        // falls through to re-extraction.
        if (listed.size() > 1 && FileUtil.missing(target, listed).isEmpty()) {
            return new Candidate(target, "embutido", noCache);
        }

        // remove a leftover temporary folder
        deleteQuietly(target.resolveSibling(version + ".tmp"));

        Files.createDirectories(target);
        final List<String> list = new ArrayList<>();
        list.add(version);
        int written = 0;
        // If the zip is absent, the version folder stays created but empty, and null is returned.
        try (final InputStream in = VlcNatives.class.getResourceAsStream(BUNDLE_DIR + "vlc.zip")) {
            if (in == null) {
                return null;
            }
            try (final ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    final Path out = target.resolve(e.getName()).normalize();
                    // Entries that resolve outside the target after normalizing, for example
                    // "../x", abort the whole extraction with an IOException.
                    if (!out.startsWith(target)) {
                        throw new IOException("entrada inválida no zip: " + e.getName());
                    }
                    if (e.isDirectory()) {
                        Files.createDirectories(out);
                        continue;
                    }
                    // Reads only the current entry, not the rest of the zip.
                    final byte[] data = zip.readAllBytes();
                    // tamanho gravado do zip (não o tamanho em disco): antivírus que
                    // zera arquivo faz o disco não bater depois
                    list.add(FileUtil.manifestLine(target, out, data.length));
                    // already exists with the same size: no need to write it again
                    if (FileUtil.sizeOrMinus(out) == data.length) {
                        continue;
                    }
                    // log only on the first file actually written
                    if (written++ == 0) {
                        BrabeRix.LOG.info("[BrabeRix] Extraindo VLC {} para {}", version, target);
                    }
                    Files.createDirectories(out.getParent());
                    FileUtil.writeWithRetry(out, data);
                }
            }
        }

        if (written > 0) {
            // give the antivirus time to scan before checking what survived
            FileUtil.sleepQuietly(1000);
            final List<String> gone = FileUtil.missing(target, list);
            // without libvlc(core) nothing can work: abort with the hint right away
            if (gone.contains("libvlc.dll") || gone.contains("libvlccore.dll")) {
                throw new Missing("antivirus", "o antivírus apagou a libVLC logo depois de gravada ("
                        + String.join(", ", gone) + "); libere a pasta " + target);
            }
            // only some plugins were removed: the rest works
            if (!gone.isEmpty()) {
                BrabeRix.LOG.warn("[BrabeRix] O antivírus apagou {} plugin(s) do VLC (ex.: {}); o resto funciona. Para voltar, libere a pasta {}", gone.size(), gone.get(0), target);
                // Each manifest line holds the file name after its first space, and that part is
                // compared with the names returned as missing.
                list.removeIf(l -> gone.contains(l.substring(l.indexOf(' ') + 1)));
            }
        }

        // The manifest is written after pruning the deleted plugins. Otherwise the cache check
        // would find them missing on every launch and extract everything again.
        FileUtil.writeWithRetry(ok, String.join("\n", list).getBytes(StandardCharsets.UTF_8));
        // fresh when files were written or the plugin cache is missing
        return new Candidate(target, "embutido", written > 0 || noCache);
    }

    private static void deleteQuietly(final Path p) {
        try {
            deleteRecursive(p);
        }
        catch (final IOException ignored) {
            // best effort: leftover files do not prevent extraction
        }
    }

    private static void deleteRecursive(final Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (final Stream<Path> walk = Files.walk(p)) {
            // Deepest paths come first, so files and subfolders are deleted before their parent.
            // deleteIfExists fails on a directory that is not empty.
            for (final Path x : walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.deleteIfExists(x);
            }
        }
    }

    /** Sets an environment variable visible to native code, via {@code setenv}. */
    private static void setEnv(final String name, final String value) {
        try {
            // An overwrite of 1 replaces any value already set.
            Native.load("c", CLib.class).setenv(name, value, 1);
        }
        catch (final Throwable t) {
            BrabeRix.LOG.warn("[BrabeRix] Não deu para definir {}: {}", name, t.toString());
        }
    }

    /** Readable text for an error; falls back to the class name when the message is null. */
    static String readable(final Throwable t) {
        final String m = t.getMessage();
        return m == null ? t.getClass().getSimpleName() : m;
    }
}
