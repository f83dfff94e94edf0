package dev.braberix.client.media;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SMediaInfo;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AudioMode;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.SoundZone;
import dev.braberix.screen.WallInfo;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The runtime state of a single screen or speaker block entity: visibility,
 * audibility, distance and its source. This is the adapter between the block
 * entity and the engine.
 */
public final class ScreenRuntime extends MediaDevice {

    public enum Status {
        OFF, IDLE, OFF_AIR, LOADING, PLAYING, PAUSED, STANDBY, ERROR, BLOCKED, NO_VLC
    }

    public record Content(ResourceLocation texture, int width, int height) {}

    /** How long after its last draw a device still counts as visible. */
    private static final long VISIBLE_NANOS = 300_000_000L;

    final ScreenBlockEntity be;
    /** When the device was last drawn, used for the grace period. */
    private long lastRenderNanos;
    /** Local edit draft, used instead of the stored settings while set. */
    @Nullable
    public ScreenSettings preview;

    /** Attenuation toward a sound zone's edges, 0..1. */
    private float zoneFactor = 1f;
    /** Distance to a sound zone, for range. */
    private double soundDistance = Double.MAX_VALUE;

    ScreenRuntime(ScreenBlockEntity be) {
        this.be = be;
    }

    /** Per-block settings, or the draft being previewed. */
    public ScreenSettings settings() {
        // While a preview draft is set it fully replaces the stored settings; setting preview back
        // to null reverts to them.
        return preview != null ? preview : be.settings();
    }

    /** The settings that decide how a wall looks and sounds: the controller's for its members. */
    public ScreenSettings lookSettings() {
        ScreenBlockEntity c = be.controller();
        // Only members, meaning those with a controller other than themselves, borrow its
        // settings. A controller or a standalone device uses its own.
        if (c != null && c != be) return MediaManager.runtime(c).settings();
        return settings();
    }

    /** The controller's media program, seen from any device of the wall. */
    @Override
    @Nullable
    public MediaProgram program() {
        ScreenBlockEntity c = be.controller();
        // Null when the device has no controller.
        return c == null ? null : c.effectiveProgram();
    }

    public void markRendered() {
        lastRenderNanos = System.nanoTime();
    }

    @Override
    boolean alive() {
        return !be.m_58901_();
    }

    // --- measurement
    @Override
    void measure(Vec3 camera) {
        ScreenSettings look = lookSettings();
        AABB box = be.inWall() ? be.interactionBounds()
            : ScreenGeometry.bounds(be.m_58899_(), be.facing(), be.type(), settings());
        // Distance to the box, not to its center.
        distance = ScreenGeometry.distance(box, camera);
        boolean focus = focused();
        // Visible if focused or drawn within the last 300 ms. Comparing nanoTime differences keeps
        // this independent of the wall clock.
        visible = focus || System.nanoTime() - lastRenderNanos < VISIBLE_NANOS;
        var z = look.zone;
        if (z.custom) {
            Vec3 c = zoneCenter();
            double dx = camera.f_82479_ - c.f_82479_;
            double dy = camera.f_82480_ - c.f_82480_;
            double dz = camera.f_82481_ - c.f_82481_;
            zoneFactor = z.factor(dx, dy, dz);
            soundDistance = z.distanceOutside(dx, dy, dz);
            // Wall members play through the controller; only it joins the mix.
            audible = !be.isWallMember() && zoneFactor > 0f;
            // Sixteen blocks of margin past the render distance or the zone feather. With
            // renderDistance 32 the device stays in range up to 48 blocks away.
            inRange = focus || distance <= look.renderDistance + 16
                || soundDistance <= z.featherBlocks() + 16;
        } else {
            zoneFactor = 1f;
            soundDistance = distance;
            // A wall's members are heard through the controller.
            audible = !be.isWallMember() && distance <= look.audioRange;
            inRange = focus
                || distance <= Math.max(look.renderDistance, look.audioRange) + 16;
        }
    }

    /** World center of this device's sound zone. */
    public Vec3 zoneCenter() {
        ScreenBlockEntity c = be.controller();
        BlockPos pos = c != null ? c.m_58899_() : be.m_58899_();
        var z = lookSettings().zone;
        // The zone offset is measured from the block center of the controller's position, or this
        // block's own if it has none.
        return Vec3.m_82512_(pos).m_82520_(z.cx, z.cy, z.cz);
    }

    public float zoneFactor() {
        return zoneFactor;
    }

    // --- engine contract
    @Override
    double score() {
        double s = 0.0;
        // Focus outweighs everything, then visibility, then audibility. Each block of distance
        // costs 4 points. Example: visible, 10 blocks away, rect 32×32 gives 1000 − 40 + 16 = 976.
        if (focused()) s += 5000.0;
        if (visible) s += 1000.0;
        if (audible) s += 600.0;
        s -= distance * 4.0;
        var r = ScreenGeometry.rect(be.type(), settings());
        if (r != null) s += Math.min(200.0, r.width() * r.height() / 64.0);
        return s;
    }

    @Override
    int wantedHeight() {
        int cap = CBConfig.safe(CBConfig.MAX_VIDEO_HEIGHT, 720);
        @Nullable var r = ScreenGeometry.rect(be.type(), settings());
        if (r == null) return 240; // no screen area (speaker)
        // A wall of three rows needs three times the pixels.
        WallInfo w = be.wall();
        // Example: rect height 32 is 2 blocks; in a 3-row wall that is 6 blocks, so 1440 lines,
        // cut to the 720 default cap.
        float blocks = r.height() / 16f * (w != null ? w.rows() : 1);
        // At least 360 lines, even for small screens.
        return Math.min(cap, (int) Math.max(360f, blocks * 240f));
    }

    @Override
    @Nullable
    SourceRef resolveSource() {
        ScreenBlockEntity c = be.controller();
        // Checks run in this order and the first match sets ownStatus: no controller gives IDLE,
        // off gives OFF, no program gives OFF_AIR, no media gives IDLE.
        if (c == null) { ownStatus = Status.IDLE; return null; }
        if (!c.isOn() || (c.type() == ScreenType.SUPORTE && !c.hasTablet())) {
            ownStatus = Status.OFF; return null;
        }
        MediaProgram p = c.effectiveProgram();
        if (p == null) { ownStatus = Status.OFF_AIR; return null; }
        if (!p.hasMedia() || c.usbMenu()) { ownStatus = Status.IDLE; return null; }

        // The retro filter changes the video, so it's part of the identity key.
        String filter = c.type().hasScreen()
            ? MediaManager.runtime(c).settings().retroFilter.vlcFilter : null;
        // base names the source without the filter. key is base + "|" + filter, with an empty
        // filter part when the type has no screen.
        String base = switch (c.source()) {
            case TAPE -> "tape:" + c.m_58899_().m_121878_();
            case CHANNEL -> "ch:" + c.channelId();
            case SELF -> "be:" + c.m_58899_().m_121878_();
        };
        // Position and source key are captured here, so later reports carry the values from
        // resolve time.
        BlockPos pos = c.m_58899_();
        String source = c.sourceKey();
        return new SourceRef(base + "|" + (filter == null ? "" : filter), base, p,
            (serial, ms, image) -> CBNetwork.sendToServer(
                new C2SMediaInfo(pos, source, serial, ms, image)), filter);
    }

    @Override
    boolean hasScreen() {
        return be.type().hasScreen();
    }

    @Override
    boolean muted() {
        return lookSettings().muted;
    }

    @Override
    boolean spatialSound() {
        return lookSettings().audioMode == dev.braberix.screen.AudioMode.ESPACIAL;
    }

    @Override
    int audioRange() {
        return lookSettings().audioRange;
    }

    @Override
    boolean zoneSound() {
        return lookSettings().zone.custom;
    }

    @Override
    double soundDistance() {
        return soundDistance;
    }

    @Override
    Vec3 soundPosition() {
        if (be.inWall()) {
            return be.interactionBounds().m_82399_();
        }
        return ScreenGeometry.center(be.m_58899_(), be.facing(), be.type(), settings());
    }

    @Override
    float soundVolume(VideoSession owner) {
        ScreenSettings s = lookSettings();
        // Muting wins before any factor is applied.
        if (s.muted) return 0f;
        // Example: volume 0.8, personal volume 50 and fade 1 give 0.4.
        float v = s.volume * (CBConfig.safe(CBConfig.PERSONAL_VOLUME, 100) / 100f)
            * owner.fade();
        // Silence while the game window is not focused, if so configured.
        if (CBConfig.safe(CBConfig.MUTE_UNFOCUSED, true)
            && !Minecraft.m_91087_().m_91302_()) v = 0f;
        if (s.zone.custom) {
            // Volume by position in the space, not by radius around a block.
            v *= zoneFactor;
        } else if (s.audioMode != dev.braberix.screen.AudioMode.ESPACIAL) {
            // Non-spatial modes: range fades the volume toward the edge.
            v *= (float) Math.max(0, 1.0
                - distance / Math.max(1, s.audioRange));
        }
        return v;
    }

    @Override
    String debugName() {
        return be.type().id + " " + be.m_58899_().m_123344_();
    }

}
