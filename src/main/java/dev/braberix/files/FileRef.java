package dev.braberix.files;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Um arquivo vindo do PC de um jogador, pelo SHA-256 do conteúdo e a extensão:
 * {@code braberix://arquivo/<hash>.<ext>}. O servidor o guarda como {@code <hash>.<ext>}.
 */
public final class FileRef {
    public enum Kind { VIDEO, AUDIO, IMAGE }

    private static final String PREFIXO = "braberix://";
    private static final String BASE = PREFIXO + "arquivo/";
    /** Formatos aceitos (extensão em minúsculas → tipo). */
    private static final Map<String, Kind> TIPOS = Map.ofEntries(
            Map.entry("mp4", Kind.VIDEO), Map.entry("webm", Kind.VIDEO), Map.entry("mkv", Kind.VIDEO),
            Map.entry("mov", Kind.VIDEO), Map.entry("m4v", Kind.VIDEO), Map.entry("avi", Kind.VIDEO),
            Map.entry("flv", Kind.VIDEO),
            Map.entry("mp3", Kind.AUDIO), Map.entry("ogg", Kind.AUDIO), Map.entry("oga", Kind.AUDIO),
            Map.entry("opus", Kind.AUDIO), Map.entry("wav", Kind.AUDIO), Map.entry("flac", Kind.AUDIO),
            Map.entry("aac", Kind.AUDIO), Map.entry("m4a", Kind.AUDIO),
            Map.entry("png", Kind.IMAGE), Map.entry("jpg", Kind.IMAGE), Map.entry("jpeg", Kind.IMAGE),
            Map.entry("gif", Kind.IMAGE), Map.entry("bmp", Kind.IMAGE));

    private final byte[] hash;
    private final String hex;
    private final String ext;
    private final Kind kind;

    private FileRef(byte[] hash, String ext) {
        this.hash = hash.clone();
        this.hex = HexFormat.of().formatHex(hash);
        this.ext = ext;
        this.kind = kindOf(ext);
    }

    public static FileRef of(byte[] sha256, String ext) { return new FileRef(sha256, ext); }

    /** Tem cara de referência a arquivo (só o prefixo; {@link #parse} ainda pode recusar). */
    public static boolean is(String s) { return s.startsWith(PREFIXO); }

    /** A referência da URL, ou nulo se ela não estiver na forma exata, com hash e formato válidos. */
    @Nullable
    public static FileRef parse(String s) {
        if (!s.startsWith(BASE) || s.length() < BASE.length() + 66 || s.charAt(BASE.length() + 64) != '.') return null;
        String ext = s.substring(BASE.length() + 65);
        if (kindOf(ext) == null) return null;
        try {
            FileRef ref = new FileRef(HexFormat.of().parseHex(s, BASE.length(), BASE.length() + 64), ext);
            // Só a forma canônica (hex minúsculo) vale: é o nome do arquivo no disco.
            return ref.url().equals(s) ? ref : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Tipo pela extensão; nulo = formato não aceito. */
    @Nullable
    public static Kind kindOf(String ext) { return TIPOS.get(ext); }

    /** Extensão em minúsculas do nome (ou URL); "" quando não há. */
    public static String extOf(String nameOrUrl) {
        int dot = nameOrUrl.lastIndexOf('.');
        // The dot must be in the last path segment, so "a.b/c" has no extension.
        if (dot < 0 || dot < Math.max(nameOrUrl.lastIndexOf('/'), nameOrUrl.lastIndexOf('\\'))) return "";
        return nameOrUrl.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Tamanho legível: 512 B, 30 KB, 1.5 MB, 12 GB. */
    public static String size(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        String[] unidades = { "KB", "MB", "GB", "TB" };
        double v = bytes / 1024.0;
        int i = 0;
        while (v >= 1024.0 && i < unidades.length - 1) {
            v /= 1024.0;
            i++;
        }
        return String.format(Locale.ROOT, v < 10.0 ? "%.1f %s" : "%.0f %s", v, unidades[i]);
    }

    public String url() { return BASE + fileName(); }

    /** {@code <hash>.<ext>}: o nome no disco e a chave do índice do servidor. */
    public String fileName() { return hex + "." + ext; }

    /** Os 32 bytes do SHA-256 (uma cópia). */
    public byte[] hashBytes() { return hash.clone(); }

    public String ext() { return ext; }

    public Kind kind() { return kind; }

    /** Começo do hash, para logs e telas. */
    public String shortHash() { return hex.substring(0, Math.min(8, hex.length())); }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileRef f && Arrays.equals(hash, f.hash) && ext.equals(f.ext);
    }

    @Override
    public int hashCode() { return 31 * Arrays.hashCode(hash) + ext.hashCode(); }

    @Override
    public String toString() { return url(); }
}
