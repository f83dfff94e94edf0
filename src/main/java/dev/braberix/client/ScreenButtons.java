package dev.braberix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.client.render.WorldProjector;
import dev.braberix.config.CBConfig;
import dev.braberix.item.RemoteItem;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2SOpenPlayer;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenAccess;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.WallInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Control buttons drawn ON the screen face. While the key is held, the screen
 * under the crosshair shows its controls and the hovered button lights up.
 *
 * <p>The buttons work wherever the panel could be reached bare-handed; further
 * away, only with a remote bound to that screen in hand.
 *
 * <p>Candidates come from {@link MediaManager#loaded}.
 */
public final class ScreenButtons {
    private ScreenButtons() {}

    /**
     * Held key with an in-game conflict context; the default key code can be rebound by players.
     */
    public static final KeyMapping KEY = new KeyMapping("key.braberix.screen_buttons",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.braberix");

    /**
     * All layout is done on a canvas this tall, with its width set by the panel's aspect.
     */
    private static final float CANVAS_H = 100f;

    private static final int YT_RED = 0xFFFF0033;

    private static final int BRANCO = 0xFFFFFFFF;
    private static final int TINTA = 0xFF10111A;
    private static final int VERDE_TUBO = 0xFF7CFF8A;

    public enum Button { NONE, PLAY, PREV, NEXT, MUTE, PLAYER, SEEK, VOLUME, USB, USB_MENU }

    private record Spot(Button button, float x, float y, float r, UiTheme.Icon icon) {}
    private record Layout(float cw, float ch, float s, float pad,
                           List<Spot> spots, boolean bar, boolean live,
                           float barX0, float barX1, float barY,
                           float rowY, float volX0, float volX1, boolean vol) {}

    /**
     * Visual voice of each panel type.
     *
     * @param realce  colour of the active part of a slider and of the presses
     * @param tecla   button fill
     * @param sinal   colour of the icon drawn on the button face
     * @param meio    fill of the main button (play) — may repeat the signal
     * @param sinalMeio icon colour on that button
     * @param texto   track title
     * @param linha   text and icons over the band
     * @param trilho  an untouched slider's track
     * @param placa   band behind the controls (0 = no band)
     * @param teclaEmBaixo the bottom-row buttons get a key body; when false
     *                     they only glow while hovered or pressed
     */
    private record Tema(int realce, int tecla, int sinal, int meio, int sinalMeio,
                         int texto, int linha, int trilho, int placa,
                         boolean teclaEmBaixo) {}

    private static final Tema TEMA_TV = new Tema(
            0xFF3DDBC0, 0xEB2A2B33, 0xFFE9EAF0, 0xFFE9EAF0, 0xFF10111A,
            0xFFFFFFFF, 0xFFFFFFFF, 0x59FFFFFF, 0, true);
    private static final Tema TEMA_TELAO = new Tema(
            0xFFF2B84B, 0xEB2B2C34, 0xFFE9EAF0, 0xFFE9EAF0, 0xFF10111A,
            0xFFFFC65A, 0xFFFFC65A, 0x66A8792C, 0, true);
    private static final Tema TEMA_QUADRO = new Tema(
            0xFFD9552B, 0x99000000, 0xFFFFFFFF, 0xFFF1EADB, 0xFF2A2622,
            0xFFFFFFFF, 0xFF2A2622, 0xFFC2B8A2, 0xFFF1EADB, false);
    private static final Tema TEMA_PROJETOR = new Tema(
            0xFF8C9BFF, 0xD9101218, 0xFFFFFFFF, 0xFF8C9BFF, 0xFF10111A,
            0xFFFFFFFF, 0xFFFFFFFF, 0x59FFFFFF, 0, true);
    private static final Tema TEMA_PC_CLARO = new Tema(
            0xFF2F7CF6, 0xEBF5F5F7, 0xFF1D1D21, 0xFF2F7CF6, 0xFFFFFFFF,
            0xFFFFFFFF, 0xFFFFFFFF, 0x59FFFFFF, 0, true);
    private static final Tema TEMA_PC_ESCURO = new Tema(
            0xFF3D8BFF, 0xEB26272C, 0xFFF2F2F4, 0xFF3D8BFF, 0xFFFFFFFF,
            0xFFFFFFFF, 0xFFFFFFFF, 0x59FFFFFF, 0, true);
    private static final Tema TEMA_TUBO = new Tema(
            VERDE_TUBO, 0xD9050806, VERDE_TUBO, 0xD9050806, VERDE_TUBO,
            VERDE_TUBO, VERDE_TUBO, 0x597CFF8A, 0, true);

    /**
     * Types not listed fall back to the dark PC theme.
     */
    private static Tema tema(ScreenBlockEntity be) {
        return switch (be.type()) {
            case TV -> TEMA_TV;
            case TELAO -> TEMA_TELAO;
            case QUADRO -> TEMA_QUADRO;
            case PROJETOR -> TEMA_PROJETOR;
            case MONITOR -> TEMA_PC_CLARO;
            case TV_CRT -> TEMA_TUBO;
            default -> TEMA_PC_ESCURO;
        };
    }

    /**
     * Null means no painted glyph exists; drawSpot() then draws the theme icon instead.
     */
    @Nullable
    private static Glifo glifo(UiTheme.Icon i) {
        return switch (i) {
            case PLAY -> Glifo.PLAY;
            case PAUSE -> Glifo.PAUSA;
            case PREV -> Glifo.ANTERIOR;
            case NEXT -> Glifo.PROXIMO;
            case POWER -> Glifo.LIGAR;
            case QUEUE -> Glifo.FILA;
            case PLAYLIST -> Glifo.USB;
            case MUTE -> Glifo.MUDO;
            case VOL_LOW, VOL_HIGH -> Glifo.VOLUME;
            default -> null;
        };
    }

    private static final SoundEvent TECLA =
            SoundEvent.m_262824_(dev.braberix.BrabeRix.id("controle.tecla"));

    /** Minimum delay between volume packets while dragging. */
    private static final long SEND_EVERY_MS = 150;

    /** How long the slider's local position is trusted before the synced value is shown again. */
    private static final long LOCAL_MS = 1500;
    /** For how long the buttons survive a brief loss of aim. */
    private static final long GRACE_MS = 260;
    /** Margin around a screen where a graze still counts as looking at it. */
    private static final double MARGIN = 0.07;

    @Nullable private static ScreenBlockEntity target;
    @Nullable private static ScreenBlockEntity shown;
    /**
     * Position stamped on every control packet: the panel itself, or the bound remote's target
     * when out of hand reach.
     */
    private static BlockPos sendPos = BlockPos.f_121853_;
    private static Button hover = Button.NONE;
    private static float seekFrac;
    /** Volume fraction under the cursor over the slider. */
    private static float volFrac;
    private static long lastHitAt;
    private static final Anim SHOWN = new Anim(14f, 0f);
    private static final Map<Button, Anim> HOVERS = new EnumMap<>(Button.class);
    /** Brief press feedback. */
    private static Button flash = Button.NONE;
    private static long flashAt;
    /** Mouse-up belongs to the same interaction as mouse-down — cancelling only one side leaves the button locked. */
    private static boolean swallowRelease;

    /** Local position of the slider (0–100), trusted for a short while after the drag. */
    private static int volLocal = -1;
    /** Value waiting to be sent to the server; -1 when none. */
    private static int volPending = -1;
    private static long volTouchedAt;
    private static long volSentAt;
    private static BlockPos volPos = BlockPos.f_121853_;

    /** Grabbed on the seek bar — the grab holds until release, wherever the cursor goes. */
    private static boolean dragSeek;
    @Nullable private static ScreenBlockEntity dragTarget;
    private static BlockPos dragPos = BlockPos.f_121853_;
    /** Last fraction shown during the drag; sent to the server only on release. */
    private static float dragFrac;
    /** Volume slider grabbed — follows the cursor until release. */
    private static boolean dragVolume;

    @Nullable private static UsbMenu.Hit usbHover;
    @Nullable private static UsbMenu.Layout usbLayout;

    public static boolean visible() { return target != null; }

    public static void frame(Minecraft mc, float pt) {
        // Flushed before any early return below, so a volume value held back by the throttle still
        // goes out on a later frame even while a drag or the grace period returns early.
        flushVolume();

        /* An open screen ends any drag. */
        if (mc.f_91080_ != null) { dragSeek = false; dragVolume = false; swallowRelease = false; }

        /* The grab holds the slider until the button is released, possibly far
           from it. */
        if (dragSeek && dragging(mc, pt)) return;
        if (dragVolume && draggingVolume(mc, pt)) return;

        ScreenBlockEntity found = null;
        double fu = 0, fv = 0, best = Double.MAX_VALUE;
        Vec3[] fc = null;
        BlockPos fpos = null;

        /* Only while the key is held in game, with the HUD shown and not
           spectating. */
        boolean keyDown = mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null
                && !mc.f_91066_.f_92062_ && !mc.f_91074_.m_5833_() && !KEY.m_90862_() && KEY.m_90857_();

        if (keyDown) {
            Vec3 eye = mc.f_91074_.m_20299_(pt);
            Vec3 dir = mc.f_91074_.m_20252_(pt);
            // Coarse pre-filter by the larger of the two reaches plus a block of slack. viaPos()
            // applies the exact per-hand and per-remote limits.
            double maxReach = Math.max(handReach(), remoteReach()) + 1.0;

            Set<ScreenBlockEntity> seen = new HashSet<>();
            for (ScreenBlockEntity any : MediaManager.loaded()) {
                if (any.m_58901_() || any.m_58904_() != mc.f_91073_) continue;
                // Parts of a wall resolve to their controller, and the set makes each controller
                // be tested once per frame.
                ScreenBlockEntity be = any.controller() != null ? any.controller() : any;
                if (!seen.add(be) || !be.type().hasScreen()) continue;
                /* Screens beyond any reach are skipped. */
                double reach = ScreenGeometry.distance(be.interactionBounds(), eye);
                if (reach > maxReach) continue;

                Vec3[] c = corners(be);
                /* The screen already being aimed at keeps the graze margin, so
                   the panel does not flicker at its edge. */
                double m = be == target ? MARGIN : 0.0;
                double[] h = c == null ? null : plane(c, eye, dir);
                if (h == null || h[0] < -m || h[0] > 1 + m || h[1] < -m || h[1] > 1 + m
                        || h[2] >= best) continue;
                BlockPos via = viaPos(mc, be, reach);           /* hand or linked remote */
                // Reach is checked before the occlusion ray, so the world clip only runs for
                // screens that could actually be used.
                if (via == null || blocked(mc, be, eye, dir, h[2])) continue;
                best = h[2];
                found = be;
                // u and v are clamped because the graze margin lets them run slightly outside 0–1.
                fu = Mth.m_14008_(h[0], 0, 1);
                fv = Mth.m_14008_(h[1], 0, 1);
                fc = c;
                fpos = via;
            }
        }

        long now = System.currentTimeMillis();
        if (found == null) {
            /* A brief loss of aim does not drop the buttons; the target stays,
               so the next click is still swallowed instead of hitting the block
               behind. */
            if (keyDown && target != null && !target.m_58901_() && now - lastHitAt < GRACE_MS) {
                // hover is cleared during the grace period. A click then lands in press() with
                // NONE, which consumes it without acting.
                hover = Button.NONE; return;
            }
            // usbHover is cleared too, so a later actUsb() cannot act on a stale menu entry.
            target = null; hover = Button.NONE; usbHover = null; return;
        }

        lastHitAt = now;
        target = found;
        shown = found;
        sendPos = fpos;

        // While the USB menu is up it replaces the normal layout both here and in render(), so
        // hit-testing and drawing use the same boxes.
        if (UsbMenu.showing(found)) {
            UsbMenu.Layout ul = UsbMenu.layout(found, CANVAS_H * aspectOf(fc), CANVAS_H);
            usbLayout = ul;
            // Without control the menu shows a lock. Leaving usbHover null makes hover NONE, so
            // clicks are swallowed without effect.
            usbHover = canControl(found)
                    ? UsbMenu.hitAt(ul, (float) (fu * ul.cw()), (float) (fv * ul.ch())) : null;
            hover = usbHover != null ? Button.USB : Button.NONE;
            return;
        }

        usbHover = null;
        Layout l = layout(found, CANVAS_H * aspectOf(fc), CANVAS_H);
        // Canvas coordinates: fu and fv (0–1) times a canvas of height 100. A 3×2 face gives
        // 150×100, so fu = 0.5 points at x = 75.
        hover = hitButton(l, (float) (fu * l.cw()), (float) (fv * l.ch()));
    }

    /** The screen's four face corners in the world (TL, TR, BR, BL). */
    @Nullable
    static Vec3[] corners(ScreenBlockEntity be) {
        ScreenType type = be.type();
        ScreenSettings s = MediaManager.runtime(be).settings();
        ScreenType.Rect r = ScreenGeometry.rect(type, s);
        if (r == null) return null;

        boolean back = type.projects();
        WallInfo w = be.wall();
        int col = w != null ? w.col() : 0, row = w != null ? w.row() : 0;
        int cols = w != null ? w.cols() : 1, rows = w != null ? w.rows() : 1;

        // Geometry rects are in 1/16-block pixels. Dividing by 16 moves to block units so the
        // wall's column and row counts can be added directly.
        double x0 = r.x0() / 16.0, x1 = r.x1() / 16.0;
        double y0 = r.y0() / 16.0, y1 = r.y1() / 16.0;
        // Faces that don't project are mirrored in X. For a single panel with x0 = 2 and x1 = 14:
        // ax0 = 1 - 14/16 = 0.125 and ax1 = 0.875. The loop turns these back into TL at pixel 14
        // and TR at pixel 2.
        double ax0 = back ? x0 : 1 - x1, ax1 = back ? x1 : cols - x0;
        double ay0 = 1 - y1, ay1 = rows - y0;

        /* Corner order (TL, TR, BR, BL) — the order all the math downstream
           depends on. A single panel's rotation is applied to each corner about
           the plane centre. */
        double[][] view = {{ax0, ay0}, {ax1, ay0}, {ax1, ay1}, {ax0, ay1}};
        // Rotation applies only to a lone panel (no wall). Projecting types turn the opposite way
        // because their X is not mirrored.
        double rot = w == null ? Math.toRadians(back ? -s.rotation : s.rotation) : 0;
        double pcx = (r.x0() + r.x1()) / 2.0, pcy = (r.y0() + r.y1()) / 2.0;

        Vec3[] out = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            /* ScreenGeometry works in pixel space top-down, so the Y is
               inverted here. */
            double mx = (back ? view[i][0] : col + 1 - view[i][0]) * 16.0;
            // The view is top-down while pixel space grows upward. Example: on a single panel with
            // y1 = 14, ay0 = 1 - 14/16 = 0.125, so my = (0 + 1 - 0.125) * 16 = 14, the top pixel
            // row.
            double my = (row + 1 - view[i][1]) * 16.0;
            if (rot != 0) {                    /* rotate about the panel centre, in pixels */
                double dx = mx - pcx, dy = my - pcy;
                double c = Math.cos(rot), sn = Math.sin(rot);
                mx = pcx + dx * c - dy * sn;
                my = pcy + dx * sn + dy * c;
            }
            out[i] = ScreenGeometry.screenToWorld(be.m_58899_(), be.facing(), type, mx, my, r.z());
        }
        return out;
    }

    /**
     * Ray hit on the plane of a quad in world space: u along the top edge,
     * v down the left edge (v=0 at the top), t the distance along the ray.
     * Null when the face points away, is seen edge-on, or lies behind the eye.
     */
    @Nullable
    static double[] plane(Vec3[] c, Vec3 eye, Vec3 dir) {
        // ex runs along the top edge and ey down the left edge. Because corners come as TL, TR,
        // BR, BL, the normal ex × ey has a fixed orientation relative to the face.
        Vec3 o = c[0];
        Vec3 ex = c[1].m_82546_(o);
        Vec3 ey = c[3].m_82546_(o);
        Vec3 n = ex.m_82537_(ey);
        double denom = dir.m_82526_(n);
        // A face only counts when the ray's dot product with that normal is positive. Back faces
        // and grazing edge-on hits are rejected here before t is divided by denom.
        if (denom < 1.0e-6) return null;           /* facing away or edge-on */
        double t = o.m_82546_(eye).m_82526_(n) / denom;
        // Written as !(t > 0) so that a NaN t is rejected along with hits behind the eye.
        if (!(t > 0)) return null;
        Vec3 p = eye.m_82549_(dir.m_82490_(t)).m_82546_(o);
        // u and v are projections onto the edges, divided by squared lengths. They are exact only
        // for a rectangle, which corners() produces: rotation turns the rectangle but keeps its
        // edges perpendicular. A point halfway along the top edge gives u = 0.5, v = 0.
        double u = p.m_82526_(ex) / ex.m_82556_();
        double v = p.m_82526_(ey) / ey.m_82556_();
        return new double[]{u, v, t};
    }

    private static boolean dragging(Minecraft mc, float pt) {
        ScreenBlockEntity be = dragTarget;
        if (be == null || be.m_58901_() || mc.f_91074_ == null) { dragSeek = false; return false; }

        /* The ray is projected onto the grabbed screen's plane, ignoring
           whatever block is in front of it. */
        Vec3[] c = corners(be);
        double[] h = c == null ? null
                : plane(c, mc.f_91074_.m_20299_(pt), mc.f_91074_.m_20252_(pt));
        // When the ray misses the plane (looking away), dragFrac keeps its last value instead of
        // jumping.
        if (h != null) {
            Layout l = layout(be, CANVAS_H * aspectOf(c), CANVAS_H);
            // Example: bar from 5 to 145 on a 150-wide canvas, cursor at u = 0.5 gives (75 - 5) /
            // 140 = 0.5. The clamp holds the fraction at 0 or 1 past the ends.
            dragFrac = Mth.m_14036_((float) ((h[0] * l.cw() - l.barX0()) / (l.barX1() - l.barX0())), 0, 1);
        }

        // Target, shown and hover are forced every frame of the drag, so the bubble and slider
        // stay up even if the key is released.
        target = be; shown = be; sendPos = dragPos;
        hover = Button.SEEK;                                   /* keeps the bubble alive while dragging */
        return true;
    }

    private static boolean draggingVolume(Minecraft mc, float pt) {
        ScreenBlockEntity be = dragTarget;
        if (be == null || be.m_58901_() || mc.f_91074_ == null) { dragVolume = false; return false; }

        Vec3[] c = corners(be);
        double[] h = c == null ? null
                : plane(c, mc.f_91074_.m_20299_(pt), mc.f_91074_.m_20252_(pt));
        if (h != null) {
            Layout l = layout(be, CANVAS_H * aspectOf(c), CANVAS_H);
            // Unlike the seek drag, volume goes out while dragging, rate-limited by flushVolume().
            setVolume(Mth.m_14036_((float) ((h[0] * l.cw() - l.volX0()) / (l.volX1() - l.volX0())), 0, 1), dragPos);
        }
        target = be; shown = be; sendPos = dragPos;
        hover = Button.VOLUME;
        return true;
    }

    /** Sets the volume from a 0–1 fraction; the packet is throttled by {@link #flushVolume}. */
    private static void setVolume(float frac, BlockPos pos) {
        // Stored as a whole percentage. For example, 0.537 becomes 54.
        volLocal = Math.round(frac * 100);
        volTouchedAt = System.currentTimeMillis();
        // Only the newest value is kept pending. Intermediate positions inside one 150 ms window
        // are never sent.
        volPending = volLocal;
        volPos = pos;
        flushVolume();
    }

    /** What the slider shows: the local position for a while, then the synced one. */
    private static int volumeShown(ScreenBlockEntity be) {
        // For 1500 ms after a local change the slider shows its own position, so it does not snap
        // back before the server's value arrives.
        boolean mine = volPos.equals(be.m_58899_()) || be.m_58904_() != null
                && be.m_58904_().m_7702_(volPos) instanceof ScreenBlockEntity s && s.controller() == be;
        return mine && volLocal >= 0 && System.currentTimeMillis() - volTouchedAt < LOCAL_MS
                ? volLocal : Math.round(be.settings().volume * 100);
    }

    private static UiTheme.Icon volumeIcon(ScreenBlockEntity be) {
        int v = volumeShown(be);
        return be.settings().muted || v == 0 ? UiTheme.Icon.MUTE
                : v < 50 ? UiTheme.Icon.VOL_LOW : UiTheme.Icon.VOL_HIGH;
    }

    /** End of drag — only then does the new time go to the server. */
    private static void finishDrag() {
        ScreenBlockEntity be = dragTarget;
        dragSeek = false;
        if (be == null || be.m_58901_()) return;
        long dur = MediaManager.runtime(be).durationMs();
        // No seek when the duration is unknown (0). Example: dragFrac 0.25 of 200000 ms sends
        // 50000.
        if (dur > 0) CBNetwork.sendToServer(new C2SControl(dragPos,
                ControlAction.SEEK, (long) (dragFrac * dur)));
    }

    /** The panel's aspect — the canvas gets exactly this shape, so the box fills it without bars. */
    private static float aspectOf(Vec3[] c) {
        double h = c[3].m_82554_(c[0]);
        // The height is floored at 1e-6 so a degenerate quad cannot divide by zero. The ratio is
        // clamped to 0.25–5, so a 3×2 face gives 1.5 and a canvas of 150×100.
        return (float) Mth.m_14008_(c[1].m_82554_(c[0]) / Math.max(1e-6, h), 0.25, 5.0);
    }

    /** Something in the way (wall, solid, another screen) — the screen is not being looked at. */
    private static boolean blocked(Minecraft mc, ScreenBlockEntity be, Vec3 eye, Vec3 dir, double t) {
        BlockHitResult r = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(dir.m_82490_(t)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
        if (r.m_6662_() != HitResult.Type.BLOCK) return false;
        // A hit within 0.35 blocks of the plane distance is treated as the screen's own block, not
        // an obstruction.
        if (r.m_82450_().m_82554_(eye) >= t - 0.35) return false;       /* the hit is at the screen itself */
        // A block hit that belongs to this screen or one of its wall parts does not block. Any
        // other block entity or block does.
        return !(mc.f_91073_.m_7702_(r.m_82425_()) instanceof ScreenBlockEntity s
                && (s == be || s.controller() == be));
    }

    private static double handReach() {
        return CBConfig.safe(CBConfig.INTERACT_DISTANCE, 12);
    }

    private static double remoteReach() {
        return CBConfig.safe(CBConfig.REMOTE_RANGE, 48);
    }

    /**
     * Position to stamp on the packet, or {@code null} for "out of reach".
     *
     * <p>Up to the hand's reach, the panel's own position serves. Further out,
     * only holding the remote bound to THIS screen, within the remote's range,
     * allows it, and then the remote's bound position goes on the packet.
     */
    @Nullable
    private static BlockPos viaPos(Minecraft mc, ScreenBlockEntity be, double reach) {
        // Within hand reach the panel's own position goes on the packet. Beyond it, only a
        // matching remote in either hand helps.
        if (reach <= handReach()) return be.m_58899_();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = mc.f_91074_.m_21120_(hand);
            if (!(held.m_41720_() instanceof RemoteItem)) continue;

            Optional<GlobalPos> g = RemoteItem.boundTarget(held);
            // A remote bound to another dimension is ignored even when its block position matches.
            if (g.isEmpty() || !g.get().m_122640_().equals(mc.f_91073_.m_46472_())) continue;

            BlockPos bp = g.get().m_122646_();
            // The bound block must be this screen or a wall part whose controller is this screen.
            if (!(mc.f_91073_.m_7702_(bp) instanceof ScreenBlockEntity rb)
                    || (rb != be && rb.controller() != be)) continue;
            // Range is measured from the player's position to the centre of the bound block, not
            // from the eye to the panel.
            if (mc.f_91074_.m_20182_().m_82554_(Vec3.m_82512_(bp)) <= remoteReach()) return bp;
        }
        return null;
    }

    public static boolean canControl(ScreenBlockEntity be) {
        Minecraft mc = Minecraft.m_91087_();
        /* The buttons only appear for those allowed to use them. */
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_()) return false;
        if (mc.f_91074_.m_20310_(2)) return true;                       /* operators always can */
        UUID me = mc.f_91074_.m_20148_();

        // Screens fed by a channel take their permission from the channel (its owner and mode),
        // not from the screen's own access list. An empty channel id, or a channel not present on
        // the client, means no control.
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
            Channel c = be.channelId().isEmpty() ? null : ClientChannels.get(be.channelId());
            return c != null && (c.owner != null && c.owner.equals(me) || c.mode != AccessMode.PRIVADO);
        }

        ScreenAccess a = be.access();
        return a.isOwner(me) || a.isTrusted(me) || a.mode != AccessMode.PRIVADO;
    }

    private static Layout layout(ScreenBlockEntity be, float cw, float ch) {
        // s is the layout unit: the canvas height, unless the width is under 1.5× the height. A
        // 150×100 canvas gives s = 100, a square 100×100 gives s ≈ 66.7.
        float s = Math.min(ch, cw / 1.5f);
        float pad = s * 0.055f;

        ScreenRuntime rt = MediaManager.runtime(be);
        MediaProgram p = rt.program();
        boolean on = be.isOn();
        boolean media = on && p != null && p.hasMedia();
        boolean playing = media && p.clock().playing();
        // A tape without a USB unit has no prev/next.
        boolean tape = be.source() == ScreenBlockEntity.Source.TAPE && !be.hasPendrive();

        List<Spot> spots = new ArrayList<>();
        boolean ctl = canControl(be);

        /* Viewers get the panel but not the buttons. */
        float rS = s * 0.052f;
        // The bottom row sits one pad plus one button radius above the bottom edge, and the seek
        // bar sits just above that row.
        float rowY = ch - pad - rS;
        float barY = rowY - rS - s * 0.06f;
        float volX0 = pad + 2 * rS + s * 0.03f;
        float volX1 = volX0 + s * 0.24f;

        if (ctl) {
            /* Volume opens the row; the media menu closes it. */
            spots.add(new Spot(Button.MUTE, pad + rS, rowY, rS, volumeIcon(be)));
            spots.add(new Spot(Button.PLAYER, cw - pad - rS, rowY, rS, UiTheme.Icon.QUEUE));
            /* The USB menu button only where a unit is inserted and there is a screen. */
            if (be.hasPendrive() && be.type().hasScreen()) {
                // The USB button sits 3.4 radii from the right edge, which leaves a 1.4-radius gap
                // to the player button.
                spots.add(new Spot(Button.USB_MENU, cw - pad - 3.4f * rS, rowY,
                        rS, UiTheme.Icon.PLAYLIST));
            }

            float cy = ch / 2 - s * 0.03f;
            // The centre button turns the screen on when off, opens the player when there is no
            // media, and otherwise toggles play.
            spots.add(new Spot(Button.PLAY, cw / 2, cy, s * 0.15f,
                    !on ? UiTheme.Icon.POWER
                    : !media ? UiTheme.Icon.QUEUE
                    : playing ? UiTheme.Icon.PAUSE : UiTheme.Icon.PLAY));

            /* A tape has no prev/next. */
            if (media && !tape) {
                /* The gap is capped by width so tall, thin screens keep the
                   buttons inside the canvas. */
                float gap = Math.min(s * 0.42f, cw * 0.30f);
                spots.add(new Spot(Button.PREV, cw / 2 - gap, cy, s * 0.105f, UiTheme.Icon.PREV));
                spots.add(new Spot(Button.NEXT, cw / 2 + gap, cy, s * 0.105f, UiTheme.Icon.NEXT));
            }
        }

        long dur = rt.durationMs();
        return new Layout(cw, ch, s, pad, spots,
                ctl && media && dur > 0, media && dur == 0, pad, cw - pad, barY,
                rowY, volX0, volX1, ctl);
    }

    private static Button hitButton(Layout l, float x, float y) {
        for (Spot sp : l.spots()) {
            // Buttons are hit within 1.2× their radius. The first matching spot in list order
            // wins, and buttons take priority over both sliders.
            if (Math.hypot(x - sp.x(), y - sp.y()) <= sp.r() * 1.2f) return sp.button();
        }
        /* A small margin beyond the track ends, so the extremes are reachable. */
        float tol = l.s() * 0.03f;

        if (l.vol() && Math.abs(y - l.rowY()) <= l.s() * 0.055f
                && x >= l.volX0() - tol && x <= l.volX1() + tol) {
            // Side effect: the fraction under the cursor is stored here and read later by press()
            // and drawCanvas().
            volFrac = Mth.m_14036_((x - l.volX0()) / (l.volX1() - l.volX0()), 0, 1);
            return Button.VOLUME;
        }
        if (l.bar() && Math.abs(y - l.barY()) <= l.s() * 0.045f
                && x >= l.barX0() - tol && x <= l.barX1() + tol) {
            seekFrac = Mth.m_14036_((x - l.barX0()) / (l.barX1() - l.barX0()), 0, 1);
            return Button.SEEK;
        }
        return Button.NONE;
    }

    /** Click: true consumes the event — any click while a panel is shown. */
    public static boolean press(Minecraft mc) {
        ScreenBlockEntity be = target;
        if (be == null) return false;
        Button b = hover;
        // Any click while a panel is targeted is consumed, even over empty space or without
        // permission, so it never reaches the block behind.
        if (b == Button.NONE || !canControl(be)) return true;

        if (b == Button.SEEK) {
            /* Drag, not a hop: the fill follows the cursor and the exact position
               goes to the server only when released. */
            dragSeek = true;
            dragTarget = be;
            dragPos = sendPos;
            // The drag starts at the hovered fraction. Nothing is sent until finishDrag().
            dragFrac = seekFrac;
        } else if (b == Button.VOLUME) {
            /* Grabbing jumps to the cursor's point and starts the drag. */
            dragVolume = true;
            dragTarget = be;
            dragPos = sendPos;
            setVolume(volFrac, sendPos);
        } else {
            act(be, b);
        }

        flash = b;
        flashAt = System.currentTimeMillis();
        /* Modern panels use their own key sound; the others a quieter click. */
        boolean moderno = be.type().line == ScreenType.Line.MODERN;
        mc.m_91106_().m_120367_(moderno
                ? SimpleSoundInstance.m_119755_(TECLA, 1.0f, 0.45f)
                : SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.3f, 0.25f));
        UiHints.screenButtonsUsed();
        return true;
    }

    private static void act(ScreenBlockEntity be, Button b) {
        ScreenRuntime rt = MediaManager.runtime(be);
        MediaProgram p = rt.program();
        boolean media = be.isOn() && p != null && p.hasMedia();

        switch (b) {
            case PLAY -> {
                if (!be.isOn()) send(ControlAction.POWER, 0);
                else if (!media) CBNetwork.sendToServer(new C2SOpenPlayer(sendPos));
                else send(ControlAction.TOGGLE, 0);
            }
            case PREV -> send(ControlAction.PREV, 0);
            case NEXT -> send(ControlAction.NEXT, 0);
            case MUTE -> {
                /* Mute does not overwrite the amount, so unmuting brings it back. */
                if (be.settings().muted || volumeShown(be) != 0) send(ControlAction.MUTE, 0);
                else setVolume(0.5f, sendPos);           /* at zero: unmuting lands somewhere */
            }
            case PLAYER -> CBNetwork.sendToServer(new C2SOpenPlayer(sendPos));
            case USB_MENU -> CBNetwork.sendToServer(new C2STapeOp(sendPos, C2STapeOp.USB_MENU, 0));
            case USB -> actUsb();
            default -> {}
        }
    }

    private static void actUsb() {
        UsbMenu.Hit h = usbHover;
        UsbMenu.Layout l = usbLayout;
        if (h == null || l == null) return;
        Object msg = switch (h.kind()) {
            case ITEM -> new C2STapeOp(sendPos, C2STapeOp.USB_PLAY, h.index());
            case PLAY_ALL -> new C2STapeOp(sendPos, C2STapeOp.USB_PLAY, 0);
            case RESUME -> new C2STapeOp(sendPos, C2STapeOp.USB_RESUME, 0);
            // Page changes are bounded on the client: no packet before the first page or past the
            // last.
            case PREV_PAGE -> l.page() > 0 ? new C2STapeOp(sendPos, C2STapeOp.USB_PAGE, l.page() - 1) : null;
            case NEXT_PAGE -> l.page() < l.pages() - 1
                    ? new C2STapeOp(sendPos, C2STapeOp.USB_PAGE, l.page() + 1) : null;
            // Eject uses the constructor without operation code or index.
            case EJECT -> new C2STapeOp(sendPos);
        };
        if (msg != null) CBNetwork.sendToServer(msg);
    }

    private static void send(ControlAction a, long value) {
        CBNetwork.sendToServer(new C2SControl(sendPos, a, value));
    }

    /** The wheel adjusts the volume in steps of 5. */
    private static boolean scroll(double delta) {
        ScreenBlockEntity be = target;
        if (be == null || !canControl(be)) return false;
        // Only the sign of the wheel delta counts; each notch moves 5, clamped. From 98 one notch
        // up gives 100.
        int v = Mth.m_14045_(volumeShown(be) + (delta > 0 ? 5 : -5), 0, 100);
        setVolume(v / 100f, sendPos);
        return true;
    }

    private static void flushVolume() {
        // At most one volume packet per 150 ms. Since frame() calls this every frame, the last
        // pending value is sent at most 150 ms after the final change.
        if (volPending < 0 || System.currentTimeMillis() - volSentAt < SEND_EVERY_MS) return;
        CBNetwork.sendToServer(new C2SControl(volPos, ControlAction.VOLUME, volPending));
        volSentAt = System.currentTimeMillis();
        volPending = -1;
    }

    public static void render(GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        float a = Draw.ease(SHOWN.to(target != null ? 1f : 0f));
        // During fade-out target is already null, so the last shown screen keeps being drawn until
        // the alpha drops below 0.02.
        ScreenBlockEntity be = target != null ? target : shown;   /* fade-out keeps the last reading */

        if (a < 0.02f || be == null || be.m_58901_() || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;

        Vec3[] c = corners(be);
        if (c == null) return;
        float[][] p = new float[4][];
        for (int i = 0; i < 4; i++) {
            p[i] = WorldProjector.toGui(c[i]);
            // If any corner cannot be projected, nothing is drawn that frame.
            if (p[i] == null) return;              /* corner cannot be projected onto the GUI */
        }

        /* The canvas keeps the PANEL's shape, so circles stay round. */
        float ch = CANVAS_H, cw = CANVAS_H * aspectOf(c);

        Matrix4f m = homography(p, cw, ch);
        if (m == null) return;

        g.m_280262_();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_252931_(m);
        RenderSystem.applyModelViewMatrix();
        layersOnTop();

        try {
            if (UsbMenu.showing(be)) {
                drawUsb(g, mc.f_91062_, be, UsbMenu.layout(be, cw, ch), a, System.currentTimeMillis());
            } else {
                drawCanvas(g, mc.f_91062_, be, layout(be, cw, ch), a);
            }
            g.m_280262_();
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Later layers are drawn over earlier ones regardless of depth. */
    private static void layersOnTop() {
        // The panel is flat in canvas space, so depth testing is turned off and later layers
        // always cover earlier ones.
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(false);
    }

    /**
     * Perspective mapping from the canvas (0,0)-(cw,ch) to the quad's
     * screen points (order A=(0,0), B=(cw,0), C=(cw,ch), D=(0,ch)).
     */
    @Nullable
    private static Matrix4f homography(float[][] q, float cw, float ch) {
        // Standard unit-square-to-quad projective mapping, pre-scaled by 1/cw and 1/ch so canvas
        // coordinates go in directly. Corners must arrive in the order TL, TR, BR, BL, the same
        // order corners() produces.
        double x0 = q[0][0], y0 = q[0][1];
        double x1 = q[1][0], y1 = q[1][1];
        double x2 = q[2][0], y2 = q[2][1];
        double x3 = q[3][0], y3 = q[3][1];

        double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;

        double gg = 0, hh = 0;
        // dx3 and dy3 are both zero when the projected quad is a parallelogram. The mapping is
        // then affine (gg = hh = 0), and no division is needed.
        if (Math.abs(dx3) > 1e-6 || Math.abs(dy3) > 1e-6) {
            double den = dx1 * dy2 - dx2 * dy1;
            // A near-zero determinant means the projected quad has collapsed (three corners close
            // to one line). Returning null makes render() skip the frame rather than draw through
            // a broken matrix.
            if (Math.abs(den) < 1e-9) return null;
            gg = (dx3 * dy2 - dx2 * dy3) / den;
            hh = (dx1 * dy3 - dx3 * dy1) / den;
        }

        // With gg = hh = 0 this reduces to the two edge vectors. For example a = x1 - x0, so the
        // canvas point (cw, 0) lands exactly on corner B = (x1, y1).
        double a = x1 - x0 + gg * x1;
        double b = x3 - x0 + hh * x3;
        double d = y1 - y0 + gg * y1;
        double e = y3 - y0 + hh * y3;

        // JOML's 16-float constructor is column-major. The third value of each of the first two
        // columns feeds w (w = gg*x/cw + hh*y/ch + 1), and that divide gives the perspective.
        return new Matrix4f(
                (float) (a / cw), (float) (d / cw), 0, (float) (gg / cw),
                (float) (b / ch), (float) (e / ch), 0, (float) (hh / ch),
                0, 0, 1, 0,
                (float) x0, (float) y0, 0, 1);
    }

    private static void drawCanvas(GuiGraphics g, Font font, ScreenBlockEntity be, Layout l, float a) {
        final float cw = l.cw(), ch = l.ch(), s = l.s(), pad = l.pad();
        ScreenRuntime rt = MediaManager.runtime(be);
        long now = System.currentTimeMillis();
        Tema t = tema(be);

        /* Panels with a band draw it behind the controls; the title sits on top. */
        boolean temPlaca = t.placa() != 0 && !l.spots().isEmpty();
        /* Dark veil over the screen for readability, darker at the top. */
        Draw.round(g, 0, 0, cw, ch, 0, Draw.alpha(0x47000000, a));
        Draw.round(g, 0, 0, cw, ch * 0.30f, 0, Draw.alpha(0x8C000000, a), 0);

        if (temPlaca) {
            float py = l.barY() - s * 0.055f;
            float ph = ch - pad * 0.4f - py;
            float px = pad * 0.4f, pw = cw - pad * 0.8f;
            /* Shadow layer first (offset), then the body — a drop shadow. */
            Draw.round(g, px + s * 0.012f, py + s * 0.02f, pw, ph, s * 0.03f, Draw.alpha(0x55000000, a));
            Draw.round(g, px, py, pw, ph, s * 0.03f, Draw.alpha(t.placa(), a));
        } else {
            /* Without a band, a bottom gradient. */
            Draw.round(g, 0, ch * 0.55f, cw, ch * 0.45f, 0, 0, Draw.alpha(0xCC000000, a));
        }

        text(g, font, titleOf(be, rt), pad, pad + s * 0.05f, s * 0.075f, cw - pad * 2, t.texto(), a, -1);

        if (l.spots().isEmpty()) {
            /* Viewer: a lock instead of buttons. */
            float is = s * 0.16f;
            UiTheme.icon(g, UiTheme.Icon.LOCK, cw / 2 - is / 2, ch / 2 - is, is, Draw.alpha(0xE6FFFFFF, a));
            text(g, font, Component.m_237115_("braberix.gui.no_control").getString(),
                    cw / 2, ch / 2 + s * 0.07f, s * 0.06f, cw - pad * 2, BRANCO, a, 0);
            return;
        }

        for (Spot sp : l.spots()) drawSpot(g, sp, t, a, now);

        /* Seek bar, only when the media has a known duration. */
        if (l.bar()) {
            boolean drag = dragSeek && dragTarget == be;
            long dur = rt.durationMs();
            // The position is capped at the duration, so elapsed time never reads past the total.
            long pos = Math.min(dur, rt.positionMs(ClientClock.serverNow()));
            float frac = drag ? dragFrac : Mth.m_14036_((float) pos / dur, 0, 1);
            float at = drag ? dragFrac : seekFrac;
            long shownPos = drag ? (long) (dragFrac * dur) : pos;

            /* The track thickens while hovered or dragged. */
            float h = anim(Button.SEEK).to(hover != Button.SEEK && !drag ? 0 : 1);
            float th = s * (0.024f + 0.016f * h);
            float bw = l.barX1() - l.barX0();
            float by = l.barY() - th / 2;

            /* Track, then the hover preview up to the cursor, then the played part. */
            Draw.round(g, l.barX0(), by, bw, th, th / 2, Draw.alpha(t.trilho(), a));
            if (h > 0.01f && !drag) {
                Draw.round(g, l.barX0(), by, bw * at, th, th / 2,
                        Draw.alpha(temPlaca ? 0x40000000 : 0x40FFFFFF, a * h));
            }
            // The fill is never shorter than the track's thickness, so its rounded caps don't
            // collapse at position 0.
            Draw.round(g, l.barX0(), by, Math.max(th, bw * frac), th, th / 2, Draw.alpha(t.realce(), a));
            /* Playhead: the band's line colour on a band, otherwise a lightened accent. */
            Draw.disc(g, l.barX0() + bw * frac, l.barY(), (0.03f + 0.022f * h) * s,
                    Draw.alpha(temPlaca ? t.linha() : Draw.mix(t.realce(), BRANCO, 0.55f), a));

            /* Elapsed / total time, right of the volume slider. */
            String time = fmt(shownPos) + " / " + fmt(dur);
            float ts = s * 0.058f;
            text(g, font, time, l.volX1() + s * 0.05f, l.rowY(),
                    ts, cw - l.volX1() - s * 0.2f, t.linha(), a, -1, !temPlaca);

            /* Bubble with the time under the cursor. */
            if (h > 0.01f) {
                String jump = fmt((long) (at * dur));
                float jw = font.m_92895_(jump) * ts / 9 + s * 0.05f;
                float jy = l.barY() - s * 0.19f;
                // The bubble is clamped so its whole width stays inside the padded canvas near
                // either end.
                float hx = Mth.m_14036_(l.barX0() + bw * at, pad + jw / 2, cw - pad - jw / 2);
                Draw.round(g, hx - jw / 2, jy - ts * 0.8f, jw, ts * 1.6f, ts * 0.8f, Draw.alpha(0xD9101215, a * h));
                text(g, font, jump, hx, jy, ts, cw, BRANCO, a * h, 0);
            }
        } else if (l.live()) {
            /* A live program has no timeline: a red badge instead. */
            String live = Component.m_237115_("braberix.player.live").getString();
            float ts = s * 0.055f, lw = font.m_92895_(live) * ts / 9 + s * 0.07f, lh = s * 0.1f;
            float lx = l.volX1() + s * 0.05f, ly = l.rowY() - lh / 2;
            Draw.round(g, lx, ly, lw, lh, lh / 2, Draw.alpha(YT_RED, a));
            text(g, font, live, lx + lw / 2, l.rowY(), ts, lw, BRANCO, a, 0);
        }

        /* Volume slider. */
        if (l.vol()) {
            int v = volumeShown(be);
            boolean muted = be.settings().muted;
            boolean dv = dragVolume && dragTarget == be;

            float h0 = anim(Button.VOLUME).to(hover != Button.VOLUME && !dv ? 0 : 1);
            float th = s * (0.02f + 0.012f * h0);
            float bw = l.volX1() - l.volX0();
            float by = l.rowY() - th / 2;
            float frac = muted ? 0 : v / 100f;

            /* Same track shape as the time bar. */
            Draw.round(g, l.volX0(), by, bw, th, th / 2, Draw.alpha(t.trilho(), a));
            Draw.round(g, l.volX0(), by, Math.max(th, bw * frac), th, th / 2, Draw.alpha(muted ? 0xFF8A8F98 : t.linha(), a));
            /* Slider knob. */
            Draw.disc(g, l.volX0() + bw * frac, l.rowY(), (0.026f + 0.016f * h0) * s,
                    Draw.alpha(t.linha(), a));

            /* The amount floats over the slider only while aimed at it,
               dragging, or right after a change. */
            long since = now - volTouchedAt;
            // The amount stays fully opaque for 1100 ms after a change, then fades linearly over
            // the last 400 ms. At 1300 ms alpha is 1 - 200/400 = 0.5.
            float pa = Math.max(h0, volLocal >= 0 && since < LOCAL_MS
                    ? since < LOCAL_MS - 400 ? 1f : 1f - (since - (LOCAL_MS - 400)) / 400f : 0f);
            if (pa > 0.02f) {
                String pct = muted ? "0%" : v + "%";
                float ts = s * 0.05f, pw = font.m_92895_(pct) * ts / 9 + s * 0.05f;
                float py = l.rowY() - s * 0.1f;
                float px = Mth.m_14036_(l.volX0() + bw * frac, pad + pw / 2, cw - pad - pw / 2);
                Draw.round(g, px - pw / 2, py - ts * 0.8f, pw, ts * 1.6f, ts * 0.8f, Draw.alpha(0xD9101215, a * pa));
                text(g, font, pct, px, py, ts, cw, BRANCO, a * pa, 0);
            }
        }

        /* Button labels fade in with the hover; bottom-row labels go above the button. */
        float ls = s * 0.055f;
        for (Spot sp : l.spots()) {
            float h = anim(sp.button()).get();
            String label = h < 0.02f ? "" : labelOf(be, sp.button());
            if (label.isEmpty()) continue;
            float half = font.m_92895_(label) * ls / 9 / 2;
            // The outer max keeps the clamp range valid when the label is wider than the canvas.
            float lx = Mth.m_14036_(sp.x(), pad + half, Math.max(pad + half, cw - pad - half));
            boolean low = sp.y() > ch * 0.75f;
            // Labels of buttons in the lower quarter go above them, the rest below.
            float ly = low ? sp.y() - sp.r() - s * 0.17f : sp.y() + sp.r() + s * 0.07f;
            text(g, font, label, lx, ly, ls, cw - pad * 2, BRANCO, a * h, 0);
        }
    }

    /** USB media menu, drawn and hit-tested on the panel itself. */
    private static void drawUsb(GuiGraphics g, Font font, ScreenBlockEntity be,
                                 UsbMenu.Layout l, float a, long now) {
        final float cw = l.cw(), ch = l.ch(), u = l.u();

        if (!canControl(be)) {
            /* Without control there is no button to press: a disc with a lock. */
            float is = u * 16f;
            Draw.disc(g, cw / 2, ch / 2 - u * 2, u * 15f, Draw.alpha(0xB3000000, a));
            UiTheme.icon(g, UiTheme.Icon.LOCK, cw / 2 - is / 2, ch / 2 - is / 2 - u * 4, is,
                    Draw.alpha(0xE6FFFFFF, a));
            text(g, font, Component.m_237115_("braberix.gui.no_control").getString(),
                    cw / 2, ch / 2 + u * 7, u * 5f, cw - l.pad() * 2, BRANCO, a, 0);
            return;
        }

        /* Highlight of the hovered entry, animated in and out. */
        UsbMenu.Hit h = usbHover;
        float hv = anim(Button.USB).to(h != null ? 1f : 0f);
        if (h == null || hv < 0.02f) return;

        // Press pulse lasting 240 ms: 120 ms after the click f is 0.5.
        float f = flash == Button.USB ? Math.max(0, 1 - (now - flashAt) / 240f) : 0f;
        boolean item = h.kind() == UsbMenu.Kind.ITEM;
        float bh = item ? l.thumbH() : h.h();
        /* A faint fill plus a thin white ring around the entry. */
        float r = item ? u * 1.6f : bh / 2;
        float grow = 0.8f * u + f * u * 0.6f;
        Draw.round(g, h.x() - grow, h.y() - grow, h.w() + 2 * grow, bh + 2 * grow, r + grow, Draw.alpha(0x33FFFFFF, a * hv));
        Draw.outline(g, h.x() - grow, h.y() - grow, h.w() + 2 * grow, bh + 2 * grow, r + grow,
                u * 0.9f, Draw.alpha(BRANCO, a * hv));

        /* The label floats beyond the box, up or down. */
        String label = switch (h.kind()) {
            case ITEM -> {
                MediaProgram p = be.tapeProgram();
                yield p != null && h.index() < p.size() ? UsbMenu.titleOf(p.items().get(h.index())) : "";
            }
            case PLAY_ALL -> "";
            case RESUME -> "";
            case PREV_PAGE -> Component.m_237115_("braberix.usb.prev_page").getString();
            case NEXT_PAGE -> Component.m_237115_("braberix.usb.next_page").getString();
            case EJECT -> Component.m_237115_("braberix.usb.eject").getString();
        };
        if (label.isEmpty()) return;

        float ts = u * 4.2f, lw = Math.min(cw - l.pad() * 2, font.m_92895_(label) * ts / 9 + u * 4);
        float lx = Mth.m_14036_(h.x() + h.w() / 2, l.pad() + lw / 2, cw - l.pad() - lw / 2);
        boolean above = h.y() > ch * 0.45f || h.kind() == UsbMenu.Kind.PREV_PAGE
                || h.kind() == UsbMenu.Kind.NEXT_PAGE;
        float ly = above ? h.y() - u * 4.6f : h.y() + bh + u * 4.6f;
        // The eject label always goes below its box, whatever the rule above chose.
        if (h.kind() == UsbMenu.Kind.EJECT) ly = h.y() + h.h() + u * 4.6f;
        Draw.round(g, lx - lw / 2, ly - ts * 0.85f, lw, ts * 1.7f, ts * 0.85f, Draw.alpha(0xE6101215, a * hv));
        text(g, font, label, lx, ly, ts, lw - u * 3, BRANCO, a * hv, 0);
    }

    private static void drawSpot(GuiGraphics g, Spot sp, Tema t, float a, long now) {
        float h = anim(sp.button()).to(hover == sp.button() ? 1f : 0f);
        // Same 240 ms press pulse as the USB entry. The radius swells by up to 7% on hover and 5%
        // on press.
        float f = flash == sp.button() ? Math.max(0, 1 - (now - flashAt) / 240f) : 0f;
        float r = sp.r() * (1f + 0.07f * h + 0.05f * f);

        /* Each button takes its colours from the panel's theme. */
        boolean meio = sp.button() == Button.PLAY;
        /* Bottom-row buttons: mute, player and USB menu. */
        boolean embaixo = sp.button() == Button.MUTE
                || sp.button() == Button.PLAYER || sp.button() == Button.USB_MENU;
        int sinal = meio ? t.sinalMeio()
                : embaixo && !t.teclaEmBaixo() ? t.linha() : t.sinal();

        if (embaixo && !t.teclaEmBaixo()) {
            /* No key body: only a glow while hovered or pressed. */
            if (Math.max(h, f) > 0.01f) {
                int warm = Draw.mix(0x22000000, t.realce(), f);
                Draw.disc(g, sp.x(), sp.y(), r, Draw.alpha(warm, a * Math.max(h, f)));
            }
        } else {
        /* Key body with a drop shadow; hover shifts light keys darker and dark
           keys lighter, a press flashes the accent colour. */
        int corpo = meio ? t.meio() : t.tecla();
        // Rough lightness test on the RGB sum, ignoring alpha. Channels of 200 each sum to 600,
        // which counts as light, so hover mixes towards a darker grey.
        boolean claro = ((corpo >> 16) & 0xFF) + ((corpo >> 8) & 0xFF) + (corpo & 0xFF) > 420;
        corpo = Draw.mix(corpo, claro ? 0xFFC8CAD2 : 0xFF5A5C68, 0.45F * h);
        Draw.disc(g, sp.x(), sp.y() + 1.2f, r, Draw.alpha(0x55000000, a));
        Draw.disc(g, sp.x(), sp.y(), r, Draw.alpha(Draw.mix(corpo, t.realce(), f), a));
        }

        /* Icon size from the key radius; the play triangle is nudged right so
           it looks centred. */
        float is = r * 1.05f;

        /* Painted glyph when there is one, otherwise the theme icon. */
        Glifo gl = glifo(sp.icon());
        if (gl != null) {
            // Painted glyphs take a scale of is/9, so the glyph spans about is pixels.
            float ox = gl == Glifo.PLAY ? is * 0.06f : 0f;
            gl.desenhar(g, sp.x() - is / 2 + ox, sp.y() - is / 2, is / 9f,
                    Draw.alpha(sinal, a));
            layersOnTop();   /* restore the depth state for the following layers */
            return;
        }
        float ox = sp.icon() == UiTheme.Icon.PLAY ? is * 0.05f : 0f;
        UiTheme.icon(g, sp.icon(), sp.x() - is / 2 + ox, sp.y() - is / 2, is, Draw.alpha(sinal, a));
    }

    /* --- small animation helpers ------------------------------------------- */

    private static Anim anim(Button b) { return HOVERS.computeIfAbsent(b, k -> new Anim(14f, 0f)); }

    private static void text(GuiGraphics g, Font font, String s, float x, float y, float size,
                              float maxW, int color, float a, int align) {
        text(g, font, s, x, y, size, maxW, color, a, align, true);
    }

    private static void text(GuiGraphics g, Font font, String s, float x, float y, float size,
                              float maxW, int color, float a, int align, boolean sombra) {
        if (a < 0.03f || s.isEmpty()) return;
        // k maps the 9-pixel font to the requested height: size 9 gives k = 1, size 4.5 gives 0.5.
        float k = size / 9f;                          /* font is 9px tall */
        // The width limit is in unscaled font pixels, never under 8.
        String t = Draw.ellipsize(font, s, (int) Math.max(8, maxW / k));
        float w = font.m_92895_(t) * k;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(align == 0 ? x - w / 2 : x, y - size / 2, 0);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280056_(font, t, 0, 0, Draw.alpha(color, a), sombra);
        g.m_280168_().m_85849_();
        /* Restore the depth state for the following layers. */
        layersOnTop();
    }

    private static String titleOf(ScreenBlockEntity be, ScreenRuntime rt) {
        if (!be.isOn()) return Component.m_237115_("braberix.status.off").getString();
        if (be.source() == ScreenBlockEntity.Source.TAPE && !be.hasPendrive()) {
            /* The tape's own title; "untitled" when blank. */
            String t = dev.braberix.item.TapeItem.title(be.tape());
            return t.isBlank() ? Component.m_237115_("braberix.gui.source.tape_untitled").getString() : t;
        }
        MediaProgram p = rt.program();
        if (p == null || !p.hasMedia()) return Component.m_237115_("braberix.player.nothing").getString();
        // The program index is bounds-checked. An out-of-range index falls back to the runtime
        // title, then to the screen's name.
        MediaItem it = p.index() >= 0 && p.index() < p.items().size() ? p.items().get(p.index()) : null;
        String t = it != null && !it.title().isEmpty() ? it.title() : rt.title();
        return !t.isEmpty() ? t : be.displayName().getString();
    }

    private static String labelOf(ScreenBlockEntity be, Button b) {
        MediaProgram p = MediaManager.runtime(be).program();
        boolean media = be.isOn() && p != null && p.hasMedia();
        String key = switch (b) {
            case PLAY -> !be.isOn() ? "braberix.buttons.power" : !media ? "braberix.buttons.player"
                    : p.clock().playing() ? "braberix.buttons.pause" : "braberix.buttons.play";
            case PREV -> "braberix.buttons.prev";
            case NEXT -> "braberix.buttons.next";
            case MUTE -> be.settings().muted ? "braberix.buttons.unmute"
                    : volumeShown(be) == 0 ? "braberix.buttons.unmute" : "braberix.buttons.mute";
            case PLAYER -> "braberix.buttons.player";
            case USB_MENU -> "braberix.buttons.usb_menu";
            default -> "";
        };
        return key.isEmpty() ? "" : Component.m_237115_(key).getString();
    }

    private static String fmt(long ms) {
        // Negative times show as 0:00. 3725000 ms gives "1:02:05", and 65000 ms gives "1:05".
        long s = Math.max(0, ms) / 1000;
        long hh = s / 3600, mm = (s / 60) % 60, ss = s % 60;
        return hh > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hh, mm, ss)
                      : String.format(Locale.ROOT, "%d:%02d", mm, ss);
    }

    /** @autotest — presses the key by code (it is a plain held state). */
    public static void autotestKey(boolean down) {
        net.minecraft.client.KeyMapping.m_90837_(KEY.getKey(), down);
        if (down) net.minecraft.client.KeyMapping.m_90835_(KEY.getKey());
    }

    /** @autotest — where the cursor ray currently falls. */
    public static String autotestState() {
        if (target == null) return "-";
        String s = target.type().name() + " " + hover;
        if (hover == Button.USB && usbHover != null)
            s += " " + usbHover.kind() + (usbHover.index() >= 0 ? " " + usbHover.index() : "");
        if (hover == Button.SEEK) s += String.format(Locale.ROOT, " %.2f", dragSeek ? dragFrac : seekFrac);
        if (hover == Button.VOLUME) s += String.format(Locale.ROOT, " %.2f", volFrac);
        if (dragSeek || dragVolume) s += " arrastando";
        return s + " | som=" + volumeIcon(target) + " " + volumeShown(target) + "%"
                + (target.settings().muted ? " mudo" : "");
    }

    /**
     * @autotest — a point over the touch surface, from the quad's corners
     * (the same ones the hit-test projects). Spec: {@code volume:f},
     * {@code mudo}, {@code player}, {@code barra:f}, {@code titulo},
     * {@code fora_topo}, {@code usb:kind[:index]}; anything else is the
     * centre button.
     */
    @Nullable
    public static Vec3 autotestPoint(ScreenBlockEntity be, String what) {
        Vec3[] c = corners(be);
        if (c == null) return null;
        String[] a = what.split(":");
        /* Inside the menu the layout is its own. */
        if (a[0].equals("usb")) {
            UsbMenu.Layout ul = UsbMenu.layout(be, CANVAS_H * aspectOf(c), CANVAS_H);
            UsbMenu.Kind want = switch (a.length > 1 ? a[1] : "") {
                case "item" -> UsbMenu.Kind.ITEM;
                case "resume" -> UsbMenu.Kind.RESUME;
                case "eject" -> UsbMenu.Kind.EJECT;
                case "next" -> UsbMenu.Kind.NEXT_PAGE;
                case "prev" -> UsbMenu.Kind.PREV_PAGE;
                default -> UsbMenu.Kind.PLAY_ALL;
            };
            // A non-numeric index or fraction in the spec throws NumberFormatException from the
            // parse.
            int idx = a.length > 2 ? Integer.parseInt(a[2]) : -1;
            for (UsbMenu.Hit h : ul.hits()) {
                if (h.kind() != want || (idx >= 0 && h.index() != idx)) continue;
                float hy = h.kind() == UsbMenu.Kind.ITEM ? h.y() + ul.thumbH() / 2 : h.y() + h.h() / 2;
                double uu = (h.x() + h.w() / 2) / ul.cw();
                double vv = hy / ul.ch();
                // The inverse of plane(): the corner plus u along the top edge plus v down the
                // left edge, so the point hit-tests back to the same canvas position.
                return c[0].m_82549_(c[1].m_82546_(c[0]).m_82490_(uu))
                        .m_82549_(c[3].m_82546_(c[0]).m_82490_(vv));
            }
            return null;
        }
        Layout l = layout(be, CANVAS_H * aspectOf(c), CANVAS_H);
        float f = a.length > 1 ? Float.parseFloat(a[1]) : 0.5f;
        float x, y;
        switch (a[0]) {
            case "volume" -> { x = l.volX0() + (l.volX1() - l.volX0()) * f; y = l.rowY(); }
            case "mudo" -> { x = l.pad() + l.s() * 0.052f; y = l.rowY(); }
            case "player" -> { x = l.cw() - l.pad() - l.s() * 0.052f; y = l.rowY(); }
            case "barra" -> { x = l.barX0() + (l.barX1() - l.barX0()) * f; y = l.barY(); }
            case "titulo" -> { x = l.cw() * 0.2f; y = l.pad() + l.s() * 0.05f; }
            case "fora_topo" -> { x = l.cw() * 0.5f; y = -l.ch() * 0.03f; }
            default -> { x = l.cw() / 2; y = l.ch() / 2 - l.s() * 0.03f; }
        }
        double u = x / l.cw(), v = y / l.ch();
        return c[0].m_82549_(c[1].m_82546_(c[0]).m_82490_(u))
                .m_82549_(c[3].m_82546_(c[0]).m_82490_(v));
    }

    /** @autotest — simulates the attack button going down or up. */
    public static void autotestMouse(Minecraft mc, boolean down) {
        if (down) {
            // Mirrors onMouse: release is only handled when the press was consumed.
            if (press(mc)) swallowRelease = true;
        } else if (swallowRelease) {
            swallowRelease = false;
            if (dragSeek) finishDrag();
            dragVolume = false;
        }
    }

    @Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        private Keys() {}
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent e) { e.register(KEY); }
    }

    @Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT)
    public static final class Input {
        private Input() {}

        @SubscribeEvent
        public static void onMouse(InputEvent.MouseButton.Pre e) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ != null || !mc.f_91066_.f_92096_.m_90830_(e.getButton())) return;

            /* Press (1): consumed while a panel is shown. Release (0): swallowed
               when its press was consumed. */
            if (e.getAction() == GLFW.GLFW_PRESS) {
                if (press(mc)) {
                    e.setCanceled(true);
                    swallowRelease = true;
                }
            } else if (e.getAction() == GLFW.GLFW_RELEASE && swallowRelease) {
                swallowRelease = false;
                // The seek is committed on release, before the release itself is cancelled.
                if (dragSeek) finishDrag();
                dragVolume = false;
                e.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onScroll(InputEvent.MouseScrollingEvent e) {
            /* While a panel is targeted the wheel changes its volume instead of
               the hotbar slot. */
            if (Minecraft.m_91087_().f_91080_ != null) return;
            // The event is only cancelled when scroll() took it, so without a controllable target
            // the wheel keeps its normal use.
            if (scroll(e.getScrollDelta())) e.setCanceled(true);
        }
    }
}
