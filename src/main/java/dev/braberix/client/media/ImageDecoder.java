/*
 * Turns raw image bytes into one or more NativeImage frames that fit within maxSide. decode checks
 * for a GIF signature and tries decodeGif, which draws each frame onto a canvas the size of the
 * GIF's logical screen, applies the frame's disposal method, scales the canvas and converts it
 * with toNative. Any other format, or a GIF that fails or has a single frame, goes through
 * ImageIO.read, fit and toNative instead. checkPixels raises TooLarge, which stops decoding
 * outright with no fallback. The returned ImageData owns its frames, and close releases them.
 */
package dev.braberix.client.media;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Decodificação de imagens estáticas e animadas. GIF é composto quadro a quadro a partir dos
 * metadados ImageIO, respeitando os métodos de disposal {@code restoreToBackgroundColor} e
 * {@code restoreToPrevious}.
 */
public final class ImageDecoder {
    private ImageDecoder() {}

    private static final long MAX_TOTAL_PIXELS = 25165824L; // limite de memória (~96MB RGBA)
    /**
     * Frames beyond this count are never read, so a longer GIF plays only its first 400 frames.
     */
    private static final int MAX_FRAMES = 400;

    /**
     * frames and delaysMs are parallel arrays, and totalMs is the sum of delaysMs; a static image
     * has one frame with delay 0 and total 0.
     */
    public record ImageData(int width, int height, NativeImage[] frames, int[] delaysMs, int totalMs)
            implements AutoCloseable {
        public boolean animated() {
            return frames.length > 1 && totalMs > 0;
        }

        @Override
        public void close() {
            for (NativeImage f : frames) f.close();
        }
    }

    /**
     * A GIF is recognised by its first three bytes. If the GIF path throws or returns null (one
     * frame, no reader), the bytes are decoded again as a static image; a GIF refused for its size
     * is refused here too.
     */
    public static ImageData decode(byte[] bytes, int maxSide) throws IOException {
        if (bytes.length >= 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            try {
                ImageData gif = decodeGif(bytes, maxSide);
                if (gif != null) return gif;
            } catch (TooLarge tooLarge) {
                throw tooLarge;
            } catch (Exception | Error ignored) {
            }
        }
        // ImageIO.read returns null when no installed reader recognises the bytes.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("formato de imagem não suportado");
        img = fit(img, maxSide);
        return new ImageData(img.getWidth(), img.getHeight(), new NativeImage[] {toNative(img)}, new int[] {0}, 0);
    }

    private static ImageData decodeGif(byte[] bytes, int maxSide) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("gif");
            if (!it.hasNext()) return null;
            ImageReader reader = it.next();
            reader.setInput(in, false);
            // getNumImages(true) scans the whole stream to count frames, and the count is then
            // capped at MAX_FRAMES.
            int count = Math.min(MAX_FRAMES, reader.getNumImages(true));
            // A null return makes decode fall back to the static path.
            if (count <= 1) return null; // imagem estática

            int sw = 0, sh = 0;
            IIOMetadata stream = reader.getStreamMetadata();
            if (stream != null) {
                Node lsd = child(stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                if (lsd != null) {
                    sw = attrInt(lsd, "logicalScreenWidth", 0);
                    sh = attrInt(lsd, "logicalScreenHeight", 0);
                }
            }
            // If the stream metadata is missing or gives a non-positive size, the first frame's
            // own size is used as the canvas size.
            if (sw <= 0 || sh <= 0) {
                sw = reader.getWidth(0);
                sh = reader.getHeight(0);
            }
            checkPixels(sw, sh);
            // The first frame is checked as well, because its size can differ from the logical
            // screen.
            checkPixels(reader.getWidth(0), reader.getHeight(0));
            BufferedImage first = reader.read(0);

            // Worked example: a 1000x1000 GIF with 100 frames and maxSide 1000 gives scale 1 and
            // 100,000,000 pixels. That exceeds the limit, so scale becomes about 0.5017 and each
            // output frame is 502x502.
            double scale = Math.min(1.0, (double) maxSide / Math.max(sw, sh));
            double pixels = (double) sw * sh * count * scale * scale; // memória total em frames nativos
            if (pixels > MAX_TOTAL_PIXELS) scale *= Math.sqrt((double) MAX_TOTAL_PIXELS / pixels);
            int ow = Math.max(1, (int) Math.round(sw * scale));
            int oh = Math.max(1, (int) Math.round(sh * scale));

            // The canvas is ARGB, so restoreToBackgroundColor can clear areas to transparent.
            BufferedImage canvas = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            List<NativeImage> frames = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            int total = 0;

            try {
                for (int i = 0; i < count; i++) {
                    // Each later frame is checked before it is read; frame 0 was already checked
                    // and read above.
                    if (i > 0) checkPixels(reader.getWidth(i), reader.getHeight(i));
                    BufferedImage frame = (i == 0) ? first : reader.read(i);
                    Node root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    Node desc = child(root, "ImageDescriptor");
                    Node gce = child(root, "GraphicControlExtension");
                    int x = desc == null ? 0 : attrInt(desc, "imageLeftPosition", 0);
                    int y = desc == null ? 0 : attrInt(desc, "imageTopPosition", 0);
                    String disposal = gce == null ? "none" : attrStr(gce, "disposalMethod", "none");
                    int delay = gce == null ? 10 : attrInt(gce, "delayTime", 10);
                    // delayTime is in hundredths of a second. A value of 5 gives 50 ms, while 0 or
                    // 1 is treated as 100 ms.
                    int delayMs = (delay <= 1) ? 100 : delay * 10;

                    // For restoreToPrevious, the canvas is snapshotted before this frame is drawn.
                    BufferedImage before = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(frame, x, y, null);
                    g.dispose();

                    // toNative copies the pixels into a new NativeImage, so later changes to the
                    // canvas do not alter frames already stored.
                    frames.add(toNative(scaleTo(canvas, ow, oh)));
                    delays.add(delayMs);
                    total += delayMs;

                    // Disposal runs after the frame is captured, so it only changes the background
                    // the next frame is drawn on.
                    if (disposal.equals("restoreToBackgroundColor")) {
                        Graphics2D c = canvas.createGraphics();
                        c.setComposite(AlphaComposite.Clear);
                        c.fillRect(x, y, frame.getWidth(), frame.getHeight());
                        c.dispose();
                    } else if (before != null) {
                        canvas = before;
                    }
                }
            } catch (Throwable t) {
                // A failure mid-loop frees the frames made so far: no ImageData owns them yet.
                for (NativeImage f : frames) f.close();
                throw t;
            } finally {
                // The reader is disposed on both success and failure.
                reader.dispose();
            }
            return new ImageData(ow, oh, frames.toArray(NativeImage[]::new),
                    delays.stream().mapToInt(Integer::intValue).toArray(), total);
        }
    }

    private static void checkPixels(int w, int h) throws IOException {
        // Zero or negative sizes are refused in the same way as oversized ones.
        if (w <= 0 || h <= 0 || (long) w * h > MAX_TOTAL_PIXELS) {
            throw new TooLarge();
        }
    }

    private static final class TooLarge extends IOException {
        TooLarge() {
            super("dimensões de imagem excessivas");
        }
    }

    private static BufferedImage fit(BufferedImage img, int maxSide) {
        int w = img.getWidth(), h = img.getHeight();
        if (Math.max(w, h) <= maxSide) return img;
        double s = (double) maxSide / Math.max(w, h);
        // Sizes are truncated, not rounded. For example, 2000x1000 with maxSide 500 gives s = 0.25
        // and a 500x250 result.
        return scaleTo(img, Math.max(1, (int) (w * s)), Math.max(1, (int) (h * s)));
    }

    private static BufferedImage scaleTo(BufferedImage img, int w, int h) {
        // When the size already matches, the same object is returned rather than a copy.
        if (img.getWidth() == w && img.getHeight() == h) return img;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return c;
    }

    /** ARGB AWT → NativeImage por pixel, trocando os canais vermelho e azul. */
    static NativeImage toNative(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        NativeImage n = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int c = argb[row + x];
                // Red and blue swap while alpha and green stay in place; for example, 0xFF112233
                // becomes 0xFF332211.
                n.m_84988_(x, y, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
            }
        }
        return n;
    }

    private static Node child(Node parent, String name) {
        if (parent == null) return null;
        // Only direct children are searched, and the first one with a matching name is returned.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) return n;
        }
        return null;
    }

    private static int attrInt(Node n, String name, int def) {
        try {
            // A missing attribute falls back to def through its string form, and a non-numeric
            // value falls back to def through the catch.
            return Integer.parseInt(attrStr(n, name, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String attrStr(Node n, String name, String def) {
        NamedNodeMap attrs = n.getAttributes();
        Node item = attrs == null ? null : attrs.getNamedItem(name);
        return item == null ? def : item.getNodeValue();
    }
}
