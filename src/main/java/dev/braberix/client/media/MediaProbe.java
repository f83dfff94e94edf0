/*
 * Decides whether a URL points to an image or to other media. classify returns the MediaUrls guess
 * at once when there is one; otherwise it shares one cached future per URL, which runs probe on
 * SafeHttp.IO. probe checks the Content-Type and the first 16 bytes of the body.
 */
package dev.braberix.client.media;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classificação de mídia SOB DEMANDA por cabeçalho HTTP (Content-Type + magic bytes),
 * cacheada.
 */
public final class MediaProbe {
    private MediaProbe() {}

    /**
     * probe never throws, so a failed probe is also cached as VIDEO until clear.
     */
    private static final Map<String, CompletableFuture<MediaUrls.Kind>> CACHE = new ConcurrentHashMap<>();

    public static CompletableFuture<MediaUrls.Kind> classify(String url) {
        MediaUrls.Kind guess = MediaUrls.guess(url);
        if (guess != null) return CompletableFuture.completedFuture(guess);
        return CACHE.computeIfAbsent(
                url, u -> CompletableFuture.supplyAsync(() -> probe(u), SafeHttp.IO));
    }

    private static MediaUrls.Kind probe(String url) {
        try {
            var opened = SafeHttp.open(url);
            String ct = opened.contentType();
            byte[] head = new byte[16];
            int n;
            try (InputStream in = opened.response().body()) {
                n = in.readNBytes(head, 0, head.length);
            }
            // WebP and SVG are refused by Content-Type here but can still match the magic-byte
            // check.
            if (ct.startsWith("image/") && !ct.contains("webp") && !ct.contains("svg")) return MediaUrls.Kind.IMAGE;
            // n >= 4 ensures the bytes that isImageMagic inspects were actually read.
            if (n >= 4 && isImageMagic(head)) return MediaUrls.Kind.IMAGE;
        } catch (Exception ignored) {
            // rede falhou: cai no default do player (mídia)
        }
        return MediaUrls.Kind.VIDEO;
    }

    private static boolean isImageMagic(byte[] h) {
        boolean png = (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G';
        boolean jpg = (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8;
        boolean gif = h[0] == 'G' && h[1] == 'I' && h[2] == 'F';
        boolean bmp = h[0] == 'B' && h[1] == 'M';
        return png || jpg || gif || bmp;
    }

    public static void clear() {
        CACHE.clear();
    }
}
