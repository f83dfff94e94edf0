package dev.braberix.client.media;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;
import dev.braberix.client.files.ClientFiles;
import dev.braberix.client.render.CBRenderTypes;
import dev.braberix.files.FileRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Cache das imagens das telas, por url e lado máximo armazenado.
 *
 * O ciclo: {@link #acquire} (sobe o download e a decodificação no pool) →
 * {@link Entry#texture} devolve o id da textura quando a imagem está pronta →
 * {@link #release} solta a referência → {@link #tick} libera as entradas sem
 * referência há mais de 30 s.
 */
public final class ImageCache {
    private ImageCache() {}

    /** Lado máximo armazenado. */
    private static final int MAX_SIDE = 2048;
    private static final long KEEP_MS = 30_000;
    /** Tamanho máximo do arquivo da imagem. */
    private static final int MAX_BYTES = 24 << 20;
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<String, Entry> MAP = new HashMap<>();
    public static final String LOCAL = "local:";

    public enum Status { LOADING, READY, ERROR }

    /** Adquire (e sobe o download se faltar). Cada acquire pede um release correspondente. */
    public static Entry acquire(String url) {
        return acquire(url, MAX_SIDE);
    }

    /** Adquire pedindo um lado máximo armazenado (uma entrada própria por tamanho). */
    public static Entry acquire(String url, int maxSide) {
        // Clamped to 16..2048: 4000 gives 2048, 0 gives 16.
        int side = Math.max(16, Math.min(MAX_SIDE, maxSide));
        // Full size uses the bare url, so acquire(url) and acquire(url, 2048) share one entry. A
        // side of 512 keys as "512|" + url.
        String key = side == MAX_SIDE ? url : side + "|" + url;
        Entry e = MAP.computeIfAbsent(key, k -> new Entry(url, side));
        e.refs++;
        e.lastUse = System.currentTimeMillis();
        // Loading starts once per entry. An entry in ERROR is not retried while it stays in MAP.
        if (e.future == null) e.load();
        return e;
    }

    /** Solta uma referência (componente removido, url trocada, tela morreu). */
    public static void release(Entry e) {
        // Floored at 0, so extra releases never go negative. The 30 s countdown starts from the
        // last release.
        e.refs = Math.max(0, e.refs - 1);
        e.lastUse = System.currentTimeMillis();
    }

    /** A cada tick: entradas sem referência há mais de 30 s são liberadas e saem do cache. */
    public static void tick() {
        long now = System.currentTimeMillis();
        var it = MAP.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // An entry with refs above 0 never expires. One with refs at 0 goes only more than 30
            // s after its lastUse.
            if (e.refs <= 0 && now - e.lastUse > KEEP_MS) {
                e.free();
                it.remove();
            }
        }
    }

    public static void clear() {
        // Frees every entry whatever its refs.
        MAP.values().forEach(Entry::free);
        MAP.clear();
    }

    public static int size() {
        return MAP.size();
    }

    /** Uma imagem: nasce no pool, decodifica, e dá pixels à GPU sob demanda. */
    public static final class Entry {
        final String url;
        final int maxSide;
        int refs;
        long lastUse;
        CompletableFuture<ImageDecoder.ImageData> future;

        /** LOADING → READY (ou ERROR com a mensagem). */
        private volatile Status status = Status.LOADING;
        private volatile String error = "";

        /** Os frames decodificados (RAM). */
        private ImageDecoder.ImageData data;
        /** A textura da GPU, criada no primeiro {@link #texture()}. */
        private DynamicTexture texture;
        private ResourceLocation id;
        /** Qual frame está na GPU agora (evita regravar a cada render). */
        private int shownFrame = -1;
        /** Marcado por {@link #free()}: a entrada não publica mais os dados. */
        private boolean freed;
        /** Início do relógio da animação. */
        private final long startMs = System.currentTimeMillis();
        /** Cor média do primeiro frame. Volátil: o futuro escreve fora da main. */
        private volatile int color;

        Entry(String url, int maxSide) {
            this.url = url;
            this.maxSide = maxSide;
        }

        void load() {
            // Runs on SafeHttp.IO, off the game thread. Here it only writes color and returns the
            // data.
            future = CompletableFuture.supplyAsync(() -> {
                try {
                    FileRef file = FileRef.parse(url);
                    byte[] bytes;
                    if (file != null) {
                        // arquivo do servidor: lê a cópia local
                        Path p = ClientFiles.local(file);
                        if (p == null) {
                            throw new IOException("o arquivo ainda não chegou do servidor");
                        }
                        // The size is checked before reading, so an oversized file is never loaded
                        // into memory.
                        if (Files.size(p) > MAX_BYTES) {
                            throw new IOException("imagem grande demais (máx. " + (MAX_BYTES >> 20) + " MB)");
                        }
                        bytes = Files.readAllBytes(p);
                    } else if (url.startsWith(LOCAL)) {
                        // arquivo local: confinado à pasta do BrabeRix
                        Path base = Minecraft.m_91087_().f_91069_.toPath()
                                .resolve("braberix").toAbsolutePath().normalize();
                        // Normalising before startsWith rejects paths that climb out of the
                        // folder. "local:../x.png" resolves outside base and fails.
                        Path p = base.resolve(url.substring(LOCAL.length())).normalize();
                        if (!p.startsWith(base)) throw new IOException("fora da pasta do BrabeRix");
                        if (Files.size(p) > MAX_BYTES) {
                            throw new IOException("imagem grande demais (máx. " + (MAX_BYTES >> 20) + " MB)");
                        }
                        bytes = Files.readAllBytes(p);
                    } else {
                        var opened = SafeHttp.open(MediaUrls.rewrite(url));
                        // MAX_BYTES is passed as the read limit for downloads too.
                        bytes = SafeHttp.readAll(opened.response().body(), MAX_BYTES);
                    }
                    ImageDecoder.ImageData d = ImageDecoder.decode(bytes, maxSide);
                    color = averageColor(d);
                    return d;
                } catch (Exception ex) {
                    // a mensagem da causa vira o texto do erro
                    throw new RuntimeException(
                            ex.getMessage() == null ? ex.toString() : ex.getMessage(), ex);
                }
            }, SafeHttp.IO);
            future.whenComplete((d, ex) -> {
                if (ex != null) {
                    // A failure inside supplyAsync arrives wrapped in a CompletionException. Its
                    // cause is the RuntimeException above, whose message is the original one.
                    Throwable root = ex.getCause() != null ? ex.getCause() : ex;
                    // error is written before status; both are volatile, so a reader that sees
                    // ERROR also sees the message.
                    error = root.getMessage() == null ? root.toString() : root.getMessage();
                    status = Status.ERROR;
                    BrabeRix.LOG.debug("[BrabeRix] Imagem falhou {}: {}", url, error);
                } else {
                    // publica os dados na thread do jogo
                    Minecraft.m_91087_().execute(() -> {
                        if (freed) return;
                        data = d;
                        status = Status.READY;
                    });
                }
            });
        }

        public Status status() {
            return status;
        }

        /** Cor média da imagem; 0 até ela chegar. */
        public int color() {
            return color;
        }

        public String error() {
            return error;
        }

        public int width() {
            return data == null ? 0 : data.width();
        }

        public int height() {
            return data == null ? 0 : data.height();
        }

        /**
         * A textura a desenhar agora, ou null enquanto a imagem não estiver
         * pronta (carregando, em erro ou já liberada).
         */
        @Nullable
        public ResourceLocation texture() {
            // The thread assertion comes after this check, so calls before the image is ready
            // return null without asserting.
            if (status != Status.READY || data == null) return null;
            RenderSystem.assertOnRenderThreadOrInit();
            // Created once at full image size; later frames are copied into the same texture.
            if (texture == null) {
                texture = new DynamicTexture(
                        new NativeImage(NativeImage.Format.RGBA, data.width(), data.height(), false));
                // The counter gives each texture its own id, even for the same url at different
                // sizes.
                id = BrabeRix.id("image/" + IDS.incrementAndGet());
                Minecraft.m_91087_().m_91097_().m_118495_(id, texture);
                shownFrame = -1;
            }
            int frame = currentFrame();
            // Upload happens only when the frame changes, so a still image uploads once.
            if (frame != shownFrame) {
                texture.m_117991_().m_85054_(data.frames()[frame]);
                texture.m_117966_();
                // reenvia o frame com clamp nas bordas
                texture.m_117991_().m_85013_(0, 0, 0, 0, 0, data.width(), data.height(), false, true, false, false);
                shownFrame = frame;
            }
            return id;
        }

        /** O frame que o relógio pede para este instante. */
        private int currentFrame() {
            if (!data.animated()) return 0;
            // The modulo loops the animation. With delays 100, 200, 100 (total 400), 1150 ms
            // elapsed gives t = 350: minus 100 is 250, minus 200 is 50, below 100, so frame 2.
            long t = (System.currentTimeMillis() - startMs) % data.totalMs();
            int[] d = data.delaysMs();
            for (int i = 0; i < d.length; i++) {
                if (t < d[i]) return i;
                t -= d[i];
            }
            // Reached only if the delays sum to less than t.
            return d.length - 1;
        }

        /**
         * Cor dominante pesada por saturação. Amostra 12×12 direto do ABGR
         * nativo do primeiro frame. Roda no futuro (fora da main).
         */
        private static int averageColor(ImageDecoder.ImageData d) {
            // With no frames, 0 is returned, the same value color() gives before the image
            // arrives.
            if (d.frames().length == 0) return 0;
            NativeImage img = d.frames()[0];
            int w = img.m_84982_(), h = img.m_85084_();
            double r = 0, g = 0, b = 0, wsum = 0;
            final int n = 12;
            for (int yy = 0; yy < n; yy++) {
                for (int xx = 0; xx < n; xx++) {
                    int abgr = img.m_84985_(
                            Math.min(w - 1, (xx * w + w / 2) / n),
                            Math.min(h - 1, (yy * h + h / 2) / n));
                    // ABGR: red is the low byte and blue sits in bits 16–23.
                    int pr = abgr & 0xFF, pg = (abgr >> 8) & 0xFF, pb = (abgr >> 16) & 0xFF;
                    int max = Math.max(pr, Math.max(pg, pb));
                    int min = Math.min(pr, Math.min(pg, pb));
                    double sat = max == 0 ? 0 : (double) (max - min) / max;
                    // peso: um piso mais saturação ao quadrado vezes o brilho
                    double wt = 0.08 + sat * sat * (max / 255.0);
                    r += pr * wt; g += pg * wt; b += pb * wt; wsum += wt;
                }
            }
            if (wsum <= 0) return 0;
            int ir = (int) (r / wsum), ig = (int) (g / wsum), ib = (int) (b / wsum);
            // ARGB with full alpha, so a finished colour is never 0.
            return 0xFF000000 | (Math.min(255, ir) << 16) | (Math.min(255, ig) << 8) | Math.min(255, ib);
        }

        /** Libera a textura e os frames decodificados. */
        void free() {
            freed = true;
            if (id != null) {
                ResourceLocation rl = id;
                // GPU release is deferred to the render thread. rl holds the id because the field
                // is cleared right after.
                RenderSystem.recordRenderCall(() -> {
                    CBRenderTypes.forget(rl);
                    Minecraft.m_91087_().m_91097_().m_118513_(rl);
                });
                id = null;
                texture = null;
            }
            if (data != null) {
                // as imagens são memória nativa: fecha na thread de render
                ImageDecoder.ImageData d = data;
                data = null;
                RenderSystem.recordRenderCall(d::close);
            } else if (future != null) {
                // ainda carregando: fecha quando terminar
                future.thenAccept(d -> RenderSystem.recordRenderCall(d::close));
            }
        }
    }
}
