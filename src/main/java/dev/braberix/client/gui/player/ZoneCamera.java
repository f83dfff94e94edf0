package dev.braberix.client.gui.player;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A free fly-camera that detaches the view from the player for a zone: the
 * real player entity stays in place, the first-person view moves freely
 * within a horizontal tether around the player, and enter/exit is a smooth
 * interpolated fly.
 */
final class ZoneCamera {

    /**
     * Invisible entity used as the camera entity while the zone camera is
     * active.
     */
    static final class Body extends Entity {
        /**
         * Both the eye height reported below and the feet offset in place() use this value, so the
         * camera eye always sits exactly at y.
         */
        static final float EYE = 1.62F;

        Body(Level level) {
            super(EntityType.f_147036_, level);
            this.f_19794_ = true;
        }

        @Override protected void m_8097_() {}
        @Override protected void m_7378_(CompoundTag tag) {}
        @Override protected void m_7380_(CompoundTag tag) {}
        @Override public Packet<ClientGamePacketListener> m_5654_() {
            return new ClientboundAddEntityPacket(this);
        }
        @Override protected float m_6380_(Pose pose, EntityDimensions dim) {
            return EYE;
        }
    }

    private static @Nullable Body body;

    /**
     * Only a fallback; start() overwrites it before the camera is ever taken.
     */
    private static CameraType savedCamera = CameraType.FIRST_PERSON;
    private static boolean savedHideGui;

    // Camera pose (eye position).
    private static double x, y, z;
    private static float yaw, pitch;
    // Fly animation endpoints.
    private static boolean flying;
    private static long flyStart, flyMs;
    private static double ax, ay, az, bx, by, bz;
    private static float ayaw, apitch, byaw, bpitch;
    private static @Nullable Runnable afterFly;

    // Keyboard motion flags.
    static boolean fwd, back, left, right, up, down, fast;
    static double speed = 8.0;
    private static double vx, vy, vz;
    private static long lastFrame;
    private static boolean userMoved;

    static boolean active() {
        return body != null;
    }

    static Vec3 eye() {
        return new Vec3(x, y, z);
    }

    static float yaw() { return yaw; }

    static float pitch() { return pitch; }

    static boolean flying() {
        return flying;
    }

    /** @return true once after the user looked around or translated. */
    static boolean consumeUserMoved() {
        final boolean m = userMoved;
        userMoved = false;

        return m;
    }

    /**
     * Take the camera for the zone: smoothly fly there from wherever the
     * player eye currently is.
     */
    static void start(Vec3 to, float toYaw, float toPitch) {
        Minecraft mc = Minecraft.m_91087_();

        // Without a player and level the camera is not taken and no fly starts.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // A second start() while active only re-targets the fly. The saved camera type and GUI
        // flag still hold the pre-zone values, so release() restores those.
        if (body == null) {
            Vec3 eye = mc.f_91074_.m_146892_();

            x = eye.f_82479_; y = eye.f_82480_; z = eye.f_82481_;
            yaw = mc.f_91074_.m_146908_();
            pitch = mc.f_91074_.m_146909_();

            body = new Body(mc.f_91073_);
            // The body is positioned at the player eye before it becomes the camera, so the first
            // frame shows no jump.
            place();

            savedCamera = mc.f_91066_.m_92176_();
            savedHideGui = mc.f_91066_.f_92062_;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.f_92062_ = true;
            mc.m_91118_(body);
        }

        flyTo(to, toYaw, toPitch, 650, null);
        // Resets the frame clock so keyboard easing does not see the time spent before the zone.
        lastFrame = System.nanoTime();
    }

    /**
     * Fly back to the player eye; {@code then} runs after the real player
     * camera is restored.
     */
    static void stop(@Nullable Runnable then) {
        Minecraft mc = Minecraft.m_91087_();

        if (body == null) {
            if (then != null) then.run();
            return;
        }

        // With no player to fly back to, release happens at once and then runs synchronously.
        if (mc.f_91074_ == null) {
            release();
            if (then != null) then.run();
            return;
        }

        flyTo(mc.f_91074_.m_146892_(), mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(),
                450, () -> {
                    release();
                    if (then != null) then.run();
                });
    }

    /** Hard release with no animation. */
    static void release() {
        Minecraft mc = Minecraft.m_91087_();

        if (body == null) return;

        // Clearing body first makes active() false and makes a repeated release() a no-op.
        body = null;
        flying = false;
        afterFly = null;
        // Held-key flags are cleared so a later zone does not start drifting.
        fast = fwd = back = left = right = up = down = false;
        vx = vy = vz = 0;

        if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);

        mc.f_91066_.m_92157_(savedCamera);
        mc.f_91066_.f_92062_ = savedHideGui;
    }

    /** Smoothly interpolate the camera to a pose. */
    static void flyTo(Vec3 to, float toYaw, float toPitch, long ms, @Nullable Runnable after) {
        // Starts from the current pose, so re-targeting mid-fly continues without a jump. A
        // pending after callback is replaced and never runs.
        ax = x; ay = y; az = z;
        ayaw = yaw; apitch = pitch;
        bx = to.f_82479_; by = to.f_82480_; bz = to.f_82481_;
        // Unwrap the yaw delta so the fly never spins the long way round.
        byaw = ayaw + Mth.m_14177_(toYaw - ayaw);
        bpitch = Mth.m_14036_(toPitch, -89.9f, 89.9f);
        flyStart = System.nanoTime();
        // At least 1 ms, because frame() divides by flyMs.
        flyMs = Math.max(1, ms);
        afterFly = after;
        flying = true;
        // Leftover keyboard velocity is dropped so no glide follows the fly.
        vx = vy = vz = 0;
    }

    /** Mouse look (ignored during a fly). */
    static void turn(double dYaw, double dPitch) {
        if (flying) return;

        yaw += dYaw;
        pitch = (float) Mth.m_14008_(pitch + dPitch, -89.9, 89.9);

        // Tiny mouse jitter below 0.05 degrees in total is not reported as user movement.
        if (Math.abs(dYaw) + Math.abs(dPitch) > 0.05) userMoved = true;

        place();
    }

    /**
     * One frame: advance the fly-to (cubic ease) or integrate keyboard
     * motion.
     */
    static void frame() {
        Minecraft mc = Minecraft.m_91087_();

        if (body == null) return;

        // Torn down underneath (world/dimension swap): drop quietly.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91074_.m_213877_() || body.m_9236_() != mc.f_91073_) {
            release();
            return;
        }

        long now = System.nanoTime();
        // Clamped to 0.1 s so a hitch cannot jump the camera. At speed 8 with fast (24 blocks/s),
        // one frame moves at most 2.4 blocks.
        double dt = Mth.m_14008_((now - lastFrame) / 1.0e9, 0.0, 0.1);

        lastFrame = now;

        if (flying) {
            // Wall-clock progress so frame drops can't stretch the fly.
            double t = Mth.m_14008_((now - flyStart) / 1.0e6 / flyMs, 0.0, 1.0);
            // Cubic ease in and out.
            double e = t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3.0) / 2.0;

            x = ax + (bx - ax) * e;
            y = ay + (by - ay) * e;
            z = az + (bz - az) * e;
            yaw = (float) (ayaw + (byaw - ayaw) * e);
            pitch = (float) (apitch + (bpitch - apitch) * e);

            place();

            // Flag and callback are cleared before running it, so the callback may start a new fly
            // or release.
            if (t >= 1.0) {
                flying = false;
                Runnable after = afterFly;
                afterFly = null;
                if (after != null) after.run();
            }

            // Keyboard motion is ignored for the rest of a fly.
            return;
        }

        double s = speed * (fast ? 3 : 1);
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // Forward motion follows where you look.
        double lx = -Math.sin(yr) * Math.cos(pr);
        double ly = -Math.sin(pr);
        double lz = Math.cos(yr) * Math.cos(pr);
        // Right vector on the horizontal plane. At yaw 0 forward is +z and right is -x.
        double rx = -Math.cos(yr);
        double rz = -Math.sin(yr);
        double f = (fwd ? 1 : 0) - (back ? 1 : 0);
        double r = (right ? 1 : 0) - (left ? 1 : 0);
        double u = (up ? 1 : 0) - (down ? 1 : 0);

        if (f != 0 || r != 0 || u != 0) userMoved = true;

        double tx = (lx * f + rx * r) * s;
        // Up and down are world-vertical and do not follow pitch.
        double ty = (ly * f + u) * s;
        double tz = (lz * f + rz * r) * s;
        // Ease into motion, glide to a stop when released.
        double ease = Math.min(1.0, dt * 9.0);

        vx += (tx - vx) * ease;
        vy += (ty - vy) * ease;
        vz += (tz - vz) * ease;

        // A near-zero velocity neither moves nor re-places the body.
        if (Math.abs(vx) + Math.abs(vy) + Math.abs(vz) < 1.0e-4) return;

        x += vx * dt;
        y += vy * dt;
        z += vz * dt;

        // Horizontal tether keeps the camera within 64 blocks of the player;
        // vertically it is only clamped to the world's build range plus a margin.
        Vec3 p = mc.f_91074_.m_146892_();
        double hx = x - p.f_82479_, hz = z - p.f_82481_;
        double hd = Math.sqrt(hx * hx + hz * hz);

        if (hd > MAX_DISTANCE) {
            x = p.f_82479_ + hx / hd * MAX_DISTANCE;
            z = p.f_82481_ + hz / hd * MAX_DISTANCE;
        }
        y = Mth.m_14008_(y, mc.f_91073_.m_141937_() - 8.0, mc.f_91073_.m_151558_() + 48.0);

        place();
    }

    /** Put the body where the eye is. */
    private static void place() {
        Body b = body;

        if (b == null) return;

        // The body is positioned by its feet, so the eye height is subtracted here.
        double feetY = y - Body.EYE;

        b.m_6034_(x, feetY, z);
        b.f_19854_ = b.f_19790_ = x;
        b.f_19855_ = b.f_19791_ = feetY;
        b.f_19856_ = b.f_19792_ = z;
        b.m_146922_(yaw);
        b.m_146926_(pitch);
        b.f_19859_ = yaw;
        b.f_19860_ = pitch;
    }

    /** Yaw/pitch degrees for looking from {@code from} at {@code to}. */
    static float[] lookAt(Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        double hl = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Yaw 0 looks toward +z, matching frame(). A target straight along +x gives -90.
        float yw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // Pitch is positive when the target is below. A target straight above or below gives ±90,
        // which flyTo clamps to 89.9.
        float pt = (float) Math.toDegrees(Math.atan2(-d.f_82480_, Math.max(1.0e-6, hl)));

        return new float[] { yw, pt };
    }

    static final double MAX_DISTANCE = 64.0;

    private ZoneCamera() {}
}
