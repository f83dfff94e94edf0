package dev.braberix.client.peraos;

import dev.braberix.client.ClientPolicy;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.files.FileRef;
import dev.braberix.screen.MediaItem;
import dev.braberix.security.UrlPolicy;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Regras sem estado da mídia, compartilhadas pelas telas que mostram músicas: canal, título,
 * tempo, selo, avatar, fonte e checagem de links.
 */
public final class Midia {
    private Midia() {
    }

    /** Canal de cada URL já visto nesta sessão. Memória de sessão, com teto para não crescer
     *  sem limite. */
    private static final Map<String, String> CANAIS = new ConcurrentHashMap<>();

    /** Guarda o canal de uma URL. */
    public static void lembrarCanal(String url, String canal) {
        // At 4096 entries nothing more is stored, including new channels for URLs already present,
        // and nothing is evicted.
        if (url != null && canal != null && !canal.isBlank()
                && CANAIS.size() < 4096) {
            CANAIS.put(url, canal.strip());
        }
    }

    /** Canal conhecido da URL — vazio se a sessão não o viu. */
    public static String canal(String url) {
        return url == null ? "" : CANAIS.getOrDefault(url, "");
    }

    /**
     * Text scale 2/3, shared by selo() and avatar().
     */
    private static final float K = 4 / 6f;

    /** Tempo em {@code m:ss}, ou {@code h:mm:ss} a partir de uma hora. */
    public static String tempo(long ms) {
        // Negative times show as 0:00. For example, 65000 ms gives "1:05" and 3725000 ms gives
        // "1:02:05".
        long s = Math.max(0L, ms) / 1000L;
        long hh = s / 3600L;
        long mm = s / 60L % 60L;
        long ss = s % 60L;
        return hh > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hh, mm, ss)
                : String.format(Locale.ROOT, "%d:%02d", mm, ss);
    }

    /** Título a mostrar: o do item; para arquivo do PC, o rótulo de arquivo; senão o título
     *  conhecido pelo yt-dlp; por fim a própria URL. */
    public static String titulo(MediaItem it) {
        if (!it.title().isEmpty()) {
            return it.title();
        }
        if (FileRef.is(it.url())) {
            return Component.m_237115_("braberix.pendrive.pc_file").getString();
        }
        String k = YtDlp.knownTitle(it.url());
        return k.isEmpty() ? it.url() : k;
    }

    /** Selo semitransparente com o texto {@code s}, encostado no canto inferior direito
     *  (x1, y1). {@code s} vazio não pinta. */
    public static void selo(Tela t, String s, int x1, int y1) {
        if (s == null || s.isEmpty()) {
            return;
        }
        // The box is lw + 4 wide and 7 tall, ending 2 px left of x1 with its top 9 px above y1.
        // The text sits 2 px inside it.
        int lw = (int) Math.ceil(t.largura(s, K));
        t.arred(x1 - lw - 6, y1 - 9, lw + 4, 7, 2, 0xCC000000);
        t.texto(s, x1 - lw - 4, y1 - 8, 0xFFFFFFFF, K);
    }

    /** Avatar redondo {@code d}×{@code d} em (x,y): fundo com cor derivada do nome (mesmo nome,
     *  mesma cor) e a inicial em branco. */
    public static void avatar(Tela t, String nome, int x, int y, int d) {
        String n = nome == null || nome.isBlank() ? "?" : nome.strip();
        // The sign bit is masked so the remainder is never negative and hue stays in [0, 1).
        // String.hashCode is fixed by the language, so a name keeps its colour across sessions.
        float hue = ((n.hashCode() & 0x7FFFFFFF) % 360) / 360f;
        int cor = 0xFF000000 | Mth.m_14169_(hue, 0.55f, 0.8f);
        t.arred(x, y, d, d, d / 2, cor);
        // n is never empty here because a blank name became "?". Cutting at a code point keeps a
        // surrogate pair whole.
        String c = n.substring(0, n.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);  // primeiro ponto de código
        t.texto(c, x + (d - t.largura(c, K)) / 2f + 1 / 3f, y + (d - 5) / 2f - 1 / 3f, 0xFFFFFFFF, K);
    }

    /** Rótulo da origem do item: pelo id gravado no item ou, sem ele, detectado pela URL.
     *  Arquivos do PC têm rótulo próprio. */
    public static String fonte(MediaItem it) {
        if (FileRef.is(it.url())) {
            return Component.m_237115_("braberix.pendrive.pc_file").getString();
        }
        // A stored source id wins over detection from the URL. An unknown source gives an empty
        // label.
        var m = it.source().isEmpty()
                ? MusicSource.detect(it.url()) : MusicSource.byId(it.source());
        return m == null ? "" : m.label;
    }

    /** Linha secundária de uma música: o canal quando conhecido, senão a fonte. */
    public static String subtitulo(MediaItem it, String canal) {
        return canal != null && !canal.isBlank() ? canal : fonte(it);
    }

    // ---- links ---------------------------------------------------------------------------

    /** Se o texto tem forma de link: http(s), {@code spotify:}, {@code www.} ou um domínio cru
     *  com uma das terminações conhecidas. */
    public static boolean pareceLink(String s) {
        String t = s.strip().toLowerCase(Locale.ROOT);
        return t.startsWith("http://") || t.startsWith("https://")
                || t.startsWith("spotify:") || t.startsWith("www.")
                || t.matches("^[a-z0-9.-]+\\.(com|be|tv|net|org|io|link|page\\.link|co|me|fm)(/.*)?$");
    }

    /** Põe {@code https://} na frente de {@code www.} e de domínio cru; links com esquema ou
     *  {@code spotify:} ficam como estão. */
    public static String normalizarLink(String s) {
        String t = s.strip();
        if (t.startsWith("www.") || (!t.contains("://") && !t.startsWith("spotify:"))) {
            return "https://" + t;
        }
        return t;
    }

    /** Motivo de bloqueio da URL pela política do cliente; {@code null} = pode tocar. */
    public static String bloqueio(String url) {
        return bloqueio(url, false);
    }

    /** Mesmo gate; {@code tablet} escolhe a variante da mensagem. */
    public static String bloqueio(String url, boolean tablet) {
        if (FileRef.is(url)) {
            return null; // arquivo do PC: caminho local, não URL
        }
        UrlPolicy.Check c = ClientPolicy.check(url);
        if (!c.status().usable()) {
             // Any status that is not usable returns a message. Callers treat only null as
             // permission to play.
             return ClientPolicy.erro(c.status(), tablet ? "tablet" : "fone");
        }
        return null;
    }
}
