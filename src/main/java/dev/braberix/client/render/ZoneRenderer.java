/*
 * Draws an editor overlay for sound zones: a caller hands a list of items and optional extras to
 * show(), and render() draws them each frame only within 400 ms of the latest show() call, so the
 * caller has to keep calling show() to keep the overlay visible. render() works in ordered passes:
 * translucent fills (surfaces, feather shells, hot box face, ground footprint, particle field),
 * x-ray fills, a bold backing outline for the selected item, coloured wireframes with ripples and
 * the ground outline, and x-ray wireframes with guide, drop and source lines. Shapes are built in
 * zone-local coordinates, which Frame grows, rotates and offsets. quad, dot and line then turn
 * them into vertices. footprint() and hull() reduce a zone to a convex outline in world X/Z, which
 * the ground passes draw at groundY.
 */
package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.screen.SoundZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Editor overlay drawing sound zones, their feather falloff and the guides
 * around the selected zone.
 */
public final class ZoneRenderer {

    /**
     * Latitude bands of the filled sphere mesh. SEGS is its longitude count, the cylinder's side
     * count, and half the segment count of each outline ellipse.
     */
    private static final int RINGS = 16;
    private static final int SEGS = 40;
    /**
     * Cells per side of each box face when it is drawn grown. Ungrown faces use a single quad.
     */
    private static final int BOX_GRID = 6;
    /**
     * Number of nested feather shells. Shell k sits feather*k/SHELLS outward, so the last shell
     * lands on the full feather distance.
     */
    private static final int SHELLS = 3;

    /**
     * Axis colours, picked by axis index 0, 1 or 2 through axisRgb for hot faces and guide lines.
     */
    private static final int COLOR_X = 0xE5484D;
    private static final int COLOR_Y = 0x46A758;
    private static final int COLOR_Z = 0x3E7BFA;

    /** Duration of one ripple front cycle, in milliseconds. */
    private static final long RIPPLE_MS = 2600;

    /**
     * One zone to draw. center is a world position and color is plain RGB. When several items are
     * selected, render keeps only the last one as the selection.
     */
    public record Item(Vec3 center, SoundZone zone, int color, boolean selected) {}
    /**
     * Selection decorations. hotAxis below 0 means no hot face. guide 0 to 4 picks guide lines and
     * any other value draws none. A NaN groundY turns off the footprint and drop line. A null
     * source turns off the source line.
     */
    public record Extras(int hotAxis, int hotSign, int guide, Vec3 guideAt, double groundY,
                         Vec3 source, boolean ripple, boolean range, float level, boolean field) {}

    /**
     * Shared between show/clear and render. render copies items and extras into locals at its
     * start, so one frame works on a single reference of each.
     */
    private static List<Item> items = List.of();
    @Nullable private static Extras extras;
    /**
     * System.nanoTime() of the last show() call, compared against the 400 ms visibility window in
     * render.
     */
    private static long shownAt;

    private ZoneRenderer() {}

    /**
     * Replaces the list and extras by reference and restarts the visibility window.
     */
    public static void show(List<Item> list, @Nullable Extras x) {
        items = list;
        extras = x;
        shownAt = System.nanoTime();
    }

    /**
     * An empty list makes render return at its first check. shownAt is left untouched because the
     * empty list already stops drawing.
     */
    public static void clear() {
        items = List.of();
        extras = null;
    }

    /** Camera-relative frame carrying the zone's rotation, if any. */
    private static final class Frame {
        /**
         * Origin added to every transformed point. render builds it from the item center and the
         * camera position.
         */
        final Vec3 o;
        /**
         * Nine rotation values used row by row. This is null when the zone is not rotated, so at()
         * skips the multiply.
         */
        @Nullable final double[] m;

        Frame(Vec3 o, SoundZone z) {
            this.o = o;
            this.m = z.rotated() ? z.rotation() : null;
        }

        /** Grows (gross >0) or shrinks (gross <0) along the ray before rotating: for feather shells. */
        float[] at(double x, double y, double z, double gross) {
            // Moves the point along its ray from the local origin by gross blocks. For example,
            // (3,4,0) has length 5, so gross 1 gives k=1.2 and (3.6,4.8,0), of length 6. Points
            // within 1e-6 of the origin are left alone to avoid dividing by zero.
            if (gross != 0) {
                double len = Math.sqrt(x * x + y * y + z * z);
                if (len > 1e-6) {
                    double k = 1.0 + gross / len; // >1 outward, <1 inward
                    x *= k;
                    y *= k;
                    z *= k;
                }
            }
            // Rotation comes after growth, so a shell is grown in the zone's own axes and then
            // turned with it.
            if (m != null) {
                double rx = m[0] * x + m[1] * y + m[2] * z;
                double ry = m[3] * x + m[4] * y + m[5] * z;
                double rz = m[6] * x + m[7] * y + m[8] * z;
                x = rx;
                y = ry;
                z = rz;
            }
            // Returns floats ready for the vertex calls.
            return new float[]{(float) (o.f_82479_ + x), (float) (o.f_82480_ + y), (float) (o.f_82481_ + z)};
        }
    }

    /**
     * Each pass takes a consumer for one render type and closes that same type before the next
     * pass starts, so the layers are drawn in the order written.
     */
    public static void render(RenderLevelStageEvent event) {
        List<Item> its = items;
        // 400_000_000 ns is 400 ms since the last show().
        if (its.isEmpty() || System.nanoTime() - shownAt > 400_000_000L) return;
        Extras x = extras;

        Camera cam = event.getCamera();
        Vec3 c = cam.m_90583_();
        PoseStack.Pose pose = event.getPoseStack().m_85850_();
        Matrix4f m = pose.m_252922_();
        Matrix3f nrm = pose.m_252943_();
        MultiBufferSource.BufferSource buf = Minecraft.m_91087_().m_91269_().m_110104_();

        Item sel = null;
        // No break, so the last selected item wins.
        for (Item it : its) if (it.selected()) sel = it;
        // Hot-face tinting and outlining apply only to the box shape.
        boolean selBox = sel != null && sel.zone().shape == SoundZone.Shape.CAIXA;
        // Range mode hides feather shells and the dashed feather outline, and makes the field and
        // ripples use normalized distance instead of the feather.
        boolean range = x != null && x.range();
        // Pulse follows the field level: deepens as the sound builds up.
        float lvl = x == null ? 0f : x.level();

        // === Soft translucent pass. ===
        VertexConsumer fill = buf.m_6299_(CBRenderTypes.ZONE_FILL);
        for (Item it : its) {
            Frame fr = new Frame(it.center().m_82546_(c), it.zone());
            SoundZone z = it.zone();
            // Passes the negated frame origin, which is the camera seen from the center, and
            // treats a value of at most 1 as the camera being inside.
            double rr = z.normalized(-fr.o.f_82479_, -fr.o.f_82480_, -fr.o.f_82481_);
            boolean inside = rr <= 1.0;
            // A selected item gets base alpha 0x10 when the camera is inside or 0x1E when outside,
            // plus level*14. For example, outside at level 0.5 gives 30+7=37. Unselected items
            // stay at 0x0C, and argb clamps any overflow.
            int alpha = it.selected() ? (inside ? 0x10 : 0x1E) + Math.round(lvl * 14) : 0x0C;
            surface(fill, m, fr, z, 0, argb(alpha, it.color()));
            // Feather shells: nested surfaces showing how the falloff spreads.
            float feather = z.featherBlocks();
            // Feathers of 0.05 blocks or less are treated as none.
            if (it.selected() && feather > 0.05f && !range) {
                for (int k = 1; k <= SHELLS; k++) {
                    // Shell alphas fall by 5 per shell: 20, 15 and 10 for k = 1 to 3.
                    int sa = 0x14 - (k - 1) * 5;
                    surface(fill, m, fr, z, feather * k / (double) SHELLS, argb(sa, it.color()));
                }
            }
        }
        if (sel != null && x != null) {
            Frame fr = new Frame(sel.center().m_82546_(c), sel.zone());
            // Tint the face on the hot axis.
            if (selBox && x.hotAxis() >= 0) {
                // The hot face gets a stronger tint in the axis colour, drawn flat on the real
                // face.
                face(fill, m, fr, sel.zone(), x.hotAxis(), x.hotSign(), argb(0x48, axisRgb(x.hotAxis())));
            }
            // Translucent footprint of the zone on the ground.
            if (!Double.isNaN(x.groundY())) {
                // The ground fill uses the footprint hull, not the frame, so it ignores the camera
                // height beyond the lifted y.
                groundFill(fill, m, sel, c, x.groundY(), argb(0x1C, sel.color()));
            }
            // Field particles share the translucent fill consumer.
            if (x.field()) field(fill, m, cam, fr, sel.zone(), range, lvl, sel.color());
        }
        // Closes the translucent batch before the x-ray pass opens its own.
        buf.m_109912_(CBRenderTypes.ZONE_FILL);

        // X-ray pass: faint faces seen through surrounding geometry.
        VertexConsumer fillX = buf.m_6299_(CBRenderTypes.ZONE_FILL_XRAY);
        // X-ray faces use a very low alpha so they only hint at zones behind blocks.
        for (Item it : its) {
            surface(fillX, m, new Frame(it.center().m_82546_(c), it.zone()), it.zone(), 0,
                    argb(0x06, it.color()));
        }
        buf.m_109912_(CBRenderTypes.ZONE_FILL_XRAY);

        // === Bold dark backing outline of the selected zone. ===
        if (sel != null) {
            VertexConsumer bold = buf.m_6299_(CBRenderTypes.ZONE_LINES_BOLD);
            // A near-black outline at 0x8C, drawn before the coloured wireframe so the bright
            // lines sit over a dark backing.
            outline(bold, m, nrm, new Frame(sel.center().m_82546_(c), sel.zone()), sel.zone(), 0,
                    argb(0x8C, 0x0B0D10), false);
            buf.m_109912_(CBRenderTypes.ZONE_LINES_BOLD);
        }

        // === Wireframes. ===
        VertexConsumer ln = buf.m_6299_(CBRenderTypes.ZONE_LINES);
        for (Item it : its) {
            Frame fr = new Frame(it.center().m_82546_(c), it.zone());
            // The selected zone gets full alpha and a lightened colour. The others use alpha 0x70
            // and their own colour.
            outline(ln, m, nrm, fr, it.zone(), 0,
                    argb(it.selected() ? 0xFF : 0x70, it.selected() ? lighten(it.color()) : it.color()),
                    false);
            // Faint dashed silhouette of the feather boundary.
            float feather = it.zone().featherBlocks();
            if (it.selected() && feather > 0.05f && !range) {
                // Dashed copy of the outline grown by the feather distance.
                outline(ln, m, nrm, fr, it.zone(), feather, argb(0x66, it.color()), true);
            }
        }
        if (sel != null && x != null) {
            Frame fr = new Frame(sel.center().m_82546_(c), sel.zone());
            // Outline of the face on the hot axis.
            if (selBox && x.hotAxis() >= 0) {
                faceOutline(ln, m, nrm, fr, sel.zone(), x.hotAxis(), x.hotSign(),
                        argb(0xFF, axisRgb(x.hotAxis())));
            }
            // Ripples draw in the normal wireframe pass, so terrain hides them.
            if (x.ripple()) ripples(ln, m, nrm, fr, sel.zone(), range, sel.color());
            // Ground outline alpha 0x80 over the 0x1C fill drawn earlier.
            if (!Double.isNaN(x.groundY()))
                groundOutline(ln, m, nrm, sel, c, x.groundY(), argb(0x80, sel.color()));
        }
        buf.m_109912_(CBRenderTypes.ZONE_LINES);

        // === X-ray pass: wireframes seen through occluders. ===
        VertexConsumer lx = buf.m_6299_(CBRenderTypes.ZONE_LINES_XRAY);
        for (Item it : its) {
            // Selected zones show more strongly through occluders: 0x55 against 0x28.
            outline(lx, m, nrm, new Frame(it.center().m_82546_(c), it.zone()), it.zone(), 0,
                    argb(it.selected() ? 0x55 : 0x28, it.color()), false);
        }
        if (sel != null && x != null) {
            Vec3 ctr = sel.center();
            SoundZone z = sel.zone();
            // Anchor point that all guide lines pass through.
            Vec3 at = x.guideAt().m_82546_(c);
            // Guide lines: a zone axis (0-2), the horizontal X and Z axes (3) or the vertical (4).
            if (x.guide() >= 0 && x.guide() <= 2) {
                // Guides 0 to 2 run 48 units of the zone's own axis vector each way from the
                // anchor.
                double[] ax = z.axis(x.guide());
                seg(lx, m, nrm, argb(0xA0, axisRgb(x.guide())),
                        at.f_82479_ - ax[0] * 48, at.f_82480_ - ax[1] * 48, at.f_82481_ - ax[2] * 48,
                        at.f_82479_ + ax[0] * 48, at.f_82480_ + ax[1] * 48, at.f_82481_ + ax[2] * 48, false);
            } else if (x.guide() == 3) {
                // Guide 3 draws world X and Z lines, 96 blocks long, crossing at the anchor.
                seg(lx, m, nrm, argb(0x80, COLOR_X), at.f_82479_ - 48, at.f_82480_, at.f_82481_,
                        at.f_82479_ + 48, at.f_82480_, at.f_82481_, false);
                seg(lx, m, nrm, argb(0x80, COLOR_Z), at.f_82479_, at.f_82480_, at.f_82481_ - 48,
                        at.f_82479_, at.f_82480_, at.f_82481_ + 48, false);
            } else if (x.guide() == 4) {
                // Guide 4 draws a vertical world Y line through the anchor.
                seg(lx, m, nrm, argb(0xA0, COLOR_Y), at.f_82479_, at.f_82480_ - 48, at.f_82481_,
                        at.f_82479_, at.f_82480_ + 48, at.f_82481_, false);
            }
            // Dashed drop line from the zone's bottom to the ground.
            double bot = ctr.f_82480_ - z.halfHeight();
            // Drawn only when the zone bottom sits more than 0.25 blocks above groundY. The line
            // drops straight down under the center's X and Z.
            if (!Double.isNaN(x.groundY()) && bot > x.groundY() + 0.25) {
                seg(lx, m, nrm, argb(0x90, sel.color()), ctr.f_82479_ - c.f_82479_, bot - c.f_82480_,
                        ctr.f_82481_ - c.f_82481_,
                        ctr.f_82479_ - c.f_82479_, x.groundY() - c.f_82480_, ctr.f_82481_ - c.f_82481_, true);
            }
            // Dashed line from the sound source to the zone center.
            if (x.source() != null && x.source().m_82554_(ctr) > 0.75) {
                // Drawn only when the source is more than 0.75 blocks from the center, so it does
                // not collapse onto the zone.
                Vec3 s = x.source().m_82546_(c);
                Vec3 z0 = ctr.m_82546_(c);
                seg(lx, m, nrm, argb(0x70, sel.color()), s.f_82479_, s.f_82480_, s.f_82481_,
                        z0.f_82479_, z0.f_82480_, z0.f_82481_, true);
            }
        }
        buf.m_109912_(CBRenderTypes.ZONE_LINES_XRAY);
    }

    /**
     * Clamps alpha to 0..255 (300 gives 255, -5 gives 0) and drops any bits above RGB.
     */
    private static int argb(int a, int rgb) {
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Moves each channel 35% of the way to 255 with integer division. For example, 62 becomes
     * 62+193*35/100 = 62+67 = 129.
     */
    private static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return ((r + (255 - r) * 35 / 100) << 16)
                | ((g + (255 - g) * 35 / 100) << 8)
                | (b + (255 - b) * 35 / 100);
    }

    /**
     * Any index other than 0 or 1 falls through to the Z colour.
     */
    private static int axisRgb(int a) {
        return a == 0 ? COLOR_X : a == 1 ? COLOR_Y : COLOR_Z;
    }

    /**
     * Emits four vertices in the given order. The alpha uses an unsigned shift so values of 0x80
     * and above stay positive.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, int argb,
                             float[] p0, float[] p1, float[] p2, float[] p3) {
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        vc.m_252986_(m, p0[0], p0[1], p0[2]).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, p1[0], p1[1], p1[2]).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, p2[0], p2[1], p2[2]).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, p3[0], p3[1], p3[2]).m_6122_(r, g, b, a).m_5752_();
    }

    // ------------------------------------------------------------------ Fill faces

    private static void surface(VertexConsumer vc, Matrix4f m, Frame fr, SoundZone z,
                                double gross, int argb) {
        // Half extents come from the zone sizes.
        double hx = z.sx / 2, hy = z.sy / 2, hz = z.sz / 2;
        switch (z.shape) {
            case CAIXA -> {
                // Growth pushes each vertex along its own ray, so only the vertices move. A 6x6
                // grid lets the flat face bow into a rounded shell, while a single quad would only
                // move its corners.
                int n = gross > 0 ? BOX_GRID : 1;
                for (int axis = 0; axis < 3; axis++) {
                    for (int sign = -1; sign <= 1; sign += 2) {
                        boxFace(vc, m, fr, hx, hy, hz, axis, sign, n, gross, argb);
                    }
                }
            }
            case ESFERA -> {
                // Latitude runs from -π/2 to π/2 across RINGS bands, and longitude from 0 to 2π
                // across SEGS.
                for (int i = 0; i < RINGS; i++) {
                    double l0 = Math.PI * i / RINGS - Math.PI / 2;
                    double l1 = Math.PI * (i + 1) / RINGS - Math.PI / 2;
                    for (int j = 0; j < SEGS; j++) {
                        double o0 = 2 * Math.PI * j / SEGS;
                        double o1 = 2 * Math.PI * (j + 1) / SEGS;
                        quad(vc, m, argb,
                                fr.at(hx * Math.cos(l0) * Math.cos(o0), hy * Math.sin(l0), hz * Math.cos(l0) * Math.sin(o0), gross),
                                fr.at(hx * Math.cos(l0) * Math.cos(o1), hy * Math.sin(l0), hz * Math.cos(l0) * Math.sin(o1), gross),
                                fr.at(hx * Math.cos(l1) * Math.cos(o1), hy * Math.sin(l1), hz * Math.cos(l1) * Math.sin(o1), gross),
                                fr.at(hx * Math.cos(l1) * Math.cos(o0), hy * Math.sin(l1), hz * Math.cos(l1) * Math.sin(o0), gross));
                    }
                }
            }
            case CILINDRO -> {
                // When grown, the wall is split into 4 height bands and the lids into 4 rings, so
                // growth can curve them.
                int n = gross > 0 ? 4 : 1;
                for (int j = 0; j < SEGS; j++) {
                    double o0 = 2 * Math.PI * j / SEGS;
                    double o1 = 2 * Math.PI * (j + 1) / SEGS;
                    double c0 = Math.cos(o0), s0 = Math.sin(o0), c1 = Math.cos(o1), s1 = Math.sin(o1);
                    for (int k = 0; k < n; k++) { // side wall, split into bands when grown
                        double y0 = -hy + 2 * hy * k / n;
                        double y1 = -hy + 2 * hy * (k + 1) / n;
                        quad(vc, m, argb,
                                fr.at(hx * c0, y0, hz * s0, gross), fr.at(hx * c1, y0, hz * s1, gross),
                                fr.at(hx * c1, y1, hz * s1, gross), fr.at(hx * c0, y1, hz * s0, gross));
                    }
                    // Lid ring fractions t0 to t1. With n=1 the inner ring has t0=0 and collapses
                    // onto the center, giving fan-like quads.
                    for (int sy = -1; sy <= 1; sy += 2) { // lids with concentric rings
                        for (int k = 0; k < n; k++) {
                            double t0 = (double) k / n, t1 = (double) (k + 1) / n;
                            quad(vc, m, argb,
                                    fr.at(hx * c0 * t0, sy * hy, hz * s0 * t0, gross),
                                    fr.at(hx * c1 * t0, sy * hy, hz * s1 * t0, gross),
                                    fr.at(hx * c1 * t1, sy * hy, hz * s1 * t1, gross),
                                    fr.at(hx * c0 * t1, sy * hy, hz * s0 * t1, gross));
                        }
                    }
                }
            }
            // Other shapes draw no surface.
            default -> {
            }
        }
    }

    /**
     * The face lies at sign*h[axis] and is spanned by the next two axes in cyclic order. For
     * example, axis 1 gives u=2 and v=0. It is split into an n by n grid.
     */
    private static void boxFace(VertexConsumer vc, Matrix4f m, Frame fr, double hx, double hy, double hz,
                                int axis, int sign, int n, double gross, int argb) {
        double[] h = {hx, hy, hz};
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                float[] a = at(fr, axis, sign * h[axis], u, -h[u] + 2 * h[u] * i / n, v, -h[v] + 2 * h[v] * j / n, gross);
                float[] b = at(fr, axis, sign * h[axis], u, -h[u] + 2 * h[u] * (i + 1) / n, v, -h[v] + 2 * h[v] * j / n, gross);
                float[] d = at(fr, axis, sign * h[axis], u, -h[u] + 2 * h[u] * (i + 1) / n, v, -h[v] + 2 * h[v] * (j + 1) / n, gross);
                float[] e = at(fr, axis, sign * h[axis], u, -h[u] + 2 * h[u] * i / n, v, -h[v] + 2 * h[v] * (j + 1) / n, gross);
                quad(vc, m, argb, a, b, d, e);
            }
        }
    }

    /**
     * Places the three coordinates by axis index, so boxFace can use one formula for every face.
     */
    private static float[] at(Frame fr, int a, double av, int u, double uv, int v, double vv, double gross) {
        double[] p = new double[3];
        p[a] = av; p[u] = uv; p[v] = vv;
        return fr.at(p[0], p[1], p[2], gross);
    }

    /**
     * Flat single quad with no growth, used for the hot face.
     */
    private static void face(VertexConsumer vc, Matrix4f m, Frame fr, SoundZone z, int axis, int sign, int argb) {
        boxFace(vc, m, fr, z.sx / 2, z.sy / 2, z.sz / 2, axis, sign, 1, 0, argb);
    }

    // ------------------------------------------------------------------ Acoustic field

    /** Target number of particles in the field lattice. */
    private static final int FIELD_POINTS = 1400;

    /**
     * Acoustic field: camera-facing particles on a lattice inside the zone's mask,
     * with a wave travelling outward from the center. Particles get brighter and
     * larger on the wave crests.
     */
    private static void field(VertexConsumer vc, Matrix4f m, Camera cam, Frame fr, SoundZone z,
                              boolean range, float level, int color) {
        // In range mode the field fills only the zone, with no feather margin.
        double feather = range ? 0 : z.featherBlocks();
        double ex = z.sx / 2 + feather, ey = z.sy / 2 + feather, ez = z.sz / 2 + feather;
        // Regular lattice with spacing d, sized to keep about FIELD_POINTS particles.
        double vol = 8.0 * ex * ey * ez;
        // Spacing is the cube root of the volume per point, but at least 0.75. For a 10x10x10 zone
        // without feather, ex=5 and d=cbrt(1000/1400)≈0.894, so nx=floor(5.59)=5 and there are 11³
        // = 1331 lattice points before culling.
        double d = Math.max(0.75, Math.cbrt(vol / FIELD_POINTS));
        // The lattice is symmetric, running from -n to n per axis with a point on the center.
        int nx = (int) Math.floor(ex / d), ny = (int) Math.floor(ey / d), nz = (int) Math.floor(ez / d);

        // Camera-facing basis for the billboards.
        Vector3f left = cam.m_252775_();
        Vector3f up = cam.m_253028_();
        // Wavelength scales with the mean radius, clamped to 2..8 blocks.
        double rMean = Math.max(1, (z.sx + z.sy + z.sz) / 6.0);
        // For example, a 10-block cube gives rMean=5 and lambda≈2.27 blocks.
        double lambda = Mth.m_14008_(rMean / 2.2, 2.0, 8.0);
        double period = 1.5; // seconds per cycle
        // Modulus keeps the time small so the phase keeps its precision.
        double t = (System.currentTimeMillis() % 600000L) / 1000.0;

        int br = (color >> 16) & 0xFF, bg = (color >> 8) & 0xFF, bb = color & 0xFF;
        for (int i = -nx; i <= nx; i++) {
            for (int jj = -ny; jj <= ny; jj++) {
                for (int k = -nz; k <= nz; k++) {
                    double px = i * d, py = jj * d, pz = k * d; // local (pre-rotation)
                    double r = Math.sqrt(px * px + py * py + pz * pz);
                    // Weight per point: 1 minus normalized distance in range mode, otherwise the
                    // zone's falloff factor. Points below 0.03 are skipped.
                    float g = range
                            ? (float) Math.max(0, 1 - z.normalizedLocal(px, py, pz))
                            : z.factorLocal(px, py, pz);
                    if (g < 0.03f) continue;
                    // Radial travelling wave.
                    double c = 0.5 + 0.5 * Math.cos(2 * Math.PI * (r / lambda - t / period));
                    double crest = c * c * c; // short crest, long relaxation
                    // Intensity concentrates on the crests and follows the level.
                    double near = crest;
                    // Intensity lies between 0.30g and g. For example, at g=1 on a crest, pv=1 at
                    // level 1 and 0.685 at level 0.
                    double pv = g * (0.30 + 0.70 * near * (0.55 + 0.45 * level));
                    // Camera-relative position for the billboard.
                    float[] p = fr.at(px, py, pz, 0);
                    // Fade out dots near the camera: hidden within 1.5 blocks, full from 4.5.
                    double dist = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
                    // 0 at 1.5 blocks from the camera and 1 from 4.5 blocks. Dots with factor 0.01
                    // or less are skipped.
                    double soft = Mth.m_14008_((dist - 1.5) / 3.0, 0.0, 1.0);
                    if (soft <= 0.01) continue;
                    // Size grows with distance so dots keep a similar on-screen size, capped at
                    // 0.3 lattice spacings.
                    float s = (float) Math.min(d * 0.30, dist * 0.0055 * (0.70 + 0.90 * pv));
                    // Alpha runs from 0.08 to 0.70 of 255 with intensity, scaled by the
                    // near-camera fade.
                    int a = (int) Math.round(255 * (0.08 + 0.62 * pv) * soft);
                    // Crests blend the colour toward white by up to 55%, weighted by the field
                    // factor.
                    double wMix = near * 0.55 * g;
                    int r0 = (int) (br + (255 - br) * wMix);
                    int g0 = (int) (bg + (255 - bg) * wMix);
                    int b0 = (int) (bb + (255 - bb) * wMix);
                    dot(vc, m, p, left, up, s, r0, g0, b0, a);
                }
            }
        }
    }

    /**
     * Square billboard of half-size s around p, built from the camera's left and up vectors,
     * corners in order.
     */
    private static void dot(VertexConsumer vc, Matrix4f m, float[] p, Vector3f left,
                            Vector3f up, float s, int r, int g, int b, int a) {
        float lx = left.x() * s, ly = left.y() * s, lz = left.z() * s;
        float ux = up.x() * s, uy = up.y() * s, uz = up.z() * s;
        vc.m_252986_(m, p[0] - lx - ux, p[1] - ly - uy, p[2] - lz - uz).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, p[0] + lx - ux, p[1] + ly - uy, p[2] + lz - uz).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, p[0] + lx + ux, p[1] + ly + uy, p[2] + lz + uz).m_6122_(r, g, b, a).m_5752_();
        vc.m_252986_(m, p[0] - lx + ux, p[1] - ly + uy, p[2] - lz + uz).m_6122_(r, g, b, a).m_5752_();
    }

    /** Top-view footprint: convex hull in XZ of points sampled on the zone's surface. */
    public static double[] footprint(SoundZone z) {
        // Samples are taken in zone-local coordinates and passed through toWorld. Only X and Z are
        // kept for the hull.
        double hx = z.sx / 2, hy = z.sy / 2, hz = z.sz / 2;
        List<double[]> pts = new ArrayList<>();
        switch (z.shape) {
            case CAIXA -> {
                // Bits 0, 1 and 2 of i choose the sign on X, Y and Z, giving the 8 corners.
                for (int i = 0; i < 8; i++) {
                    pts.add(new double[]{(i & 1) == 0 ? -hx : hx, (i & 2) == 0 ? -hy : hy, (i & 4) == 0 ? -hz : hz});
                }
            }
            case ESFERA -> {
                // Latitudes 1 to 7 skip the poles. That gives 7*24 = 168 points.
                for (int i = 1; i < 8; i++) {
                    double lat = Math.PI * i / 8 - Math.PI / 2;
                    for (int j = 0; j < 24; j++) {
                        double ln = 2 * Math.PI * j / 24;
                        pts.add(new double[]{hx * Math.cos(lat) * Math.cos(ln), hy * Math.sin(lat), hz * Math.cos(lat) * Math.sin(ln)});
                    }
                }
            }
            case CILINDRO -> {
                // 32 angles on both the bottom and top rims, 64 points.
                for (int j = 0; j < 32; j++) {
                    double ln = 2 * Math.PI * j / 32;
                    pts.add(new double[]{hx * Math.cos(ln), -hy, hz * Math.sin(ln)});
                    pts.add(new double[]{hx * Math.cos(ln), hy, hz * Math.sin(ln)});
                }
            }
            default -> {
            }
        }
        // X and Z are interleaved, the layout hull expects.
        double[] xz = new double[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) {
            double[] w = z.toWorld(pts.get(i)[0], pts.get(i)[1], pts.get(i)[2]);
            xz[2 * i] = w[0]; // X
            xz[2 * i + 1] = w[2]; // Z
        }
        return hull(xz);
    }

    /** Monotone chain: CCW convex hull of points (x at [2i], z at [2i+1]). */
    static double[] hull(double[] xz) {
        // Indices are sorted by x, then z. A lower chain is built forward and an upper chain
        // backward. A turn with cross at most 0 is popped, which also drops collinear points.
        int n = xz.length / 2;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> xz[2 * a] != xz[2 * b]
                ? Double.compare(xz[2 * a], xz[2 * b])
                : Double.compare(xz[2 * a + 1], xz[2 * b + 1]));
        // 2n+1 slots hold both chains before trimming.
        int[] h = new int[2 * n + 1];
        int k = 0;
        for (int pass = 0; pass < 2; pass++) {
            int start = k;
            for (int q = 0; q < n; q++) {
                int i = idx[pass == 0 ? q : n - 1 - q];
                while (k >= start + 2 && cross(xz, h[k - 2], h[k - 1], i) <= 0) k--;
                h[k++] = i;
            }
            // Drops each chain's last point, since it starts the next chain or repeats the first.
            // With 0 points k ends at -2, and with 1 point at 0.
            k--;
        }
        // The clamp keeps the size non-negative when k went negative on empty input.
        double[] out = new double[Math.max(0, k) * 2];
        for (int i = 0; i < k; i++) {
            out[2 * i] = xz[2 * h[i]];
            out[2 * i + 1] = xz[2 * h[i] + 1];
        }
        return out;
    }

    /**
     * Z-component of (a-o)×(b-o) in the XZ plane. Positive means b lies left of the ray from o
     * through a.
     */
    private static double cross(double[] p, int o, int a, int b) {
        return (p[2 * a] - p[2 * o]) * (p[2 * b + 1] - p[2 * o + 1])
                - (p[2 * a + 1] - p[2 * o + 1]) * (p[2 * b] - p[2 * o]);
    }

    /** Filled fan of the zone's footprint on the ground. */
    private static void groundFill(VertexConsumer vc, Matrix4f m, Item it, Vec3 cam,
                                   double groundY, int argb) {
        // Fewer than 3 hull points cannot form an area, so nothing is drawn.
        double[] h = footprint(it.zone());
        int n = h.length / 2;
        if (n < 3) return;
        // Lifted 3 cm to avoid z-fighting with the ground.
        float y = (float) (groundY + 0.03 - cam.f_82480_);
        float cx = 0, cz = 0;
        // Average of the hull vertices, used as the fan center.
        for (int i = 0; i < n; i++) { cx += h[2 * i]; cz += h[2 * i + 1]; }
        Vec3 ctr = it.center();
        float[] mid = {(float) (ctr.f_82479_ - cam.f_82479_ + cx / n), y, (float) (ctr.f_82481_ - cam.f_82481_ + cz / n)};
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float[] a = {(float) (ctr.f_82479_ - cam.f_82479_ + h[2 * i]), y, (float) (ctr.f_82481_ - cam.f_82481_ + h[2 * i + 1])};
            float[] b = {(float) (ctr.f_82479_ - cam.f_82479_ + h[2 * j]), y, (float) (ctr.f_82481_ - cam.f_82481_ + h[2 * j + 1])};
            // Each fan triangle is sent as a quad with mid repeated, because the consumer takes
            // quads.
            quad(vc, m, argb, mid, mid, b, a);
        }
    }

    /** Closed outline of the zone's footprint on the ground. */
    private static void groundOutline(VertexConsumer vc, Matrix4f m, Matrix3f nrm, Item it,
                                      Vec3 cam, double groundY, int argb) {
        // The outline closes by wrapping j to 0. An empty hull draws nothing.
        double[] h = footprint(it.zone());
        int k = h.length / 2;
        Vec3 ctr = it.center();
        // Same 3 cm lift as the fill, so both lie in one plane.
        float y = (float) (groundY + 0.03 - cam.f_82480_);
        for (int i = 0; i < k; i++) {
            int j = (i + 1) % k;
            line(vc, m, nrm, argb,
                    new float[]{(float) (ctr.f_82479_ - cam.f_82479_ + h[2 * i]), y, (float) (ctr.f_82481_ - cam.f_82481_ + h[2 * i + 1])},
                    new float[]{(float) (ctr.f_82479_ - cam.f_82479_ + h[2 * j]), y, (float) (ctr.f_82481_ - cam.f_82481_ + h[2 * j + 1])});
        }
    }

    // ------------------------------------------------------------------ Wireframes

    private static void outline(VertexConsumer vc, Matrix4f m, Matrix3f nrm, Frame fr, SoundZone z,
                                double gross, int argb, boolean feather) {
        double hx = z.sx / 2, hy = z.sy / 2, hz = z.sz / 2;
        switch (z.shape) {
            case CAIXA -> {
                // 12 box edges: four along each axis, one for each pair of the other two
                // coordinates.
                double[] xs = {-hx, hx}, ys = {-hy, hy}, zs = {-hz, hz};
                for (double y : ys) for (double zz : zs)
                    edge(vc, m, nrm, fr, xs[0], y, zz, xs[1], y, zz, gross, argb, feather);
                for (double x : xs) for (double zz : zs)
                    edge(vc, m, nrm, fr, x, ys[0], zz, x, ys[1], zz, gross, argb, feather);
                for (double x : xs) for (double y : ys)
                    edge(vc, m, nrm, fr, x, y, zs[0], x, y, zs[1], gross, argb, feather);
            }
            case ESFERA -> {
                // Three ellipses in the local XZ, XY and ZY planes.
                ellipse(vc, m, nrm, fr, 0, 0, 0, hx, 0, 0, 0, 0, hz, gross, argb, feather);
                ellipse(vc, m, nrm, fr, 0, 0, 0, hx, 0, 0, 0, hy, 0, gross, argb, feather);
                ellipse(vc, m, nrm, fr, 0, 0, 0, 0, 0, hz, 0, hy, 0, gross, argb, feather);
            }
            case CILINDRO -> {
                // Bottom and top rims plus four vertical edges at 45°, 135°, 225° and 315°.
                ellipse(vc, m, nrm, fr, 0, -hy, 0, hx, 0, 0, 0, 0, hz, gross, argb, feather);
                ellipse(vc, m, nrm, fr, 0, hy, 0, hx, 0, 0, 0, 0, hz, gross, argb, feather);
                for (int k = 0; k < 4; k++) {
                    double th = Math.PI / 2 * k + Math.PI / 4;
                    double x = hx * Math.cos(th), zz = hz * Math.sin(th);
                    edge(vc, m, nrm, fr, x, -hy, zz, x, hy, zz, gross, argb, feather);
                }
            }
            default -> {
            }
        }
    }

    /** Outline of a single box face. */
    private static void faceOutline(VertexConsumer vc, Matrix4f m, Matrix3f nrm, Frame fr,
                                    SoundZone z, int axis, int sign, int argb) {
        double[] h = {z.sx / 2, z.sy / 2, z.sz / 2};
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        // Corner signs in order around the face, so neighbouring entries give its four sides.
        double[][] c = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            double[] p = new double[3];
            double[] q = new double[3];
            p[axis] = q[axis] = sign * h[axis];
            p[u] = c[i][0] * h[u];
            p[v] = c[i][1] * h[v];
            q[u] = c[(i + 1) % 4][0] * h[u];
            q[v] = c[(i + 1) % 4][1] * h[v];
            edge(vc, m, nrm, fr, p[0], p[1], p[2], q[0], q[1], q[2], 0, argb, false);
        }
    }

    /** Horizontal cross-section through the center (local y=0), scaled by scale. */
    private static void section(VertexConsumer vc, Matrix4f m, Matrix3f nrm, Frame fr,
                                SoundZone z, double scale, double gross, int argb, boolean dashed) {
        // Box zones give a rectangle. Any other shape gives an ellipse.
        double hx = z.sx / 2 * scale, hz = z.sz / 2 * scale;
        if (z.shape == SoundZone.Shape.CAIXA) {
            edge(vc, m, nrm, fr, -hx, 0, -hz, hx, 0, -hz, gross, argb, dashed);
            edge(vc, m, nrm, fr, hx, 0, -hz, hx, 0, hz, gross, argb, dashed);
            edge(vc, m, nrm, fr, hx, 0, hz, -hx, 0, hz, gross, argb, dashed);
            edge(vc, m, nrm, fr, -hx, 0, hz, -hx, 0, -hz, gross, argb, dashed);
        } else {
            ellipse(vc, m, nrm, fr, 0, 0, 0, hx, 0, 0, 0, 0, hz, gross, argb, dashed);
        }
    }

    /** Concentric ripples spreading out from the center through the feather. */
    private static void ripples(VertexConsumer vc, Matrix4f m, Matrix3f nrm, Frame fr,
                                SoundZone z, boolean range, int color) {
        // Mean horizontal radius, at least 0.5.
        double r = Math.max(0.5, (z.sx + z.sz) / 4.0); // mean horizontal radius
        double feather = range ? 0 : z.featherBlocks();
        long now = System.currentTimeMillis();
        // Two fronts, half a period apart.
        for (int w = 0; w < 2; w++) {
            // Phase from 0 to 1 over RIPPLE_MS. The second front is offset by half of it, 1300 ms.
            double ph = ((now + w * RIPPLE_MS / 2) % RIPPLE_MS) / (double) RIPPLE_MS;
            double rr = ph * (r + feather);
            // Inside the zone, the section scales from 0.04 to 1. It fades in over the first 15%,
            // and in range mode it also fades with 1-s. For example, ph=0.3, r=5, feather=1 gives
            // rr=1.8, s=0.36 and a=120.
            if (rr < r) {
                double s = Math.max(0.04, rr / r);
                double ramp = Math.min(1, s / 0.15); // fades in near the center
                int a = (int) Math.round(120 * ramp * (range ? 1 - s : 1.0));
                if (a > 2) section(vc, m, nrm, fr, z, s, 0, argb(a, color), false);
            } else {
                // In the feather, the full section grows by dz and fades to 0 at the feather edge.
                // For example, dz=0.5 with feather 1 gives a=60. With feather 0, ph<1 keeps rr
                // below r, so this branch is not reached.
                double dz = rr - r; // in feather: goes outward, fades out
                int a = (int) Math.round(120 * (1 - dz / Math.max(1e-3, feather)));
                if (a > 2) section(vc, m, nrm, fr, z, 1.0, dz, argb(a, color), false);
            }
        }
    }

    // ------------------------------------------------------------------ Primitives

    private static void ellipse(VertexConsumer vc, Matrix4f m, Matrix3f nrm, Frame fr,
                                double cx, double cy, double cz, double ux, double uy, double uz,
                                double vx, double vy, double vz, double gross, int argb, boolean dashed) {
        // 80 segments. Dashed mode draws only the segments ending at odd j, every other one.
        int segs = SEGS * 2;
        float[] prev = null;
        for (int j = 0; j <= segs; j++) {
            double t = 2 * Math.PI * j / segs;
            double cs = Math.cos(t), sn = Math.sin(t);
            float[] p = fr.at(cx + ux * cs + vx * sn, cy + uy * cs + vy * sn, cz + uz * cs + vz * sn, gross);
            if (prev != null && (!dashed || (j & 1) != 0)) line(vc, m, nrm, argb, prev, p);
            prev = p;
        }
    }

    private static void edge(VertexConsumer vc, Matrix4f m, Matrix3f nrm, Frame fr,
                             double x0, double y0, double z0, double x1, double y1, double z1,
                             double gross, int argb, boolean dashed) {
        // Dashes are about 0.5 blocks long, and the odd parts are drawn, starting with the first.
        // Grown edges are split into 12 parts so growth curves them. Plain edges are one line.
        double len = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0));
        int parts = dashed ? Math.max(1, (int) Math.round(len / 0.5))
                : (gross > 0 ? 12 : 1);
        float[] prev = fr.at(x0, y0, z0, gross);
        for (int i = 1; i <= parts; i++) {
            double f = (double) i / parts;
            float[] p = fr.at(x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, z0 + (z1 - z0) * f, gross);
            if (!dashed || (i & 1) != 0) line(vc, m, nrm, argb, prev, p);
            prev = p;
        }
    }

    private static void seg(VertexConsumer vc, Matrix4f m, Matrix3f nrm, int argb,
                            double x0, double y0, double z0, double x1, double y1, double z1, boolean dashed) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are skipped.
        if (len < 1e-6) return;
        int parts = dashed ? Math.max(1, (int) Math.round(len / 0.5)) : 1;
        for (int i = 0; i < parts; i++) {
            // Even parts are drawn and odd parts skipped, so dashes start at the first point.
            if (dashed && (i & 1) == 1) continue;
            double f0 = (double) i / parts, f1 = (double) (i + 1) / parts;
            line(vc, m, nrm, argb,
                    new float[]{(float) (x0 + dx * f0), (float) (y0 + dy * f0), (float) (z0 + dz * f0)},
                    new float[]{(float) (x0 + dx * f1), (float) (y0 + dy * f1), (float) (z0 + dz * f1)});
        }
    }

    /**
     * The normal is the unit direction of the line, passed with nrm. Zero-length lines return
     * early because normalizing would divide by zero.
     */
    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f nrm, int argb, float[] a, float[] b) {
        float nx = b[0] - a[0], ny = b[1] - a[1], nz = b[2] - a[2];
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6f) return;
        nx /= len; ny /= len; nz /= len;
        int al = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b0 = argb & 0xFF;
        vc.m_252986_(m, a[0], a[1], a[2]).m_6122_(r, g, b0, al).m_252939_(nrm, nx, ny, nz).m_5752_();
        vc.m_252986_(m, b[0], b[1], b[2]).m_6122_(r, g, b0, al).m_252939_(nrm, nx, ny, nz).m_5752_();
    }
}
