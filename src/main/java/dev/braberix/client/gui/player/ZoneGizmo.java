package dev.braberix.client.gui.player;

import dev.braberix.client.gui.Draw;
import dev.braberix.client.render.WorldProjector;
import dev.braberix.screen.SoundZone;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The handles drawn around a selected zone: face arrows, corner knobs and edges (boxes), cap rims
 * (spheres/cylinders), per-axis rotate rings, and the move puck and lift grip, all laid out from this
 * frame's world projection.
 *
 * <p>Face drags follow the grabbed axis (ray-axis closest approach, or projected pixels per block when
 * that degenerates). Sizes and offsets snap to 0.5 blocks. Holding Alt resizes about the center instead
 * of keeping the opposite face in place. The zone is rebuilt from the drag-start copy on every move.</p>
 */
final class ZoneGizmo {

    /**
     * axis is 0/1/2 for X/Y/Z, and sign is ±1 only on the six faces, which is what face() tests. A
     * ring's axis picks its tint: yaw green, pitch red, roll blue.
     */
    enum Part { NONE(-1, 0), MOVE(-1, 0), MOVE_Y(-1, 0), PX(0, 1), NX(0, -1), PY(1, 1), NY(1, -1), PZ(2, 1), NZ(2, -1),
        EDGE(-1, 0), CORNER(-1, 0), RIM(-1, 0), ROT_YAW(1, 0), ROT_PITCH(0, 0), ROT_ROLL(2, 0);
        final int axis, sign;
        Part(int axis, int sign) { this.axis = axis; this.sign = sign; }
        boolean face() { return sign != 0; }
        boolean ring() { return this == ROT_YAW || this == ROT_PITCH || this == ROT_ROLL; }
        static Part face(int axis, int sign) {
            for (Part p : FACES) if (p.axis == axis && p.sign == sign) return p;
            return NONE;
        }
    }

    /** What part of the gizmo was grabbed — a {@link Part} plus the edge/corner/rim index it refers to. */
    record Grab(Part part, int index) {
        static final Grab NONE = new Grab(Part.NONE, -1);
        boolean is(Part p) { return part == p; }
    }

    /** Stretch tool (face arrows, corners, edges, rims) vs. the rotate tool (three axis rings, no resize). */
    enum Tool { STRETCH, ROTATE }

    /**
     * The order fixes the slot of each face in foot, dir, back, faceFront and depth; indexOf
     * relies on it.
     */
    static final Part[] FACES = {Part.PX, Part.NX, Part.PY, Part.NY, Part.PZ, Part.NZ};

    // Axis tints: X red, Y green, Z blue.
    static final int COLOR_X = 0xFFE5484D;
    static final int COLOR_Y = 0xFF46A758;
    static final int COLOR_Z = 0xFF3E7BFA;

    private static final float FOOT = 3.5f, STEM = 9f, HEAD = 7.5f, HEAD_W = 4.8f, HIT = 6.5f; // face-arrow geometry and grab radius, px

    static int color(Part p) {
        if (p == Part.MOVE_Y) return COLOR_Y; // the lift arrow is green because it's +Y in world space
        return (p.face() || p.ring()) ? axisColor(p.axis) : 0xFFFFFFFF;
    }

    static int axisColor(int axis) { return axis == 0 ? COLOR_X : axis == 1 ? COLOR_Y : COLOR_Z; }

    static float size(SoundZone z, int a) { return a == 0 ? z.sx : a == 1 ? z.sy : z.sz; }

    private static net.minecraft.world.phys.Vec3 v(double[] d) { return new net.minecraft.world.phys.Vec3(d[0], d[1], d[2]); }

    /** World position of a face handle: the center moved by half the matching size along that axis. */
    private static net.minecraft.world.phys.Vec3 handle(net.minecraft.world.phys.Vec3 c, SoundZone z, Part p) {
        return c.m_82549_(v(z.axis(p.axis)).m_82490_(p.sign * size(z, p.axis) / 2.0));
    }

    /** World position of corner {@code i} (one bit per local axis: set = + side). */
    private static net.minecraft.world.phys.Vec3 cornerWorld(net.minecraft.world.phys.Vec3 c, SoundZone z, int i) {
        // Bit 0 selects X, bit 1 Y, bit 2 Z. Example: corner 5 (0b101) is +X, −Y, +Z.
        double[] w = z.toWorld(((i & 1) == 0 ? -1 : 1) * z.sx / 2.0,
                ((i & 2) == 0 ? -1 : 1) * z.sy / 2.0,
                ((i & 4) == 0 ? -1 : 1) * z.sz / 2.0);
        return c.m_82520_(w[0], w[1], w[2]);
    }

    /** Sign of corner {@code corner} along local axis {@code axis} (+1 / -1). */
    private static int bitSign(int corner, int axis) { return (corner & (1 << axis)) == 0 ? -1 : 1; }

    // --- computed frame (refreshed while visible) --------------------------------------------

    private net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.f_82478_;
    private final float[][] foot = new float[6][]; // face-arrow tails (the face centers)
    private final float[][] dir = new float[6][];  // face-arrow directions (unit, gui space, y down)
    private final boolean[] back = new boolean[6]; // pointing away from camera — drawn faint
    private final boolean[] faceFront = new boolean[6]; // the camera sees the outside of this face
    private final double[] depth = new double[6];
    private final float[][] corner = new float[8][];
    private final boolean[] cornerFront = new boolean[8]; // at least one visible face touches it
    private final boolean[] edgeFront = new boolean[12];  // at least one visible face touches it
    private @Nullable float[] rimA, rimB;      // cap rim(s) as closed gui polylines [x,y,x,y,...]
    private final float[][] ring = new float[3][]; // rotate gizmo: 3 axis ellipses as [u,v,u,v,...]
    private final boolean[][] ringFront = new boolean[3][]; // per-sample: on the camera-facing half
    private @Nullable float[] moveAt;          // the horizontal move puck (gui px)
    private @Nullable float[] liftAt;          // the vertical lift grip (gui px)
    private @Nullable float[] avoid;           // a gui point the puck and lift keep clear of
    private boolean visible;

    Grab active() { return active; }
    boolean visible() { return visible; }
    private Tool tool = Tool.STRETCH;
    Tool tool() { return tool; }

    // --- drag state --------------------------------------------------------------------------

    private Grab active = Grab.NONE;
    private SoundZone start = new SoundZone();
    private net.minecraft.world.phys.Vec3 startCenter = net.minecraft.world.phys.Vec3.f_82478_;
    private net.minecraft.world.phys.Vec3 axisPoint = net.minecraft.world.phys.Vec3.f_82478_, axisDir = net.minecraft.world.phys.Vec3.f_82478_;
    private net.minecraft.world.phys.Vec3 planeHit = net.minecraft.world.phys.Vec3.f_82478_, planePoint = net.minecraft.world.phys.Vec3.f_82478_, planeNormal = net.minecraft.world.phys.Vec3.f_82478_;
    private net.minecraft.world.phys.Vec3 planeU = net.minecraft.world.phys.Vec3.f_82478_, planeV = net.minecraft.world.phys.Vec3.f_82478_; // ring-plane basis
    private double startT; // ray parameter of the grabbed axis (faces/lift)
    private double mx0, my0, startAngle; // grab origin / ring start angle
    private double startRadius;           // rim: radius at grab (world, or gui px on the linear path)
    private boolean linear;               // degenerate plane/ray → fall back to screen-pixel motion
    private float sdx = 0, sdy = -1, pxPerBlock; // pixel travel per block along the axis (linear path)
    // Corner drag = two face drags sharing one plane: the cursor is ray-cast onto the corner's plane and
    // each axis follows its OWN screen direction — so the grabbed corner tracks the pointer exactly.
    private Part faceA = Part.NONE, faceB = Part.NONE; private float[] va = new float[2], vb = new float[2];
    private double swept; // signed degrees the ring drag traveled (draws the swept sector)

    /**
     * Rebuild the handle layout for this frame. Returns false (and stays not {@link #visible}) when the
     * projector isn't ready.
     */
    boolean layout(net.minecraft.world.phys.Vec3 worldCenter, SoundZone z, net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 look, @Nullable float[] avoid, Tool tool) {
        center = worldCenter;
        this.tool = tool;
        this.avoid = avoid;
        // Cleared before the ready check so a frame that can't project is neither drawn nor
        // hit-tested with stale handles.
        visible = false;
        if (!WorldProjector.ready()) return false;
        boolean stretch = tool == Tool.STRETCH;
        for (int i = 0; i < 6; i++) {
            Part p = FACES[i];
            // Cleared every frame so a face skipped this frame doesn't keep last frame's arrow,
            // since draw, hit and freeSpot all test foot for null.
            foot[i] = null;
            // The arrow is anchored on the face's center, not the zone center.
            net.minecraft.world.phys.Vec3 ax = v(z.axis(p.axis)).m_82490_(p.sign);
            net.minecraft.world.phys.Vec3 h = handle(worldCenter, z, p);
            net.minecraft.world.phys.Vec3 toH = h.m_82546_(eye);
            double dist = toH.m_82553_();
            // The outward face normal pointing against eye→face means the camera sees this face
            // from outside. The dist test keeps an eye sitting on the handle from counting.
            faceFront[i] = dist > 1.0e-6 && ax.m_82526_(toH) < 0;
            if (stretch) {
                // nearly end-on faces project their arrow onto a point — don't draw it
                if (dist < 0.5 || Math.abs(ax.m_82526_(toH) / dist) > 0.94 || Math.abs(ax.m_82526_(look)) > 0.96) continue;
                float[] a = WorldProjector.toGui(h);
                float[] b = WorldProjector.toGui(h.m_82549_(ax));
                if (a == null || b == null) continue;
                float dx = b[0] - a[0], dy = b[1] - a[1];
                float len = (float) Math.hypot(dx, dy);
                // len is pixels per block along the axis on screen.
                if (len < 0.8f) continue; // axis parallel to the view: nothing to grab
                foot[i] = a;
                dir[i] = new float[]{dx / len, dy / len};
                back[i] = !faceFront[i];
                depth[i] = dist;
            }
        }
        boolean box = z.shape == SoundZone.Shape.CAIXA;
        for (int i = 0; i < 8; i++) {
            // Corners exist only for a box in the stretch tool; everywhere else they stay null,
            // which also hides edges.
            corner[i] = stretch && box ? WorldProjector.toGui(cornerWorld(worldCenter, z, i)) : null;
            // a corner is grabbable iff one of its three faces is facing the camera
            cornerFront[i] = false;
            for (int a = 0; a < 3; a++)
                if (faceFront[indexOf(Part.face(a, bitSign(i, a)))]) cornerFront[i] = true;
        }
        for (int e = 0; e < 12; e++) {
            // An edge spanning axis c lies on one face of each other axis. Both of its corners
            // share those bits, so the first corner picks them. Example: edge {0,4,2} spans Z and
            // lies on NX and NY.
            int c = EDGES[e][2], i = EDGES[e][0], a = (c + 1) % 3, b = (c + 2) % 3;
            edgeFront[e] = faceFront[indexOf(Part.face(a, bitSign(i, a)))] || faceFront[indexOf(Part.face(b, bitSign(i, b)))];
        }
        // sphere / cylinder: grabbable rims for a uniform resize — one equator ring for a sphere,
        // the top and bottom cap rings for a cylinder
        rimB = null; rimA = null;
        if (stretch && !box) {
            // A sphere gets one equator rim, so rimB stays null and RIM index 0 resizes it.
            if (z.shape == SoundZone.Shape.ESFERA) rimA = ellipse(worldCenter, z, 0, RIM_N);
            else { rimA = ellipse(worldCenter, z, z.sy / 2.0, RIM_N); rimB = ellipse(worldCenter, z, -z.sy / 2.0, RIM_N); }
        }
        // rotate-gizmo rings — computed only for the rotate tool. The far half of each ring is drawn dim
        // and loses close calls in hit().
        for (int k = 0; k < 3; k++) ring[k] = null;
        if (!stretch) {
            double r = ringRadius(z);
            for (int k = 0; k < 3; k++) {
                net.minecraft.world.phys.Vec3[] uv = ringBasis(z, ringPart(k));
                float[] pts = new float[RING_N * 2]; boolean[] front = new boolean[RING_N]; boolean ok = true;
                for (int j = 0; j < RING_N && ok; j++) {
                    double a = Math.PI * 2.0 * j / RING_N;
                    net.minecraft.world.phys.Vec3 p = worldCenter.m_82549_(uv[0].m_82490_(Math.cos(a) * r)).m_82549_(uv[1].m_82490_(Math.sin(a) * r));
                    float[] gp = WorldProjector.toGui(p);
                    // A sample counts as front when its offset from the center points into the
                    // eye's half-space.
                    if (gp == null) ok = false; else { pts[2 * j] = gp[0]; pts[2 * j + 1] = gp[1]; front[j] = p.m_82546_(worldCenter).m_82526_(eye.m_82546_(worldCenter)) >= 0; }
                }
                if (ok) { ring[k] = pts; ringFront[k] = front; }
            }
        }
        // puck and lift grip — gated to sane angles: the puck hides when the center is nearly level with
        // the eye, the lift when looking nearly straight up or down.
        net.minecraft.world.phys.Vec3 toC = worldCenter.m_82546_(eye);
        double dc = Math.max(1e-6, toC.m_82553_());
        // The puck needs the eye at least a little above or below the center, since its drag
        // intersects a horizontal plane through the center. The lift needs the center and the look
        // direction away from vertical.
        boolean moveOk = Math.abs(toC.f_82480_ / dc) > 0.14, liftOk = Math.abs(toC.f_82480_ / dc) < 0.95 && Math.abs(look.f_82480_) < 0.96;
        float[] c = WorldProjector.toGui(worldCenter);
        // Placed at the projected center, then slid to the first candidate spot clear of the other handles;
        // the lift is placed beside the puck when there is one.
        moveAt  = c == null || !moveOk ? null : freeSpot(c, MOVE_TRIES, null, 12f);
        float[] liftFrom = moveAt != null ? moveAt : c;
        // With no puck the lift searches from the projected center using the puck's candidate
        // list.
        liftAt  = liftFrom == null || !liftOk ? null : freeSpot(liftFrom, moveAt != null ? LIFT_TRIES : MOVE_TRIES, moveAt, 11f);
        visible = true;
        return true;
    }

    private static int indexOf(Part p) { for (int i = 0; i < 6; i++) if (FACES[i] == p) return i; return 0; }

    private static final int EDGES[][] = {   // 12 box edges: corner-index pairs + the axis they span
        {0,1,0},{2,3,0},{4,5,0},{6,7,0},     // x-edges (y,z low/high)
        {0,2,1},{1,3,1},{4,6,1},{5,7,1},     // y-edges (x,z)
        {0,4,2},{1,5,2},{2,6,2},{3,7,2},     // z-edges (x,y)
    };

    private static final int RING_N = 72;
    private static final int RIM_N = 64;

    /** A ring in the zone's local XZ plane at local height {@code ly}, projected to gui; null on a frame miss. */
    private static @Nullable float[] ellipse(net.minecraft.world.phys.Vec3 c, SoundZone z, double ly, int n) {
        float[] pts = new float[n * 2];
        for (int j = 0; j < n; j++) {
            double a = Math.PI * 2.0 * j / n;
            double[] w = z.toWorld(z.sx / 2.0 * Math.cos(a), ly, z.sz / 2.0 * Math.sin(a));
            float[] g = WorldProjector.toGui(c.m_82520_(w[0], w[1], w[2]));
            if (g == null) return null;
            pts[2 * j] = g[0];
            pts[2 * j + 1] = g[1];
        }
        return pts;
    }

    // --- rotate-gizmo rings: one per axis, sampled as a closed gui polygon -------------------

    private static Part ringPart(int k) { return k == 0 ? Part.ROT_YAW : k == 1 ? Part.ROT_PITCH : Part.ROT_ROLL; }
    private static int ringIndex(Part p) { return p == Part.ROT_YAW ? 0 : p == Part.ROT_PITCH ? 1 : 2; }

    /** World radius of the rotate rings: a bit outside the zone's largest half-extent. */
    private static double ringRadius(SoundZone z) { return Math.max(Math.max(z.sx, z.sy), z.sz) / 2.0 * 1.12 + 0.6; }

    /** Basis {u,v,normal} of a ring's plane. YAW spins about world Y (ring in the world XZ plane), PITCH
     *  about the yawed local X, ROLL about the local Z tilted by the zone's current pitch. */
    private static net.minecraft.world.phys.Vec3[] ringBasis(SoundZone z, Part p) {
        double y = Math.toRadians(z.yaw), pt = Math.toRadians(z.pitch);
        net.minecraft.world.phys.Vec3 ex = new net.minecraft.world.phys.Vec3(Math.cos(y), 0, -Math.sin(y)); // local +X (yaw only)
        net.minecraft.world.phys.Vec3 ey = new net.minecraft.world.phys.Vec3(0, 1, 0);                     // local +Y (yaw)
        net.minecraft.world.phys.Vec3 ez = new net.minecraft.world.phys.Vec3(Math.sin(y), 0, Math.cos(y)); // local +Z (yaw)
        // Yaw angles run from +Z toward +X about world +Y.
        if (p == Part.ROT_YAW) return new net.minecraft.world.phys.Vec3[]{new net.minecraft.world.phys.Vec3(0, 0, 1), new net.minecraft.world.phys.Vec3(1, 0, 0), ey};
        // Pitch lies in the yawed local Y–Z plane, normal to local X.
        if (p == Part.ROT_PITCH) return new net.minecraft.world.phys.Vec3[]{ey, ez, ex};
        // ROLL: the local Y/Z pair tilted by `pitch` about local +X; the ring's normal is the tilted Z.
        net.minecraft.world.phys.Vec3 ey2 = ey.m_82490_(Math.cos(pt)).m_82549_(ez.m_82490_(Math.sin(pt)));
        net.minecraft.world.phys.Vec3 ez2 = ey.m_82490_(-Math.sin(pt)).m_82549_(ez.m_82490_(Math.cos(pt)));
        return new net.minecraft.world.phys.Vec3[]{ex, ey2, ez2};
    }

    // --- grab geometry from the last layout --------------------------------------------------

    // Candidate spots for the puck and the lift grip, [right,down] in screen pixels. Tried in order and
    // the first one that isn't on another handle wins.
    private static final float[][] MOVE_TRIES = {
        {0, 0}, {0, 18}, {18, 0}, {-18, 0}, {0, -18}, {18, 18}, {-18, 18}, {18, -18}, {-18, -18}, {0, 32}, {32, 0}, {-32, 0}};
    private static final float[][] LIFT_TRIES = {
        {17, 0}, {-17, 0}, {0, -22}, {0, 22}, {15, -16}, {-15, -16}, {15, 16}, {-15, 16}};

    /** The first candidate offset from {@code from} that keeps {@code clear}px from {@code also}, the
     *  avoided point, the face arrows and the visible corners; the first candidate if none does. */
    private float[] freeSpot(float[] from, float[][] tries, @Nullable float[] also, float clear) {
        for (float[] t : tries) {
            float x = from[0] + t[0], y = from[1] + t[1];
            // The partner handle must be 4 px beyond clear and the avoided point 8 px beyond.
            boolean ok = (also == null || Math.hypot(also[0] - x, also[1] - y) >= clear + 4f)
                      && (avoid == null || Math.hypot(avoid[0] - x, avoid[1] - y) >= clear + 8f);
            for (int i = 0; i < 6 && ok; i++) if (foot[i] != null && segDist(x, y, foot[i], tip(i, 1f)) < clear) ok = false;
            for (int i = 0; i < 8 && ok; i++) if (corner[i] != null && cornerFront[i] && Math.hypot(corner[i][0] - x, corner[i][1] - y) < clear) ok = false;
            if (ok) return new float[]{x, y};
        }
        // When every candidate is blocked, the first one is used regardless.
        return new float[]{from[0] + tries[0][0], from[1] + tries[0][1]};
    }

    private float[] tip(int i, float k) {
        float t = (FOOT + STEM + HEAD) * k;
        return new float[]{foot[i][0] + dir[i][0] * t, foot[i][1] + dir[i][1] * t};
    }

    private static double segDist(double px, double py, float[] a, float[] b) {
        return segDist(px, py, a[0], a[1], b[0], b[1]);
    }
    private static double segDist(double px, double py, float ax, float ay, float bx, float by) {
        double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
        // The projection is held to the segment's ends; a zero-length segment measures to its
        // first point.
        double t = l2 < 1e-6 ? 0 : Mth.m_14008_(((px - ax) * dx + (py - ay) * dy) / l2, 0, 1);
        return Math.hypot(px - (ax + dx * t), py - (ay + dy * t));
    }

    /** Gui position of a part's handle (puck, lift, face-arrow foot), or null when it didn't project. */
    @Nullable float[] guiOf(Part p) {
        // Copies are returned so callers can't alter the layout arrays.
        if (p == Part.MOVE)   return moveAt == null ? null : moveAt.clone();
        if (p == Part.MOVE_Y) return liftAt == null ? null : liftAt.clone();
        for (int i = 0; i < 6; i++) if (FACES[i] == p) return foot[i] == null ? null : foot[i].clone();
        return null;
    }

    /** Drawn position of any grab (corner at its gui point, edge at its midpoint, ring at one visible
     *  sample; null when it didn't project). */
    @Nullable float[] guiOf(Grab g) {
        if (g.is(Part.CORNER))
            return corner[g.index()] == null ? null : corner[g.index()].clone();
        if (g.is(Part.EDGE)) {
            float[] a = corner[dev.braberix.client.gui.player.ZoneGizmo.EDGES[g.index()][0]], b = corner[dev.braberix.client.gui.player.ZoneGizmo.EDGES[g.index()][1]];
            return a == null || b == null ? null : new float[]{(a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f};
        }
        if (g.part().ring()) { // the visible sample lowest on screen (largest gui y)
            int k = ringIndex(g.part());
            float[] r = ring[k];
            if (r == null) return null;
            int best = -1;
            for (int j = 0; j < RING_N; j++) if (ringFront[k][j] && (best < 0 || r[2 * j + 1] > r[2 * best + 1])) best = j;
            return best < 0 ? null : new float[]{r[2 * best], r[2 * best + 1]};
        }
        return guiOf(g.part());
    }

    /** Gui-space direction (unit, y-down) of a face arrow; the lift grip points up, anything else has none. */
    @Nullable float[] dirOf(Part p) {
        for (int i = 0; i < 6; i++) if (FACES[i] == p) return foot[i] == null ? null : dir[i].clone();
        return p == Part.MOVE_Y ? new float[]{0, -1} : null;
    }

    /** Unit screen direction from the zone center to a grab's drawn position, or null when either is off-screen. */
    @Nullable float[] outward(Grab g) {
        float[] at = guiOf(g);
        float[] c = WorldProjector.toGui(center);
        if (at != null && c != null) {
            // The floor keeps a grab drawn exactly on the center from dividing by zero.
            double dx = at[0] - c[0], dy = at[1] - c[1], len = Math.max(0.001, Math.hypot(dx, dy));
            return new float[]{(float) (dx / len), (float) (dy / len)};
        }
        return null;
    }

    /** Hit-test the handles at a gui point: corner → lift/puck → face → edge/rim/ring. NONE = not on the gizmo. */
    Grab hit(double mx, double my) {
        if (!visible) return Grab.NONE;
        // a corner IS the junction of three handles — it always wins over the lines/arrows passing through it
        for (int i = 0; i < 8; i++)
            if (corner[i] != null && cornerFront[i] && Math.hypot(corner[i][0] - mx, corner[i][1] - my) <= HIT)
                return new Grab(Part.CORNER, i);
        Grab best = Grab.NONE; double bestD = HIT;
        // vertical lift grip: a box around the pill
        if (liftAt != null && Math.abs(mx - liftAt[0]) <= HIT + 0.5 && Math.abs(my - liftAt[1]) <= 12) {
            // The lift scores half its horizontal offset, so the puck wins only when it is closer
            // than that.
            best = new Grab(Part.MOVE_Y, -1); bestD = Math.abs(mx - liftAt[0]) * 0.5;
        }
        // center puck (horizontal move)
        if (moveAt != null) {
            double d = Math.hypot(moveAt[0] - mx, moveAt[1] - my);
            if (d < HIT + 3 && (best.is(Part.NONE) || d < bestD)) { best = new Grab(Part.MOVE, -1); bestD = d; }
        }
        // Puck and lift beat face arrows, and face arrows beat edges, rims and rings, whatever the
        // distances.
        if (!best.is(Part.NONE)) return best;
        for (int i = 0; i < 6; i++) {
            if (foot[i] == null) continue;
            double d = segDist(mx, my, foot[i], tip(i, 1f));
            if (back[i]) d += 1.5; // back-facing arrows lose close calls
            if (d < bestD) { bestD = d; best = new Grab(FACES[i], -1); }
        }
        if (!best.is(Part.NONE)) return best;
        // edges drag the two faces they touch (diagonal) — a corner is that diagonal's end
        double edgeBest = HEAD_W;
        for (int e = 0; e < 12; e++) {
            float[] a = corner[EDGES[e][0]], b = corner[EDGES[e][1]];
            if (a == null || b == null || !edgeFront[e]) continue; // hidden behind the solid
            double d = segDist(mx, my, a, b);
            if (d < edgeBest) { edgeBest = d; best = new Grab(Part.EDGE, e); }
        }
        // cylinder/sphere rim — a uniform resize grip
        double rimBest = 5.0;
        float[][] rims = {rimA, rimB};
        for (int k = 0; k < 2; k++) {
            float[] r = rims[k];
            if (r == null) continue;
            for (int j = 0; j < RIM_N; j++) {
                int n = (j + 1) % RIM_N;
                double d = segDist(mx, my, r[2 * j], r[2 * j + 1], r[2 * n], r[2 * n + 1]);
                if (d < rimBest) { rimBest = d; best = new Grab(Part.RIM, k); }
            }
        }
        // rotate-tool rings (stretch mode has none); samples on the far half get a distance penalty
        double ringBest = 6.0;
        for (int k = 0; k < 3; k++) {
            float[] r = ring[k];
            if (r == null) continue;
            for (int j = 0; j < RING_N; j++) {
                int n = (j + 1) % RING_N;
                double d = segDist(mx, my, r[2 * j], r[2 * j + 1], r[2 * n], r[2 * n + 1])
                        + (ringFront[k][j] ? 0 : 2.5); // far half works but loses close calls
                if (d < ringBest) { ringBest = d; best = new Grab(ringPart(k), -1); }
            }
        }
        return best;
    }

    /** The cursor shape for a handle — move arrows for the puck, a resize bracket for the lift and face
     *  arrows, and a hand for rings, corners, edges and rims. */
    dev.braberix.client.gui.Cursors.Shape cursor(Grab g) {
        Part p = g.part();
        if (p == Part.MOVE) return dev.braberix.client.gui.Cursors.Shape.MOVE;
        if (p == Part.MOVE_Y) return dev.braberix.client.gui.Cursors.Shape.V_RESIZE;
        if (p.ring() || p == Part.CORNER || p == Part.EDGE || p == Part.RIM)
            return dev.braberix.client.gui.Cursors.Shape.HAND; // rotate rings / diagonal & uniform grips: free grab
        float[] d = dirOf(p);
        if (d == null) return dev.braberix.client.gui.Cursors.Shape.MOVE;
        return cursorFor(d[0], d[1]);
    }

    /** Bracket for a stretch along a GUI direction: near-axis reads as a plain H/V bracket, a diagonal
     *  as NW–SE / NE–SW. */
    static dev.braberix.client.gui.Cursors.Shape cursorFor(float dx, float dy) {
        float ax = Math.abs(dx), ay = Math.abs(dy);
        // A component must be twice the other to count as straight. Example: (0.9, 0.3) →
        // horizontal, (0.7, 0.7) → diagonal.
        if (ax > ay * 2f) return dev.braberix.client.gui.Cursors.Shape.H_RESIZE;
        if (ay > ax * 2f) return dev.braberix.client.gui.Cursors.Shape.V_RESIZE;
        // With y down, equal signs mean down-right/up-left, the NW–SE bracket.
        return dx * dy > 0 ? dev.braberix.client.gui.Cursors.Shape.NWSE : dev.braberix.client.gui.Cursors.Shape.NESW;
    }

    // --- drag --------------------------------------------------------------------------------

    /** Start a drag from the zone as it is right now (eye rays come from the camera this frame). */
    boolean begin(Grab g, double mx, double my, SoundZone z) {
        Part p = g.part();
        if (p == Part.NONE || !visible) return false;
        net.minecraft.world.phys.Vec3[] ray = WorldProjector.ray(mx, my);
        if (ray == null) return false;
        // Every drag move rebuilds from this copy, so rounding never accumulates across moves.
        start = z.copy();
        startCenter = center;
        // linear and swept from the previous drag must not leak into this one.
        this.mx0 = mx; this.my0 = my; this.swept = 0; this.linear = false;
        switch (p) {
            case MOVE: {
                net.minecraft.world.phys.Vec3 h = planeHit(ray, center.f_82480_); if (h == null) return false;
                planeHit = h; // cursor anchor on the horizontal plane — motion = h - anchor each tick
                break;
            }
            case EDGE: case CORNER: {
                // The grabbed diagonal lives in one plane normal to a local axis: a CORNER picks the axis
                // most aligned with the view ray; an EDGE uses the axis it spans. The two faces meeting at
                // the grabbed corner are dragged together in that plane.
                int c, ci;
                // An edge's plane is normal to the axis it spans; the two other axes are the ones
                // dragged.
                if (p == Part.EDGE) { c = dev.braberix.client.gui.player.ZoneGizmo.EDGES[g.index()][2]; ci = dev.braberix.client.gui.player.ZoneGizmo.EDGES[g.index()][0];
                    // plane through the edge's midpoint
                    planePoint = cornerWorld(center, z, ci).m_82549_(cornerWorld(center, z, dev.braberix.client.gui.player.ZoneGizmo.EDGES[g.index()][1])).m_82490_(0.5); }
                else { ci = g.index(); c = 0; double bestDot = -1;
                    // The plane is normal to the local axis most aligned with the view ray, so it
                    // faces the camera most squarely and the ray meets it at a steep angle.
                    for (int a = 0; a < 3; a++) { double d = Math.abs(v(z.axis(a)).m_82526_(ray[1])); if (d > bestDot) { bestDot = d; c = a; } }
                    planePoint = cornerWorld(center, z, ci); }
                // The two dragged faces are the corner's faces on the axes other than c.
                int a = (c + 1) % 3, b = (c + 2) % 3;
                faceA = Part.face(a, bitSign(ci, a));
                faceB = Part.face(b, bitSign(ci, b));
                planeNormal = v(z.axis(c));
                net.minecraft.world.phys.Vec3 h = hitPlane(ray, planePoint, planeNormal);
                // Below 0.20 the ray grazes the plane and small pointer moves would throw the hit
                // far away, so screen-space solving is used instead.
                linear = h == null || Math.abs(ray[1].m_82526_(planeNormal)) < 0.20;
                planeHit = h == null ? planePoint : h;
                va = screenStep(planePoint, v(z.axis(a)).m_82490_(faceA.sign));
                vb = screenStep(planePoint, v(z.axis(b)).m_82490_(faceB.sign));
                break;
            }
            case RIM: {
                planeNormal = v(z.axis(1));                     // the zone's local Y axis
                // A cylinder's rim plane sits on its top (index 0) or bottom cap; a sphere's
                // passes through the center.
                planePoint = center.m_82549_(planeNormal.m_82490_(z.shape == SoundZone.Shape.CILINDRO
                        ? (g.index() == 0 ? 1 : -1) * z.sy / 2.0 : 0.0));
                net.minecraft.world.phys.Vec3 h = hitPlane(ray, planePoint, planeNormal);
                linear = h == null || Math.abs(ray[1].m_82526_(planeNormal)) < 0.15;
                float[] c = WorldProjector.toGui(planePoint);
                // planeHit is reused here to hold the rim center in gui pixels (x, y, z=0). The
                // linear RIM drag reads it as a screen point, not a world point.
                planeHit = c == null ? net.minecraft.world.phys.Vec3.f_82478_ : new net.minecraft.world.phys.Vec3(c[0], c[1], 0);
                // The radius is measured in gui pixels (at least 4) when edge-on, otherwise in
                // blocks (at least 0.25). The floors keep a grab near the center from turning
                // small moves into huge scale ratios. Example: grabbed 20 px out and dragged to 30
                // px gives k=1.5, so sx 4 becomes 6.
                startRadius = linear || h == null ? (c == null ? 1 : Math.max(4.0, Math.hypot(mx - c[0], my - c[1])))
                        : Math.max(0.25, h.m_82546_(planePoint).m_82553_());
                break;
            }
            case ROT_YAW: case ROT_PITCH: case ROT_ROLL: {
                net.minecraft.world.phys.Vec3[] uvn = ringBasis(z, p);
                planeU = uvn[0]; planeV = uvn[1]; planeNormal = uvn[2]; planePoint = center;
                net.minecraft.world.phys.Vec3 h = hitPlane(ray, center, planeNormal);
                linear = h == null || Math.abs(ray[1].m_82526_(planeNormal)) < 0.12;
                // On the linear path the start angle is 0 and rotation comes from pointer travel
                // instead.
                startAngle = linear || h == null ? 0 : angleOn(h);
                break;
            }
            default: {
                boolean lift = p == Part.MOVE_Y;
                axisPoint = lift ? center : handle(center, z, p);   // lift anchors at the zone center, faces at their handle
                axisDir = lift ? new net.minecraft.world.phys.Vec3(0, 1, 0) : v(z.axis(p.axis)).m_82490_(p.sign);
                float[] a = WorldProjector.toGui(axisPoint), b = WorldProjector.toGui(axisPoint.m_82549_(axisDir));
                float dx = a != null && b != null ? b[0] - a[0] : 0, dy = a != null && b != null ? b[1] - a[1] : 0;
                pxPerBlock = (float) Math.hypot(dx, dy);
                // When the axis projects to under half a pixel per block, the linear fallback maps
                // screen-up to +1.
                if (pxPerBlock > 0.5f) { sdx = dx / pxPerBlock; sdy = dy / pxPerBlock; } else { sdx = 0; sdy = -1; }
                Double t = closest(ray);
                // When the axis runs nearly along the pointer ray, closest approach barely changes
                // with pointer motion, so screen pixels drive the drag.
                linear = t == null || Math.abs(axisDir.m_82526_(ray[1])) > 0.9; // axis ~along view → ray solve degenerates
                startT = t == null ? 0 : t;
                break;
            }
        }
        active = g;
        return true;
    }

    void end() {
        active = Grab.NONE;
        swept = 0;
    }

    /** Angle of a world hit point around the ring plane, in degrees from {@code planeU} toward {@code planeV}. */
    private double angleOn(net.minecraft.world.phys.Vec3 h) {
        net.minecraft.world.phys.Vec3 d = h.m_82546_(center);
        return Math.toDegrees(Math.atan2(d.m_82526_(planeV), d.m_82526_(planeU)));
    }

    /** On-screen offset of one step {@code d} from world point {@code p} (0,0 if off-screen). */
    private static float[] screenStep(net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 d) {
        float[] a = WorldProjector.toGui(p), b = WorldProjector.toGui(p.m_82549_(d));
        return a == null || b == null ? new float[]{0, 0} : new float[]{b[0] - a[0], b[1] - a[1]};
    }

    /** Pointer → signed block offset along the grabbed axis: projected pixels per block on the linear
     *  path, otherwise the ray's closest approach to the axis. null on a degenerate frame. */
    private @Nullable Double along(double mx, double my) {
        // Pointer travel is projected onto the arrow's screen direction and divided by pixels per
        // block, floored at 6. Example: sdy=-1 and pxPerBlock=20; moving 40 px up gives 40/20 = 2
        // blocks.
        if (linear) return ((mx - mx0) * sdx + (my - my0) * sdy) / Math.max(pxPerBlock, 6f);
        net.minecraft.world.phys.Vec3[] ray = WorldProjector.ray(mx, my);
        if (ray == null) return null; // no ray this frame — keep current values
        Double t = closest(ray);
        return t == null ? null : t - startT;
    }

    /**
     * Rebuild {@code z} from the drag-start copy for the current pointer. Sizes are clamped to
     * [1, 2·lim] and center offsets to ±lim, where lim is {@code maxRange} but at least 2. Returns true
     * when {@code z} was updated.
     */
    boolean drag(double mx, double my, SoundZone z, boolean ctrl, boolean alt, boolean shift, double maxRange) {
        Part p = active.part();
        if (p == Part.NONE) return false;
        double lim = Math.max(2.0, maxRange); // the one clamp for move AND resize
        switch (p) {
            case MOVE: {
                net.minecraft.world.phys.Vec3[] ray = WorldProjector.ray(mx, my);
                if (ray == null) return false;
                // The plane stays at the height the drag started from, the same height begin
                // anchored planeHit on.
                net.minecraft.world.phys.Vec3 h = planeHit(ray, startCenter.f_82480_);
                if (h == null) return false;
                // delta from the cursor anchor, not the center, so an off-center grab doesn't jump
                move(start, h.f_82479_ - planeHit.f_82479_, 0, h.f_82481_ - planeHit.f_82481_, lim, z);
                return true;
            }
            case EDGE:
            case CORNER: {
                net.minecraft.world.phys.Vec3[] ray = linear ? null : WorldProjector.ray(mx, my);
                net.minecraft.world.phys.Vec3 h = ray == null ? null : hitPlane(ray, planePoint, planeNormal);
                double da, db;
                if (h != null) {                   // project the hit onto EACH face axis → exact corner track
                    net.minecraft.world.phys.Vec3 d = h.m_82546_(planeHit);
                    da = d.m_82526_(v(start.axis(faceA.axis))) * faceA.sign;
                    db = d.m_82526_(v(start.axis(faceB.axis))) * faceB.sign;
                } else {                           // plane/ray degenerate → solve along the per-axis screen dirs
                    // Solves pointer motion = da·va + db·vb for the two block counts. Example:
                    // va=(10,0), vb=(0,-10), motion (20,-30) gives det=-100, da=2, db=3.
                    double ux = mx - mx0, uy = my - my0, det = va[0] * vb[1] - va[1] * vb[0], k;
                    // det is in px², so 4 means the two screen steps span almost no area.
                    // Splitting the motion between them would divide by almost nothing.
                    if (Math.abs(det) < 4.0) { // both axes (nearly) line up on screen: drive only the longer one
                        boolean useA = Math.hypot(va[0], va[1]) >= Math.hypot(vb[0], vb[1]);
                        // The 16 px² floor treats a short step as at least 4 px long. Example:
                        // s=(2,0) and 20 px of travel gives k=40/16=2.5 blocks, not 10.
                        float[] s = useA ? va : vb; double len2 = Math.max(16f, s[0] * s[0] + s[1] * s[1]);
                        k = (ux * s[0] + uy * s[1]) / len2;
                        da = useA ? k : 0; db = useA ? 0 : k;
                    } else { da = (ux * vb[1] - uy * vb[0]) / det; db = (va[0] * uy - va[1] * ux) / det; }
                }
                SoundZone mid = start.copy();
                // mid holds face A's new size and shifted center. The second call starts from mid,
                // so face B's center shift adds to A's and z ends with both faces moved. Only
                // boxes project corners, so EDGE and CORNER grabs only reach this on a box.
                resize(start, faceA, da, ctrl, alt, lim, mid);
                resize(mid, faceB, db, ctrl, alt, lim, z);  // chained, so each face still keys on the ORIGINAL side
                return true;
            }
            case RIM: {
                // edge-on rim → screen-distance ratio from the center; otherwise → world-hit ratio
                double k;
                if (linear) {
                    k = Math.hypot(mx - planeHit.f_82479_, my - planeHit.f_82480_) / startRadius;
                } else {
                    net.minecraft.world.phys.Vec3[] ray = WorldProjector.ray(mx, my);
                    net.minecraft.world.phys.Vec3 h = ray == null ? null : hitPlane(ray, planePoint, planeNormal);
                    if (h == null) return false;
                    k = h.m_82546_(planePoint).m_82553_() / startRadius;
                }
                // The ratio is held within 0.05–50 before snapping and clamping the sizes.
                k = Mth.m_14008_(k, 0.05, 50);
                z.sx = (float) Mth.m_14008_(snap(start.sx * k, 0.5), 1, lim * 2);
                z.sz = (float) Mth.m_14008_(snap(start.sz * k, 0.5), 1, lim * 2);
                if (start.shape == SoundZone.Shape.ESFERA) // sphere also resizes VERTICALLY off the rim
                    z.sy = (float) Mth.m_14008_(snap(start.sy * k, 0.5), 1, lim * 2);
                return true;
            }
            case ROT_YAW: case ROT_PITCH: case ROT_ROLL: {
                double delta;
                if (linear) {
                    // 0.6° per pixel: 25 px of horizontal travel is one 15° snap step.
                    delta = (mx - mx0) * 0.6; // edge-on ring: horizontal pointer travel
                } else {
                    net.minecraft.world.phys.Vec3[] ray = WorldProjector.ray(mx, my);
                    net.minecraft.world.phys.Vec3 h = ray == null ? null : hitPlane(ray, center, planeNormal);
                    if (h == null) return false;
                    // Measured from the angle at grab time, so grabbing anywhere on the ring
                    // doesn't jump.
                    delta = Mth.m_14175_(angleOn(h) - startAngle);
                }
                double step = shift ? 1.0 : 15.0; // snaps to 15°; hold shift for 1° steps
                swept = delta; // the sector the hand swept (drawn while the ring is held)
                if (p == Part.ROT_YAW) z.yaw = Mth.m_14177_((float) dev.braberix.client.gui.player.ZoneGizmo.snap(start.yaw + delta, step));
                else if (p == Part.ROT_PITCH) z.pitch = (float) Mth.m_14008_(dev.braberix.client.gui.player.ZoneGizmo.snap(start.pitch + delta, step), -90, 90);
                else z.roll = (float) Mth.m_14008_(dev.braberix.client.gui.player.ZoneGizmo.snap(start.roll + delta, step), -90, 90);
                return true;
            }
            default: {
                Double d = along(mx, my);
                if (d == null) return false;
                if (p == Part.MOVE_Y) move(start, 0, d, 0, lim, z);
                else resize(start, p, d, ctrl, alt, lim, z);
                return true;
            }
        }
    }

    /** Resize along one face's axis: by default the opposite face stays put; with {@code alt} the size
     *  grows twice as fast about a fixed center. Unless {@code ctrl}, a sphere scales all axes together and
     *  a cylinder its two radial axes (the height stays free). */
    static void resize(SoundZone start, Part p, double delta, boolean ctrl, boolean alt, double lim, SoundZone out) {
        int a = p.axis;
        double s0 = size(start, a);
        // With alt both faces move, so the pointer delta counts twice. Example: s0=4, delta 1.2 →
        // 6.4 → snapped 6.5.
        double s1 = Mth.m_14008_(dev.braberix.client.gui.player.ZoneGizmo.snap(s0 + (alt ? 2 : 1) * delta, 0.5), 1, lim * 2);
        double grown = s1 - s0;
        // A cylinder dragged on its Y faces is not round here, so only its height changes.
        boolean round = !ctrl && (start.shape == SoundZone.Shape.ESFERA
                || (start.shape == SoundZone.Shape.CILINDRO && a != 1));
        out.sx = start.sx; out.sy = start.sy; out.sz = start.sz;
        dev.braberix.client.gui.player.ZoneGizmo.setSize(out, a, (float) s1);
        if (round) { // uniform scale on the OTHER axes keeps the solid circular
            // Example: sphere PX from 4 to 6 gives k=1.5, so sy 4→6 and sz 4→6. The 0.001 floor
            // only guards a zero start size.
            double k = s1 / Math.max(0.001, s0);
            for (int o = 0; o < 3; o++) {
                if (o == a) continue;
                if (start.shape == SoundZone.Shape.CILINDRO && o == 1) continue; // height stays free
                dev.braberix.client.gui.player.ZoneGizmo.setSize(out, o, (float) Mth.m_14008_(dev.braberix.client.gui.player.ZoneGizmo.snap(size(start, o) * k, 0.5), 1, lim * 2));
            }
        }
        // Example: PX with sx 4→6 grows by 2, so the center slides +1 along local X and the −X
        // face stays where it started. With alt the center never moves.
        double shift = alt ? 0 : p.sign * grown / 2.0; // center slides along its own axis to keep the far face put
        double[] ax = start.axis(a);
        out.cx = (float) Mth.m_14008_(start.cx + ax[0] * shift, -lim, lim);
        out.cy = (float) Mth.m_14008_(start.cy + ax[1] * shift, -lim, lim);
        out.cz = (float) Mth.m_14008_(start.cz + ax[2] * shift, -lim, lim);
    }

    /** Offset the start center by the snapped delta, clamped to ±{@code lim}. */
    static void move(SoundZone start, double dx, double dy, double dz, double lim, SoundZone out) {
        out.cx = (float) Mth.m_14008_(start.cx + snap(dx, 0.5), -lim, lim);
        out.cy = (float) Mth.m_14008_(start.cy + snap(dy, 0.5), -lim, lim);
        out.cz = (float) Mth.m_14008_(start.cz + snap(dz, 0.5), -lim, lim);
    }

    static void setSize(SoundZone z, int a, float v) {
        if (a == 0) z.sx = v; else if (a == 1) z.sy = v; else z.sz = v;
    }

    /**
     * Rounds to the nearest multiple. Example: snap(1.2, 0.5) = 1.0, snap(1.3, 0.5) = 1.5.
     */
    static double snap(double v, double step) { return Math.round(v / step) * step; }

    // --- math --------------------------------------------------------------------------------

    private static @Nullable net.minecraft.world.phys.Vec3 planeHit(net.minecraft.world.phys.Vec3[] ray, double y) {
        // A nearly level ray never meets a horizontal plane.
        if (Math.abs(ray[1].f_82480_) < 1e-4) return null;
        // Example: eye at y=70, ray y-component −0.5, plane at y=64 gives t=12.
        double t = (y - ray[0].f_82480_) / ray[1].f_82480_;
        if (t <= 0 || t > 512) return null; // behind the eye / too far away
        return ray[0].m_82549_(ray[1].m_82490_(t));
    }

    /** Ray–plane hit: the point where the pointer ray meets the plane through {@code p} with {@code n}. */
    private static @Nullable net.minecraft.world.phys.Vec3 hitPlane(net.minecraft.world.phys.Vec3[] ray, net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 n) {
        double dn = ray[1].m_82526_(n);
        if (Math.abs(dn) < 1e-4) return null;
        // t is the distance along the ray to the plane. t ≤ 0 means the plane is behind the eye;
        // past 1024 the hit is discarded.
        double t = p.m_82546_(ray[0]).m_82526_(n) / dn;
        if (t <= 0 || t > 1024) return null;
        return ray[0].m_82549_(ray[1].m_82490_(t));
    }

    /** Closest-approach parameter along the handle's axis to the ray (degenerate-safe). */
    private @Nullable Double closest(net.minecraft.world.phys.Vec3[] ray) {
        net.minecraft.world.phys.Vec3 w0 = axisPoint.m_82546_(ray[0]);
        // b is the cosine between axis and ray; d and e are each direction's component of the
        // offset from the ray origin to the axis anchor.
        double b = axisDir.m_82526_(ray[1]), d = axisDir.m_82526_(w0), e = ray[1].m_82526_(w0);
        double denom = 1.0 - b * b;
        if (denom < 1e-5) return null;
        // This treats both directions as unit length. denom is then the squared sine of the angle
        // between axis and ray, and it reaches 0 when they are parallel, so that case returns
        // null.
        return (b * e - d) / denom;
    }

    // --- render ------------------------------------------------------------------------------

    /** Paint the handles for this frame; {@code alpha} fades them. The grabbed part renders at full
     *  strength, the others fade while a drag is in flight. */
    void draw(GuiGraphics g, Grab hover, float alpha) {
        if (!visible || alpha < 0.02f) return;
        Grab lit = !active.is(Part.NONE) ? active : hover;
        boolean busy = !active.is(Part.NONE);

        if (tool == Tool.ROTATE) {
            drawRings(g, lit, busy, alpha); // free rotate: rings, no resize
        } else {
            drawFrame(g, lit, busy, alpha);

            // face arrows, deepest first so the nearer ones sit on top
            Integer[] order = {0, 1, 2, 3, 4, 5};
            // Largest distance first; slots without an arrow are skipped, so their depth values
            // don't matter.
            java.util.Arrays.sort(order, (x, y) -> Double.compare(depth[y], depth[x]));
            for (int i : order) {
                if (foot[i] == null) continue;
                Part p = FACES[i];
                boolean on = lit.is(p);
                // During a drag non-grabbed arrows drop to 22%; otherwise back-facing ones show at
                // 60%.
                float a = alpha * (on ? 1f : busy ? 0.22f : back[i] ? 0.6f : 1f);
                // the lit arrow is tinted lighter
                int c = on ? Draw.mix(color(p), 0xFFFFFFFF, 0.30f) : color(p);
                arrow(g, foot[i], dir[i], on ? 1.2f : 1f, c, a);
            }
            for (int i = 0; i < 8; i++) { // corner knobs only on corners you can see
                if (corner[i] == null || !cornerFront[i]) continue;
                boolean on = lit.is(Part.CORNER) && lit.index() == i;
                float a = alpha * (on || !busy ? 1f : 0.30f);
                knob(g, corner[i], on, a);
            }
        }
        if (liftAt != null) {
            boolean on = lit.is(Part.MOVE_Y);
            lift(g, liftAt[0], liftAt[1], on, alpha * (on || !busy ? 1f : 0.22f));
        }
        if (moveAt != null) {
            boolean on = lit.is(Part.MOVE);
            puck(g, moveAt[0], moveAt[1], on, alpha * (on || !busy ? 1f : 0.22f));
        }
    }

    /** Box wireframe and rims: hidden edges faint and dashed, visible edges and rims over a dark
     *  under-stroke, the lit ones in the accent color. */
    private void drawFrame(GuiGraphics g, Grab lit, boolean busy, float alpha) {
        int acc = dev.braberix.client.gui.UiTheme.accent;
        float dim = busy ? 0.4f : 1f;
        for (int e = 0; e < 12; e++) { // hidden edges — faint dashed line
            float[] a = corner[EDGES[e][0]], b = corner[EDGES[e][1]];
            if (a == null || b == null || edgeFront[e]) continue;
            Draw.dashed(g, a[0], a[1], b[0], b[1], 1.1f, 3f, 3f, Draw.alpha(0x66FFFFFF, alpha * dim));
        }
        for (int e = 0; e < 12; e++) { // visible edges — dark 5px under-stroke keeps it legible over ANY world
            float[] a = corner[EDGES[e][0]], b = corner[EDGES[e][1]];
            if (a == null || b == null || !edgeFront[e]) continue;
            Draw.line(g, a[0], a[1], b[0], b[1], 5f, Draw.alpha(0x73000000, alpha * dim));
        }
        for (int e = 0; e < 12; e++) { // visible edges — light line on top, accent when lit
            float[] a = corner[EDGES[e][0]], b = corner[EDGES[e][1]];
            if (a == null || b == null || !edgeFront[e]) continue;
            boolean on = lit.is(Part.EDGE) && lit.index() == e
                    || lit.is(Part.CORNER) && (EDGES[e][0] == lit.index() || EDGES[e][1] == lit.index());
            Draw.line(g, a[0], a[1], b[0], b[1], on ? 3f : 2.2f, Draw.alpha(on ? acc : 0xF2FFFFFF, alpha * (on ? 1f : dim)));
        }
        float[][] rims = {rimA, rimB};
        for (int k = 0; k < 2; k++) { // sphere/cylinder rims — dark backing + light line on top
            if (rims[k] == null) continue;
            boolean on = lit.is(Part.RIM) && lit.index() == k;
            Draw.polyline(g, rims[k], true, 5f, Draw.alpha(0x66000000, alpha * dim));
            Draw.polyline(g, rims[k], true, on ? 3f : 2.2f, Draw.alpha(on ? acc : 0xE6FFFFFF, alpha * (on ? 1f : dim)));
        }
    }

    /** The three rotate rings, each in its axis color: the far half faint and thin, the near half crisp
     *  over a dark under-stroke; plus the swept sector while a ring is dragged. */
    private void drawRings(GuiGraphics g, Grab lit, boolean busy, float alpha) {
        for (int k = 0; k < 3; k++) {
            float[] r = ring[k];
            if (r == null) continue;
            Part p = ringPart(k);
            boolean on = lit.is(p);
            float a = alpha * (on ? 1f : busy ? 0.25f : 1f);
            int c = on ? Draw.mix(color(p), 0xFFFFFFFF, 0.30f) : color(p);
            for (int j = 0; j < RING_N; j++) { // far half — faint
                int n = (j + 1) % RING_N;
                if (!ringFront[k][j] || !ringFront[k][n]) Draw.line(g, r[2 * j], r[2 * j + 1], r[2 * n], r[2 * n + 1], 1.2f, Draw.alpha(c, a * 0.45f));
            }
            for (int j = 0; j < RING_N; j++) { // near half — dark backing under-stroke
                int n = (j + 1) % RING_N;
                if (ringFront[k][j] && ringFront[k][n]) Draw.line(g, r[2 * j], r[2 * j + 1], r[2 * n], r[2 * n + 1], on ? 5.6f : 4.6f, Draw.alpha(0x66000000, a));
            }
            for (int j = 0; j < RING_N; j++) { // near half — crisp axis color on top
                int n = (j + 1) % RING_N;
                if (ringFront[k][j] && ringFront[k][n]) Draw.line(g, r[2 * j], r[2 * j + 1], r[2 * n], r[2 * n + 1], on ? 3.2f : 2.4f, Draw.alpha(c, a));
            }
        }
        // the swept sector while a ring is held
        if (active.part().ring() && !linear && Math.abs(swept) > 0.5) {
            float[] cg = WorldProjector.toGui(center);
            if (cg == null) return;
            // Sized from the drag-start zone, slightly inside the ring.
            double r = ringRadius(start) * 0.92;
            // One wedge per 4°, at least 2. Example: 90° gives 23 wedges.
            int steps = Math.max(2, (int) Math.ceil(Math.abs(swept) / 4.0));
            float[] pts = new float[(steps + 1) * 2];
            for (int i = 0; i <= steps; i++) {
                double ang = Math.toRadians(startAngle + swept * i / steps);
                float[] q = WorldProjector.toGui(center.m_82549_(planeU.m_82490_(Math.cos(ang) * r)).m_82549_(planeV.m_82490_(Math.sin(ang) * r)));
                if (q == null) return;
                pts[2 * i] = q[0]; pts[2 * i + 1] = q[1];
            }
            int col = Draw.alpha(color(active.part()), alpha * 0.22f);
            for (int i = 0; i < steps; i++)
                Draw.convex(g, new float[]{cg[0], cg[1], pts[2 * i], pts[2 * i + 1], pts[2 * i + 2], pts[2 * i + 3]}, col);
        }
    }

    /** Corner grip: a shadow, a dark border (white when lit) and a white center (accent when lit). */
    private static void knob(GuiGraphics g, float[] at, boolean on, float alpha) {
        float r = on ? 4.4f : 3.4f;
        Draw.round(g, at[0] - r - 1.6f, at[1] - r - 1.1f, (r + 1.6f) * 2, (r + 1.6f) * 2, 2.2f, Draw.alpha(0x66000000, alpha));
        Draw.round(g, at[0] - r - 0.9f, at[1] - r - 0.9f, (r + 0.9f) * 2, (r + 0.9f) * 2, 1.8f, Draw.alpha(on ? 0xFFFFFFFF : 0xFF1A1D22, alpha));
        Draw.round(g, at[0] - r, at[1] - r, r * 2, r * 2, 1.2f, Draw.alpha(on ? dev.braberix.client.gui.UiTheme.accent : 0xFFFFFFFF, alpha));
    }

    /** Face arrow: a dot at the foot, a shaft and a filled arrowhead, all over a dark outline.
     *  {@code k} scales the whole arrow (hover swell). */
    private static void arrow(GuiGraphics g, float[] p, float[] d, float k, int color, float alpha) {
        float ax = p[0], ay = p[1], dx = d[0], dy = d[1], nx = -dy, ny = dx; // perpendicular
        float s0 = FOOT * k, s1 = (FOOT + STEM) * k, tip = (FOOT + STEM + HEAD) * k, hw = HEAD_W * k;

        int dark = Draw.alpha(0xA0000000, alpha), body = Draw.alpha(color, alpha);
        float[] head = {ax + dx * tip, ay + dy * tip, ax + dx * s1 + nx * hw, ay + dy * s1 + ny * hw, ax + dx * s1 - nx * hw, ay + dy * s1 - ny * hw};
        float o = 1.3f; // dark outline = the head polygon grown outward
        // The outline is the head grown by 1.3 px, more at the tip and the sides so the dark rim
        // shows all around.
        float[] headOut = {ax + dx * (tip + o * 1.6f), ay + dy * (tip + o * 1.6f), ax + dx * (s1 - o) + nx * (hw + o * 1.5f), ay + dy * (s1 - o) + ny * (hw + o * 1.5f), ax + dx * (s1 - o) - nx * (hw + o * 1.5f), ay + dy * (s1 - o) - ny * (hw + o * 1.5f)};

        Draw.line(g, ax + dx * s0, ay + dy * s0, ax + dx * (s1 + 0.5f), ay + dy * (s1 + 0.5f), 2.4f * k + 2.4f, dark);
        Draw.convex(g, headOut, dark);
        Draw.disc(g, ax, ay, 2.6f * k + 1.2f, dark);
        Draw.line(g, ax + dx * s0, ay + dy * s0, ax + dx * (s1 + 0.5f), ay + dy * (s1 + 0.5f), 2.4f * k, body);
        Draw.convex(g, head, body);
        Draw.disc(g, ax, ay, 2.6f * k, body);
    }

    /** The vertical lift grip: a green pill with up/down triangles. */
    private static void lift(GuiGraphics g, float x, float y, boolean on, float alpha) {
        float w = on ? 10f : 9f, h = on ? 22f : 20f;
        int c = Draw.alpha(on ? Draw.mix(COLOR_Y, 0xFFFFFFFF, 0.25f) : COLOR_Y, alpha);
        Draw.round(g, x - w / 2 - 1.3f, y - h / 2 - 1.3f, w + 2.6f, h + 2.6f, (w + 2.6f) / 2, Draw.alpha(0xA0000000, alpha));
        Draw.round(g, x - w / 2, y - h / 2, w, h, w / 2, c);
        // white up/down triangles
        int t = Draw.alpha(0xFFFFFFFF, alpha);
        float s = w * 0.30f;
        Draw.convex(g, new float[]{x, y - h / 2 + 3f, x + s, y - h / 2 + 3 + s * 1.2f, x - s, y - h / 2 + 3 + s * 1.2f}, t);
        Draw.convex(g, new float[]{x, y + h / 2 - 3f, x - s, y + h / 2 - 3 - s * 1.2f, x + s, y + h / 2 - 3 - s * 1.2f}, t);
        Draw.round(g, x - 1, y - 1.5f, 2f, 3f, 1f, Draw.alpha(0xCCFFFFFF, alpha));
    }

    /** Horizontal move puck: white disc, dark (accent when lit) stroke, move glyph — grabbing it slides
     *  the zone on the horizontal plane. */
    private static void puck(GuiGraphics g, float x, float y, boolean on, float alpha) {
        float r = on ? 7.5f : 6.5f;
        Draw.disc(g, x, y + 0.6f, r + 2f, Draw.alpha(0x88000000, alpha)); // drop shadow
        Draw.disc(g, x, y, r + 1f, Draw.alpha(on ? dev.braberix.client.gui.UiTheme.accent : 0xFF151C1D, alpha));
        Draw.disc(g, x, y, r, Draw.alpha(0xFFFFFFFF, alpha));
        dev.braberix.client.gui.UiTheme.icon(g, dev.braberix.client.gui.UiTheme.Icon.MOVE, x - 4.5f, y - 4.5f, 9f, Draw.alpha(0xFF151C1D, alpha));
    }
}
