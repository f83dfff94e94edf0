package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.render.WorldProjector;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Screen gizmo. The screen's footprint is projected onto the viewport so the user
 * manipulates the picture in the world itself; every edit is written into
 * {@link ScreenSettings}:
 *
 * <ul>
 *   <li><b>resize</b> — drag a corner or a side knob; {@code Shift} inverts the aspect
 *       lock, {@code Alt} scales about the centre.
 *   <li><b>move</b> — interior, 1/16 offset steps, {@code Shift} = pure-axis drift.
 *   <li><b>rotate</b> — knob above top-centre; {@code Shift} snaps 15°, otherwise a
 *       soft snap to the cardinals.
 * </ul>
 *
 * <p>Drag input is cast onto the model plane, so it stays correct under any camera
 * orientation.
 */
final class ScreenGizmo {

    /**
     * Signs of the grabbed point in the face's local frame, centre at the origin; MOVE, ROTATE and
     * NONE carry no sign, so they never count as resize parts.
     */
    enum Part {
        NONE(0, 0), MOVE(0, 0), ROTATE(0, 0),
        CORNER_PP(+1, +1), CORNER_NP(-1, +1), CORNER_NN(-1, -1), CORNER_PN(+1, -1),
        EDGE_PX(+1, 0), EDGE_PY(0, +1), EDGE_NX(-1, 0), EDGE_NY(0, -1);

        final int sx;
        final int sy;

        Part(int sx, int sy) {
            this.sx = sx;
            this.sy = sy;
        }

        boolean resize() {
            return sx != 0 || sy != 0;
        }

        boolean corner() {
            return sx != 0 && sy != 0;
        }
    }

    // Pointer shape for a hovered or dragged part.
    enum Cursor { ARROW, MOVE, ROTATE, H_RESIZE, V_RESIZE, NWSE, NESW }

    /**
     * Order runs around the face: top-right, top-left, bottom-left, bottom-right. Hit-testing and
     * drawing treat corner i to corner i+1 as the edge of SIDES[i], so both arrays must be
     * reordered together.
     */
    private static final Part[] CORNERS =
            {Part.CORNER_PP, Part.CORNER_NP, Part.CORNER_NN, Part.CORNER_PN};
    // top, left, bottom, right (adjacent to the matching CORNERS entries)
    private static final Part[] SIDES =
            {Part.EDGE_PY, Part.EDGE_NX, Part.EDGE_NY, Part.EDGE_PX};

    /**
     * Width and height limits in 16ths, applied in resize: 4 to 512 is 0.25 to 32 blocks.
     */
    private static final float MIN_16 = 4f;
    private static final float MAX_16 = 512f;
    /**
     * Grab radii in GUI pixels, compared against projected positions.
     */
    private static final float HANDLE_HIT = 6.5f;
    private static final float EDGE_HIT = 4f;
    // Distance of the rotation knob beyond the top edge, in GUI pixels.
    private static final float ROT_OFFSET = 16f;

    private final ScreenBlockEntity be;
    private final boolean fromBack;

    // Per-frame geometry (GUI pixels + the frame that produced it).
    private Vec3 origin = Vec3.f_82478_;
    private Vec3 ex = new Vec3(1, 0, 0);
    private Vec3 ey = new Vec3(0, 1, 0);
    private Vec3 normal = new Vec3(0, 0, 1);
    private double cx, cy, hw, hh, rot;
    private boolean visible;
    private boolean showSides;
    private final float[][] corner = new float[4][];
    private final float[][] side = new float[4][];
    private float[] center = new float[2];
    private float[] rotKnob = new float[2];
    private float[] rotBase = new float[2];

    private Part active = Part.NONE;
    private double sCx, sCy, sHw, sHh, sRot;
    private double[] sLocal = new double[2];
    private double[] sHit = new double[2];

    ScreenGizmo(ScreenBlockEntity be) {
        this.be = be;
        this.fromBack = be.type().projects();
    }

    boolean visible() {
        return visible;
    }

    Part active() {
        return active;
    }

    /** Rebuild the projected handles. Returns {@code false} if nothing could be projected. */
    boolean layout(ScreenSettings s) {
        // Cleared first so any early return leaves hit and draw inert.
        visible = false;
        ScreenType.Rect r = ScreenGeometry.rect(be.type(), s);
        if (r == null || !WorldProjector.ready()) return false;
        BlockPos pos = be.m_58899_();
        Direction f = be.facing();

        // The model plane's frame: ex/ey span 16 model units each.
        origin = ScreenGeometry.toWorld(pos, f, 0, 0, r.z());
        ex = ScreenGeometry.toWorld(pos, f, 16, 0, r.z()).m_82546_(origin);
        ey = ScreenGeometry.toWorld(pos, f, 0, 16, r.z()).m_82546_(origin);
        normal = ex.m_82537_(ey);

        cx = (r.x0() + r.x1()) / 2.0;
        cy = (r.y0() + r.y1()) / 2.0;
        hw = r.width() / 2.0;
        hh = r.height() / 2.0;
        // Back faces store a mirrored rotation. The gizmo works in the on-screen sense, and drag
        // negates again when writing back.
        rot = fromBack ? -s.rotation : s.rotation;

        for (int i = 0; i < 4; i++) {
            corner[i] = gui(CORNERS[i].sx * hw, CORNERS[i].sy * hh);
            side[i] = gui(SIDES[i].sx * hw, SIDES[i].sy * hh);
            if (corner[i] == null || side[i] == null) return false;
        }
        float[] c = gui(0, 0);
        if (c == null) return false;
        center = c;

        rotBase = side[0]; // the top-edge midpoint
        float dx = rotBase[0] - center[0];
        float dy = rotBase[1] - center[1];
        float len = (float) Math.hypot(dx, dy);
        // The face is seen nearly edge-on, so the top midpoint lands within half a pixel of the
        // centre. The knob then goes straight up, since GUI y grows downward.
        if (len < 0.5f) {
            dx = 0;
            dy = -1;
            len = 1;
        }
        rotKnob = new float[]{rotBase[0] + dx / len * ROT_OFFSET, rotBase[1] + dy / len * ROT_OFFSET};

        // Side knobs stay hidden until the face is large enough on screen.
        showSides = Math.min(dist(corner[0], corner[1]), dist(corner[1], corner[2])) > 34f;
        visible = true;
        return true;
    }

    /** Project a model-plane point (16ths, screen centre origin) to GUI pixels. */
    @Nullable
    private float[] gui(double lx, double ly) {
        double[] m = model(lx, ly, cx, cy, rot);
        return WorldProjector.toGui(origin.m_82549_(ex.m_82490_(m[0] / 16.0)).m_82549_(ey.m_82490_(m[1] / 16.0)));
    }

    /**
     * Local point to model plane: rotate by deg, then add the centre. At 90 degrees, local (1, 0)
     * maps to (ccx, ccy + 1).
     */
    private static double[] model(double lx, double ly, double ccx, double ccy, double deg) {
        double a = Math.toRadians(deg);
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{ccx + lx * c - ly * s, ccy + lx * s + ly * c};
    }

    /**
     * Exact inverse of model: subtract the centre, then rotate by -deg.
     */
    private static double[] local(double mx, double my, double ccx, double ccy, double deg) {
        double a = Math.toRadians(-deg);
        double c = Math.cos(a), s = Math.sin(a);
        double dx = mx - ccx, dy = my - ccy;
        return new double[]{dx * c - dy * s, dx * s + dy * c};
    }

    /** Cast a cursor ray onto the model plane; returns model-plane {16ths} or null. */
    @Nullable
    private double[] modelHit(double mx, double my) {
        Vec3[] ray = WorldProjector.ray(mx, my);
        if (ray == null) return null;
        double denom = ray[1].m_82526_(normal);
        // A near-zero denominator means no usable crossing, and t would blow up.
        if (Math.abs(denom) < 1.0e-4) return null;
        double t = origin.m_82546_(ray[0]).m_82526_(normal) / denom;
        // Only hits in front of the camera and within 1024 units count.
        if (!(t > 0) || t > 1024) return null;
        Vec3 h = ray[0].m_82549_(ray[1].m_82490_(t)).m_82546_(origin);
        // Scaling by 16 gives model-plane 16ths. This holds only while ex and ey are perpendicular
        // and one world unit long.
        return new double[]{h.m_82526_(ex) * 16.0, h.m_82526_(ey) * 16.0};
    }

    /** Hit-test in GUI pixels. Handles win over edges win over the interior. */
    Part hit(double mx, double my) {
        if (!visible) return Part.NONE;
        Part best = Part.NONE;
        double bestD = HANDLE_HIT;
        for (int i = 0; i < 4; i++) {
            double d = dist(corner[i], mx, my);
            if (d < bestD) {
                bestD = d;
                best = CORNERS[i];
            }
        }
        // A corner within reach beats the rotation knob, even when the knob is nearer.
        if (best != Part.NONE) return best;
        if (dist(rotKnob, mx, my) < HANDLE_HIT) return Part.ROTATE;
        bestD = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double d = segment(corner[i], corner[(i + 1) % 4], mx, my);
            // A side knob only makes its edge eligible. Edges are ranked by distance to the
            // segment, not to the knob.
            boolean grab = d < EDGE_HIT || (showSides && dist(side[i], mx, my) < HANDLE_HIT);
            if (grab && d < bestD) {
                bestD = d;
                best = SIDES[i];
            }
        }
        if (best != Part.NONE) return best;
        return inside(mx, my) ? Part.MOVE : Part.NONE;
    }

    boolean begin(Part p, double mx, double my) {
        if (p == Part.NONE || !visible) return false;
        double[] h = modelHit(mx, my);
        if (h == null) return false;
        // Start state is snapshotted, and every drag frame is computed from it rather than from
        // the previous frame, so rounding never accumulates.
        active = p;
        sCx = cx;
        sCy = cy;
        sHw = hw;
        sHh = hh;
        sRot = rot;
        sHit = h;
        sLocal = local(h[0], h[1], cx, cy, rot);
        return true;
    }

    void end() {
        active = Part.NONE;
    }

    /**
     * Apply a drag frame to {@code s}. Returns {@code false} if no drag is active or the
     * cursor misses the model plane.
     */
    boolean drag(double mx, double my, ScreenSettings s, boolean lock, boolean shift, boolean alt) {
        if (active == Part.NONE) return false;
        double[] h = modelHit(mx, my);
        if (h == null) return false;
        switch (active) {
            case MOVE -> {
                double dx = h[0] - sHit[0];
                double dy = h[1] - sHit[1];
                // Only the larger component survives. A tie keeps the horizontal one.
                if (shift) { // pure-axis drift
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        dy = 0;
                    } else {
                        dx = 0;
                    }
                }
                // Land exactly on a 1/16 grid.
                s.offsetX = (float) Mth.m_14008_(Math.round((sCx + dx - 8) / 16.0 * 16) / 16.0, -32, 32);
                s.offsetY = (float) Mth.m_14008_(Math.round((sCy + dy - 8) / 16.0 * 16) / 16.0, -32, 32);
            }
            case ROTATE -> {
                // The angle swept about the start centre is added to the start rotation.
                double a0 = Math.atan2(sHit[1] - sCy, sHit[0] - sCx);
                double a1 = Math.atan2(h[1] - sCy, h[0] - sCx);
                double deg = sRot + Math.toDegrees(a1 - a0);
                if (shift) {
                    deg = Math.round(deg / 15.0) * 15.0;
                } else {
                    // Without Shift the result is whole degrees, and anything within 3 of a
                    // multiple of 90 sticks to it.
                    deg = Math.round(deg);
                    double straight = Math.round(deg / 90.0) * 90.0;
                    if (Math.abs(deg - straight) <= 3) deg = straight;
                }
                float r = Mth.m_14177_((float) deg);
                s.rotation = fromBack ? -r : r; // back faces store the mirror (same look)
            }
            // lock != shift is an XOR: Shift flips whichever aspect mode is set.
            default -> resize(h, s, lock != shift, alt); // Shift inverts the aspect lock
        }
        return true;
    }

    private void resize(double[] h, ScreenSettings s, boolean proportional, boolean fromCenter) {
        Part p = active;
        double[] l = local(h[0], h[1], sCx, sCy, sRot);
        double dlx = l[0] - sLocal[0];
        double dly = l[1] - sLocal[1];
        double w0 = sHw * 2, h0 = sHh * 2;
        // Anchor = the grabbed point's opposite (or the face centre, for alt-resize).
        double ax = fromCenter ? 0 : -p.sx * sHw;
        double ay = fromCenter ? 0 : -p.sy * sHh;
        double qx = p.sx * sHw + dlx, qy = p.sy * sHh + dly; // dragged point in local coordinates
        double w = w0, hgt = h0;
        // From the centre, the new size is twice the dragged point's distance from it. Otherwise
        // it is the distance to the pinned anchor.
        if (p.sx != 0) w = fromCenter ? 2 * p.sx * qx : p.sx * (qx - ax);
        if (p.sy != 0) hgt = fromCenter ? 2 * p.sy * qy : p.sy * (qy - ay);
        if (proportional) {
            double k;
            if (p.corner()) {
                // Least-squares scale against the grabbed diagonal.
                double ux = fromCenter ? sHw : w0;
                double uy = fromCenter ? sHh : h0;
                double vx = fromCenter ? p.sx * qx : p.sx * (qx - ax);
                double vy = fromCenter ? p.sy * qy : p.sy * (qy - ay);
                // Projection of the dragged diagonal v onto the start diagonal u. For u = (32, 16)
                // and v = (40, 16): k = (1280 + 256) / 1280 = 1.2, giving 38.4 by 19.2 before
                // rounding.
                k = (vx * ux + vy * uy) / (ux * ux + uy * uy);
            } else {
                k = (p.sx != 0) ? w / w0 : hgt / h0;
            }
            // k is bounded so both dimensions stay within limits while the aspect ratio is kept.
            double kMin = Math.max(MIN_16 / w0, MIN_16 / h0);
            double kMax = Math.min(MAX_16 / w0, MAX_16 / h0);
            k = Mth.m_14008_(k, kMin, kMax);
            w = w0 * k;
            hgt = h0 * k;
        } else {
            w = Mth.m_14008_(w, MIN_16, MAX_16);
            hgt = Mth.m_14008_(hgt, MIN_16, MAX_16);
        }
        // Dragging past the anchor never flips the face. Any size below 4 becomes 4.
        w = Math.max(MIN_16, Math.round(w)); // whole 1/16ths
        hgt = Math.max(MIN_16, Math.round(hgt));

        // The local footprint is symmetric about its own centre, so recentring by the
        // anchor shift keeps the opposite edge pinned.
        double ncx = (fromCenter || p.sx == 0) ? 0 : ax + p.sx * w / 2.0;
        double ncy = (fromCenter || p.sy == 0) ? 0 : ay + p.sy * hgt / 2.0;
        double[] c = model(ncx, ncy, sCx, sCy, sRot);
        s.width = (float) (w / 16.0);
        s.height = (float) (hgt / 16.0);
        // Snap offsets to a 1/32 lattice.
        s.offsetX = (float) Mth.m_14008_(Math.round((c[0] - 8) / 16.0 * 32) / 32.0, -32, 32);
        s.offsetY = (float) Mth.m_14008_(Math.round((c[1] - 8) / 16.0 * 32) / 32.0, -32, 32);
    }

    Cursor cursor(Part p) {
        if (p == Part.MOVE) return Cursor.MOVE;
        if (p == Part.ROTATE) return Cursor.ROTATE;
        if (!p.resize() || !visible) return Cursor.ARROW;
        // The cursor follows the projected direction from the centre, so it stays right under any
        // camera angle or rotation.
        float[] at = p.corner() ? corner[indexOf(CORNERS, p)] : side[indexOf(SIDES, p)];
        float dx = at[0] - center[0], dy = at[1] - center[1];
        // With GUI y pointing down, dx * dy > 0 means lower-right or upper-left, which is the
        // NW-SE diagonal.
        if (p.corner()) return dx * dy > 0 ? Cursor.NWSE : Cursor.NESW;
        return Math.abs(dx) >= Math.abs(dy) ? Cursor.H_RESIZE : Cursor.V_RESIZE;
    }

    private static int indexOf(Part[] arr, Part p) {
        for (int i = 0; i < arr.length; i++) if (arr[i] == p) return i;
        // A part that is not found falls back to index 0.
        return 0;
    }

    /** Smallest projected side in GUI px. */
    float guiMinSide() {
        if (!visible) return 0;
        return Math.min(dist(corner[0], corner[1]), dist(corner[1], corner[2]));
    }

    /** Readout anchor: lowest corner on screen, horizontal centre. */
    float[] readoutAnchor() {
        float maxY = -Float.MAX_VALUE;
        // GUI y grows downward, so the largest y is the lowest corner.
        for (float[] c : corner) maxY = Math.max(maxY, c[1]);
        return new float[]{center[0], maxY};
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    void draw(GuiGraphics g, Part hover, float alpha) {
        if (!visible || alpha < 0.02f) return;
        int accent = UiTheme.accent;
        // A running drag keeps its highlight even when the cursor hovers another part.
        Part lit = (active != Part.NONE) ? active : hover;
        boolean moving = lit == Part.MOVE;

        if (moving) {
            // Region tint while the body is hovered or dragged.
            float[] pts = new float[8];
            for (int i = 0; i < 4; i++) {
                pts[i * 2] = corner[i][0];
                pts[i * 2 + 1] = corner[i][1];
            }
            Draw.convex(g, pts, Draw.alpha(accent, 0.14f * alpha));
        }

        // Dark shadow stroke, then the frame stroke.
        for (int i = 0; i < 4; i++) {
            float[] a = corner[i], b = corner[(i + 1) % 4];
            Draw.line(g, a[0], a[1], b[0], b[1], 3f, Draw.alpha(0x55000000, alpha));
        }
        for (int i = 0; i < 4; i++) {
            float[] a = corner[i], b = corner[(i + 1) % 4];
            boolean on = lit == SIDES[i] || moving;
            Draw.line(g, a[0], a[1], b[0], b[1], on ? 1.6f : 1.1f,
                    Draw.alpha(on ? accent : 0xE6FFFFFF, alpha));
        }

        // Rotation brace from the top edge to the knob.
        Draw.line(g, rotBase[0], rotBase[1], rotKnob[0], rotKnob[1], 2.6f, Draw.alpha(0x55000000, alpha));
        Draw.line(g, rotBase[0], rotBase[1], rotKnob[0], rotKnob[1], 1.1f, Draw.alpha(0xE6FFFFFF, alpha));
        knob(g, rotKnob, lit == Part.ROTATE, true, alpha);

        if (showSides) {
            for (int i = 0; i < 4; i++) knob(g, side[i], lit == SIDES[i], false, alpha);
        }
        for (int i = 0; i < 4; i++) knob(g, corner[i], lit == CORNERS[i], false, alpha);
    }

    private static void knob(GuiGraphics g, float[] at, boolean on, boolean round, float alpha) {
        float r = on ? 4.2f : 3.2f;
        int fill = on ? UiTheme.accent : 0xFFFFFFFF;
        if (round) {
            // The shadow is set half a pixel down, then come the rim and the fill.
            Draw.disc(g, at[0], at[1] + 0.5f, r + 1.6f, Draw.alpha(0x66000000, alpha));
            Draw.disc(g, at[0], at[1], r + 0.9f, Draw.alpha(on ? 0xFFFFFFFF : 0xFF1A1D22, alpha));
            Draw.disc(g, at[0], at[1], r, Draw.alpha(fill, alpha));
        } else {
            Draw.round(g, at[0] - r - 1.6f, at[1] - r - 1.1f, (r + 1.6f) * 2, (r + 1.6f) * 2,
                    2.2f, Draw.alpha(0x66000000, alpha));
            Draw.round(g, at[0] - r - 0.9f, at[1] - r - 0.9f, (r + 0.9f) * 2, (r + 0.9f) * 2,
                    1.8f, Draw.alpha(on ? 0xFFFFFFFF : 0xFF1A1D22, alpha));
            Draw.round(g, at[0] - r, at[1] - r, r * 2, r * 2, 1.2f, Draw.alpha(fill, alpha));
        }
    }

    // -------------------------------------------------------------------------
    // Geometry helpers
    // -------------------------------------------------------------------------

    private static double dist(float[] p, double x, double y) {
        return Math.hypot(p[0] - x, p[1] - y);
    }

    private static float dist(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static double segment(float[] a, float[] b, double x, double y) {
        double vx = b[0] - a[0], vy = b[1] - a[1];
        double len2 = vx * vx + vy * vy;
        // The edge projects to a point, so the distance to that point is used instead.
        if (len2 < 1.0e-6) return dist(a, x, y);
        double t = Mth.m_14008_(((x - a[0]) * vx + (y - a[1]) * vy) / len2, 0, 1);
        return Math.hypot(a[0] + vx * t - x, a[1] + vy * t - y);
    }

    private boolean inside(double x, double y) {
        // Every non-zero cross product must share one sign, which works for either winding. Points
        // exactly on an edge line are skipped.
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            float[] a = corner[i], b = corner[(i + 1) % 4];
            double cross = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
            int sg = cross > 0 ? 1 : cross < 0 ? -1 : 0;
            if (sg == 0) continue;
            if (sign == 0) sign = sg;
            else if (sg != sign) return false;
        }
        return true;
    }

    /** The GUI position a part's knob/body anchors to. Cloned so the caller can't
     *  mutate the gizmo's own arrays. */
    float[] guiOf(Part p) {
        if (p == Part.MOVE) return center.clone();
        if (p == Part.ROTATE) return rotKnob.clone();
        return (p.corner() ? corner[indexOf(CORNERS, p)] : side[indexOf(SIDES, p)]).clone();
    }
}
