package dev.braberix.client.gui.player;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.ClientMp3s;
import dev.braberix.client.ClientPackets;
import dev.braberix.client.UiHints;
import dev.braberix.client.gui.AimHud;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.MediaDevice;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2SMp3Control;
import dev.braberix.net.C2SMp3Mode;
import dev.braberix.net.C2SOpenPlayer;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * Radial remote control. Four directional zones — up/right/down/left — reach
 * from the screen edges to a central box with the play/pause button, and a row
 * of command chips sits below it.
 *
 * <p>Up = volume + · down = volume − · left = previous (shift: −10s or channel
 * down) · right = next (shift: +10s or channel up) · center = play/pause, or
 * power on when off. When opened while the hold key is down, releasing the key
 * fires the zone under the cursor and closes the wheel.
 */
public class RadialScreen extends Screen {

    private static final int CENTER = -1, NONE = -2; // zones other than UP..LEFT
    private static final int UP = 0, RIGHT = 1, DOWN = 2, LEFT = 3;
    private static final int PLASTICO = 0xFF2C2D32;
    private static final int BORRACHA = 0xFF76797F;
    private static final int OK_AZUL = 0xFF4678D2;
    private static final int LIGAR = 0xFFC42824;
    private static final int VERDE = 0xFF4CA054;
    private static final int AMARELO = 0xFFE2C43C;
    private static final int AZUL = 0xFF3C6ED2;
    private static final int IR = 0xFF961E22;

    /** Command chip of the bottom row; {@code key} is its keyboard shortcut. */
    private record Chip(String id, UiTheme.Icon icon, String label, String key, int cor, Runnable action) {
    }

    /**
     * Where the wheel's commands go: a screen block or the player's MP3.
     */
    private interface Target {
        @Nullable
        MediaDevice runtime();

        /** False once the target is gone → the screen closes on its own. */
        boolean alive(Minecraft mc);

        boolean on();

        boolean playing();

        @Nullable
        MediaItem current();

        int volume();

        boolean muted();

        /** Whether the source is a channel, so shift+left/right zaps. */
        boolean channel();

        boolean tape();

        /** Whether there is a removable part (tape/tablet) — without it the [X] chip is hidden. */
        boolean ejectable();

        boolean showsVideo();

        boolean retro();

        void send(ControlAction action, long value);

        void zap(int dir);

        void openPlayer();

        void eject();

        /** Speaker mode; {@code null} when the target has no such mode. */
        @Nullable
        Boolean speaker();

        void toggleSpeaker();

        /** The screen block, if any ({@code null} for the MP3). */
        @Nullable
        ScreenBlockEntity device();
    }

    private static final ResourceLocation PERA =
            BrabeRix.id("textures/controle/pera.png");
    /** Key click sound. */
    private static final SoundEvent TECLA =
            SoundEvent.m_262824_(BrabeRix.id("controle.tecla"));
    /** When the last key was pressed — drives the IR LED blink. */
    private long irAt = -(1L << 62);
    /** Press instant of each chip key — drives the key sinking. */
    private final Map<String, Long> teclaAt = new HashMap<>();
    /** In hold mode the wheel stays hidden this long unless the cursor moves into a zone. */
    private static final long APPEAR_MS = 110L;
    /** Margin that keeps the hovered zone while the cursor drifts past its edge. */
    private static final double HYST_PX = 6.0;

    /** Where the commands go. */
    private final Target target;
    /** Volume zone last used, which shows the volume bar. */
    private int lastVolumeDir = UP;
    /** Physical key that opened the wheel; releasing it confirms in hold mode. */
    private final InputConstants.Key holdKey;
    private final long openedAt = System.currentTimeMillis();
    /** Instant of the first visible frame. */
    private long shownAt;
    /** Opacity of the last frame, handed to the ghost on close. */
    private float lastAlpha;
    /** Center of the wheel. */
    private float cx, cy;
    /** Bounds of the central box; the four zones are trapezoids from the screen edges to it. */
    private float zx0, zy0, zx1, zy1;
    /** Zone under the cursor. */
    private int hovered = NONE;
    private int lastHovered = NONE;
    private final Anim open = new Anim(12f, 0f);
    private final Anim[] dirHover = {new Anim(15f), new Anim(15f), new Anim(15f), new Anim(15f)};
    private final Anim centerHover = new Anim(15f);
    /** Press instant per direction, index 4 for the center. */
    private final long[] flashAt = new long[5];
    private long lastActionAt;
    private String lastActionLabel = "";
    private boolean holdMode;
    private boolean actedWhileHeld;
    private boolean movedOut;
    /** Volume set locally, shown until the server catches up; sent at most once per 140 ms. */
    private int volumeLocal = -1;
    private int volumeSent = -1;
    private long volumeTouchedAt, volumeSentAt;
    /** Cursor position in the screen, for the chip hover. */
    private int mouseX, mouseY;
    /** Scripted aim ({@link #autotest}); {@code Integer.MIN_VALUE} when off. */
    private int forcedX = Integer.MIN_VALUE, forcedY;
    /** Click rects of the chip row, filled in the frame. */
    private final List<float[]> chipBoxes = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    /** Notice returned by the server. */
    @Nullable
    private Component toast;
    private long toastAt;
    private boolean toastOk;

    public RadialScreen(ScreenBlockEntity be, boolean viaRemote) {
        this(new BlockTarget(be, viaRemote), Minecraft.m_91087_().f_91066_.f_92095_.getKey());
    }

    private RadialScreen(Target target, InputConstants.Key holdKey) {
        super(Component.m_237115_("braberix.wheel.title"));
        this.target = target;
        this.holdKey = holdKey;
        // UiTheme.accent is a shared static; every wheel constructed overwrites it according to
        // its target.
        UiTheme.accent = target.retro() ? UiTheme.ACCENT_RETRO : UiTheme.ACCENT_MODERN;
        // Captured once at construction. If the hold key is already up, the wheel opens in click
        // mode and never fires on release.
        holdMode = held();
    }

    /**
     * The same wheel, pointed at the player's MP3.
     */
    public static RadialScreen mp3(InputConstants.Key holdKey) {
        return new RadialScreen(new Mp3Target(), holdKey);
    }

    private boolean held() {
        return physicallyDown(holdKey);
    }

    /** Whether the use key is physically held. */
    public static boolean useHeld() {
        Minecraft mc = Minecraft.m_91087_();
        return physicallyDown(mc.f_91066_.f_92095_.getKey());
    }

    /** Physical state of a key, independent of the mapping and the screens. */
    public static boolean physicallyDown(InputConstants.Key k) {
        long w = Minecraft.m_91087_().m_91268_().m_85439_();
        return switch (k.m_84868_()) {
            case MOUSE -> GLFW.glfwGetMouseButton(w, k.m_84873_()) == GLFW.GLFW_PRESS;
            // A key whose code equals that of InputConstants.f_84822_ always reads as not down, so
            // such a key can never hold the wheel open.
            case KEYSYM -> k.m_84873_() != InputConstants.f_84822_.m_84873_()
                    && InputConstants.m_84830_(w, k.m_84873_());
            default -> false;
        };
    }

    /**
     * Keeps the sneak mapping in step with the physical key while this screen is open.
     */
    private static void syncSneak() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.m_231831_().m_231551_()) return;
        KeyMapping sneak = mc.f_91066_.f_92090_;
        boolean down = physicallyDown(sneak.getKey());
        // Writes only on a mismatch. This runs on init and every tick, so pressing or releasing
        // the physical key while the wheel is open still reaches the mapping.
        if (sneak.m_90857_() != down) sneak.m_7249_(down);
    }

    /**
     * Hold key released: fires the zone under the cursor (or, on the MP3, a quick
     * tap toggles play/pause) and closes.
     */
    private void release() {
        holdMode = false;
        int p = hovered;
        // Fires only if the cursor entered a zone during the hold and no key, click or scroll has
        // already acted. p >= 0 excludes CENTER and NONE, so releasing over the middle box fires
        // nothing here.
        if (!actedWhileHeld && movedOut && p >= 0) {
            activate(p, m_96638_());
        } else if (!actedWhileHeld && !movedOut && mp3()
                && System.currentTimeMillis() - openedAt < 250) {
            // A release within 250 ms of opening, with the cursor never having entered a zone,
            // counts as a tap. On the MP3 it toggles play/pause; on a screen block it only closes.
            activate(CENTER, false);
        }
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Leave a fading ghost of the wheel behind.
        if (shownAt > 0 && lastAlpha > 0.05f) AimHud.wheelGhost(this, lastAlpha);
        super.m_7379_();
    }

    /** The screen block this wheel controls; {@code null} for the MP3. */
    @Nullable
    public ScreenBlockEntity device() {
        return target.device();
    }

    /** Whether this wheel controls the MP3. */
    public boolean mp3() {
        // Only the MP3 target reports a speaker mode, so this tells the two targets apart.
        return target.speaker() != null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        cx = f_96543_ / 2f;
        cy = f_96544_ / 2f;
        // The central box's half-size is at least 70×46 px and grows with 17% of the width and 20%
        // of the height. For example, a 480×270 GUI gives 81.6×54, a box of 163.2×108 around the
        // center.
        float hw = Math.max(70f, f_96543_ * 0.17f), hh = Math.max(46f, f_96544_ * 0.20f);
        zx0 = cx - hw;
        zx1 = cx + hw;
        zy0 = cy - hh;
        zy1 = cy + hh;
        // The system cursor is hidden while the wheel is open, and render draws a dot in its
        // place.
        GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        syncSneak();
    }

    // ================================================================ STATE

    private boolean channel() {
        return target.channel();
    }

    private boolean tape() {
        return target.tape();
    }

    private int volume() {
        // Until the server confirms, show the local value.
        if (volumeLocal >= 0 && System.currentTimeMillis() - volumeTouchedAt < 1500)
            return volumeLocal;
        return target.volume();
    }

    private boolean playing() {
        return target.playing();
    }

    @Nullable
    private MediaItem current() {
        return target.current();
    }

    @Nullable
    private MediaDevice rt() {
        return target.runtime();
    }

    /**
     * Icon of a zone: up +, down −, left/right prev/next, or with shift the
     * channel or ±10s variants.
     */
    private UiTheme.Icon iconOf(int dir, boolean shift) {
        return switch (dir) {
            case UP -> UiTheme.Icon.PLUS;
            case DOWN -> UiTheme.Icon.MINUS;
            case LEFT -> shift ? (channel() ? UiTheme.Icon.CHAN_DOWN : UiTheme.Icon.REPLAY10)
                    : UiTheme.Icon.PREV;
            default -> shift ? (channel() ? UiTheme.Icon.CHAN_UP : UiTheme.Icon.FORWARD10)
                    : UiTheme.Icon.NEXT;
        };
    }

    /** Label of the action a zone fired. */
    private String labelOf(int zone) {
        return switch (zone) {
            case UP -> Component.m_237110_("braberix.wheel.volume", volume()).getString();
            case DOWN -> Component.m_237110_("braberix.wheel.volume", volume()).getString();
            case LEFT -> Component.m_237115_("braberix.wheel.prev").getString();
            case RIGHT -> Component.m_237115_("braberix.wheel.next").getString();
            case CENTER -> Component.m_237115_(!this.target.on()
                    ? "braberix.player.power_on"
                    : playing() ? "braberix.wheel.pause" : "braberix.wheel.play").getString() + timeSuffix();
            default -> "";
        };
    }

    /** "  ·  01:23 / 04:56", or empty when there's no duration to show. */
    private String timeSuffix() {
        MediaDevice rt = rt();
        long dur = rt == null ? -1 : rt.durationMs();
        if (dur <= 0) return "";
        // The position is read at the server clock's current time.
        return "  \u00b7  " + PlayerScreen.fmt(rt.positionMs(ClientClock.serverNow()))
                + " / " + PlayerScreen.fmt(dur);
    }

    private void send(ControlAction a, long v) {
        target.send(a, v);
    }

    /**
     * Fires the action of a zone. {@code shift} only matters for left/right.
     */
    private void activate(int zone, boolean shift) {
        if (zone == NONE) return;
        // Marks the hold as used, so releasing the key afterwards only closes instead of firing
        // the hovered zone a second time.
        if (holdMode) actedWhileHeld = true;
        // Index 4 holds the center flash because CENTER is -1 and cannot index the array.
        flashAt[zone == CENTER ? 4 : zone] = System.currentTimeMillis();
        apertou(null);
        switch (zone) {
            case CENTER -> send(this.target.on() ? ControlAction.TOGGLE : ControlAction.POWER, 0);
            case RIGHT -> {
                // With shift, a channel source zaps; any other source seeks by 10 000 ms.
                if (!shift) send(ControlAction.NEXT, 0); else if (channel()) this.target.zap(1); else send(ControlAction.SKIP, 10_000);
            }
            case LEFT -> {
                if (!shift) send(ControlAction.PREV, 0); else if (channel()) this.target.zap(-1); else send(ControlAction.SKIP, -10_000);
            }
            case UP -> {
                lastVolumeDir = UP;
                // Volume steps only change the local value here; the tick, or the wheel leaving the screen, sends it.
                volume(+5);
            }
            case DOWN -> {
                lastVolumeDir = DOWN;
                volume(-5);
            }
        }
        lastActionAt = System.currentTimeMillis();
        // Shifted left/right get their own label, since labelOf only knows the unshifted actions.
        lastActionLabel = (shift && (zone == LEFT || zone == RIGHT))
                ? Component.m_237115_(channel()
                        ? (zone == RIGHT ? "braberix.wheel.chan_up" : "braberix.wheel.chan_down")
                        : (zone == RIGHT ? "braberix.wheel.fwd" : "braberix.wheel.back")).getString()
                : labelOf(zone);
    }

    /** Adjusts the local volume by a step, clamped to 0..100; the tick, or the wheel leaving the screen, sends it. */
    private void volume(int delta) {
        // This builds on volume(), so repeated steps accumulate on the pending local value rather
        // than on the server's. For example, 95 + 5 = 100, and a further +5 stays at 100.
        volumeLocal = Math.max(0, Math.min(100, volume() + delta));
        volumeTouchedAt = System.currentTimeMillis();
    }

    private void mute() {
        send(ControlAction.MUTE, 0);
        apertou("mute");
    }

    private void openPlayer() {
        apertou("open");
        target.openPlayer();
    }

    private void eject() {
        target.eject();
        apertou("eject");
        // The wheel closes right after ejecting.
        m_7379_();
    }

    private void power() {
        if (target.speaker() != null) return; // the MP3 has no power key
        // Captured before sending, so the label names the state being switched to: when on, it
        // shows power_off.
        boolean on = target.on();
        send(ControlAction.POWER, 0);
        apertou("power");
        if (holdMode) actedWhileHeld = true;
        lastActionAt = System.currentTimeMillis();
        lastActionLabel = Component.m_237115_(on ? "braberix.player.power_off"
                : "braberix.player.power_on").getString();
    }

    /**
     * A key press: blinks the IR LED, sinks the chip key {@code id} (if any) and
     * plays the click with a slightly varied pitch.
     */
    private void apertou(@Nullable String id) {
        long now = System.currentTimeMillis();
        // irAt starts at -2^62, so before any press now - irAt is far above the 220 ms LED window
        // without overflowing a long, and the LED starts dark.
        irAt = now;
        if (id != null) teclaAt.put(id, now);
        // Pitch varies uniformly within 0.94..1.06 on each press.
        float tom = 0.94f + (float) (Math.random() * 0.12);
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(TECLA, tom, 0.8f));
    }

    private void toggleSpeaker() {
        Boolean sp = target.speaker();
        if (sp == null) return;
        target.toggleSpeaker();
        apertou("speaker");
        if (holdMode) actedWhileHeld = true;
        lastActionAt = System.currentTimeMillis();
        // sp is the mode before the toggle, so the label names the new mode: speaker true shows
        // the phones label.
        lastActionLabel = Component.m_237115_(sp
                ? "braberix.mp3.mode_phones" : "braberix.mp3.mode_speaker").getString();
    }

    private void sound(float pitch, float vol) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), pitch, vol));
    }

    /** Server feedback shown as a toast at the top. */
    public void showFeedback(boolean ok, Component msg) {
        toast = msg;
        toastOk = ok;
        toastAt = System.currentTimeMillis();
    }

    /**
     * Scripted aim: points the cursor at a zone's icon (or the center when
     * {@code dir < 0}) so rendering and picking use it instead of the mouse.
     */
    public void autotest(int dir) {
        // Coordinates are truncated to whole pixels. Once set, scripted aim stays on until the
        // screen closes.
        float[] p = dir < 0 ? new float[]{cx, cy} : iconPos(dir);
        forcedX = (int) p[0];
        forcedY = (int) p[1];
    }

    @Override
    public void m_86600_() {
        Minecraft mc = Minecraft.m_91087_();
        // Closes once the player is gone or the target reports it is no longer alive.
        if (mc.f_91074_ == null || !target.alive(mc)) {
            m_7379_();
            return;
        }
        MediaDevice rt = rt();
        if (rt != null) rt.focus();
        syncSneak();
        long now = System.currentTimeMillis();
        // Volume changes are coalesced into at most one VOLUME packet every 140 ms, carrying only
        // the latest local value, and none when it equals the last value sent. Several scroll
        // steps between two ticks therefore produce one packet with the final value.
        if (volumeLocal >= 0 && volumeLocal != volumeSent
                && now - volumeSentAt >= 140) {
            send(ControlAction.VOLUME, volumeLocal);
            volumeSent = volumeLocal;
            volumeSentAt = now;
        }
    }

    @Override
    public void m_7861_() {
        // A volume step the tick has not sent yet goes out as the wheel leaves the screen.
        if (volumeLocal >= 0 && volumeLocal != volumeSent) send(ControlAction.VOLUME, volumeLocal);
        // Restores the normal cursor that m_7856_ hid.
        GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        super.m_7861_();
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    // ================================================================ PAINT

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (forcedX != Integer.MIN_VALUE) {
            mx = forcedX;
            my = forcedY;
        }
        mouseX = mx;
        mouseY = my;
        // Chips take priority over the zones, so a cursor over the chip row hovers no zone.
        // overChip reads the boxes from the previous frame, because drawChips refills them further
        // down; on the first frame the list is empty and no chip can match.
        hovered = overChip(mx, my) >= 0 ? NONE : pick(mx, my);
        if (hovered >= 0) movedOut = true;
        // Hold mode ends on the first frame that sees the hold key up. Scripted aim skips this
        // check, so the wheel stays open without the key.
        if (holdMode && forcedX == Integer.MIN_VALUE && !held()) {
            release();
            return;
        }
        long now = System.currentTimeMillis();
        if (shownAt == 0) {
            // In hold mode the first 110 ms draw nothing unless the cursor has already reached a
            // zone. shownAt stays 0 until a frame is actually drawn, and while it is 0 closing
            // leaves no ghost.
            if (holdMode && !movedOut
                    && now - openedAt < APPEAR_MS && forcedX == Integer.MIN_VALUE)
                return;
            shownAt = now;
            UiHints.wheelOpened();
        }
        float o = Draw.ease(open.to(1f));
        lastAlpha = o;
        if (hovered != lastHovered) {
            // The hover tick plays only once the wheel is more than 60% faded in, and only on
            // entering one of the four directional zones, not the center or NONE.
            if (hovered >= 0 && o > 0.6f) sound(1.9f, 0.06f);
            lastHovered = hovered;
        }

        drawZones(g, o);
        drawMiddle(g, o);
        drawTexts(g, o);
        drawChips(g, o);
        drawToast(g);

        // Cursor dot, hidden during scripted aim.
        if (forcedX == Integer.MIN_VALUE) {
            Draw.disc(g, mx, my, 3.4f, Draw.alpha(0x99000000, o));
            Draw.disc(g, mx, my, 2.2f, Draw.alpha(0xFFFFFFFF, o));
        }
    }

    /**
     * Zone under the point: the central box, one of the four trapezoids, or
     * {@code CENTER} when nothing matches.
     */
    private int pick(double mx, double my) {
        // Hysteresis: keep the current zone while the cursor stays near it.
        if (hovered != NONE && inZone(hovered, mx, my, HYST_PX)) return hovered;

        // With no hovered zone, or once the cursor has left it by more than 6 px, the central box
        // is tested before the trapezoids. A point outside all five falls back to CENTER, so the
        // result is never NONE.
        if (inZone(CENTER, mx, my, 0)) return CENTER;
        for (int d = 0; d < 4; d++)
            if (inZone(d, mx, my, 0)) return d;
        return CENTER;
    }

    private boolean inZone(int z, double mx, double my, double slack) {
        if (z == CENTER) return mx >= zx0 - slack && mx <= zx1 + slack
                && my >= zy0 - slack && my <= zy1 + slack;
        if (z < 0) return false;
        float[] p = zone(z);
        for (int i = 0; i < 4; i++) {
            float ax = p[2 * i], ay = p[2 * i + 1];
            float bx = p[(2 * i + 2) % 8], by = p[(2 * i + 3) % 8];
            // Signed distance to this edge; negative is outside.
            double ex = bx - ax, ey = by - ay;
            // The 1e-6 floor avoids a division by zero if two vertices coincide.
            double len = Math.max(1e-6, Math.hypot(ex, ey));
            // This is the cross product of the edge with the point, divided by the edge length.
            // With the vertex order used in zone(), an inside point gives a positive value for
            // every edge. For example, on the top edge of UP, from (0,0) to (w,0), it reduces to
            // my, which is positive below the screen top.
            double dist = (ex * (my - ay) - ey * (mx - ax)) / len;
            // Slack pushes every edge outward by that many pixels. With slack 0, a point exactly
            // on an edge still counts as inside.
            if (dist < -slack) return false;
        }
        return true;
    }

    /** Polygon of a zone — trapezoid from the screen edge to the central box. */
    private float[] zone(int d) {
        float w = f_96543_, h = f_96544_;
        // All four polygons list the outer edge first and then the box edge, turning the same way.
        // inZone's sign test depends on this, and reordering a polygon's points flips which side
        // counts as inside.
        return switch (d) {
            case UP -> new float[]{0, 0, w, 0, zx1, zy0, zx0, zy0};
            case RIGHT -> new float[]{w, 0, w, h, zx1, zy1, zx1, zy0};
            case DOWN -> new float[]{w, h, 0, h, zx0, zy1, zx1, zy1};
            default -> new float[]{0, h, 0, 0, zx0, zy0, zx0, zy1};
        };
    }

    /** Where a zone's key is drawn. */
    private float[] iconPos(int d) {
        return switch (d) {
            case UP -> new float[]{cx, Math.max(26f, zy0 * 0.42f)};
            case DOWN -> new float[]{cx, f_96544_ - Math.max(50f, (f_96544_ - zy1) * 0.52f)};
            case LEFT -> new float[]{Math.max(34f, zx0 * 0.42f), cy};
            default -> new float[]{f_96543_ - Math.max(34f, (f_96543_ - zx1) * 0.42f), cy};
        };
    }

    /**
     * Draws the zones and the center at opacity {@code a}, as a fading ghost
     * after the screen has closed.
     */
    public void renderGhost(GuiGraphics g, float a) {
        // Below 2% opacity the ghost draws nothing.
        if (a < 0.02f) return;
        drawZones(g, a);
        drawMiddle(g, a);
    }

    private void drawZones(GuiGraphics g, float o) {
        long now = System.currentTimeMillis();
        boolean shift = m_96638_();
        for (int d = 0; d < 4; d++) {
            float h = dirHover[d].to(hovered == d ? 1f : 0f);
            // The press flash decays linearly from 1 to 0 over 260 ms. An untouched zone keeps
            // flashAt at 0, so its flash is 0.
            float flash = Math.max(0f, 1f - (now - flashAt[d]) / 260f);
            float lit = Math.max(h, flash);
            int outer = Draw.alpha(Draw.mix(0x3A0B0C0F, 0x2EFFFFFF, lit), o);
            int inner = Draw.alpha(Draw.mix(0x00000000, 0x0CFFFFFF, lit), o);
            Draw.quad(g, zone(d), new int[]{outer, outer, inner, inner});

            float[] c = iconPos(d);
            float kw = 34f, kh = 26f, is = 14f;
            // Hover sinks the key at most to 0.45; only a press flash can sink it fully.
            float ty = tecla(g, c[0] - kw / 2f, c[1] - kh / 2f, kw, kh, 7f,
                    BORRACHA,
                    Math.max(h * 0.45f, flash), o);
            UiTheme.Icon ic = iconOf(d, shift);
            UiTheme.icon(g, ic, c[0] - is / 2f + 0.7f, ty + (kh - is) / 2f + 0.7f,
                    is, Draw.alpha(0x66000000, o)); // shadow
            UiTheme.icon(g, ic, c[0] - is / 2f, ty + (kh - is) / 2f,
                    is, Draw.alpha(0xF7FFFFFF, o));

            String label = zoneLabel(d, shift);
            g.m_280056_(f_96547_, label,
                    (int) (c[0] - f_96547_.m_92895_(label) / 2f),
                    (int) (c[1] + kh / 2f + 5f), Draw.alpha(Draw.mix(0xB3FFFFFF, 0xFFFFFFFF, lit), o), true);

            // Volume bar under the volume zone last used, fading out after the change.
            long since = now - volumeTouchedAt;
            // Only the zone used last shows the bar, and only while a local value exists.
            if ((d == UP || d == DOWN) && d == lastVolumeDir && volumeLocal >= 0 && since < 1500) {
                // The bar stays fully visible for 1100 ms, then fades to 0 over the next 400 ms,
                // ending with the 1500 ms local-volume window.
                float va = (since < 1100 ? 1f : 1f - (since - 1100) / 400f) * o;
                float bw = 56f, bx = c[0] - bw / 2f, by = c[1] + kh / 2f + 17f;
                Draw.round(g, bx, by, bw, 3f, 1.5f, Draw.alpha(0x40FFFFFF, va));
                int v = volume();
                if (v > 0)
                    Draw.round(g, bx, by, bw * v / 100f, 3f, 1.5f,
                            Draw.alpha(target.muted() ? 0xFF6B7078 : UiTheme.accent, va));
            }
        }
        int line = Draw.alpha(0x1FFFFFFF, o);
        Draw.line(g, 0, 0, zx0, zy0, 1f, line);
        Draw.line(g, f_96543_, 0, zx1, zy0, 1f, line);
        Draw.line(g, f_96543_, f_96544_, zx1, zy1, 1f, line);
        Draw.line(g, 0, f_96544_, zx0, zy1, 1f, line);
    }

    /** Label under a zone's key; the volume zones show the value right after a change. */
    private String zoneLabel(int d, boolean shift) {
        boolean recent = volumeLocal >= 0
                && System.currentTimeMillis() - volumeTouchedAt < 1500;
        return switch (d) {
            case UP ->
                    recent ? Component.m_237110_("braberix.wheel.volume", volume()).getString() : Component.m_237115_("braberix.wheel.vol_up").getString();
            case DOWN ->
                    recent ? Component.m_237110_("braberix.wheel.volume", volume()).getString() : Component.m_237115_("braberix.wheel.vol_down").getString();
            case LEFT -> Component.m_237115_(!shift ? "braberix.wheel.prev" : channel() ? "braberix.wheel.chan_down" : "braberix.wheel.back").getString();
            default -> Component.m_237115_(!shift ? "braberix.wheel.next" : channel() ? "braberix.wheel.chan_up" : "braberix.wheel.fwd").getString();
        };
    }

    private void drawMiddle(GuiGraphics g, float o) {
        float h = centerHover.to(hovered == CENTER ? 1f : 0f);
        float flash = Math.max(0f, 1f - (System.currentTimeMillis() - flashAt[4]) / 240f);
        MediaDevice rt = rt();
        // While loading, the spinner replaces the center key entirely, and neither the glow nor
        // the icon is drawn.
        if (rt != null && rt.status() == ScreenRuntime.Status.LOADING) {
            Draw.spinner(g, cx, cy, 9f, 2.2f, Draw.alpha(0xFFFFFFFF, o));
            return; // loading: spinner instead of the key
        }
        Draw.glow(g, cx, cy + 1f, 20f, Draw.alpha(0x59000000, o));
        float r = 11f, is = 12f;
        float ty = tecla(g, cx - r, cy - r, 2 * r, 2 * r, r,
                target.on() ? OK_AZUL : LIGAR,
                Math.max(h * 0.45f, flash), o);
        UiTheme.Icon ic = !target.on() ? UiTheme.Icon.POWER : playing() ? UiTheme.Icon.PAUSE : UiTheme.Icon.PLAY;
        float ix = cx - is / 2f + (ic == UiTheme.Icon.PLAY ? 0.8f : 0f), iy = ty + r - is / 2f;
        UiTheme.icon(g, ic, ix + 0.6f, iy + 0.6f, is, Draw.alpha(0x59000000, o)); // shadow
        UiTheme.icon(g, ic, ix, iy, is, Draw.alpha(0xFAFFFFFF, o));
    }

    /** Scales the RGB channels of a color by {@code k}, keeping its alpha. */
    private static int shade(int c, float k) {
        // Each color channel is scaled and capped at 255, and alpha passes through. For example,
        // 0x76 × 1.14 = 134.52, which rounds to 135 (0x87).
        int r = Math.min(255, Math.round(((c >> 16) & 0xFF) * k));
        int gr = Math.min(255, Math.round(((c >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((c & 0xFF) * k));
        return (c & 0xFF000000) | (r << 16) | (gr << 8) | b;
    }

    /**
     * Draws a rubber key: a dark base with the face raised above it, sinking
     * into the base as {@code aperta} goes to 1.
     * @return the top of the key face, where its symbol goes
     */
    private static float tecla(GuiGraphics g, float x, float y, float w, float h,
                               float r, int base, float aperta, float o) {
        // The face rises 2.4 px above its base at aperta 0 and sits flush at 1. Values above 1 are
        // clamped.
        float alto = 2.4f * (1f - Math.min(1f, aperta));
        Draw.round(g, x - 0.6f, y + 0.9f, w + 1.2f, h + 1.2f, r + 0.6f, Draw.alpha(0x66000000, o));
        Draw.round(g, x, y, w, h, r, Draw.alpha(shade(base, 0.58f), o));
        float ty = y - alto;
        Draw.round(g, x, ty, w, h, r, Draw.alpha(shade(base, 1.14f), o), Draw.alpha(shade(base, 0.90f), o));
        // Highlight along the top edge of the face.
        Draw.round(g, x + r * 0.7f, ty + 0.7f, w - r * 1.4f, 1f, 0.5f,
                Draw.alpha(0x47FFFFFF, o));
        return ty;
    }

    private void drawTexts(GuiGraphics g, float o) {
        MediaItem cur = current();
        MediaDevice rt = rt();
        String rtTitle = rt == null ? "" : rt.title();
        // The title falls back in order: the item's own title, then the runtime's title, then the
        // prettified URL. Without an item, an empty-state message is shown.
        String title = cur == null
                ? Component.m_237115_(mp3() ? "braberix.mp3.empty" : "braberix.player.nothing").getString()
                : !cur.title().isEmpty() ? cur.title()
                : rtTitle.isEmpty() ? PlayerScreen.pretty(cur.url()) : rtTitle;
        // Width cap: the GUI width minus 40, or 1.4 times the central box width, whichever is
        // smaller.
        title = Draw.ellipsize(f_96547_, title, (int) Math.min(f_96543_ - 40, (zx1 - zx0) * 1.4f));
        // The time suffix without its leading separator, for example "01:23 / 04:56"; it is empty
        // when there is no duration.
        String sub = timeSuffix().replace("  \u00b7  ", "");
        // A named device shows its name before the time.
        ScreenBlockEntity dev = target.device();
        if (dev != null && !dev.settings().name.isBlank())
            sub = sub.isEmpty() ? dev.displayName().getString()
                    : dev.displayName().getString() + "  \u00b7  " + sub;
        // The text panel sits above the central box, 16 px up for one line and 27 px for two.
        float ty = zy0 - (sub.isEmpty() ? 16 : 27);
        if (!sub.isEmpty())
            sub = Draw.ellipsize(f_96547_, sub, (int) Math.min(f_96543_ - 40, (zx1 - zx0) * 1.4f));
        float vw = Math.max(f_96547_.m_92895_(title), sub.isEmpty() ? 0 : f_96547_.m_92895_(sub)) + 16;
        float vh = sub.isEmpty() ? 14f : 25f;
        Draw.round(g, cx - vw / 2f, ty - 3f, vw, vh, 5f, Draw.alpha(0xC8141518, o));
        Draw.outline(g, cx - vw / 2f, ty - 3f, vw, vh, 5f, 1f, Draw.alpha(0x1FFFFFFF, o));
        g.m_280056_(f_96547_, title, (int) (cx - f_96547_.m_92895_(title) / 2f),
                (int) ty, Draw.alpha(0xF2FFFFFF, o), false);
        if (!sub.isEmpty())
            g.m_280056_(f_96547_, sub, (int) (cx - f_96547_.m_92895_(sub) / 2f),
                    (int) ty + 11, Draw.alpha(UiTheme.accent, o * 0.92f), false);

        // Label of the last action, shown briefly inside the central box.
        String label = System.currentTimeMillis() - lastActionAt < 900 ? lastActionLabel : "";
        // The last action label shows for 900 ms.
        if (!label.isEmpty()) {
            int lw = f_96547_.m_92895_(label) + 16;
            float lx = cx - lw / 2f, ly = zy1 - 22f;
            Draw.round(g, lx, ly, lw, 14f, 7f, Draw.alpha(0xCC0D0F12, o));
            g.m_280056_(f_96547_, label, (int) lx + 8, (int) ly + 3, Draw.alpha(0xFFFFFFFF, o), false);
        }
    }

    /**
     * Bottom row of command chips, drawn as a remote: IR LED on the left, one
     * rubber key per chip, and the remote image on the right.
     *
     * <p>{@code id} links a chip to its key-press animation; {@code key} is the
     * keyboard shortcut shown beside the label.
     */
    private void drawChips(GuiGraphics g, float o) {
        chips.clear();
        chipBoxes.clear();
        boolean muted = target.muted();
        Boolean speaker = target.speaker();
        // The power chip exists only when there is no speaker mode, that is, for screen blocks;
        // the MP3 gets the speaker chip instead. The order of the adds is the left-to-right order.
        if (speaker == null) chips.add(new Chip("power", UiTheme.Icon.POWER,
                Component.m_237115_(target.on()
                        ? "braberix.player.power_off" : "braberix.player.power_on").getString(),
                "L", LIGAR, this::power));
        chips.add(new Chip("mute", muted ? UiTheme.Icon.VOLUME : UiTheme.Icon.MUTE,
                Component.m_237115_(muted ? "braberix.wheel.unmute" : "braberix.wheel.mute").getString(),
                "M", BORRACHA, this::mute));
        chips.add(new Chip("open", UiTheme.Icon.QUEUE,
                Component.m_237115_("braberix.wheel.open").getString(),
                "P", VERDE, this::openPlayer));
        // The X key checks the same condition, so the shortcut is inert whenever the chip is
        // hidden.
        if (target.ejectable()) chips.add(new Chip("eject", UiTheme.Icon.EJECT,
                Component.m_237115_("braberix.wheel.eject").getString(),
                "X", AMARELO, this::eject));
        if (speaker != null) chips.add(new Chip("speaker",
                speaker ? UiTheme.Icon.SPEAKER : UiTheme.Icon.HEADPHONES,
                Component.m_237115_(speaker ? "braberix.wheel.speaker" : "braberix.wheel.phones").getString(),
                "F", AZUL, this::toggleSpeaker));

        float kw = 16f, kh = 13f, gap = 10f, pad = 9f, irW = 6f, peraW = 13f, ph = 27f;
        float[] widths = new float[chips.size()];
        // These are the fixed parts of the row: padding, LED, two 10 px spacings, the remote image
        // and padding. gap is subtracted once because the loop adds a gap after every chip,
        // including the last. For example, chips 60 and 70 px wide give 47 + 70 + 80 = 197 px.
        float total = pad + irW + 10 + 10 + peraW + pad - gap;
        for (int i = 0; i < chips.size(); i++) {
            Chip c = chips.get(i);
            // Each chip is the key, 5 px, the label, 5 px, then the shortcut letter.
            widths[i] = kw + 5 + f_96547_.m_92895_(c.label()) + 5 + f_96547_.m_92895_(c.key());
            total += widths[i] + gap;
        }

        float px = cx - total / 2f, py = zy1 + 6f;
        long now = System.currentTimeMillis();
        Draw.shadow(g, px, py, total, ph, 8f, 5, (int) (12f * o));
        Draw.round(g, px, py, total, ph, 8f, Draw.alpha(shade(PLASTICO, 1.16f), o),
                Draw.alpha(shade(PLASTICO, 0.9f), o));
        Draw.outline(g, px, py, total, ph, 8f, 1f, Draw.alpha(0x1AFFFFFF, o));
        Draw.round(g, px + 8, py + 1f, total - 16, 1f, 0.5f, Draw.alpha(0x26FFFFFF, o));

        // IR LED, lit briefly after each key press.
        float ir = Math.max(0f, 1f - (now - irAt) / 220f);
        float ix = px + pad, iy = py + ph / 2f - 6f;
        if (ir > 0f)
            Draw.glow(g, ix + irW / 2f, iy + 6f, 16f, Draw.alpha(0xFFFF2A22, o * ir * 0.55f));
        Draw.round(g, ix, iy, irW, 12f, 2f, Draw.alpha(Draw.mix(shade(IR, 1.1f), 0xFFFF5A4E, ir), o),
                Draw.alpha(Draw.mix(shade(IR, 0.6f), 0xFFE0302A, ir), o));
        Draw.round(g, ix + 1f, iy + 1.5f, 1.2f, 4f, 0.6f, Draw.alpha(0x40FFFFFF, o));

        float x = ix + irW + 10f;
        for (int i = 0; i < chips.size(); i++) {
            Chip c = chips.get(i);
            float w = widths[i];
            boolean hv = mouseX >= x - 4 && mouseX < x + w + 4
                    && mouseY >= py && mouseY < py + ph;
            // Toggled-on keys stay held down.
            boolean travada = (c.id().equals("mute") && muted)
                    || (c.id().equals("speaker") && Boolean.TRUE.equals(speaker));
            // A key sinks to 0.45 while hovered and to 0.85 while toggled on. A press sinks it
            // fully and it recovers over 180 ms. Keys never pressed read 0 from teclaAt, so their
            // press term is 0.
            float aperta = Math.max(travada ? 0.85f : hv ? 0.45f : 0f,
                    Math.max(0f, 1f - (now - teclaAt.getOrDefault(c.id(), 0L)) / 180f));
            float ky = py + (ph - kh) / 2f + 1.2f;
            float ty = tecla(g, x, ky, kw, kh, 3.5f, c.cor(), aperta, o);
            // Dark symbol on the yellow key, white elsewhere.
            int simbolo = c.cor() == AMARELO ? PLASTICO : 0xFFFFFFFF;
            UiTheme.icon(g, c.icon(), x + (kw - 9f) / 2f, ty + (kh - 9f) / 2f, 9f,
                    Draw.alpha(simbolo, o));
            float tx = x + kw + 5;
            float txy = py + ph / 2f - 4f;
            g.m_280056_(f_96547_, c.label(), (int) tx, (int) txy,
                    Draw.alpha(hv ? 0xFFFFFFFF : 0xE0FFFFFF, o), false);
            g.m_280056_(f_96547_, c.key(),
                    (int) (tx + f_96547_.m_92895_(c.label()) + 5), (int) txy,
                    Draw.alpha(0x73FFFFFF, o), false);
            // The click box extends 4 px beyond the chip on each side, matching the hover test
            // above.
            chipBoxes.add(new float[]{x - 4, py, w + 8, ph});
            x += w + gap;
        }

        // Remote image at the right end, faded with the wheel.
        g.m_280262_();
        RenderSystem.enableBlend();
        g.m_280246_(1f, 1f, 1f, o);
        g.m_280168_().m_85836_();
        // The 32×32 texture is scaled to peraW (13 / 32 ≈ 0.406) and placed flush with the right
        // padding.
        g.m_280168_().m_252880_(px + total - pad - peraW, py + (ph - peraW) / 2f, 0);
        g.m_280168_().m_85841_(peraW / 32f, peraW / 32f, 1f);
        g.m_280163_(PERA, 0, 0, 0, 0, 32, 32, 32, 32);
        g.m_280168_().m_85849_();
        g.m_280262_();
        // Resets the shader color so later draws are not faded by o.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** Index of the chip under the point, or {@code -1}. */
    private int overChip(double mx, double my) {
        for (int i = 0; i < chipBoxes.size(); i++) {
            float[] b = chipBoxes.get(i);
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) return i;
        }
        return -1;
    }

    /** Server feedback: dark pill at the top with a check or warning icon. */
    private void drawToast(GuiGraphics g) {
        if (toast == null) return;
        long since = System.currentTimeMillis() - toastAt;
        // A toast lasts 2600 ms and fades over the final 400. A later showFeedback replaces it and
        // restarts the timer.
        if (since > 2600) {
            toast = null;
            return;
        }
        float a = since > 2200 ? 1f - (since - 2200) / 400f : 1f;
        String s = toast.getString();
        int tw = f_96547_.m_92895_(s) + 28;
        float x = cx - tw / 2f, y = 16f;
        Draw.round(g, x, y, tw, 18f, 9f, Draw.alpha(0xF21B1F25, a));
        UiTheme.icon(g, toastOk ? UiTheme.Icon.CHECK : UiTheme.Icon.WARNING,
                x + 6, y + 3, 12f, Draw.alpha(toastOk ? 0xFF3DDC84 : 0xFFFFB547, a));
        g.m_280056_(f_96547_, s, (int) x + 21, (int) y + 5,
                Draw.alpha(0xFFF1F3F5, a), false);
    }

    // ================================================================= INPUT

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Chips are tested before the zones, so a click in the chip row never reaches pick().
        int chip = overChip(mx, my);
        if (chip >= 0) {
            chips.get(chip).action().run();
            return true;
        }
        int p = pick(mx, my);
        if (p == NONE) {
            m_7379_();
            return true;
        }
        // Right click on the center closes.
        if (button == 1 && p == CENTER) {
            m_7379_();
            return true;
        }
        activate(p, m_96638_());
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // When the hold key is a mouse button, its release can be caught here as well as in
        // render. held() checks the hold key itself, so releasing any other button falls through.
        if (holdMode && !held()) {
            release();
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each scroll event is one 5-point step regardless of its size; a delta of zero counts as
        // down.
        activate(delta > 0 ? UP : DOWN, false);
        return true;
    }

    /**
     * Keyboard: WASD/arrows for the zones, space for the center, enter for the
     * hovered zone, and the chip shortcuts. Escape or the inventory key closes.
     */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        Minecraft mc = Minecraft.m_91087_();
        boolean shift = m_96638_();
        switch (key) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> activate(UP, false);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> activate(DOWN, false);
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> activate(LEFT, shift);
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> activate(RIGHT, shift);
            case GLFW.GLFW_KEY_SPACE -> activate(CENTER, false);
            // Enter fires the hovered zone, or the center when none is hovered.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> activate(hovered == NONE ? CENTER : hovered, shift);
            case GLFW.GLFW_KEY_M -> mute();
            case GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_TAB -> openPlayer();
            case GLFW.GLFW_KEY_L -> power();
            case GLFW.GLFW_KEY_X -> {
                if (target.ejectable()) eject();
            }
            case GLFW.GLFW_KEY_F -> toggleSpeaker();
            default -> {
                // Escape and the key matching mc.f_91066_.f_92092_ close the wheel; any other key
                // goes to the base screen.
                if (key == GLFW.GLFW_KEY_ESCAPE || mc.f_91066_.f_92092_.m_90832_(key, scan)) m_7379_();
                else return super.m_7933_(key, scan, mods);
            }
        }
        return true;
    }

    /** A screen block, reached directly or through a remote. */
    private record BlockTarget(ScreenBlockEntity be, boolean viaRemote) implements Target {
        @Override
        public MediaDevice runtime() {
            return MediaManager.runtime(be);
        }

        @Override
        public boolean alive(Minecraft mc) {
            // Once be.m_58901_() is true the target is gone, even through a remote. Otherwise the
            // player's position from m_20299_(1f) must stay within 12 blocks of the interaction
            // bounds, unless viaRemote.
            if (be.m_58901_()) return false;
            // Without a remote the player must stay within reach of the screen.
            return viaRemote || mc.f_91074_ == null
                    || ScreenGeometry.distance(be.interactionBounds(), mc.f_91074_.m_20299_(1f)) <= 12;
        }

        @Override
        public boolean on() {
            return be.isOn();
        }

        @Override
        public boolean playing() {
            MediaProgram p = runtime().program();
            return p != null && p.hasMedia() && p.clock().playing() && be.isOn();
        }

        @Override
        public MediaItem current() {
            // A tape source without a pendrive reads the item straight from the tape, and an empty
            // URL means nothing to show.
            if (tape() && !be.hasPendrive()) {
                String url = TapeItem.url(be.tape());
                return url.isEmpty() ? null
                        : new MediaItem(url, TapeItem.title(be.tape()), 0);
            }
            return currentOf(runtime().program());
        }

        @Override
        public int volume() {
            // Settings store volume as a 0..1 fraction; for example, 0.375 becomes 38.
            return Math.round(be.settings().volume * 100);
        }

        @Override
        public boolean muted() {
            return be.settings().muted;
        }

        @Override
        public boolean channel() {
            return be.source() == ScreenBlockEntity.Source.CHANNEL;
        }

        @Override
        public boolean tape() {
            return be.source() == ScreenBlockEntity.Source.TAPE;
        }

        @Override
        public boolean ejectable() {
            // A tablet counts as removable on any source.
            return tape() || be.hasTablet();
        }

        @Override
        public boolean showsVideo() {
            return be.type().hasScreen();
        }

        @Override
        public boolean retro() {
            return be.type().line == ScreenType.Line.RETRO;
        }

        @Override
        public void send(ControlAction a, long v) {
            CBNetwork.sendToServer(new C2SControl(be.m_58899_(), a, v));
        }

        @Override
        public void zap(int dir) {
            CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), dir));
        }

        @Override
        public void openPlayer() {
            CBNetwork.sendToServer(new C2SOpenPlayer(be.m_58899_()));
        }

        @Override
        public void eject() {
            CBNetwork.sendToServer(new C2STapeOp(be.m_58899_()));
        }

        @Override
        public Boolean speaker() {
            return null;
        }

        @Override
        public void toggleSpeaker() {
        }

        @Override
        public ScreenBlockEntity device() {
            return be;
        }
    }

    /** The player's own MP3. */
    private static final class Mp3Target implements Target {
        @Nullable
        private static ClientMp3s.View view() {
            return ClientMp3s.mine();
        }

        @Override
        public MediaDevice runtime() {
            return MediaManager.myMp3();
        }

        @Override
        public boolean alive(Minecraft mc) {
            return view() != null;
        }

        @Override
        public boolean on() {
            return true; // the MP3 has no power state
        }

        @Override
        public boolean playing() {
            ClientMp3s.View v = view();
            return v != null && v.state().program.hasMedia() && v.state().program.clock().playing();
        }

        @Override
        public MediaItem current() {
            ClientMp3s.View v = view();
            return v == null ? null : currentOf(v.state().program);
        }

        @Override
        public int volume() {
            ClientMp3s.View v = view();
            // Reads 0 without a view.
            return v == null ? 0 : Math.round(v.state().volume * 100);
        }

        @Override
        public boolean muted() {
            ClientMp3s.View v = view();
            return v != null && v.state().muted;
        }

        @Override
        public boolean channel() {
            return false;
        }

        @Override
        public boolean tape() {
            return false;
        }

        @Override
        public boolean ejectable() {
            return false; // no removable parts
        }

        @Override
        public boolean showsVideo() {
            return false;
        }

        @Override
        public boolean retro() {
            return false;
        }

        @Override
        public void send(ControlAction a, long v) {
            CBNetwork.sendToServer(new C2SMp3Control(a, v));
        }

        @Override
        public void zap(int dir) {
            // The MP3 has no channels.
        }

        @Override
        public void openPlayer() {
            ClientPackets.openMp3Player();
        }

        @Override
        public void eject() {
        }

        @Override
        public Boolean speaker() {
            ClientMp3s.View v = view();
            // This is never null for the MP3, even without a view, and mp3() relies on that.
            return v != null && v.state().speaker;
        }

        @Override
        public void toggleSpeaker() {
            ClientMp3s.View v = view();
            // Sends the flipped mode and keeps the current range unchanged.
            if (v != null) CBNetwork.sendToServer(
                    new C2SMp3Mode(!v.state().speaker, v.state().range));
        }

        @Override
        public ScreenBlockEntity device() {
            return null;
        }
    }

    /**
     * The item at the program's index, or {@code null} without media or with an
     * index out of range.
     */
    @Nullable
    private static MediaItem currentOf(@Nullable MediaProgram p) {
        if (p == null || !p.hasMedia()) return null;
        int i = p.index();
        // An index outside the item list gives null rather than an exception.
        return i < 0 || i >= p.items().size() ? null : p.items().get(i);
    }
}
