package dev.braberix.client.files;

import dev.braberix.files.FileRef;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * O seletor de arquivos do sistema. A janela nativa trava quem a abre, então ela corre numa
 * thread própria; a escolha volta na thread do jogo, e cancelar não responde nada. Um seletor
 * por vez.
 */
public final class FilePicker {
    private FilePicker() {}

    /** Formatos oferecidos no filtro; só entram os que o {@link FileRef} aceita. */
    private static final String[] EXTS = {
            "mp4", "webm", "mkv", "mov", "m4v", "avi", "flv",
            "mp3", "ogg", "oga", "opus", "wav", "flac", "aac", "m4a",
            "png", "jpg", "jpeg", "gif", "bmp"};

    private static final AtomicBoolean OPEN = new AtomicBoolean();

    public static boolean isOpen() {
        return OPEN.get();
    }

    /** Um arquivo. {@code video}: vídeos e imagens também; senão só áudio (fita cassete, MP3). */
    public static void open(String title, String filterLabel, boolean video, Consumer<Path> then) {
        show(title, filterLabel, video, false, paths -> then.accept(paths.get(0)));
    }

    /** Vários arquivos de uma vez. */
    public static void openMany(String title, String filterLabel, boolean video, Consumer<List<Path>> then) {
        show(title, filterLabel, video, true, then);
    }

    private static void show(String title, String filterLabel, boolean video, boolean many,
                             Consumer<List<Path>> then) {
        if (!OPEN.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            List<Path> paths;
            try {
                paths = ask(title, filterLabel, video, many);
            } finally {
                OPEN.set(false);
            }
            if (!paths.isEmpty()) Minecraft.m_91087_().execute(() -> then.accept(paths));
        }, "BrabeRix-seletor");
        t.setDaemon(true);
        t.start();
    }

    private static List<Path> ask(String title, String filterLabel, boolean video, boolean many) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            List<String> pats = new ArrayList<>();
            for (String e : EXTS) {
                FileRef.Kind k = FileRef.kindOf(e);
                if (k != null && (video || k == FileRef.Kind.AUDIO)) pats.add("*." + e);
            }
            PointerBuffer filter = stack.mallocPointer(pats.size());
            for (String p : pats) filter.put(stack.UTF8(p));
            filter.flip();
            // Several files come back as one string joined by '|'; null means cancelled.
            String r = TinyFileDialogs.tinyfd_openFileDialog(title, null, filter, filterLabel, many);
            List<Path> out = new ArrayList<>();
            if (r != null) for (String s : many ? r.split("\\|") : new String[] {r}) {
                if (!s.isEmpty()) out.add(Path.of(s));
            }
            return out;
        }
    }
}
