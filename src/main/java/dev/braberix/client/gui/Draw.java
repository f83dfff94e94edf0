package dev.braberix.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Primitivas de geometría suave para la GUI: anillos, discos, rects redondeados, líneas, bandas y
 * polígonos, dibujados con un BufferBuilder en formato POSICIÓN + COLOR (o POSICIÓN + TEXTURA +
 * COLOR) y los colores por vértice que GL interpola.
 *
 * <p>Cada pintura abre su propio BufferBuilder, emite los vértices y los sube en un solo draw. El
 * culling se apaga durante la pintura para que el orden de los vértices no importe y se vuelve a
 * encender al terminar.
 *
 * <p>Incluye además helpers de texto ({@link #titleScale}, {@link #marquee}, {@link #ellipsize}),
 * easing y mezcla de colores ARGB.
 */
public final class Draw {

    /** 2π. */
    public static final float TAU = (float) (Math.PI * 2.0);

    /**
     * Only static helpers; no instances.
     */
    private Draw() {}

    // =================================================================
    // RINGS / DISCS / GLOWS  (TRIANGLE_STRIP)
    // =================================================================

    /**
     * Anillo suave entre r0 y r1, de ángulo a0 a a1 (radianes, 0=derecha, sentido horario en
     * pantalla). Color interno colorIn, externo colorOut. r0=0 da un disco con colorIn en el centro.
     */
    public static void ring(GuiGraphics g, float cx, float cy, float r0, float r1,
            float a0, float a1, int colorIn, int colorOut) {
        if (r1 <= 0 || a1 == a0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.TRIANGLE_STRIP);
        // The count follows the outer radius and the absolute sweep, so a1 < a0 also works.
        int n = segments(r1, a1 - a0);
        for (int i = 0; i <= n; i++) {
            float a = a0 + (a1 - a0) * i / n;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            // Pares (exterior, interior) por cada paso de ángulo.
            vc(bb, m, cx + cos * r1, cy + sin * r1, colorOut);
            vc(bb, m, cx + cos * r0, cy + sin * r0, colorIn);
        }
        end(bb);
    }

    /** Anillo con el mismo color en borde interior y exterior. */
    public static void ring(GuiGraphics g, float cx, float cy, float r0, float r1,
            float a0, float a1, int color) {
        ring(g, cx, cy, r0, r1, a0, a1, color, color);
    }

    /** Disco relleno de un solo color. */
    public static void disc(GuiGraphics g, float cx, float cy, float r, int color) {
        // With r0 = 0 every inner vertex falls on the centre, so the strip becomes a filled disc.
        ring(g, cx, cy, 0, r, 0, TAU, color, color);
    }

    /** Halo que se DESVANECE hacia afuera: color sólido al centro, mismo RGB con alpha 0 en
     * el borde. */
    public static void glow(GuiGraphics g, float cx, float cy, float r, int color) {
        // The edge keeps the centre's RGB with only alpha zeroed, so interpolation fades the
        // colour out rather than blending it toward black.
        ring(g, cx, cy, 0, r, 0, TAU, color, color & 0x00FFFFFF);
    }

    // =================================================================
    // ROUNDED RECTS (relleno, degradado vertical)
    // =================================================================

    /**
     * Rect redondeado relleno con degradado vertical (cTop arriba, cBot abajo), dibujado como un
     * abanico desde el centro hasta el perímetro.
     */
    public static void round(GuiGraphics g, float x, float y, float w, float h,
            float r, int cTop, int cBot) {
        if (w <= 0 || h <= 0) return;
        // A radius above half the shorter side would make opposite corner arcs overlap. Example: w
        // = 20, h = 10, r = 8 is clamped to 5.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.TRIANGLE_FAN);
        float cx = x + w / 2, cy = y + h / 2;
        vc(bb, m, cx, cy, mix(cTop, cBot, 0.5f));
        float[] pts = perimeter(x, y, w, h, r);
        for (int i = 0; i < pts.length; i += 2) {
            // Each perimeter vertex takes its colour from its own height, t = (py − y)/h, which
            // gives the vertical gradient.
            vc(bb, m, pts[i], pts[i + 1], mix(cTop, cBot, (pts[i + 1] - y) / h));
        }
        // Repeating the first perimeter point closes the fan's last triangle.
        vc(bb, m, pts[0], pts[1], mix(cTop, cBot, (pts[1] - y) / h));
        end(bb);
    }

    /** Relleno de un solo color. */
    public static void round(GuiGraphics g, float x, float y, float w, float h, float r, int color) {
        round(g, x, y, w, h, r, color, color);
    }

    // =================================================================
    // OUTLINE (rect redondeado contorneado, para cards/pills)
    // =================================================================

    /**
     * Rect redondeado contorneado (solo el anillo de grosor {@code th}). Dibujado como un strip
     * entre el perímetro exterior y el interior. {@code r} en px.
     */
    public static void outline(GuiGraphics g, float x, float y, float w, float h,
            float r, float th, int color) {
        if (w <= 0 || h <= 0) return;
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int n = cornerSegments(r);
        float[] out = perimeter(x, y, w, h, r, n);
        // The inner loop must use the same n as the outer one so both arrays have equal length and
        // index k pairs matching points. The five-argument perimeter would return only 8 floats
        // when r − th reaches 0, so it cannot be used here.
        float[] in = perimeter(x + th, y + th, w - 2 * th, h - 2 * th, Math.max(0, r - th), n);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.TRIANGLE_STRIP);
        // Going to i == out.length with k wrapped to 0 repeats the first pair and closes the
        // strip.
        for (int i = 0; i <= out.length; i += 2) {
            int k = i % out.length;
            vc(bb, m, out[k], out[k + 1], color);
            vc(bb, m, in[k], in[k + 1], color);
        }
        end(bb);
    }

    // =================================================================
    // GRADIENT RECT
    // =================================================================

    /**
     * Rect entre (x0,y0) y (x1,y1) con degradado horizontal izq→der.
     */
    public static void hGradient(GuiGraphics g, float x0, float y0, float x1, float y1,
            int left, int right) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.QUADS);
        vc(bb, m, x0, y0, left);
        vc(bb, m, x0, y1, left);
        vc(bb, m, x1, y1, right);
        vc(bb, m, x1, y0, right);
        end(bb);
    }

    // =================================================================
    // SOFT SHADOW (capas concéntricas)
    // =================================================================

    /**
     * Sombra suave: capas negras concéntricas progresivamente más grandes y desplazadas hacia abajo,
     * cada una con alpha {@code alphaPerLayer}; al superponerse se oscurece más cerca del rect.
     */
    public static void shadow(GuiGraphics g, float x, float y, float w, float h,
            float r, int layers, int alphaPerLayer) {
        for (int i = layers; i >= 1; i--) {
            // Layer i grows by i on every side and its top moves only 0.4·i up, because −i is
            // offset by +0.6·i. The shadow therefore reaches further below than above. Where all
            // layers overlap, next to the rect, alpha accumulates most.
            round(g, x - i, y - i + i * 0.6f, w + 2 * i, h + 2 * i, r + i, (alphaPerLayer << 24));
        }
    }

    // =================================================================
    // TEXTURED ROUNDED RECT (para portadas con esquinas redondeadas)
    // =================================================================

    /**
     * Textura recortada a la forma de un rect redondeado. El centro muestra el centro UV y cada
     * vértice del perímetro la posición UV proporcional dentro del rect. {@code tint} es un color
     * de modulación ARGB.
     */
    public static void texRound(GuiGraphics g, ResourceLocation tex, float x, float y, float w, float h,
            float r, float u0, float v0, float u1, float v1, int tint) {
        if (w <= 0 || h <= 0) return;
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginTex(tex, VertexFormat.Mode.TRIANGLE_FAN);
        float cx = x + w / 2, cy = y + h / 2;
        vt(bb, m, cx, cy, (u0 + u1) / 2, (v0 + v1) / 2, tint);
        float[] pts = perimeter(x, y, w, h, r);
        for (int i = 0; i <= pts.length; i += 2) {
            int k = i % pts.length;
            float px = pts[k], py = pts[k + 1];
            // UV is linear in position, so the rounded corners cut the texture rather than squeeze
            // it.
            vt(bb, m, px, py, u0 + (u1 - u0) * (px - x) / w, v0 + (v1 - v0) * (py - y) / h, tint);
        }
        end(bb);
    }

    // =================================================================
    // RADIAL TEXTURED DISC
    // =================================================================

    /**
     * Disco texturizado centrado en (cx, cy) con radio r. El centro del rect UV aparece al centro
     * del disco y el borde del rect UV al borde del disco. {@code tint} es un color de modulación ARGB.
     */
    public static void texDisc(GuiGraphics g, ResourceLocation tex, float cx, float cy, float r,
            float u0, float v0, float u1, float v1, int tint) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginTex(tex, VertexFormat.Mode.TRIANGLE_FAN);
        vt(bb, m, cx, cy, (u0 + u1) / 2, (v0 + v1) / 2, tint);
        int n = segments(r, TAU);
        // i == n lands on TAU, the same point as i = 0, closing the fan.
        for (int i = 0; i <= n; i++) {
            float a = TAU * i / n;
            float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
            // Adding 1 and halving maps cos and sin from −1..1 onto 0..1 of the UV rect.
            vt(bb, m, cx + dx * r, cy + dy * r,
                    u0 + (u1 - u0) * (dx + 1) / 2, v0 + (v1 - v0) * (dy + 1) / 2, tint);
        }
        end(bb);
    }

    /**
     * UVs centrados estilo "cover" para una textura dentro de un rect: muestra la zona central
     * sin estirar. Devuelve {@code {u0, v0, u1, v1}}.
     */
    public static float[] coverUv(int texW, int texH, float boxW, float boxH) {
        // Degenerate sizes fall back to the whole texture. Example: a 200×100 texture in a 100×100
        // box gives ta = 2, ba = 1 and f = 0.5, so U runs 0.25..0.75.
        if (texW <= 0 || texH <= 0 || boxW <= 0 || boxH <= 0) return new float[]{0, 0, 1, 1};
        float ta = (float) texW / texH, ba = boxW / boxH;
        if (ta > ba) { // textura más ancha → recortar en U
            float f = ba / ta;
            return new float[]{(1 - f) / 2, 0, (1 + f) / 2, 1};
        }
        float f = ta / ba; // textura más alta → recortar en V
        return new float[]{0, (1 - f) / 2, 1, (1 + f) / 2};
    }

    // =================================================================
    // DOTS — 3 puntos con rebote en cascada (placeholder "cargando")
    // =================================================================

    /**
     * Fila de 3 puntos del mismo color desde x hacia la derecha, a altura cy y con radio r, que
     * rebotan en cascada.
     */
    public static void dots(GuiGraphics g, float x, float cy, float r, int color) {
        long t = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // The three phases are 160 ms apart within a 900 ms cycle. Each dot rises only in the
            // first half of its cycle, peaking at 1.2·r when ph = 0.25, and rests for the second
            // half.
            float ph = ((t + i * 160L) % 900L) / 900f;
            float oy = (ph < 0.5f) ? (float) Math.sin(ph * 2f * Math.PI) * r * 1.2f : 0; // rebote corto
            // A centre spacing of 3r leaves a gap of r between dots of radius r.
            disc(g, x + i * r * 3f, cy - Math.max(0, oy), r, color);
        }
    }

    // =================================================================
    // SPINNER
    // =================================================================

    /**
     * Spinner: un anillo tenue de fondo + un arco de acento que CRECE y después se RETRAE, con un
     * disco en cada extremo. El arco gira de forma continua y avanza en cada vuelta.
     */
    public static void spinner(GuiGraphics g, float cx, float cy, float r, float th, int color) {
        long t = System.currentTimeMillis();
        float trackFrac = 0.78f, crestAt = 0.40f, period = 1400f;
        // The track replaces the colour's alpha with 0x26 and keeps its RGB.
        ring(g, cx, cy, r - th, r, 0, TAU, (color & 0x00FFFFFF) | 0x26000000);
        long k = t / (long) period; // número de vuelta
        float cycle = (t % (long) period) / period; // 0..1 dentro de la vuelta actual
        // Each lap starts trackFrac·TAU further on, which is exactly how far the head travels in
        // one lap, so the new arc grows from where the last one ended. The 2600 ms term adds a
        // slow continuous spin, and −π/2 puts angle 0 of the lap at the top because +Y points
        // down. Keeping only the fractional turns of k·trackFrac keeps the product bounded.
        float base = (float) ((k * (double) trackFrac) % 1.0) * TAU + (t % 2600L) / 2600f * TAU - (float) Math.PI / 2;
        float e1 = ease(Math.min(1f, cycle * 1.7f)); // extremo de cabeza: avanza
        // The tail starts moving at cycle 0.40 and reaches full travel at cycle 1.0, while the
        // head is already there at 1/1.7 ≈ 0.59. The head's eased input is always ≥ the tail's, so
        // a1 never falls behind a0.
        float e0 = ease(Math.max(0f, (cycle - crestAt) / 0.6f)); // extremo de cola: retrae
        // The extra 0.12 rad keeps a visible arc when head and tail meet at the ends of the cycle.
        // It also means a1 never equals a0, so ring does not skip the draw.
        float a1 = base + e1 * trackFrac * TAU + 0.12f;
        float a0 = base + e0 * trackFrac * TAU;
        ring(g, cx, cy, r - th, r, a0, a1, color);
        float mid = r - th / 2f;
        disc(g, cx + (float) Math.cos(a0) * mid, cy + (float) Math.sin(a0) * mid, th / 2f, color);
        disc(g, cx + (float) Math.cos(a1) * mid, cy + (float) Math.sin(a1) * mid, th / 2f, color);
    }

    // =================================================================
    // BARRAS DE AUDIO — barras verticales apoyadas en el borde inferior
    // =================================================================

    /**
     * Fila de {@code count} barras verticales apoyadas en (x, bottom) con ancho total w y alto
     * máximo h. {@code levels} se mapea proporcionalmente a las barras; si es null o vacío, las
     * barras se animan cuando {@code moving} o quedan a un nivel bajo fijo. {@code gap} px entre
     * barras, el ancho de cada una se calcula.
     */
    public static void bars(GuiGraphics g, float x, float bottom, float w, float h,
            int count, float gap, int color, float[] levels, boolean moving) {
        float bw = (w - gap * (count - 1)) / count;
        long t = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            float lv;
            if (levels != null && levels.length > 0) {
                // This maps bars onto levels proportionally. With 32 levels and 8 bars, bar i
                // reads levels[4i]; with 4 levels and 8 bars, each level feeds two bars. The min
                // keeps j inside the array.
                int j = Math.min(levels.length - 1, i * levels.length / count);
                lv = levels[j];
            } else if (moving) {
                // oscilación ambiente sin niveles reales
                lv = 0.35f + 0.65f * (float) Math.abs(Math.sin(t / (210.0 + i * 47) + i * 1.7));
            } else {
                // Without levels and not moving, bars sit at a fixed quarter height.
                lv = 0.25f;
            }
            lv = Math.max(0.08f, Math.min(1f, lv));
            // The floor of 0.8·bw keeps even the lowest bar tall enough to show its rounded ends.
            float bh = Math.max(bw * 0.8f, h * lv);
            round(g, x + i * (bw + gap), bottom - bh, bw, bh, Math.min(bw / 2, 1.5f), color);
        }
    }

    // =================================================================
    // TYPOGRAPHY helpers
    // =================================================================

    /**
     * Factor de escala de TÍTULO según la escala de GUI: 1.5 con escala 1 o menos; si no,
     * (escala + 1) / escala.
     */
    public static float titleScale() {
        double gs = Minecraft.m_91087_().m_91268_().m_85449_();
        // gs = 2 also gives 1.5; gs = 3 gives 1.33 and gs = 4 gives 1.25.
        if (gs <= 1.0) return 1.5f;
        return (float) ((gs + 1.0) / gs);
    }

    /**
     * Texto en (x, y) escalado por {@code scale}, con sombra opcional.
     */
    public static void text(GuiGraphics g, Font font, String s, float x, float y,
            int color, float scale, boolean shadow) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(font, s, 0, 0, color, shadow);
        g.m_280168_().m_85849_();
    }

    /** Igual que arriba pero con un {@link FormattedCharSequence} ya preparado, sin sombra. */
    public static void text(GuiGraphics g, Font font, FormattedCharSequence s, float x, float y,
            int color, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280649_(font, s, 0, 0, color, /* dropShadow */ false);
        g.m_280168_().m_85849_();
    }

    /**
     * Texto de UNA línea que se desplaza SOLO cuando se DESBORDA de {@code maxW}: si cabe se dibuja
     * tal cual; si no, va y viene con easing y pausas en cada extremo, recortado con scissor a la zona.
     */
    public static void marquee(GuiGraphics g, Font font, String s, int x, int y, int maxW,
            int color, float scale) {
        float tw = font.m_92895_(s) * scale;
        if (tw <= maxW) {
            text(g, font, s, x, y, color, scale, false);
            return;
        }
        // The 6 px extra lets the last glyph move fully past the right clip edge rather than
        // stopping against it.
        float over = tw - maxW + 6f; // desplazamiento total, con margen
        long pause = 1300L;
        // The pause counts inside each half-period, so the travel time is period − pause. For over
        // = 100 the period is 7100 ms, each direction moves for 5800 ms, and a full back-and-forth
        // takes 14.2 s.
        long period = (long) (2600f + over * 45f); // pausa + ida (o pausa + vuelta)
        long t = System.currentTimeMillis() % (period * 2);
        float p;
        if (t < pause) p = 0; // pausa a la izquierda
        else if (t < period) p = (float) (t - pause) / (period - pause); // ida
        else if (t < period + pause) p = 1; // pausa a la derecha
        else p = 1 - (float) (t - period - pause) / (period - pause); // vuelta
        p = Math.max(0, Math.min(1, p));
        float off = ease(p) * over;
        // 9·scale is the line height assumed here, with 1 px of slack above and below so glyph
        // edges are not cut.
        g.m_280588_(x, y - 1, x + maxW, y + (int) Math.ceil(9 * scale) + 1);
        text(g, font, s, x - off, y, color, scale, false);
        g.m_280618_();
    }

    /**
     * Si el texto no cabe en {@code maxW} px, lo corta por ancho y le agrega «…».
     */
    public static String ellipsize(Font font, String s, int maxW) {
        if (font.m_92895_(s) <= maxW) return s;
        String ell = "\u2026";
        int w = maxW - font.m_92895_(ell);
        // When even the ellipsis does not fit, it is returned alone.
        if (w <= 0) return ell;
        // Trailing spaces are removed so the ellipsis follows the last visible glyph.
        return font.m_92834_(s, w).stripTrailing() + ell;
    }

    // =================================================================
    // EASING / MATH / COLOR helpers
    // =================================================================

    /** ease-in-out cúbico sobre t acotado a [0,1]. */
    public static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        // Example values: ease(0.25) = 0.0625, ease(0.5) = 0.5 and ease(0.75) = 0.9375.
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /** Overshoot ease-out — pasa un poco de 1 y vuelve. */
    public static float easeOutBack(float t) {
        t = Math.max(0, Math.min(1, t));
        float c1 = 1.70158f, c3 = c1 + 1f;
        // This curve gives 0 at t=0 and 1 at t=1, and peaks near 1.10 around t ≈ 0.58.
        return 1f + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    }

    /** Mezcla dos colores ARGB en el factor {@code t} (alpha incluido). */
    public static int mix(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        // The alpha channel uses >>> so its top bit is not sign-extended. Example: mix(0xFF000000,
        // 0x00FFFFFF, 0.5) = 0x80808080, since 127.5 rounds to 128.
        int aa = a >>> 24, ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int ba = b >>> 24, br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /** Multiplica el alpha de un ARGB por {@code a} ∈ [0,1]. */
    public static int alpha(int color, float a) {
        int base = color >>> 24;
        // << binds tighter than |, so the scaled alpha is shifted before RGB is merged in.
        // Example: 0x80FFFFFF with a = 0.5 gives 0x40FFFFFF.
        return Math.round(base * Math.max(0, Math.min(1, a))) << 24 | (color & 0x00FFFFFF);
    }

    // =================================================================
    // LINES  (tiras de grosor finito)
    // =================================================================

    /**
     * Segmento recto de grosor {@code t} (px) entre (x0,y0) y (x1,y1), color plano.
     */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1,
            float t, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        // Near-zero length is skipped before it would be used as a divisor, and fully transparent
        // colours are skipped too.
        if (len < 0.01f || (color >>> 24) == 0) return;
        // (nx, ny) is the unit normal scaled to half the thickness, so the strip is t wide centred
        // on the segment.
        float nx = -dy / len * t / 2, ny = dx / len * t / 2;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.TRIANGLE_STRIP);
        vc(bb, m, x0 + nx, y0 + ny, color);
        vc(bb, m, x0 - nx, y0 - ny, color);
        vc(bb, m, x1 + nx, y1 + ny, color);
        vc(bb, m, x1 - nx, y1 - ny, color);
        end(bb);
    }

    /**
     * Segmento PUNTEADO (dash {@code dash}px, gap {@code gap}px) entre los dos puntos con grosor {@code t}. Emite cada
     * dash como un QUAD independiente.
     */
    public static void dashed(GuiGraphics g, float x0, float y0, float x1, float y1,
            float t, float dash, float gap, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        if (len < 0.01f || (color >>> 24) == 0) return;
        float ux = dx / len, uy = dy / len;          // dirección del trazado
        float nx = -uy * t / 2, ny = ux * t / 2;     // ORTOGONAL (de grosor)
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.QUADS);
        // The last dash is cut at len. Example: len 10, dash 3 and gap 2 give dashes [0,3] and
        // [5,8].
        for (float s = 0; s < len; s += dash + gap) {
            float e = Math.min(len, s + dash);
            float ax = x0 + ux * s, ay = y0 + uy * s, bx = x0 + ux * e, by = y0 + uy * e;
            vc(bb, m, ax + nx, ay + ny, color);
            vc(bb, m, ax - nx, ay - ny, color);
            vc(bb, m, bx - nx, by - ny, color);
            vc(bb, m, bx + nx, by + ny, color);
        }
        end(bb);
    }

    /**
     * Polilínea de grosor {@code t}: cada tramo es un QUAD propio, sin uniones en las esquinas.
     * {@code pts} es plano [x0,y0,x1,y1,...]. Con {@code closed} el último punto vuelve al primero.
     * Los tramos de longitud casi nula se omiten.
     */
    public static void polyline(GuiGraphics g, float[] pts, boolean closed, float t, int color) {
        int n = pts.length / 2;
        if (n < 2 || (color >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.QUADS);
        // Closed adds the segment from the last point back to the first; j wraps to 0 only on that
        // segment.
        int segs = closed ? n : n - 1;
        for (int i = 0; i < segs; i++) {
            int j = (i + 1) % n;
            float x0 = pts[2 * i], y0 = pts[2 * i + 1];
            float x1 = pts[2 * j], y1 = pts[2 * j + 1];
            float dx = x1 - x0, dy = y1 - y0;
            float len = (float) Math.hypot(dx, dy);
            // Coincident points would divide by zero when normalising, so they are skipped.
            if (len < 1e-4f) continue;
            float nx = -dy / len * t / 2, ny = dx / len * t / 2;
            vc(bb, m, x0 + nx, y0 + ny, color);
            vc(bb, m, x0 - nx, y0 - ny, color);
            vc(bb, m, x1 - nx, y1 - ny, color);
            vc(bb, m, x1 + nx, y1 + ny, color);
        }
        end(bb);
    }

    // =================================================================
    // BANDS  (TRIANGLE_STRIP entre dos lazos)
    // =================================================================

    /**
     * Banda cerrada entre los lazos EXTERIOR e INTERIOR (cada uno plano [x0,y0,x1,y1,...] en el MISMO
     * orden de puntos). El color se interpola de {@code colorOut} en el borde exterior a
     * {@code colorIn} en el interior. Requiere al menos 3 puntos.
     */
    public static void band(GuiGraphics g, float[] in, float[] out, int colorIn, int colorOut) {
        // Only as many points as the shorter loop holds are used, and i == n repeats the first
        // pair to close the band.
        int n = Math.min(in.length, out.length) / 2;
        if (n < 3) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.TRIANGLE_STRIP);
        for (int i = 0; i <= n; i++) {
            int k = (i % n) * 2;
            vc(bb, m, out[k], out[k + 1], colorOut);
            vc(bb, m, in[k], in[k + 1], colorIn);
        }
        end(bb);
    }

    // =================================================================
    // CONVEX FILL / QUAD  (TRIANGLE_FAN alrededor del vértice 0)
    // El polígono DEBE ser convexo.
    // =================================================================

    /**
     * Relleno de polígono CONVEXO. {@code pts} es plano [x0,y0,x1,y1,...] (≥3 puntos).
     */
    public static void convex(GuiGraphics g, float[] pts, int color) {
        if (pts.length < 6 || (color >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = beginColor(VertexFormat.Mode.TRIANGLE_FAN);
        // A trailing odd float is ignored. The fan from vertex 0 covers the shape correctly only
        // when it is convex.
        for (int i = 0; i + 1 < pts.length; i += 2) {
            vc(bb, m, pts[i], pts[i + 1], color);
        }
        end(bb);
    }

    /**
     * Cuadrilátero con colores por esquina. {@code pts} = [x0,y0,x1,y1,x2,y2,x3,y3] en
     * ORDEN. {@code colors} = {c0,c1,c2,c3} a cada esquina.
     */
    public static void quad(GuiGraphics g, float[] pts, int[] colors) {
        if (pts.length < 8 || colors.length < 4) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // A 4-vertex fan makes triangles (0,1,2) and (0,2,3), so the points must go around the
        // quad.
        BufferBuilder bb = beginColor(VertexFormat.Mode.TRIANGLE_FAN);
        for (int i = 0; i < 4; i++) {
            vc(bb, m, pts[2 * i], pts[2 * i + 1], colors[i]);
        }
        end(bb);
    }

    // =================================================================
    // internals
    // =================================================================

    /** Conteo de segmentos según el radio y el ángulo barrido, acotado a [8, 160]. */
    private static int segments(float r, float sweep) {
        // For a full circle of r = 10 this gives ceil(6.283·10·0.9) = 57 segments. For r = 1 the
        // radius is raised to 2, giving 12. For r = 40 the count is capped at 160, and with a
        // sweep near zero it is raised to 8.
        return Math.max(8, Math.min(160, (int) Math.ceil(Math.abs(sweep) * Math.max(2f, r) * 0.9f)));
    }

    /** Segmentos por esquina (π/2) según su radio, acotado a [3, 16]. */
    private static int cornerSegments(float r) {
        // For r = 4 this gives ceil(5.6) = 6 per corner, r = 1 rises to 3, and r = 12 is capped at
        // 16.
        return Math.max(3, Math.min(16, (int) Math.ceil(r * 1.4f)));
    }

    /**
     * Perímetro de un rect redondeado como lazo plano [x0,y0,x1,y1,...] en orden
     * TL → TR → BR → BL (sentido horario en pantalla, +Y hacia abajo). Con radio casi nulo
     * devuelve solo las 4 esquinas.
     */
    private static float[] perimeter(float x, float y, float w, float h, float r) {
        if (r <= 0.01f) {
            return new float[]{x, y, x + w, y, x + w, y + h, x, y + h};
        }
        return perimeter(x, y, w, h, r, cornerSegments(r));
    }

    /** Versión con el conteo de segmentos por esquina fijado. */
    private static float[] perimeter(float x, float y, float w, float h, float r, int n) {
        // Each corner emits n+1 points, including both ends of its arc, so 4·(n+1) points and 2
        // floats each. With n = 3 that is 32 floats. The straight edges are the gaps between the
        // last point of one corner and the first point of the next.
        float[] out = new float[(n + 1) * 4 * 2];
        int k = 0;
        // centro de cada esquina y ángulo inicial de su arco de π/2: TL → TR → BR → BL
        float[][] corners = {
                {x + r, y + r, (float) Math.PI},
                {x + w - r, y + r, (float) (Math.PI * 1.5)},
                {x + w - r, y + h - r, 0},
                {x + r, y + h - r, (float) (Math.PI * 0.5)}
        };
        for (float[] c : corners) {
            for (int i = 0; i <= n; i++) {
                float a = c[2] + (float) (Math.PI * 0.5) * i / n;
                out[k++] = c[0] + (float) Math.cos(a) * r;
                out[k++] = c[1] + (float) Math.sin(a) * r;
            }
        }
        return out;
    }

    /** Prepara blend, apaga el culling y abre un buffer POSICIÓN + COLOR. */
    private static BufferBuilder beginColor(VertexFormat.Mode mode) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The winding of the strips and fans depends on the sweep direction and point order, so
        // culling is off to keep either winding visible.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(mode, DefaultVertexFormat.f_85815_);
        return bb;
    }

    /** Igual que {@link #beginColor} pero con textura: buffer POSICIÓN + TEXTURA + COLOR. */
    private static BufferBuilder beginTex(ResourceLocation tex, VertexFormat.Mode mode) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(GameRenderer::m_172820_);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(mode, DefaultVertexFormat.f_85819_);
        return bb;
    }

    private static void end(BufferBuilder bb) {
        BufferUploader.m_231202_(bb.m_231175_());
        // Culling is re-enabled after every draw, regardless of its state before the call.
        RenderSystem.enableCull();
    }

    private static void vc(BufferBuilder bb, Matrix4f m, float x, float y, int c) {
        // The ARGB int is split into r, g, b, a in that order. Alpha uses >>> so 0xFF comes out as
        // 255 rather than a negative value.
        bb.m_252986_(m, x, y, 0).m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (c >>> 24)).m_5752_();
    }

    private static void vt(BufferBuilder bb, Matrix4f m, float x, float y, float u, float v, int tint) {
        bb.m_252986_(m, x, y, 0).m_7421_(u, v)
                .m_6122_((tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF, (tint >>> 24)).m_5752_();
    }
}
