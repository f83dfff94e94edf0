package dev.braberix.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Auxiliares de arquivo sem Minecraft: gravação com retentativa e manifesto de tamanhos
 * ({@code "<bytes> <caminho relativo POSIX>"} por linha).
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Grava os bytes, tentando de novo a cada 100 ms. Lança a última {@link IOException} depois de
     * 30 novas tentativas, ou se a espera for interrompida.
     */
    public static void writeWithRetry(Path out, byte[] data) throws IOException {
        // The write is tried at most 31 times: once, then 30 retries 100 ms apart, about 3 s of
        // waiting in all.
        for (int i = 0; ; i++) {
            try {
                Files.write(out, data);
                return;
            } catch (IOException e) {
                if (i >= 30) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before the last write error is rethrown.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** Tamanho do arquivo, ou {@code -1} se não é um arquivo regular (inexistente/erro) — um arquivo
     *  VAZIO válido devolve 0, então {@code -1} nunca casa com o tamanho esperado ≥ 0. */
    public static long sizeOrMinus(Path p) {
        try {
            return Files.isRegularFile(p) ? Files.size(p) : -1L;
        } catch (IOException e) {
            return -1L;
        }
    }

    /**
     * Uma linha do manifesto: {@code "<bytes> <caminho relativo POSIX>"}.
     */
    public static String manifestLine(Path root, Path file, long size) {
        // Backslashes become slashes so a manifest written on Windows matches the POSIX form read
        // back.
        return size + " " + root.relativize(file).toString().replace('\\', '/');
    }

    /** Lê as linhas do manifesto; ausente/ilegível = sem linhas. */
    public static List<String> readManifest(Path okFile) {
        try {
            return Files.readAllLines(okFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Caminhos relativos (POSIX) do manifesto cujo arquivo NÃO existe ou diverge do tamanho esperado.
     * Linhas malformadas e caminhos que escapem de {@code root} são ignorados.
     */
    public static List<String> missing(Path root, List<String> manifest) {
        List<String> out = new ArrayList<>();
        Path base = root.toAbsolutePath().normalize();
        for (String line : manifest) {
            int sp = line.indexOf(' ');
            // A line with no space, or one starting with a space, has no size field and is
            // skipped.
            if (sp <= 0) continue;
            long size;
            try {
                size = Long.parseLong(line.substring(0, sp));
            } catch (NumberFormatException e) {
                continue;
            }
            // Everything after the first space is the path, so paths may contain spaces.
            String rel = line.substring(sp + 1);
            Path p = base.resolve(rel).normalize();
            // After normalizing, a path such as "../x" falls outside base and is skipped rather
            // than checked.
            if (!p.startsWith(base)) continue;
            // A missing or irregular file gives -1, which differs from any non-negative listed
            // size, so it is reported.
            if (sizeOrMinus(p) != size) out.add(rel);
        }
        return out;
    }

    /** Dorme sem engolir a interrupção (restaura o flag e segue). */
    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
