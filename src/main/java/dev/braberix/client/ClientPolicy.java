package dev.braberix.client;

import dev.braberix.files.FileRef;
import dev.braberix.security.UrlPolicy;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * Cópia CLIENT-SIDE da política de domínios e de arquivos recebida do servidor.
 */
public final class ClientPolicy {

    private ClientPolicy() {
    }

    /**
     * Each field is written separately, so a reader running during update or reset can see a mix
     * of old and new values.
     */
    private static volatile boolean enabled = false;
    private static volatile List<String> entries = List.of();
    private static volatile int files = 0;
    private static volatile long maxFileBytes = 0L;

    public static void update(boolean on, List<String> list, int filesMode, long maxFile) {
        enabled = on;
        // The list is copied so later changes to the caller's list have no effect; a null list or
        // null element makes List.copyOf throw.
        entries = List.copyOf(list);
        files = filesMode;
        maxFileBytes = maxFile;
    }

    /** Enviar uma MÍDIA LOCAL está liberado? Só no modo de arquivos 2. */
    public static boolean canSendFiles() {
        return files == 2;
    }

    /** Chave i18n do motivo de um botão de envio ESTAR BLOQUEADO (vazio = liberado). */
    public static String filesBlockedKey() {
        // 2 means allowed (empty key), 1 means operators only, and every other value, including
        // the initial 0, means off.
        return switch (files) {
            case 1 -> "braberix.files.ops_only";
            case 2 -> "";
            default -> "braberix.files.off";
        };
    }

    /** Teto, em bytes, do arquivo local mandável. */
    public static long maxFileBytes() {
        return maxFileBytes;
    }

    /** Checa a URL contra a política atual. */
    public static UrlPolicy.Check check(String url) {
        return UrlPolicy.check(url, enabled, entries, false);
    }

    /** Host permitido pela política atual? (Política desligada permite tudo.) */
    public static boolean hostAllowed(String host) {
        return !enabled || UrlPolicy.hostAllowed(host, entries);
    }

    /**
     * Texto legível do MOTIVO de um status da URL. Usa a chave {@code <chave do status>.<aparelho>}
     * se ela existir na tradução; senão cai na chave genérica do status.
     */
    public static String erro(UrlPolicy.Status s, String aparelho) {
        // For status key "k" and aparelho "tv", "k.tv" is tried first and "k" is the fallback.
        String k = s.key + "." + aparelho;
        return I18n.m_118938_(I18n.m_118936_(k) ? k : s.key);
    }

    /** Hosts de miniaturas e CDNs de capa aceitos para arte, além dos domínios da política. */
    private static final List<String> ART_HOSTS = List.of(
            "ytimg.com", "ggpht.com", "googleusercontent.com",
            "scdn.co", "spotifycdn.com",
            "mzstatic.com",
            "dzcdn.net",
            "sndcdn.com",
            "jtvnw.net",
            "vimeocdn.com");

    public static boolean isArtHost(String host) {
        return host != null && UrlPolicy.hostAllowed(host, ART_HOSTS);
    }

    /** A arte PODE ser pedida? Tem de ser uma URL (não arquivo) sintaticamente válida cujo host seja
     *  um host de arte conhecido OU permitido pela política. */
    public static boolean artAllowed(String url) {
        // Local file references never count as art, even if their text would parse as a URL.
        if (url == null || url.isBlank() || FileRef.is(url)) return false;
        var c = UrlPolicy.checkSyntax(url);
        // When the policy is disabled, hostAllowed accepts any host, so every syntactically valid
        // URL passes.
        return c.status() == UrlPolicy.Status.OK && (isArtHost(c.host()) || hostAllowed(c.host()));
    }

    /** Volta ao estado inicial (nada autorizado). */
    public static void reset() {
        enabled = false;
        entries = List.of();
        files = 0;
        maxFileBytes = 0L;
    }
}
