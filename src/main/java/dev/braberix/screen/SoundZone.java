/*
 * Describes a mutable sound region as a sphere, box or cylinder with a centre, full size per axis,
 * yaw, pitch and roll, plus a hardness that sets a linear fade band outside the shape. Query
 * methods take offsets already measured from the zone centre, since none of them subtract cx, cy
 * or cz. When any angle is non-zero, world offsets are first turned into the zone's local frame
 * through a 3×3 matrix cached from the angles and rebuilt when they change. sanitize pulls every
 * field into range; save/load handle NBT and write/read a byte buffer, each pair in a matching key
 * or field order.
 */
package dev.braberix.screen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

public final class SoundZone {
    public static final float MIN_SIZE = 1f;
    public static final float MAX_FEATHER = 16f;

    public boolean custom;
    public Shape shape = Shape.ESFERA;
    public float cx, cy, cz;
    /**
     * These defaults also serve as fallbacks in load when a key is absent and in sanitize for
     * non-finite values.
     */
    public float sx = 16f, sy = 8f, sz = 16f;
    /**
     * Default 0.75 gives a 4-block fade band through featherBlocks.
     */
    public float hardness = 0.75f;
    public float yaw;
    public float pitch;
    public float roll;

    // Cached rotation matrix and the angles it was built from.
    private transient float mYaw = Float.NaN;
    private transient float mPitch;
    private transient float mRoll;
    /**
     * mYaw starts as NaN, which is unequal to every float, so even without the null check the
     * first rotation() call would build the matrix.
     */
    private transient double[] mat;

    /**
     * Cache fields are not copied, so the copy builds its own matrix on first use.
     */
    public SoundZone copy() {
        SoundZone z = new SoundZone();
        z.custom = custom;
        z.shape = shape;
        z.cx = cx;
        z.cy = cy;
        z.cz = cz;
        z.sx = sx;
        z.sy = sy;
        z.sz = sz;
        z.hardness = hardness;
        z.yaw = yaw;
        z.pitch = pitch;
        z.roll = roll;
        return z;
    }

    /**
     * Uses exact float equality, so a NaN in any field makes this false even against an identical
     * copy.
     */
    public boolean sameAs(SoundZone o) {
        return o != null && custom == o.custom && shape == o.shape
                && cx == o.cx && cy == o.cy && cz == o.cz
                && sx == o.sx && sy == o.sy && sz == o.sz
                && hardness == o.hardness
                && yaw == o.yaw && pitch == o.pitch && roll == o.roll;
    }

    public boolean rotated() {
        return yaw != 0f || pitch != 0f || roll != 0f;
    }

    /**
     * Builds Ry(yaw)·Rx(pitch)·Rz(roll) in row-major order, whose columns are the local axes in
     * world coordinates. The same array is returned on every call until an angle changes.
     */
    public double[] rotation() {
        if (mat == null || mYaw != yaw || mPitch != pitch || mRoll != roll) {
            double y = Math.toRadians(yaw);
            double p = Math.toRadians(pitch);
            double r = Math.toRadians(roll);
            double cyw = Math.cos(y), syw = Math.sin(y);
            double cp = Math.cos(p), sp = Math.sin(p);
            double cr = Math.cos(r), sr = Math.sin(r);
            mat = new double[]{
                    cyw * cr + syw * sp * sr, -cyw * sr + syw * sp * cr, syw * cp,
                    cp * sr,                  cp * cr,                  -sp,
                    -syw * cr + cyw * sp * sr, syw * sr + cyw * sp * cr, cyw * cp};
            mYaw = yaw;
            mPitch = pitch;
            mRoll = roll;
        }
        return mat;
    }

    /**
     * Multiplies by the transpose, which inverts a pure rotation; toWorld then maps the result
     * back.
     */
    public double[] toLocal(double dx, double dy, double dz) {
        if (!rotated()) return new double[]{dx, dy, dz};
        double[] m = rotation();
        return new double[]{
                m[0] * dx + m[3] * dy + m[6] * dz,
                m[1] * dx + m[4] * dy + m[7] * dz,
                m[2] * dx + m[5] * dy + m[8] * dz};
    }

    public double[] toWorld(double lx, double ly, double lz) {
        if (!rotated()) return new double[]{lx, ly, lz};
        double[] m = rotation();
        return new double[]{
                m[0] * lx + m[1] * ly + m[2] * lz,
                m[3] * lx + m[4] * ly + m[5] * lz,
                m[6] * lx + m[7] * ly + m[8] * lz};
    }

    /**
     * a must be 0, 1 or 2. When rotated, it returns column a of the matrix, and any other index
     * throws.
     */
    public double[] axis(int a) {
        if (!rotated()) return new double[]{a == 0 ? 1 : 0, a == 1 ? 1 : 0, a == 2 ? 1 : 0};
        double[] m = rotation();
        return new double[]{m[a], m[3 + a], m[6 + a]};
    }

    /**
     * Gives the zone's vertical half extent in world space using row 1 of the matrix. With default
     * sizes and pitch 90, m[3] and m[4] are 0 and m[5] is -1, so each shape yields hz = 8 instead
     * of hy = 4.
     */
    public double halfHeight() {
        double hx = sx / 2, hy = sy / 2, hz = sz / 2;
        if (!rotated()) return hy;
        double[] m = rotation();
        return switch (shape) {
            case CAIXA -> Math.abs(m[3]) * hx + Math.abs(m[4]) * hy + Math.abs(m[5]) * hz;
            case ESFERA -> Math.sqrt(sq(m[3] * hx) + sq(m[4] * hy) + sq(m[5] * hz));
            case CILINDRO -> Math.sqrt(sq(m[3] * hx) + sq(m[5] * hz)) + Math.abs(m[4]) * hy;
        };
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * Hardness 1 gives no fade, 0.75 gives 4 blocks, and 0 gives the full 16.
     */
    public float featherBlocks() {
        return (1f - hardness) * MAX_FEATHER;
    }

    public double normalized(double dx, double dy, double dz) {
        if (rotated()) {
            double[] l = toLocal(dx, dy, dz);
            return normalizedLocal(l[0], l[1], l[2]);
        }
        return normalizedLocal(dx, dy, dz);
    }

    /**
     * Scales each axis by its half size, so 1 is the surface and values below 1 are inside. Half
     * sizes are floored at 0.001 to avoid dividing by zero. Sphere uses Euclidean length, cylinder
     * the larger of radial and vertical, and box the largest axis.
     */
    public double normalizedLocal(double dx, double dy, double dz) {
        double hx = Math.max(0.001, sx / 2), hy = Math.max(0.001, sy / 2), hz = Math.max(0.001, sz / 2);
        double ax = dx / hx, ay = dy / hy, az = dz / hz;
        return switch (shape) {
            case ESFERA -> Math.sqrt(ax * ax + ay * ay + az * az);
            case CILINDRO -> Math.max(Math.sqrt(ax * ax + az * az), Math.abs(ay));
            case CAIXA -> Math.max(Math.abs(ax), Math.max(Math.abs(ay), Math.abs(az)));
        };
    }

    /**
     * t grows linearly along a ray from the centre, so the surface lies at len/t. With default
     * sizes, (0,6,0) gives t = 1.5, and 6·(1−1/1.5) = 2 blocks outside.
     */
    public double distanceOutside(double dx, double dy, double dz) {
        double t = normalized(dx, dy, dz);
        if (t <= 1) return 0;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return len * (1 - 1 / t);
    }

    public float factor(double dx, double dy, double dz) {
        if (rotated()) {
            double[] l = toLocal(dx, dy, dz);
            return factorLocal(l[0], l[1], l[2]);
        }
        return factorLocal(dx, dy, dz);
    }

    /**
     * Returns 1 inside, then fades linearly to 0 across the feather band. A point 2 blocks out
     * with a 4-block feather gives 0.5, and a feather of 0.01 or less makes a hard edge.
     */
    public float factorLocal(double dx, double dy, double dz) {
        double t = normalizedLocal(dx, dy, dz);
        double out = t <= 1 ? 0 : Math.sqrt(dx * dx + dy * dy + dz * dz) * (1 - 1 / t);
        if (out <= 0) return 1f;
        float f = featherBlocks();
        if (f <= 0.01f || out >= f) return 0f;
        return (float) (1 - out / f);
    }

    /**
     * The radius bounds the shape in any orientation, so beyond reach factor is always 0; the
     * default sphere gives 8 + 4 = 12.
     */
    public double reach() {
        double hx = sx / 2, hy = sy / 2, hz = sz / 2;
        double radius = switch (shape) {
            case CAIXA -> Math.sqrt(hx * hx + hy * hy + hz * hz);
            case CILINDRO -> Math.sqrt(Math.max(hx, hz) * Math.max(hx, hz) + hy * hy);
            case ESFERA -> Math.max(Math.max(hx, hy), hz);
        };
        return radius + featherBlocks();
    }

    /**
     * Changes this object in place and returns it. lim is at least 2, so maxRange 0 limits sizes
     * to 1..4 and the default 16 becomes 4. Pitch and roll are held to ±90, and yaw goes through
     * Mth.m_14177_ when finite.
     */
    public SoundZone sanitize(int maxRange) {
        float lim = Math.max(2, maxRange);
        if (shape == null) shape = Shape.ESFERA;
        yaw = Float.isFinite(yaw) ? Mth.m_14177_(yaw) : 0f;
        pitch = clamp(pitch, -90, 90, 0);
        roll = clamp(roll, -90, 90, 0);
        cx = clamp(cx, -lim, lim, 0);
        cy = clamp(cy, -lim, lim, 0);
        cz = clamp(cz, -lim, lim, 0);
        sx = clamp(sx, MIN_SIZE, lim * 2f, 16f);
        sy = clamp(sy, MIN_SIZE, lim * 2f, 8f);
        sz = clamp(sz, MIN_SIZE, lim * 2f, 16f);
        hardness = clamp(hardness, 0f, 1f, 0.75f);
        return this;
    }

    /**
     * Non-finite input such as NaN or infinity returns the fallback; otherwise Mth.m_14036_ is
     * applied with the bounds.
     */
    private static float clamp(float v, float min, float max, float fallback) {
        return Float.isFinite(v) ? Mth.m_14036_(v, min, max) : fallback;
    }

    public CompoundTag save(CompoundTag t) {
        t.m_128379_("ativa", custom);
        // The shape is stored by ordinal, so reordering Shape constants changes how saved data
        // loads.
        t.m_128344_("forma", (byte) shape.ordinal());
        t.m_128350_("cx", cx);
        t.m_128350_("cy", cy);
        t.m_128350_("cz", cz);
        t.m_128350_("sx", sx);
        t.m_128350_("sy", sy);
        t.m_128350_("sz", sz);
        t.m_128350_("dureza", hardness);
        t.m_128350_("giro", yaw);
        t.m_128350_("inclX", pitch);
        t.m_128350_("inclZ", roll);
        return t;
    }

    public static SoundZone load(CompoundTag t) {
        SoundZone z = new SoundZone();
        z.custom = t.m_128471_("ativa");
        z.shape = Shape.byIndex(t.m_128445_("forma"));
        z.cx = t.m_128457_("cx");
        z.cy = t.m_128457_("cy");
        z.cz = t.m_128457_("cz");
        // Only sizes and hardness check for key presence and keep their defaults when absent.
        z.sx = t.m_128441_("sx") ? t.m_128457_("sx") : z.sx;
        z.sy = t.m_128441_("sy") ? t.m_128457_("sy") : z.sy;
        z.sz = t.m_128441_("sz") ? t.m_128457_("sz") : z.sz;
        z.hardness = t.m_128441_("dureza") ? t.m_128457_("dureza") : z.hardness;
        z.yaw = t.m_128457_("giro");
        z.pitch = t.m_128457_("inclX");
        z.roll = t.m_128457_("inclZ");
        return z;
    }

    /**
     * read must consume the fields in exactly this order: a boolean, a byte, then eleven floats.
     */
    public void write(FriendlyByteBuf b) {
        b.writeBoolean(custom);
        b.writeByte(shape.ordinal());
        b.writeFloat(cx);
        b.writeFloat(cy);
        b.writeFloat(cz);
        b.writeFloat(sx);
        b.writeFloat(sy);
        b.writeFloat(sz);
        b.writeFloat(hardness);
        b.writeFloat(yaw);
        b.writeFloat(pitch);
        b.writeFloat(roll);
    }

    public static SoundZone read(FriendlyByteBuf b) {
        SoundZone z = new SoundZone();
        z.custom = b.readBoolean();
        // readByte is signed, but byIndex maps any negative or out-of-range value to ESFERA.
        z.shape = Shape.byIndex(b.readByte());
        z.cx = b.readFloat();
        z.cy = b.readFloat();
        z.cz = b.readFloat();
        z.sx = b.readFloat();
        z.sy = b.readFloat();
        z.sz = b.readFloat();
        z.hardness = b.readFloat();
        z.yaw = b.readFloat();
        z.pitch = b.readFloat();
        z.roll = b.readFloat();
        return z;
    }

    public enum Shape {
        ESFERA, CAIXA, CILINDRO;

        public static Shape byIndex(int i) {
            Shape[] v = values();
            return i >= 0 && i < v.length ? v[i] : ESFERA;
        }
    }
}
