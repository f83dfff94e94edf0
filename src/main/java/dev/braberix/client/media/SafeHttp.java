package dev.braberix.client.media;

import dev.braberix.client.ClientPolicy;
import dev.braberix.files.FileRef;
import dev.braberix.security.UrlPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP that does not betray the whitelist: every hop of every redirect is
 * re-checked against it, and reads are capped by the caller's limit.
 */
public final class SafeHttp {

    private SafeHttp() {
    }

    /** Identifica o mod pra quem olha o tráfego. */
    public static final String USER_AGENT = "BrabeRix/1.0 (Minecraft)";

    // Small daemon pool for downloads.
    private static final AtomicInteger THREADS = new AtomicInteger();
    /**
     * Daemon threads, so pending downloads never keep the JVM alive on exit.
     */
    public static final ExecutorService IO = Executors.newFixedThreadPool(3,
            r -> {
                Thread t = new Thread(r, "BrabeRix-IO-" + THREADS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER) // we follow by hand, re-checking each hop
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    public record Opened(HttpResponse<InputStream> response, String finalUrl) {
        public String contentType() {
            // Lowercased so callers can compare with plain strings. A missing header gives "".
            return response.headers().firstValue("content-type").orElse("").toLowerCase(Locale.ROOT);
        }
    }

    /** Opens a URL safely, following at most a few redirects by hand. Every
     *  redirect target must be on the whitelist; if the first URL is on an art
     *  host, later hops may also go to art hosts. */
    public static Opened open(String url) throws IOException {
        // Server file references are refused before any request is made.
        if (FileRef.is(url)) throw new IOException("arquivo do servidor não vem por HTTP");
        String current = url;
        boolean art = false;
        // Six requests in all: the first URL plus at most five redirects.
        for (int hop = 0; hop < 6; hop++) {
            UrlPolicy.Check c = UrlPolicy.checkSyntax(current);
            if (c.status() != UrlPolicy.Status.OK)
                throw new IOException("link recusado (" + c.status() + ")");
            // Art status comes from the first URL only. A redirect cannot grant it.
            if (hop == 0) art = ClientPolicy.isArtHost(c.host());
            // Here the first URL gets only the syntax check. Host rules apply from the first
            // redirect on.
            if (hop > 0 && !ClientPolicy.hostAllowed(c.host())
                    && !(art && ClientPolicy.isArtHost(c.host())))
                throw new IOException("redirecionou para um site fora da whitelist: " + c.host());

            HttpRequest req = HttpRequest.newBuilder(URI.create(c.url()))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "image/*,video/*,audio/*;q=0.9,*/*;q=0.5")
                    .GET().build();
            HttpResponse<InputStream> res;
            try {
                res = CLIENT.send(req, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
                throw new IOException("interrompido");
            }
            int code = res.statusCode();
            if (code >= 300 && code < 400) {
                String loc = res.headers().firstValue("location").orElse(null);
                // Closes the unread body of every refused or redirect response so its connection
                // is released.
                res.body().close();
                if (loc == null) throw new IOException("redirecionamento sem destino");
                // Resolved against the hop just requested, so relative Location values work.
                current = URI.create(c.url()).resolve(loc).toString();
                continue;
            }
            if (code >= 400) {
                res.body().close();
                throw new IOException("HTTP " + code);
            }
            // finalUrl is the last URL requested, after any redirects.
            return new Opened(res, current);
        }
        throw new IOException("redirecionamentos demais");
    }

    /** Reads a stream with a limit — never buffers without bound. */
    public static byte[] readAll(InputStream in, int maxBytes) throws IOException {
        // Always closes the stream, including when the limit is exceeded.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[65536];
            int n, total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Exactly maxBytes is accepted, and one byte more throws. The message rounds down,
                // so limits under 1 MB show 0.
                if (total > maxBytes)
                    throw new IOException("arquivo grande demais (máx. " + (maxBytes >> 20) + " MB)");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
