/*
 * Edits a device's sound zone from a free-flying ZoneCamera: a 3D ZoneGizmo, a side panel (mode,
 * shape, plan, elevation, numeric fields, falloff curve) and arrow-key nudges mutate draft, a
 * working copy of the controller's ScreenSettings that ZoneRenderer draws and rt.preview points
 * at. Drawing registers the zones and drag grips that the mouse handlers use between draws;
 * m_86600_ runs held repeats, the debounced save, server reconciliation, the device scan and
 * particles. Edits sit between gesture() and changed(), which feed a bounded undo/redo history and
 * the save deadline. target() binds a controller and clears history; finish() saves, returns the
 * camera, then closes.
 */
package dev.braberix.client.gui.player;

import com.mojang.blaze3d.platform.InputConstants;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Cursors;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.render.WorldProjector;
import dev.braberix.client.render.ZoneRenderer;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SEditScreen;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ScreenAccess;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.SoundZone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.lwjgl.glfw.GLFW;

/**
 * Editor da zona de som de um aparelho: câmera livre pelo mundo, gizmo 3D
 * sobre a zona e um painel lateral com planta, elevação e medidas.
 */
public final class ZoneEditorScreen extends CbScreen {

    /**
     * Cap on undo entries. recordStep drops the oldest entry from the tail once the deque grows
     * past it, so the 101st recorded step silently discards the earliest one and undo can no
     * longer reach the original state except through undoAll.
     */
    private static final int HISTORY_MAX = 100;
    /**
     * Merge window for repeated non-forced gestures on the same control id. Inside it, gesture()
     * keeps the earlier snapshot, so three stepper clicks 300 ms apart collapse into one undo
     * step. Because recordStep refreshes stepAt on every change, the window is measured from the
     * last change, not from the first click.
     */
    private static final long MERGE_MS = 700;
    /**
     * Color passed to ZoneRenderer for the custom zones of other nearby devices, so they read as
     * context rather than as the zone being edited.
     */
    private static final int OTHER = 0xFFB4BCC8;
    /** Alcance do seletor — além disso o aparelho nem entra na lista. */
    private static final double PICK_RADIUS = 48;

    /**
     * Layout metrics in GUI pixels: M is the outer margin used around the panel, toolbar and
     * legend, PAD the panel's inner padding, GAP the spacing after each panel section.
     */
    private static final float M = 8, PAD = 12, GAP = 10;
    private static final int PANEL_TOP = 0xF20E1013, PANEL_BOTTOM = 0xF50B0D10;
    private static final int PANEL_LINE = 0x24FFFFFF;
    private static final int GLASS = 0xD80E1013;
    private static final int WELL = 0xFF0A0C0F, WELL_LINE = 0x1FFFFFFF;
    private static final int FIELD = 0xFF171A1F, FIELD_HI = 0xFF21252C;
    private static final int SECTION = 0xFF7D8590;
    private static final int GROUND_TOP = 0xFF2C3A23, GROUND_BOTTOM = 0xFF151B11, GROUND_LINE = 0xFF6E9A4E;
    /**
     * Point count of each plan outline. sectionPts gives boxes SECTION_N / 4 points per side, so
     * the value must stay divisible by four or the last side loses points.
     */
    private static final int SECTION_N = 64;

    /**
     * Period of the ripple animation in drawPlan; two ripples run at once, half a period (1300 ms)
     * apart.
     */
    private static final long RIPPLE_MS = 2600;

    /** Escolha do jogador para a legenda de teclas; {@code null} segue o espaço disponível. */
    @Nullable
    private static Boolean keysPref;

    // ---- Contexto --------------------------------------------------------
    private @Nullable final BiConsumer<ScreenBlockEntity, ScreenSettings> onExit;

    /**
     * Set only in target(), and there to the controller of the chosen device, never to a
     * non-controller part of a multi-block device.
     */
    private ScreenBlockEntity be;
    /**
     * Media runtime of be. Its preview field is pointed at draft so that playback and zone factors
     * reflect unsaved edits; it is cleared when leaving the device or tearing down.
     */
    private ScreenRuntime rt;
    /**
     * Client-side prediction of edit permission, fixed when a device is targeted. When false the
     * gizmo is not laid out, panel controls are disabled and save() sends nothing.
     */
    private boolean canEdit;
    /**
     * Working copy mutated by every control. adopt(), target() and server reconciliation replace
     * the object itself, so lambdas read the draft field at call time instead of holding a
     * SoundZone from an earlier one.
     */
    private ScreenSettings draft;
    /** Última versão vista do servidor — reconcilia sem atropelar edição. */
    private ScreenSettings lastSeen;
    /**
     * Settings as they were when the device was targeted; undoAll restores it and the footer's
     * undo-all button is enabled only while draft differs from it.
     */
    private ScreenSettings snapshot;

    /**
     * saveAt is the epoch-millisecond deadline of the pending autosave, 0 when nothing is pending;
     * savedAt is when save() last sent a packet, which drawHeader uses to show the saved label for
     * 2.5 s.
     */
    private long saveAt, savedAt;

    // ---- Câmera --------------------------------------------------------------
    private enum View { AEREA, CIMA, LADO, DENTRO }

    /** Arraste contínuo: id estável da zona + a aplicação viva. */
    private record Drag(String id, ZoneGizmo.Part part, Cursors.Shape cursor,
                        BiConsumer<Double, Double> to) {}

    /** Começa um arraste a partir da posição em que o botão desceu sobre a zona. */
    @FunctionalInterface private interface Starter {
        /**
         * Runs once on mouse-down with the press position. Implementations snapshot the zone or
         * value here, and the returned Drag applies each later cursor position to that baseline,
         * so errors do not accumulate over a long drag.
         */
        Drag start(double mx, double my);
    }

    /** Zona de arraste do painel: como começa, o cursor e a parte realçada na cena. */
    private record Grip(Starter start, Cursors.Shape cursor, ZoneGizmo.Part part) {}

    /** Estado da escuta na câmera: {@code state} 0=dentro 1=na borda 2=fora. */
    private record Hear(float factor, double t, double out, double dist, int state) {}

    /** Projeção da planta: mundo ↔ GUI, girada com o yaw da câmera. */
    private record Plan(float ox, float oy, float s, double cx, double cz,
                        double rx, double rz, double fx, double fz) {
        /**
         * Projects a world XZ point relative to the plan center: the dot product with the right
         * axis (rx, rz) gives screen x, with the forward axis (fx, fz) screen height, scaled by s.
         * Forward is subtracted from oy because GUI y grows downward. E.g. yaw 0 gives fx=0, fz=1,
         * rx=-1, rz=0; a point 2 blocks toward +Z of the center with s=5 lands 10 px above oy.
         */
        float[] at(double wx, double wz) {
            double x = (wx - cx) * rx + (wz - cz) * rz;
            double f = (wx - cx) * fx + (wz - cz) * fz;
            return new float[]{(float) (ox + x * s), (float) (oy - f * s)};
        }

        /**
         * Inverse of at(): removes the offset and scale, undoes the y flip, then rebuilds world XZ
         * from the orthonormal right and forward basis. Drags use it to turn cursor positions into
         * world coordinates relative to the device.
         */
        double[] world(double gx, double gy) {
            double x = (gx - ox) / s, f = -(gy - oy) / s;
            return new double[]{cx + x * rx + f * fx, cz + x * rz + f * fz};
        }

        /**
         * Rotates a world XZ direction into screen space without translation or scale and
         * normalizes it; the 1e-9 floor on the length keeps a zero vector from dividing by zero
         * and yields (0, 0) instead of NaN.
         */
        float[] dir(double wx, double wz) {
            double x = wx * rx + wz * rz, f = wx * fx + wz * fz;
            double l = Math.max(1e-9, Math.hypot(x, f));
            return new float[]{(float) (x / l), (float) (-f / l)};
        }
    }

    /** Régua vertical: Y do mundo → GUI (Y cresce para baixo). */
    private record Elev(float oy, float s, double mid) {
        /**
         * World Y to GUI y around mid: mid lands on oy and each block upward moves s pixels up.
         * E.g. oy=100, s=4, mid=2: wy=5 gives 100 - 3·4 = 88.
         */
        float at(double wy) {
            return (float) (oy - (wy - mid) * s);
        }
    }

    /**
     * Descriptor for one numeric field. get and set read and write the draft; min and max clamp
     * every write path (drag, arrows and wheel); step is the arrow increment and fine the
     * increment per 4 px of drag and per wheel notch.
     */
    private record Field(String id, String label, int color,
                         Supplier<Float> get, Consumer<Float> set,
                         float min, float max, Component tip,
                         ZoneGizmo.Part part, String unit, float step, float fine) {
        /** Campos de medida: passo e ajuste fino de meio bloco. */
        Field(String id, String label, int color, Supplier<Float> get, Consumer<Float> set,
              float min, float max, Component tip, ZoneGizmo.Part part) {
            // The unit defaults to an empty string, so size and position fields show bare numbers;
            // only the angle fields pass a degree sign.
            this(id, label, color, get, set, min, max, tip, part, "", 0.5f, 0.5f);
        }
    }

    /**
     * Newest entry at the head (push, peek, pop). Each entry is a full settings copy taken before
     * a change, not a diff.
     */
    private final ArrayDeque<ScreenSettings> undoSteps = new ArrayDeque<>();
    /**
     * Filled by undoStep and emptied by recordStep whenever a new step is recorded, so redo is
     * only available directly after undo.
     */
    private final ArrayDeque<ScreenSettings> redoSteps = new ArrayDeque<>();
    /** Estado antes do gesto atual; vira passo só quando o gesto produz mudança. */
    private @Nullable ScreenSettings beforeGesture;
    /**
     * Control id of the last gesture, compared by gesture() for merging; adopt() and target()
     * reset it so an edit after undo, redo or a device switch never merges into an older gesture.
     */
    private String stepId = "";
    private long stepAt;

    /**
     * The drawing pass calls layout() with the current camera before hit() and draw(), and
     * autotest repeats layout() before guiOf(), so handle positions come from the latest camera
     * and draft.
     */
    private final ZoneGizmo gizmo = new ZoneGizmo();
    /**
     * Handle under the cursor this draw, or the active handle while a gizmo drag runs; it drives
     * the 3D highlight, the cursor shape and the delayed explanation tip.
     */
    private ZoneGizmo.Grab hoverGrab = ZoneGizmo.Grab.NONE;
    /** Último handle sob o cursor (tooltip explicativo após pausa). */
    private ZoneGizmo.Grab tipGrab = ZoneGizmo.Grab.NONE;
    /**
     * Static, so the stretch or rotate choice persists across editor instances and device
     * switches.
     */
    private static ZoneGizmo.Tool tool = ZoneGizmo.Tool.STRETCH;
    /**
     * level is the smoothed spectrum loudness in 0..1, computed while drawing; notes accumulates
     * fractional particle credit between updates in spawnNotes.
     */
    private float level, notes;
    /**
     * Moment tipGrab last changed; the gizmo tip appears 500 ms after it.
     */
    private long tipSince;
    /**
     * gizmoDrag: a 3D handle is held. looking: right-button mouse-look with the OS cursor
     * disabled. started: the first-time camera setup has run. closing: finish() has run and input
     * handlers ignore further input.
     */
    private boolean gizmoDrag, looking, started, closing;

    // ---- Painel ------------------------------------------------------------
    private final Anim open = new Anim(9f, 0f);
    /**
     * Panel geometry written by layoutPanel and drawPanel; bodyTop and bodyBottom bound the
     * scrollable area between the header and the 34 px footer.
     */
    private float panelX, panelY, panelW, panelH, bodyTop, bodyBottom;
    /**
     * Animated scroll offset that chases scrollTarget; contentH is measured at the end of
     * drawPanel, so the scroll clamp uses the height from the previous draw.
     */
    private final Anim scrollAnim = new Anim(16f, 0f);
    /**
     * scrollTarget is changed by the wheel in 28 px steps; contentH is the body's total height in
     * unscrolled coordinates.
     */
    private float scrollTarget, contentH;
    /**
     * Vertical band in which zones may be registered and hover tested; narrowed to the panel body
     * only while the body is drawn, infinite otherwise so the toolbar and footer are not clipped.
     */
    private float clipTop = Float.NEGATIVE_INFINITY, clipBottom = Float.POSITIVE_INFINITY;

    /**
     * Grips registered during the current draw; the drawing method swaps the map into lastGrips
     * before building a new one, so hover lookups early in a draw use complete data.
     */
    private Map<String, Grip> grips = new HashMap<>();
    /** Grips do quadro anterior (os do quadro atual ainda estão sendo montados). */
    private Map<String, Grip> lastGrips = new HashMap<>();
    /** Ação da rodinha por id de zona. */
    private final Map<String, DoubleConsumer> wheels = new HashMap<>();
    /** Direção de arraste na tela por grip (usada pelo autoteste). */
    private final Map<String, float[]> gripDirs = new HashMap<>();

    /**
     * Active panel drag, or null. Mouse release, the physical-button check in the update override,
     * stopGestures and autotest's soltar all clear it.
     */
    private @Nullable Drag drag;
    /**
     * Id of the zone under the cursor at the start of the draw, used by lit() to highlight the
     * hovered grip.
     */
    private @Nullable String hoverId;
    /**
     * Stepper action repeated by the update override once the left button has been held for 380
     * ms.
     */
    private @Nullable Runnable held;
    /**
     * When the stepper was pressed; the repeat delay is counted from here.
     */
    private long heldSince;
    /**
     * Gizmo part of the hovered panel grip, so the 3D scene highlights the same face while the
     * cursor is over its field or plan handle.
     */
    private ZoneGizmo.Part panelHot = ZoneGizmo.Part.NONE;

    // Projeções da planta e da elevação: congeladas enquanto se arrasta nelas.
    private @Nullable Plan plan;
    /**
     * Elevation counterpart of plan: frozen while an elevation drag runs, rebuilt otherwise.
     */
    private @Nullable Elev elev;
    /**
     * Animated plan scale and center, so the plan glides to a new framing when the zone changes
     * size or position instead of jumping.
     */
    private final Anim planScale = new Anim(10f), planCx = new Anim(10f), planCz = new Anim(10f);
    /**
     * Smoothed plan rotation toward planAngleGoal.
     */
    private final Anim planAngle = new Anim(12f);
    /**
     * Animated elevation scale and middle height, for the same gliding as the plan.
     */
    private final Anim elevScale = new Anim(10f), elevMid = new Anim(10f);
    /**
     * Goal angle of the plan, snapped to 90° steps of the camera yaw; grows by wrapped
     * differences, so it may leave the 0..360 range.
     */
    private float planAngleGoal;

    // Retângulos da barra de vistas e da escuta: os alvos do seletor os evitam.
    private float[] toolbarRect = new float[4];
    /**
     * {x, y, w, h} of the listen pill as last drawn; drawPicks avoids it.
     */
    private float[] listenRect = new float[4];
    /** Topo da legenda de teclas. */
    private float keysTop = Float.MAX_VALUE;

    /**
     * Controllers within PICK_RADIUS of the player, deduplicated and sorted nearest first; rebuilt
     * by scanNearby in each update.
     */
    private final List<ScreenBlockEntity> nearby = new ArrayList<>();
    /**
     * Whether the device dropdown is open; while true camera keys, gizmo hover and nudges are
     * suppressed, and a click outside it only closes it.
     */
    private boolean devicesOpen;
    /** Vista escolhida; {@code null} quando o jogador moveu a câmera por conta própria. */
    private @Nullable View view;
    /** Superfície do chão sob a zona, em cache. */
    private double groundY = Double.NaN;
    /**
     * Column position and time of the cached ground scan; target() nulls groundFor so the next
     * ground() call rescans for the new device.
     */
    private @Nullable Vec3 groundFor;
    /**
     * Time of the last scan, for the 500 ms expiry.
     */
    private long groundAt;
    /**
     * Starting value reads as silent and outside (state 2) until the first draw computes hear().
     */
    private Hear hearNow = new Hear(0f, 2, 0, 0, 2);

    /** Espectro do áudio e sua versão suavizada na tela. */
    private final float[] spectrum = new float[16];
    /**
     * Smoothed bands shown on screen: each draw moves 55% toward a higher target but only 12%
     * toward a lower one, so bars jump up and decay slowly.
     */
    private final float[] spectrumShown = new float[16];

    /** Confirmação que some sozinha: salvo, desfeito, refeito. */
    private @Nullable Component toast;
    /**
     * Picks the icon and color of the toast: confirmation or warning.
     */
    private boolean toastOk;
    /**
     * Start time of the current toast; drawToast hides it 2.5 s later.
     */
    private long toastAt;
    /** Cursor virtual do autoteste (ver {@link #autotest}). */
    private double forcedX = Double.NaN, forcedY;

    /**
     * The exit callback is optional; everything specific to the device goes through target(), the
     * same path that switchTo uses later.
     */
    public ZoneEditorScreen(ScreenBlockEntity device, ScreenSettings start,
                            boolean canEdit,
                            @Nullable BiConsumer<ScreenBlockEntity, ScreenSettings> onExit) {
        // Title component built from the zone title key.
        super(Component.m_237115_("braberix.zone.title"));
        this.onExit = onExit;
        // Binds the initial device; the camera itself is not taken until the first m_7856_ call.
        target(device, start, canEdit);
    }

    /** Aponta o editor ao controlador do aparelho e recomeça o histórico. */
    private void target(ScreenBlockEntity device, ScreenSettings value, boolean edit) {
        // Edits always go to the controller of a multi-block device, falling back to the device
        // itself when it has no controller.
        ScreenBlockEntity c = device.controller() != null ? device.controller() : device;
        // Detach the preview from the previous runtime so it stops reflecting the old device's
        // draft.
        if (rt != null) rt.preview = null;
        this.be = c;
        this.rt = MediaManager.runtime(c);
        this.canEdit = edit;
        // The given value is used only when the device is its own controller; otherwise the
        // controller's stored settings are the starting point.
        this.draft = (c == device ? value : c.settings()).copy();
        this.snapshot = draft.copy();
        // Stored by reference, not copied: the update override detects server updates by an
        // identity change of be.settings().
        this.lastSeen = c.settings();
        // From here on the runtime previews the draft rather than the stored settings.
        this.rt.preview = draft;
        // Pilha limpa: desfazer de um aparelho nunca age noutro.
        undoSteps.clear();
        redoSteps.clear();
        beforeGesture = null;
        stepId = "";
        saveAt = 0;
        groundFor = null; // chão em cache pertence ao aparelho anterior
        // Accent is a shared static in UiTheme, chosen by the device line; every accent-colored
        // element below reads it.
        UiTheme.accent = c.type().line == ScreenType.Line.RETRO ? UiTheme.ACCENT_RETRO : UiTheme.ACCENT_MODERN;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // Sem fundo: a cena 3D fica visível atrás do editor.
    @Override
    public void m_280273_(GuiGraphics g) {
    }

    // ---- Posição do aparelho ---------------------------------------------

    private static String tr(String key, Object... args) {
        // Resolves a translation key with arguments into a plain string, for measuring widths and
        // drawing with the small text helper.
        return Component.m_237110_(key, args).getString();
    }

    private Vec3 base() {
        // Center of the device block; the zone's cx, cy and cz are offsets from this point, so y =
        // 0 in the plan and elevation is the block's middle.
        return Vec3.m_82512_(be.m_58899_());
    }

    private Vec3 zoneCenter() {
        // World center of the drawn zone: device center plus the zone offset.
        SoundZone z = draft.zone;
        return base().m_82520_(z.cx, z.cy, z.cz);
    }

    /** Foco da câmera: o centro da zona desenhada, ou o aparelho no modo alcance. */
    private Vec3 focusCenter() {
        // Custom zones frame their own center, range mode frames the device.
        return draft.zone.custom ? zoneCenter() : base();
    }

    /**
     * Custom zone: reach minus 70% of the feather, at least 1 block. Range mode: the audio range
     * capped at 10 blocks, so a large range does not push the framed camera far away.
     */
    private double focusRadius() {
        SoundZone z = draft.zone;
        return z.custom
            ? Math.max(1, z.reach() - z.featherBlocks() * 0.7)
            : Math.min(draft.audioRange, 10);
    }

    private static double maxRange() {
        // Configured maximum audio range with 96 as fallback; it also bounds zone sizes (twice
        // this value), center offsets and range drags.
        return CBConfig.safe(CBConfig.MAX_AUDIO_RANGE, 96);
    }

    /** O alcance como zona: esfera dura de diâmetro {@code 2 × range}. */
    private static SoundZone rangeSphere(int range) {
        SoundZone z = new SoundZone();
        z.custom = true;
        z.shape = SoundZone.Shape.ESFERA;
        // Diameter is twice the range, so range 16 is drawn as a 32-block sphere.
        z.sz = z.sy = z.sx = range * 2f;
        // Hardness 1 means zero feather under the (1 - hardness) formula in hardnessText, so the
        // sphere shows a hard edge.
        z.hardness = 1f;
        return z;
    }

    private float guiW() {
        // Falls back to the window's value while the screen's own field is still zero, so framing
        // maths work even before the screen has its size.
        return f_96543_ > 0 ? f_96543_ : Minecraft.m_91087_().m_91268_().m_85445_();
    }

    private float guiH() {
        // Same fallback as guiW, for the height.
        return f_96544_ > 0 ? f_96544_ : Minecraft.m_91087_().m_91268_().m_85446_();
    }

    private float panelWidth() {
        // 25% of the GUI width clamped to 172..232, then shrunk so at least 200 px of scene plus
        // 24 px of margin remain, but never below 150. E.g. width 400: 172 fits (204 left); width
        // 380: 184 left is too little, so 380 - 224 = 156.
        float w = Mth.m_14036_(guiW() * 0.25f, 172, 232);
        if (guiW() - w - 24 < 200) w = Math.max(150, guiW() - 200 - 24);
        return w;
    }

    /** Retângulo livre da cena {x0, y0, x1, y1}, à esquerda do painel. */
    private float[] viewport() {
        // {x0, y0, x1, y1}: a 34 px strip is kept at the top and 26 px at the bottom, and the
        // right edge stops 16 px before the panel.
        return new float[]{0, 34, guiW() - panelWidth() - 16, guiH() - 26};
    }

    private static double fov() {
        // Player FOV option clamped to 30..110 degrees and returned in radians; the framing code
        // treats it as the vertical FOV and derives the horizontal one from the aspect ratio.
        return Math.toRadians(Mth.m_14045_((int) Minecraft.m_91087_().f_91066_.m_231837_().m_231551_(), 30, 110));
    }

    /** Yaw/pitch que põem {@code target} no centro da área livre, não no centro da tela. */
    private float[] frame(Vec3 eye, Vec3 target) {
        // lookAt aims the target at the middle of the window. oxv and oyv are the free area's
        // center offset as a fraction of half the window; atan(offset × tan(half FOV)) is the
        // angle by which the aim must turn so the target lands in the free area instead.
        float[] r = ZoneCamera.lookAt(eye, target);
        float[] vp = viewport();
        float gw = guiW();
        float gh = guiH();
        double tv = Math.tan(fov() / 2);
        double th = tv * gw / gh;
        double oxv = ((vp[0] + vp[2]) / 2 - gw / 2f) / (gw / 2f);
        double oyv = ((vp[1] + vp[3]) / 2 - gh / 2f) / (gh / 2f);
        float yaw = r[0] + (float) Math.toDegrees(Math.atan(-oxv * th));
        float pitch = r[1] + (float) Math.toDegrees(Math.atan(-oyv * tv));
        // Pitch is clamped to ±89 so the offset never turns the camera over the vertical.
        return new float[]{yaw, Mth.m_14036_(pitch, -89, 89)};
    }

    /** Distância que enquadra uma esfera de raio {@code r} na área livre. */
    private double fitDistance(double r) {
        // gvp and ghp are the tangents of the free area's vertical and horizontal half-angles. The
        // smaller one decides the fit, with a 0.05 floor on the tangent. At distance r / sin(half)
        // the sphere just touches that cone; 4% margin and one block are then added.
        float[] vp = viewport();
        double tv = Math.tan(fov() / 2);
        double th = tv * guiW() / guiH();
        double gvp = tv * (vp[3] - vp[1]) / guiH();
        double ghp = th * (vp[2] - vp[0]) / guiW();
        double half = Math.atan(Math.max(0.05, Math.min(gvp, ghp)));
        return r / Math.sin(half) * 1.04 + 1.0;
    }

    /** Posição aérea: mantém a direção horizontal de onde se olha e sobe até caber o raio. */
    private Vec3 aerial(Vec3 center, double radius, Vec3 eye) {
        // Horizontal direction from the center toward the current eye; when the eye is almost
        // straight above (squared length below 1e-4) it falls back to +Z so normalizing never
        // divides by zero.
        Vec3 dir = new Vec3(eye.f_82479_ - center.f_82479_, 0, eye.f_82481_ - center.f_82481_);
        dir = dir.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
        double d = fitDistance(radius);
        // Places the eye 0.74·d out and 0.67·d + 1 up: 0.74² + 0.67² ≈ 1, so it sits about d away
        // at roughly 42° elevation, plus one block of height.
        return center.m_82549_(dir.m_82490_(d * 0.74)).m_82520_(0, d * 0.67 + 1, 0);
    }

    private static Vec3 look() {
        // Unit view vector from ZoneCamera's current pitch and yaw, passed to gizmo.layout.
        return Vec3.m_82498_(ZoneCamera.pitch(), ZoneCamera.yaw());
    }

    private static float snap90(float yaw) {
        // Rounds to the nearest multiple of 90: 130 gives 90, 136 gives 180.
        return Math.round(yaw / 90f) * 90f;
    }

    // ---- Ciclo de vida -------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The preview is re-pointed on every call; the camera takeover below runs only once,
        // guarded by started, so later calls do not reset the camera or the view.
        rt.preview = draft;
        if (started) return;
        started = true;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 c = focusCenter(), eye;
        // Starting from the player's eye keeps the horizontal direction from which the player was
        // looking at the zone.
        eye = mc.f_91074_ != null ? mc.f_91074_.m_146892_() : c;
        eye = aerial(c, focusRadius(), eye);
        float[] r = frame(eye, c);
        // Takes over the camera at the aerial framing; view is set to match so the toolbar shows
        // it selected.
        ZoneCamera.start(eye, r[0], r[1]);
        this.view = View.AEREA;
    }

    private void focus() {
        // Refocusing always means the aerial preset.
        goView(View.AEREA);
    }

    /** Leva a câmera até uma das vistas fixas. */
    private void goView(View v) {
        // Ignored once closing, so a preset flight cannot be started after finish() has begun the
        // return flight.
        if (closing) return;
        view = v;
        SoundZone z = draft.zone;
        Vec3 c = focusCenter();
        switch (v) {
            case AEREA -> {
                Vec3 e = aerial(c, focusRadius(), ZoneCamera.eye());
                float[] r = frame(e, c);
                ZoneCamera.flyTo(e, r[0], r[1], 600, null);
            }
            case CIMA -> {
                // Radius for the top view: half the larger horizontal size plus half the feather
                // plus one block, or the range capped at 16 in range mode.
                double rad = z.custom
                    ? Math.max(z.sx, z.sz) / 2 + z.featherBlocks() * 0.5 + 1
                    : Math.min(draft.audioRange, 16) + 1;
                double top = z.custom ? z.sy / 2 : 0;
                // Adding half the height keeps the camera above the zone's top face.
                double d = fitDistance(rad) * 0.9 + top;
                // Yaw snapped to 90° so the plan and the top view line up with world axes.
                float yaw = snap90(ZoneCamera.yaw());
                double yr = Math.toRadians(yaw);
                float[] vp = viewport();
                float gw = guiW(), gh = guiH();
                double tv = Math.tan(fov() / 2), th = tv * gw / gh;
                double ox = ((vp[0] + vp[2]) / 2 - gw / 2f) / (gw / 2f);
                double oy = ((vp[1] + vp[3]) / 2 - gh / 2f) / (gh / 2f);
                // Desloca a câmera para o centro da área livre ficar sobre o foco.
                double a = -ox * d * th, b = oy * d * tv;
                // a and b are the screen offsets of the free area's center, in blocks at height d;
                // rotated by the snapped yaw into world XZ they shift the eye so the focus appears
                // centered in the free area while looking straight down.
                Vec3 e = c.m_82520_(0, d, 0)
                    .m_82520_(-Math.cos(yr) * a - Math.sin(yr) * b, 0,
                        -Math.sin(yr) * a + Math.cos(yr) * b);
                ZoneCamera.flyTo(e, yaw, 89.9f, 650, null);
            }
            case LADO -> {
                float yaw = snap90(ZoneCamera.yaw());
                double yr = Math.toRadians(yaw);
                // Forward vector for the snapped yaw; alongX tells which world axis the camera
                // looks along, which decides whether sx or sz is the visible width and which one
                // is the depth.
                Vec3 f = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
                boolean alongX = Math.abs(f.f_82479_) > 0.5;
                double w = z.custom ? (alongX ? z.sz : z.sx) / 2 : Math.min(draft.audioRange, 12);
                double h = z.custom ? z.sy / 2 : Math.min(draft.audioRange, 12);
                double ext = Math.max(w, h) + (z.custom ? z.featherBlocks() * 0.3 : 0);
                // Adding half the depth keeps the camera outside the near face instead of inside
                // the zone.
                double near = z.custom ? (alongX ? z.sx : z.sz) / 2 : 0;
                double d = fitDistance(ext) * 0.85 + near;
                Vec3 e = c.m_82546_(f.m_82490_(d));
                float[] r = frame(e, c);
                ZoneCamera.flyTo(e, r[0], r[1], 650, null);
            }
            case DENTRO -> {
                Vec3 dev = base(), e;
                // Custom zone: sit at its center. Range mode: step out from the device toward the
                // current eye by 40% of the range, at most 3 blocks, half a block up.
                if (z.custom) {
                    e = zoneCenter();
                } else {
                    Vec3 away = new Vec3(ZoneCamera.eye().f_82479_ - dev.f_82479_, 0,
                            ZoneCamera.eye().f_82481_ - dev.f_82481_);
                    away = away.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : away.m_82541_();
                    e = dev.m_82549_(away.m_82490_(Math.min(3, draft.audioRange * 0.4))).m_82520_(0, 0.5, 0);
                }
                // Look at the device unless the eye is within 1.5 blocks of it; then keep the
                // current yaw with a 12° pitch.
                float[] r = e.m_82554_(dev) > 1.5
                    ? ZoneCamera.lookAt(e, dev) : new float[]{ZoneCamera.yaw(), 12f};
                ZoneCamera.flyTo(e, r[0], r[1], 700, null);
            }
        }
    }

    /**
     * Idempotent through closing. Mouse-look and gestures end first so no capture or drag outlives
     * the editor; pending edits are flushed; the exit step runs in the callback given to
     * ZoneCamera.stop, and only if Minecraft's f_91080_ still refers to this editor, so a screen
     * opened meanwhile is left alone.
     */
    private void finish() {
        if (closing) return;
        closing = true;
        stopLook();
        stopGestures();
        devicesOpen = false;

        // A pending deadline or any unsent difference is flushed now; save() still refuses when
        // canEdit is false.
        if (saveAt != 0 || differs()) save();

        // A câmera volta ao jogador antes de a tela fechar.
        ScreenBlockEntity last = be;
        // Copies are taken now, so the callback receives the state at the moment of closing.
        ScreenSettings latest = draft.copy();
        ZoneCamera.stop(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ != this) return;
            if (onExit != null) onExit.accept(last, latest);
            else mc.m_91152_(null);
        });
    }

    @Override
    public void m_7379_() {
        // This override goes through finish(), so leaving also saves and returns the camera.
        finish();
    }

    @Override
    public void m_7861_() {
        // Final teardown: flushes edits, detaches the preview, clears zone drawing and mouse-look,
        // releases the camera if still active and restores the cursor, all before the superclass
        // teardown.
        if (saveAt != 0 || differs()) save();
        rt.preview = null;
        ZoneRenderer.clear();
        stopLook();
        if (ZoneCamera.active()) ZoneCamera.release();
        Cursors.reset();
        super.m_7861_();
    }

    /** Chamado a cada quadro de render: move a câmera enquanto o editor está aberto. */
    public static void renderTick() {
        // When the camera is active but the editor is no longer the open screen, the camera is
        // released and the zone drawing cleared, so neither lingers after the editor is gone.
        if (!ZoneCamera.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ZoneEditorScreen ed) {
            // Movement keys are sampled before ZoneCamera.frame() so the camera moves with this
            // frame's input.
            ed.pollKeys();
            ZoneCamera.frame();
            return;
        }
        ZoneCamera.release();
        ZoneRenderer.clear();
    }

    public static void forceRelease() {
        // Same release as renderTick's fallback, callable from outside whenever the editor must
        // let go of the camera immediately.
        ZoneCamera.release();
        ZoneRenderer.clear();
    }

    private void pollKeys() {
        Minecraft mc = Minecraft.m_91087_();
        // Flying is allowed only while not closing, not dragging, with the device list closed and
        // when mc.m_91302_() holds; otherwise every flag is cleared so held keys stop the camera.
        boolean free = !closing && !gizmoDrag && drag == null
            && !devicesOpen && mc.m_91302_();
        Options o = mc.f_91066_;
        // The player's own key bindings drive the camera, so rebinding movement keys also rebinds
        // flying.
        ZoneCamera.fwd = free && down(o.f_92085_);
        ZoneCamera.back = free && down(o.f_92087_);
        ZoneCamera.left = free && down(o.f_92086_);
        ZoneCamera.right = free && down(o.f_92088_);
        ZoneCamera.up = free && down(o.f_92089_);
        ZoneCamera.down = free && down(o.f_92090_);
        ZoneCamera.fast = free && down(o.f_92091_);
    }

    private static boolean down(KeyMapping k) {
        InputConstants.Key key = k.getKey();
        // Reads the physical key state through GLFW rather than the binding's own state; bindings
        // that are not keyboard keys or have a negative code count as released.
        if (key.m_84868_() != InputConstants.Type.KEYSYM || key.m_84873_() < 0) return false;
        return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), key.m_84873_());
    }

    /** Previsão local da permissão de edição (o servidor valida de novo). */
    private static boolean clientCanEdit(ScreenBlockEntity s) {
        // A missing player, or one for whom m_5833_() is true, cannot edit.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_()) return false;
        // Players at the configured permission level (2 by default) may edit any device.
        if (mc.f_91074_.m_20310_(CBConfig.safe(CBConfig.OP_LEVEL, 2))) return true;
        UUID me = mc.f_91074_.m_20148_();
        ScreenAccess a = s.access();
        // Owners and trusted players may edit regardless of the access mode.
        if (a.isOwner(me) || a.isTrusted(me)) return true;
        // Modo aventura não edita aparelho público.
        boolean adventure = mc.f_91072_ != null
            && mc.f_91072_.m_105295_() == GameType.ADVENTURE;
        // Otherwise only public devices are editable, and not in adventure mode.
        return a.mode == AccessMode.PUBLICO && !adventure;
    }

    private static boolean inReach(ScreenBlockEntity s) {
        // True when the player's eye is within the configured interaction distance (12 by default)
        // plus 1.5 blocks of the device center; switchTo combines this with clientCanEdit.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        // Distance to the block center, not to the nearest face.
        return Vec3.m_82512_(s.m_58899_()).m_82554_(mc.f_91074_.m_146892_())
            <= CBConfig.safe(CBConfig.INTERACT_DISTANCE, 12) + 1.5;
    }

    private void switchTo(ScreenBlockEntity s) {
        // Closes the list even when the current device or nothing is chosen.
        devicesOpen = false;
        if (s == be || closing) return;
        // Flushes the current device's edits first, so nothing pending is lost or sent to the new
        // device.
        if (saveAt != 0 || differs()) save();
        stopGestures();
        // The new device's stored settings become the draft; permission is re-predicted for it.
        target(s, s.settings(), clientCanEdit(s) && inReach(s));
        focus();
        // Toast tells whether the new device opened for editing or read-only.
        showFeedback(canEdit, Component.m_237110_(
            canEdit ? "braberix.zone.editing" : "braberix.zone.viewing",
            s.displayName().getString()));
    }

    private void startLook() {
        // Disables the OS cursor through GLFW for mouse-look; looking keeps repeated presses from
        // switching it twice.
        if (looking) return;
        looking = true;
        GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
            GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
    }

    private void stopLook() {
        // Restores the normal cursor; no-op when not looking.
        if (!looking) return;
        looking = false;
        GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
            GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    /** Marca o rascunho como alterado: salva em breve e fecha o passo de histórico. */
    private void changed() {
        // Each change pushes the deadline 450 ms out, so a continuous drag saves only after a
        // pause, and the update override also waits until no gesture is in progress.
        saveAt = System.currentTimeMillis() + 450;
        // Closes the history step opened by gesture(), if this change actually altered the draft.
        recordStep();
    }

    private boolean differs() {
        // Compares serialized NBT, so settings are equal by content, not identity.
        return !draft.save(new CompoundTag()).equals(be.settings().save(new CompoundTag()));
    }

    private void save() {
        // The deadline is cleared even when nothing is sent (read-only or no difference), so the
        // header stops showing the saving label.
        saveAt = 0;
        if (canEdit && differs()) {
            // A copy is sent, so later edits to the draft do not share the object handed to the
            // packet.
            CBNetwork.sendToServer(new C2SEditScreen(be.m_58899_(), draft.copy()));
            savedAt = System.currentTimeMillis();
        }
    }

    // ---- Histórico (desfazer/refazer) ----------------------------------------

    private void gesture(String id, boolean force) {
        // Snapshots the draft before an edit. A non-forced gesture on the same id within MERGE_MS
        // of the last step returns early and keeps the earlier snapshot or none, so rapid repeats
        // form one undo step; force always opens a new step.
        long now = System.currentTimeMillis();
        // Toques repetidos no mesmo controle, em sequência rápida, viram um só passo.
        if (!force && id.equals(stepId) && now - stepAt < MERGE_MS) return;
        beforeGesture = draft.copy();
        stepId = id;
        stepAt = now;
    }

    private void recordStep() {
        // Updating stepAt here makes the merge window slide from the most recent change.
        stepAt = System.currentTimeMillis();
        // Only a real difference becomes a step; a gesture that changed nothing leaves the history
        // untouched.
        if (beforeGesture == null || same(beforeGesture, draft)) return;
        // Pushes and consumes the snapshot; later changes in a merged gesture find beforeGesture
        // null and add nothing, so one undo reverts all of them at once.
        undoSteps.push(beforeGesture);
        while (undoSteps.size() > HISTORY_MAX) undoSteps.removeLast();
        // Any new step invalidates redo.
        redoSteps.clear();
        beforeGesture = null;
    }

    private static boolean same(ScreenSettings a, ScreenSettings b) {
        // Content equality through serialized NBT, as in differs().
        return a.save(new CompoundTag()).equals(b.save(new CompoundTag()));
    }

    private void undoStep() {
        // Ends drags first so an active drag does not write over the restored state.
        stopGestures();
        // Passos iguais ao estado atual não desfazem nada: descarta.
        while (!undoSteps.isEmpty() && same(undoSteps.peek(), draft)) undoSteps.pop();
        // After discarding no-op entries, an empty stack only shows a warning toast.
        if (undoSteps.isEmpty()) {
            showFeedback(false, Component.m_237115_("braberix.settings.nothing_to_undo"));
            return;
        }
        // The current state goes to redo before the popped entry is adopted; adopt() schedules the
        // save but records no step, since it clears beforeGesture before calling changed().
        redoSteps.push(draft.copy());
        adopt(undoSteps.pop());
        showFeedback(true, Component.m_237115_("braberix.settings.undone"));
    }

    private void redoStep() {
        stopGestures();
        while (!redoSteps.isEmpty() && same(redoSteps.peek(), draft)) redoSteps.pop();
        if (redoSteps.isEmpty()) {
            showFeedback(false, Component.m_237115_("braberix.settings.nothing_to_redo"));
            return;
        }
        // Pushed directly, so redo does not clear the remaining redo entries the way recordStep
        // would.
        undoSteps.push(draft.copy());
        adopt(redoSteps.pop());
        showFeedback(true, Component.m_237115_("braberix.settings.redone"));
    }

    private void undoAll() {
        // Ends drags so the restored snapshot is not overwritten.
        stopGestures();
        // When the draft already equals the snapshot nothing is pushed, and redo stays intact.
        if (!same(draft, snapshot)) {
            // Reversível: o estado substituído entra na pilha.
            undoSteps.push(draft.copy());
            redoSteps.clear();
        }
        // The snapshot itself is not handed out: adopt() copies it, so it can be restored again
        // later.
        adopt(snapshot);
    }

    private void adopt(ScreenSettings value) {
        // Copying keeps the history entry unchanged by later edits to the draft.
        draft = value.copy();
        rt.preview = draft;
        // Clearing the pending snapshot and stepId means the next edit starts a fresh gesture, and
        // changed() records nothing for the adoption itself.
        beforeGesture = null;
        stepId = "";
        changed();
    }

    private void stopGestures() {
        // Ends gizmo, panel drag and held repeat together; undo, redo and switching devices call
        // it first.
        endGizmoDrag();
        drag = null;
        held = null;
    }

    private void endGizmoDrag() {
        // gizmo.end() runs only for an active drag, so repeated calls are harmless.
        if (!gizmoDrag) return;
        gizmo.end();
        gizmoDrag = false;
    }

    /** Pisca uma confirmação que some sozinha (salvo, desfeito…). */
    public void showFeedback(boolean ok, Component text) {
        // Replaces any visible toast and restarts the 2.5 s timer.
        toast = text;
        toastOk = ok;
        toastAt = System.currentTimeMillis();
    }

    // ---- Edição ----------------------------------------------------------------

    private void setArea(boolean on) {
        // Same mode: no gesture, no change and no refocus.
        if (on == draft.zone.custom) return;
        gesture("modo", true);
        // Only an untouched zone (equal to a default apart from the mode flag) gets the starting
        // 12×6×12 box raised 2.5 blocks with hardness 0.75; a zone edited before keeps its values.
        if (on && pristine(draft.zone)) {
            draft.zone.shape = SoundZone.Shape.CAIXA;
            draft.zone.sx = 12;
            draft.zone.sy = 6;
            draft.zone.sz = 12;
            draft.zone.cx = 0;
            draft.zone.cy = 2.5f;
            draft.zone.cz = 0;
            draft.zone.hardness = 0.75f;
        }
        draft.zone.custom = on;
        changed();
        // Refocus because the camera focus depends on the mode: zone center in area mode, device
        // in range mode.
        focus();
    }

    private static boolean pristine(SoundZone z) {
        // A fresh zone with the same custom flag, so only the mode flag is allowed to differ from
        // the defaults.
        SoundZone d = new SoundZone();
        d.custom = z.custom;
        return d.sameAs(z);
    }

    private void setShape(SoundZone.Shape to) {
        // Same shape: returns before opening a gesture, so no empty step is created.
        SoundZone z = draft.zone;
        if (z.shape == to) return;
        gesture("forma", true);
        z.shape = to;
        // Formas redondas herdam a maior medida horizontal.
        float flat = Math.max(z.sx, z.sz);
        if (to == SoundZone.Shape.ESFERA) {
            z.sx = z.sy = z.sz = flat;
        } else if (to == SoundZone.Shape.CILINDRO) {
            z.sx = z.sz = flat;
        }
        changed();
    }

    private void setSize(int axis, float value) {
        // Clamped to 1..2·maxRange; with the default 96 that is 1..192 blocks.
        SoundZone z = draft.zone;
        value = Mth.m_14036_(value, 1f, (float) maxRange() * 2);
        // Spheres set all axes; cylinders treat axis 1 as height and the others as diameter; boxes
        // delegate to ZoneGizmo.setSize. No gesture or changed() here: the field's mouse, arrow
        // and wheel paths provide them.
        switch (z.shape) {
            case ESFERA -> z.sx = z.sy = z.sz = value;
            case CILINDRO -> {
                if (axis == 1) z.sy = value;
                else z.sx = z.sz = value;
            }
            case CAIXA -> ZoneGizmo.setSize(z, axis, value);
        }
    }

    /** Medida exibida do eixo conforme a forma. */
    private float shownSize(int axis) {
        // Sphere shows its largest size; cylinder the height on axis 1 and the larger horizontal
        // size otherwise; box the plain axis size.
        SoundZone z = draft.zone;
        return switch (z.shape) {
            case ESFERA -> Math.max(Math.max(z.sx, z.sy), z.sz);
            case CILINDRO -> axis == 1 ? z.sy : Math.max(z.sx, z.sz);
            case CAIXA -> axis == 0 ? z.sx : axis == 1 ? z.sy : z.sz;
        };
    }

    private void recenter() {
        // Forced gesture, so each recenter is its own undo step.
        gesture("centro", true);
        SoundZone z = draft.zone;
        z.cx = 0;
        z.cz = 0;
        // Spheres are centered on the device; other shapes are raised so their bottom sits half a
        // block below the device center, which is the floor of the device block.
        z.cy = z.shape == SoundZone.Shape.ESFERA ? 0 : (float) (z.halfHeight() - 0.5);
        changed();
        // Reframes the camera on the new center.
        focus();
    }

    /** Assenta a base da zona na superfície do chão (só Y). */
    private void toGround() {
        // NaN means no floor was found near the column; nothing changes and no gesture opens.
        double gr = groundRel();
        if (Double.isNaN(gr)) return;
        gesture("chao", true);
        SoundZone z = draft.zone;
        // Bottom on the floor means center = floor + half height, clamped to ±maxRange. E.g. floor
        // 3 blocks below the device center (gr = -3) and height 6: cy = 0.
        z.cy = (float) Mth.m_14008_(gr + z.halfHeight(), -maxRange(), maxRange());
        changed();
    }

    /** Move a zona pelo teclado no referencial do olhar (setas no eixo mais alinhado, PgUp/PgDn em Y). */
    private void nudge(int key) {
        SoundZone z = draft.zone;
        // Same yaw basis as the plan: forward (-sin, cos) and right (-cos, -sin).
        double yr = Math.toRadians(ZoneCamera.yaw());
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double rx = -Math.cos(yr), rz = -Math.sin(yr);
        double dx = 0, dy = 0, dz = 0;
        switch (key) {
            case GLFW.GLFW_KEY_UP -> { dx = fx; dz = fz; }
            case GLFW.GLFW_KEY_DOWN -> { dx = -fx; dz = -fz; }
            case GLFW.GLFW_KEY_LEFT -> { dx = -rx; dz = -rz; }
            case GLFW.GLFW_KEY_RIGHT -> { dx = rx; dz = rz; }
            case GLFW.GLFW_KEY_PAGE_UP -> dy = 1;
            default -> dy = -1;
        }
        // Horizontal arrows snap to the world axis nearest the view. E.g. yaw 30°: forward ≈
        // (-0.5, 0.87), so Up moves exactly +Z by one step.
        if (dy == 0) {
            if (Math.abs(dx) >= Math.abs(dz)) {
                dx = Math.signum(dx);
                dz = 0;
            } else {
                dz = Math.signum(dz);
                dx = 0;
            }
        }
        // 2 blocks per press while m_96637_() is true, otherwise half a block.
        float step = m_96637_() ? 2 : 0.5f;
        // Non-forced, so a burst of arrow presses within MERGE_MS is one undo step.
        gesture("tecla:mover", false);
        // Moves from a copy of the zone into z, passing maxRange as the limit for ZoneGizmo.move.
        ZoneGizmo.move(z.copy(), dx * step, dy * step, dz * step, maxRange(), z);
        changed();
        // The toast doubles as a readout of the new center.
        showFeedback(true, Component.m_237110_("braberix.zone.r_move",
            num(z.cx), num(z.cy), num(z.cz)));
    }

    /** Y da superfície sob a zona (ou sob o aparelho), em cache por meio segundo. */
    private double ground() {
        // Same column logic as focusCenter: zone center in area mode, device otherwise.
        Vec3 c = draft.zone.custom ? zoneCenter() : base();
        long now = System.currentTimeMillis();
        // Rescans when the column moved more than 0.1 block (squared distance 0.01) or 500 ms
        // passed, so blocks placed or removed meanwhile are picked up.
        if (groundFor == null || groundFor.m_82557_(c) > 0.01 || now - groundAt > 500) {
            groundY = scanGround(c);
            groundFor = c;
            groundAt = now;
        }
        return groundY;
    }

    /** Chão relativo à base do aparelho. */
    private double groundRel() {
        double gy = ground();
        // Ground relative to the device center; NaN is passed through unchanged.
        return Double.isNaN(gy) ? Double.NaN : gy - base().f_82480_;
    }

    /** Procura o chão na coluna: sobe se começa dentro de bloco sólido, senão desce até 64 blocos. */
    private static double scanGround(Vec3 from) {
        // Without a level there is no ground; NaN.
        Level world = Minecraft.m_91087_().f_91073_;
        if (world == null) return Double.NaN;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
            Mth.m_14107_(from.f_82479_), Mth.m_14107_(from.f_82480_), Mth.m_14107_(from.f_82481_));
        // Starting inside a solid block: climb up to 24 blocks and return the Y of the first free
        // block, the top of the solid below it, or NaN if still buried.
        if (solid(world, p)) {
            for (int i = 0; i < 24 && solid(world, p); i++) p.m_122173_(Direction.UP);
            return solid(world, p) ? Double.NaN : p.m_123342_();
        }
        // Otherwise step down from the block below the start, at most 64 blocks and not past the
        // level's m_141937_() value, returning the first non-empty collision shape's block Y plus
        // its extent on the Y axis.
        int min = world.m_141937_();
        for (int i = 0; i < 64 && p.m_123342_() > min; i++) {
            p.m_122173_(Direction.DOWN);
            // Aparelhos não contam como chão.
            if (world.m_7702_(p) instanceof ScreenBlockEntity) continue;
            VoxelShape s = world.m_8055_(p).m_60812_(world, p);
            if (!s.m_83281_()) return p.m_123342_() + s.m_83297_(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    private static boolean solid(Level world, BlockPos p) {
        // Devices are excluded here too, matching the downward scan that skips them.
        return !world.m_8055_(p).m_60812_(world, p).m_83281_()
            && !(world.m_7702_(p) instanceof ScreenBlockEntity);
    }

    /** Quanto do som chega à posição da câmera. */
    private Hear hear() {
        // dist is measured to the device in both modes; only the factor and state differ.
        Vec3 eye = ZoneCamera.eye();
        double dist = eye.m_82554_(base());
        if (draft.zone.custom) {
            SoundZone z = draft.zone;
            Vec3 c = zoneCenter();
            double dx = eye.f_82479_ - c.f_82479_;
            double dy = eye.f_82480_ - c.f_82480_;
            double dz = eye.f_82481_ - c.f_82481_;
            float factor = z.factor(dx, dy, dz);
            double t = z.normalized(dx, dy, dz);
            return new Hear(factor, t, z.distanceOutside(dx, dy, dz), dist,
                t <= 1 ? 0 : factor > 0 ? 1 : 2);
        }
        // Range mode: linear falloff to zero at the range, e.g. range 20 at 5 blocks gives 0.75; a
        // range below 1 is treated as 1 to avoid dividing by zero.
        float factor = (float) Math.max(0, 1 - dist / Math.max(1, draft.audioRange));
        return new Hear(factor, dist / Math.max(1, draft.audioRange), 0, dist,
            factor > 0 ? 0 : 2);
    }

    private static int hearColor(Hear h) {
        // One color per hearing state, shared by the listen pill, the plan arrow, the elevation
        // marker and the curve marker.
        return h.state() == 0 ? 0xFF3DDC84 : h.state() == 1 ? 0xFFFFB547 : 0xFFA3A9B2;
    }

    private String hearText(Hear h) {
        // Range mode has only inside and outside texts; state 1 cannot occur there.
        if (!draft.zone.custom) return tr(h.state() == 0
            ? "braberix.zone.hear_range_in" : "braberix.zone.hear_range_out");
        return tr(h.state() == 0 ? "braberix.zone.hear_in"
            : h.state() == 1 ? "braberix.zone.hear_edge" : "braberix.zone.hear_out");
    }

    // ---- Loop ------------------------------------------------------------------

    @Override
    public void m_86600_() {
        // A flagged block entity (m_58901_) ends the editor through the normal finish path.
        if (be.m_58901_() && !closing) {
            finish();
            return;
        }
        rt.focus();
        // Restores the preview link if something else replaced it.
        if (rt.preview != draft) rt.preview = draft;
        // Any manual camera move deselects the preset view in the toolbar.
        if (ZoneCamera.consumeUserMoved()) view = null;
        long now = System.currentTimeMillis();
        boolean leftDown = GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(),
            GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        // Botão segurado numa setinha: repete a ação.
        if (held != null) {
            // Repeat starts after 380 ms and then fires on every update while the button stays
            // down.
            if (!leftDown) held = null;
            else if (now - heldSince > 380) held.run();
        }
        // Botão solto em qualquer lugar (até fora da janela) encerra o arraste.
        if (!leftDown && Double.isNaN(forcedX)) {
            // While autotest's virtual cursor is active the physical button is ignored, so a
            // scripted drag survives until soltar.
            endGizmoDrag();
            drag = null;
        }

        // Saving and server adoption both wait for drags and held steppers to finish, so values in
        // the middle of a gesture are neither sent nor overwritten.
        boolean busy = drag != null || gizmoDrag || held != null;
        if (saveAt != 0 && now >= saveAt && !busy) save();

        // Outra mudança chegou do servidor: adota quando não há edição pendente.
        if (be.settings() != lastSeen) {
            // lastSeen is updated even when adoption is skipped, so a skipped update is not
            // applied later; the pending local edit is saved over it instead.
            lastSeen = be.settings();
            if (saveAt == 0 && !busy) {
                draft = be.settings().copy();
                rt.preview = draft;
            }
        }

        // Refreshes the device list before spawning notes.
        scanNearby();
        spawnNotes();
    }

    /** Notas musicais na zona, mais densas onde o som é mais forte e quando o áudio está alto. */
    private void spawnNotes() {
        // No level, or closing: no notes.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || closing) return;
        boolean custom = draft.zone.custom;
        // Range mode uses the equivalent hard sphere so particles fill the audible radius.
        SoundZone z = custom ? draft.zone : rangeSphere(draft.audioRange);
        // Credit grows by 0.22 plus 2.2·level per update, capped at 6; each whole unit spawns at
        // most one note. E.g. level 0.5 adds 1.32, close to four notes every three updates.
        notes = Math.min(6f, notes + 0.22f + level * 2.2f);
        double f = custom ? z.featherBlocks() : 0;
        double ex = z.sx / 2 + f, ey = z.sy / 2 + f, ez = z.sz / 2 + f;
        Vec3 c = focusCenter();
        RandomSource r = mc.f_91073_.f_46441_;
        while (notes >= 1) {
            notes -= 1;
            // Rejection sampling: up to 8 random points in the bounding box including the feather,
            // accepted with probability equal to the local strength; strength at or below 0.02 is
            // rejected outright, so a note may be skipped.
            for (int tries = 0; tries < 8; tries++) {
                double lx = (r.m_188500_() * 2 - 1) * ex;
                double ly = (r.m_188500_() * 2 - 1) * ey;
                double lz = (r.m_188500_() * 2 - 1) * ez;
                float s = custom
                    ? z.factorLocal(lx, ly, lz)
                    : (float) Math.max(0, 1 - z.normalizedLocal(lx, ly, lz));
                if (s <= 0.02f || r.m_188501_() > s) continue;
                // Local sample to world through the zone rotation, then offset from the focus
                // center.
                double[] w = z.toWorld(lx, ly, lz);
                double px = c.f_82479_ + w[0], py = c.f_82480_ + w[1], pz = c.f_82481_ + w[2];
                BlockPos bp = BlockPos.m_274561_(px, py, pz);
                // Só em espaço livre.
                if (mc.f_91073_.m_8055_(bp).m_60812_(mc.f_91073_, bp).m_83281_()) {
                    // The spawned particle's first motion argument is a random value from
                    // m_188503_(25) divided by 24, so it lies in 0..1 in steps of 1/24.
                    mc.f_91073_.m_7106_(ParticleTypes.f_123758_, px, py, pz,
                        r.m_188503_(25) / 24d, 0, 0);
                    break;
                }
            }
        }
    }

    private void scanNearby() {
        // Rebuilt from scratch each time; empty when there is no player.
        nearby.clear();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Vec3 p = mc.f_91074_.m_146892_();
        Set<ScreenBlockEntity> seen = new LinkedHashSet<>();
        // Parts are mapped to their controller, flagged or missing controllers dropped, duplicates
        // removed by the LinkedHashSet, and only those within PICK_RADIUS of the player's eye
        // kept.
        for (ScreenBlockEntity s : MediaManager.loaded()) {
            ScreenBlockEntity c = s.controller();
            if (c != null && !c.m_58901_() && seen.add(c)
                    && Vec3.m_82512_(c.m_58899_()).m_82554_(p) <= PICK_RADIUS) {
                nearby.add(c);
            }
        }
        // Nearest to the player first; the dropdown shows the first eight in this order.
        nearby.sort(Comparator.comparingDouble(
            s -> Vec3.m_82512_(s.m_58899_()).m_82557_(p)));
    }

    /** Zonas na cena: as desenhadas dos aparelhos próximos e a do aparelho editado, com guias. */
    private void showZones() {
        List<ZoneRenderer.Item> items = new ArrayList<>();
        // Other devices appear only with a custom zone; be is skipped because it is added below
        // with the draft.
        for (ScreenBlockEntity s : nearby) {
            if (s == be) continue;
            ScreenSettings st = s.settings();
            Vec3 b = Vec3.m_82512_(s.m_58899_());
            if (st.zone.custom) items.add(new ZoneRenderer.Item(
                b.m_82520_(st.zone.cx, st.zone.cy, st.zone.cz), st.zone, OTHER, false));
        }
        boolean custom = draft.zone.custom;
        // The edited zone comes last, in the accent color; range mode shows its equivalent sphere.
        if (custom) items.add(new ZoneRenderer.Item(zoneCenter(), draft.zone, UiTheme.accent, true));
        else items.add(new ZoneRenderer.Item(base(), rangeSphere(draft.audioRange), UiTheme.accent, true));
        // Parte em uso tem prioridade; sem gesto, a que está sob o cursor.
        ZoneGizmo.Part act = gizmoDrag ? gizmo.active().part()
            : drag != null ? drag.part() : ZoneGizmo.Part.NONE;
        ZoneGizmo.Part hot = act != ZoneGizmo.Part.NONE ? act
            : hoverGrab.part() != ZoneGizmo.Part.NONE ? hoverGrab.part() : panelHot;
        // Guide code -1 draws none; face drags use the face's axis index and place the guide at
        // the center of that face; a move uses 3 and a vertical move 4.
        int guide = -1;
        Vec3 guideAt = focusCenter();
        if (custom && act.face()) {
            guide = act.axis;
            double[] ax = draft.zone.axis(act.axis);
            // The signed half size reaches the dragged face from the center along the zone's own
            // axis, so tilted zones work too.
            double h = act.sign * ZoneGizmo.size(draft.zone, act.axis) / 2;
            guideAt = zoneCenter().m_82520_(ax[0] * h, ax[1] * h, ax[2] * h);
        } else if (custom && act == ZoneGizmo.Part.MOVE) guide = 3;
        else if (custom && act == ZoneGizmo.Part.MOVE_Y) guide = 4;
        // Extras flags the drawing as idle when no gesture runs, and passes the ground height only
        // in area mode.
        boolean busy = gizmoDrag || drag != null;
        ZoneRenderer.show(items,
            new ZoneRenderer.Extras(custom && hot.face() ? hot.axis : -1, hot.sign,
                guide, guideAt, custom ? ground() : Double.NaN, base(),
                !busy, !custom, level, true));
    }

    // ---- Render ----------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mxIn, int myIn, float pt) {
        // O autoteste pode fixar um cursor virtual.
        boolean forced = !Double.isNaN(forcedX);
        // autotest can pin a virtual cursor, which then replaces the real mouse for hover and
        // layout.
        int mx = forced ? (int) forcedX : mxIn;
        int my = forced ? (int) forcedY : myIn;
        beginFrame(mx, my);

        // Hover and cursor lookups below use lastGrips, because this draw's grips are not
        // registered yet.
        lastGrips = grips;
        grips = new HashMap<>();
        wheels.clear();
        Zone hz = zoneAt(mx, my);
        hoverId = hz == null ? null : hz.id();
        Grip hg = hoverId == null ? null : lastGrips.get(hoverId);
        // The panel highlight shows only when no gesture is running and the hovered zone is an
        // enabled grip.
        panelHot = drag == null && !gizmoDrag && hg != null && hz.enabled()
            ? hg.part() : ZoneGizmo.Part.NONE;
        // Opening animates toward 1 and closing toward 0; the eased value drives the panel slide
        // through ui.
        float o = Draw.ease(open.to(closing ? 0f : 1f));
        ui = o;
        layoutPanel();
        hearNow = hear();
        // When the runtime has no spectrum the bars decay toward zero instead of freezing.
        boolean hasSpectrum = rt.spectrum(spectrum);
        float avg = 0;
        for (int i = 0; i < spectrum.length; i++) {
            float target = hasSpectrum ? spectrum[i] : 0;
            // Sobe rápido, cai devagar.
            spectrumShown[i] += (target - spectrumShown[i]) * (target > spectrumShown[i] ? 0.55f : 0.12f);
            avg += spectrumShown[i];
        }
        // Average of the 16 smoothed bands, boosted by 1.6 and clamped to 0..1; e.g. every band at
        // 0.3 gives 0.48.
        level = Mth.m_14036_(avg / spectrum.length * 1.6f, 0, 1);

        float[] anchor = WorldProjector.toGui(base());
        // The gizmo is laid out only for an editable custom zone while not closing; a false layout
        // result hides it for this draw.
        boolean gz = draft.zone.custom && canEdit && !closing
            && gizmo.layout(zoneCenter(), draft.zone, ZoneCamera.eye(),
                look(), anchor, tool);
        // drawPicks runs before drawViews, drawListen and drawKeys, so the rectangles it avoids
        // are the ones stored in the previous draw.
        drawPicks(g, gz);
        drawSource(g, anchor);
        // A gizmo drag whose handles could not be laid out this draw is ended.
        if (gizmoDrag && !gz) endGizmoDrag();

        // Handle hover is suppressed during mouse-look, a panel drag or the open list, and
        // whenever the cursor is over a UI zone, so panel controls take precedence over the scene.
        hoverGrab = gizmoDrag ? gizmo.active()
            : !gz || looking || drag != null || devicesOpen ? ZoneGizmo.Grab.NONE
            : hz == null ? gizmo.hit(mx, my) : ZoneGizmo.Grab.NONE;
        if (gz) gizmo.draw(g, hoverGrab, o);

        // Zone drawing is updated after hover is known, so the hovered handle's face can be
        // highlighted.
        showZones();

        drawViews(g);
        drawListen(g);
        drawKeys(g);
        drawPanel(g);
        // The value readout appears only during a drag.
        if (gizmoDrag || drag != null) drawReadout(g);
        drawGizmoTip(g);
        if (devicesOpen) drawDeviceList(g);
        drawTooltip(g);
        drawToast(g);

        // The cursor shape is left alone while the virtual cursor is active.
        if (!forced) Cursors.set(cursorNow(hz));
    }

    private Cursors.Shape cursorNow(@Nullable Zone hz) {
        // Priority: mouse-look, active gizmo drag, panel drag, hovered handle, hovered enabled
        // grip, then the plain arrow.
        if (looking) return Cursors.Shape.ARROW;
        if (gizmoDrag) return gizmo.cursor(gizmo.active());
        if (drag != null) return drag.cursor();
        if (!hoverGrab.is(ZoneGizmo.Part.NONE)) return gizmo.cursor(hoverGrab);
        if (hz != null && hz.enabled()) {
            Grip gr = lastGrips.get(hz.id());
            if (gr != null) return gr.cursor();
        }
        return Cursors.Shape.ARROW;
    }

    /**
     * Clips each zone's vertical extent to the clip band so controls scrolled under the header or
     * footer cannot be clicked; a zone completely outside is not registered.
     */
    @Override
    void zone(String id, float x, float y, float w, float h, Runnable action,
              @Nullable Component tip, boolean enabled) {
        float y0 = Math.max(y, clipTop), y1 = Math.min(y + h, clipBottom);
        if (y1 <= y0) return; // totalmente fora da área visível
        super.zone(id, x, y0, w, y1 - y0, action, tip, enabled);
    }

    /** Zona de arraste: registra a zona e como o arraste começa. */
    private void grip(String id, float x, float y, float w, float h,
                      @Nullable Component tip, boolean enabled,
                      Cursors.Shape cursor, ZoneGizmo.Part part, Starter start) {
        // The zone's action is a no-op: a mouse-down on a drag: id looks up this grip and calls
        // its Starter instead.
        zone("drag:" + id, x, y, w, h, () -> {}, tip, enabled);
        grips.put("drag:" + id, new Grip(start, cursor, part));
    }

    /** Grip realçado: sendo arrastado, ou sob o cursor sem outro gesto em curso. */
    private boolean lit(String gripId) {
        // While a drag runs only its own grip is lit, even if the cursor passes over others.
        return drag != null ? drag.id().equals("drag:" + gripId)
            : !gizmoDrag && ("drag:" + gripId).equals(hoverId);
    }

    private boolean over(float x, float y, float w, float h) {
        // Hover also requires the cursor inside the clip band, matching the zone clipping, so rows
        // scrolled out of view do not light up.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
            && mouseY >= clipTop && mouseY < clipBottom;
    }

    private void tiny(GuiGraphics g, String s, float x, float y, int color) {
        int c = col(color);
        // Skips near-transparent text, for instance while the panel fades during closing.
        if (c >>> 24 < 6) return; // quase transparente: não desenha
        Draw.text(g, f_96547_, s, x, y, c, 0.75f, false);
    }

    private float tinyW(String s) {
        // Width of small text, at the same 0.75 scale tiny draws with.
        return f_96547_.m_92895_(s) * 0.75f;
    }

    private static UiTheme.Icon iconOf(ScreenType t) {
        // Projector and big-screen types share the film icon; unlisted types fall back to the TV
        // icon.
        return switch (t) {
            case RADIO -> UiTheme.Icon.RADIO;
            case CAIXA_SOM -> UiTheme.Icon.SPEAKER;
            case PROJETOR, TELAO -> UiTheme.Icon.FILM;
            case QUADRO -> UiTheme.Icon.IMAGE;
            default -> UiTheme.Icon.TV;
        };
    }

    private static String num(float v) {
        // Whole values print without decimals, halves with one, quarters with two: 3 gives "3",
        // 2.5 gives "2.5", 1.25 gives "1.25", 1.3 stays "1.3". Other fractions keep one decimal.
        String s = Math.abs(v - Math.round(v)) < 0.01f
            ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
        // Quartos de bloco (.25/.75) ganham duas casas.
        if (Math.abs(v * 2 - Math.round(v * 2)) > 0.01f
                && Math.abs(v * 4 - Math.round(v * 4)) < 0.01f)
            s = String.format(Locale.ROOT, "%.2f", v);
        // Vírgula decimal em português.
        return Minecraft.m_91087_().f_91066_.f_92075_.startsWith("pt") ? s.replace('.', ',') : s;
    }

    private static String num(double v) {
        // Narrowed to float, so the same formatting rules apply.
        return num((float) v);
    }

    private static String hardnessText(float h) {
        // Percent of hardness and the feather width (1 - h) times MAX_FEATHER; at 100% only the
        // hard label is shown. E.g. h = 0.75 shows 75% with a quarter of MAX_FEATHER.
        int pct = Math.round(h * 100);
        float feather = (1 - h) * SoundZone.MAX_FEATHER;
        return pct >= 100 ? tr("braberix.zone.hardness_hard", pct)
            : tr("braberix.zone.hardness_soft", pct, num(feather));
    }

    private String sizeText() {
        // Sphere shows one diameter, cylinder diameter and height, box all three sizes separated
        // by ×.
        SoundZone z = draft.zone;
        return switch (z.shape) {
            case ESFERA -> "\u00d8 " + num(shownSize(0));
            case CILINDRO -> "\u00d8 " + num(Math.max(z.sx, z.sz)) + " \u00b7 \u2195 " + num(z.sy);
            case CAIXA -> num(z.sx) + " \u00d7 " + num(z.sy) + " \u00d7 " + num(z.sz);
        };
    }

    /** Folga entre a base da zona e o chão; {@code null} no modo alcance ou sem chão. */
    @Nullable
    private String floorText() {
        // Area mode and a found floor are both required; otherwise the line is omitted.
        double gr = groundRel();
        if (Double.isNaN(gr) || !draft.zone.custom) return null;
        // d = zone bottom minus floor, both relative to the device; |d| < 0.13 counts as resting
        // on it. E.g. cy = 2.5, height 6, floor at -1: d = 0.5, shown as 0.5 above.
        double d = draft.zone.cy - draft.zone.halfHeight() - gr;
        if (Math.abs(d) < 0.13)
            return tr("braberix.zone.floor_on");
        return tr(d > 0 ? "braberix.zone.floor_above"
            : "braberix.zone.floor_below", num(Math.abs(d)));
    }

    private void layoutPanel() {
        // Width follows panelWidth, so the panel and the scene viewport agree.
        panelW = panelWidth();
        // Panel fills the screen height minus the margin above and below.
        panelH = f_96544_ - M * 2;
        panelY = M;
        // Desliza para fora da tela ao fechar.
        panelX = f_96543_ - M - panelW + (1 - ui) * (panelW + M * 2);
    }

    private void drawPanel(GuiGraphics g) {
        // Chrome, then the scrolled body in a fixed section order, then the footer; the
        // whole-panel zone makes clicks and wheel over empty panel space land on a zone, so they
        // scroll instead of reaching the gizmo.
        float x = panelX, y = panelY, w = panelW, h = panelH;
        Draw.shadow(g, x, y, w, h, 12, 7, 0x1A);
        Draw.round(g, x, y, w, h, 12, col(PANEL_TOP), col(PANEL_BOTTOM));
        Draw.outline(g, x, y, w, h, 12, 1f, col(PANEL_LINE));
        zone("panel", x, y, w, h, () -> {}, null, true);

        // Footer height reserved below the body.
        float FOOTER_H = 34;
        bodyTop = drawHeader(g, x, y, w);
        bodyBottom = y + h - FOOTER_H;

        float viewH = bodyBottom - bodyTop;
        // The scroll target is clamped with the previous draw's contentH; the animated value is
        // clamped again in case the content has since shrunk.
        float maxScroll = Math.max(0, contentH - viewH);
        scrollTarget = Mth.m_14036_(scrollTarget, 0, maxScroll);
        float sc = Math.min(scrollAnim.to(scrollTarget), maxScroll);

        // Conteúdo rolável: o scissor corta o desenho e clipTop/Bottom cortam as zonas.
        g.m_280588_((int) x, (int) Math.ceil(bodyTop), (int) (x + w), (int) bodyBottom);
        // Zones registered by the sections are clipped to the body.
        clipTop = bodyTop;
        clipBottom = bodyBottom;
        float innerX = x + PAD, innerW = w - PAD * 2;
        // Sections start 8 px below the header, shifted up by the scroll.
        float cy = bodyTop + 8 - sc;

        // Sections run in order and each returns the y where the next starts; area-only sections
        // are skipped in range mode.
        cy = drawSpread(g, innerX, cy, innerW);
        if (draft.zone.custom) cy = drawShapes(g, innerX, cy, innerW);
        cy = drawMap(g, innerX, cy, innerW);    // PLANTA + ELEVAÇÃO
        if (draft.zone.custom) cy = drawMeasures(g, innerX, cy, innerW);
        cy = drawEdge(g, innerX, cy, innerW);

        // Measured in unscrolled coordinates: the scroll is added back and the trailing 4 px
        // dropped.
        contentH = cy - 4 + sc - bodyTop;
        // Clip reset so the footer and later zones are not clipped.
        clipTop = Float.NEGATIVE_INFINITY;
        clipBottom = Float.POSITIVE_INFINITY;
        g.m_280618_();

        // Sombras nas extremidades e barra de rolagem quando há mais conteúdo.
        if (maxScroll > 0.5f) {
            // Fades show only on the sides that hide content.
            if (sc > 0.5f)
                Draw.round(g, x + 1, bodyTop, w - 2, 12, 0, col(0xE60E1013), col(0x000E1013));
            if (sc < maxScroll - 0.5f)
                Draw.round(g, x + 1, bodyBottom - 12, w - 2, 12, 0,
                    col(0x000B0D10), col(0xE60B0D10));
            // Thumb height is proportional to visible over total, at least 18 px; e.g. view 200,
            // content 400: track 192, thumb 96.
            float track = viewH - 8, thumbH = Math.max(18, track * viewH / Math.max(1, contentH));
            float thumbY = bodyTop + 4 + (track - thumbH) * (sc / maxScroll);
            Draw.round(g, x + w - 5, thumbY, 2.5f, thumbH, 1.25f, col(0x45FFFFFF));
        }

        // The footer is drawn outside the scissor so it never scrolls.
        drawFooter(g, x, bodyBottom, w);
    }

    /**
     * 40 px header: device icon, title, device name (the dropdown trigger) and save state; returns
     * the y where the body begins.
     */
    private float drawHeader(GuiGraphics g, float x, float y, float w) {
        float h = 40;
        float tx = x + PAD;
        float ty = y + M;

        int acc = UiTheme.accent;
        // True when the dropdown would list any device other than be.
        boolean others = nearby.size() > 1
            || (nearby.size() == 1 && nearby.get(0) != be);

        Draw.round(g, tx, ty, 24, 24, 7, col(Draw.alpha(acc, 0.18f)));
        Draw.outline(g, tx, ty, 24, 24, 7, 1, col(Draw.alpha(acc, 0.4f)));
        UiTheme.icon(g, iconOf(be.type()), tx + 5, ty + 5, 14, col(acc));

        float nx = tx + 31;
        float right = x + w - PAD;

        // Estado à direita: só leitura, salvando, salvo.
        String st = null;
        int stc = 0xFFA3A9B2;
        boolean lock = false;
        long now = System.currentTimeMillis();
        // Read-only takes priority over saving, which takes priority over saved.
        if (!canEdit) {
            st = tr("braberix.zone.view_only");
            stc = 0xFFFFB547;
            lock = true;
        } else if (saveAt != 0) {
            st = tr("braberix.settings.saving");
        } else if (now - savedAt < 2500) {
            st = tr("braberix.settings.saved");
            stc = 0xFF3DDC84;
        }
        float stW = 0;
        if (st != null) {
            // The lock icon adds 10 px to the reserved width.
            stW = tinyW(st) + (lock ? 10 : 0);
            if (lock) UiTheme.icon(g, UiTheme.Icon.LOCK, right - stW, ty + 0.5f, 8, col(stc));
            tiny(g, st, right - tinyW(st), ty + 1.5f, stc);
        }

        tiny(g, tr("braberix.zone.title").toUpperCase(Locale.ROOT), nx, ty + 1.5f, SECTION);
        // O nome do aparelho abre a lista de aparelhos próximos.
        String n = Draw.ellipsize(f_96547_, be.displayName().getString(),
            (int) Math.max(30, right - nx - (others ? 12 : 0)));
        // The hover area spans from the icon to after the name and arrow.
        float nw = f_96547_.m_92895_(n);
        float zx = tx - 4;
        float zw = nx + nw + (others ? 15 : 4) - zx;
        // Hover only reacts when the dropdown exists.
        boolean hv = others && over(zx, ty - 4, zw, 32);
        float a = hover("devices").to(hv || devicesOpen ? 1f : 0f);
        if (a > 0.01f) Draw.round(g, zx, ty - 4, zw, 32, 8, col(Draw.alpha(0x14FFFFFF, a)));
        text(g, n, nx, ty + 13, 0xFFF1F3F5);
        if (others) {
            UiTheme.icon(g, devicesOpen ? UiTheme.Icon.UP : UiTheme.Icon.DOWN,
                nx + nw + 4, ty + 13, 8, col(Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a)));
            // Toggles the list; a second click on the name closes it.
            zone("devices", zx, ty - 4, zw, 32, () -> devicesOpen = !devicesOpen,
                Component.m_237115_("braberix.zone.devices_tip"), true);
        }

        // Divider under the header.
        g.m_280509_((int) x + 10, (int) (y + h) - 1, (int) (x + w - 10), (int) (y + h), col(0x14FFFFFF));
        return y + h;
    }

    /** Rótulo de seção com texto opcional à direita; devolve o y do próximo bloco. */
    private float section(GuiGraphics g, float x, float y, float w, String title,
                          @Nullable String right, int rightColor) {
        // Title in upper case; the optional right text is right-aligned.
        tiny(g, title.toUpperCase(Locale.ROOT), x, y, SECTION);
        if (right != null) tiny(g, right, x + w - tinyW(right), y, rightColor);
        return y + 10;
    }

    /** Controle segmentado com ícones; o rótulo encurta ou some quando falta espaço. */
    private void segFull(GuiGraphics g, String id, float x, float y, float w,
                         String[] labels, String[] bare, UiTheme.Icon[] icons, int sel,
                         IntConsumer pick, @Nullable Component[] tips, boolean enabled) {
        // One cell per label; icons and tips arrays must have the same length as labels.
        int n = labels.length;
        float h = 22;
        // Each cell gets (w - 4) / n; e.g. w = 200 with 2 options gives 98 px cells.
        float cw = (w - 4) / n;
        Draw.round(g, x, y, w, h, 8, col(WELL));
        Draw.outline(g, x, y, w, h, 8, 1, col(WELL_LINE));
        // Realce que desliza até a opção escolhida.
        float tx = x + 2 + cw * sel;
        // The animation is keyed per control id and created at the current position, so the
        // highlight does not slide in on first draw.
        float ax = hovers.computeIfAbsent("segx_" + id, k -> new Anim(18f, tx)).to(tx);
        Draw.round(g, ax, y + 2, cw, h - 4, 6, col(enabled ? UiTheme.accent : 0xFF3A3F47));
        for (int i = 0; i < n; i++) {
            float bx = x + 2 + cw * i;
            boolean hv = enabled && over(bx, y, cw, h);
            float a = hover("seg_" + id + i).to(hv ? 1f : 0f);
            if (i != sel && a > 0.01f)
                Draw.round(g, bx, y + 2, cw, h - 4, 6, col(Draw.alpha(0x14FFFFFF, a)));
            int c = i == sel ? 0xFFFFFFFF
                : !enabled ? 0xFF646B75
                : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a);
            float avail = cw - 8 - 14; // 14: ícone + espaço
            // Falls back to the short label, then to icon only when even that does not fit.
            String label = f_96547_.m_92895_(labels[i]) <= avail ? labels[i] : bare[i];
            boolean iconOnly = f_96547_.m_92895_(label) > avail;
            float lw = iconOnly ? 11 : 14 + f_96547_.m_92895_(label);
            float lx = bx + (cw - lw) / 2f;
            UiTheme.icon(g, icons[i], lx, y + 5.5f, 11, col(c));
            if (!iconOnly) text(g, label, lx + 14, y + 7, c);
            int idx = i;
            // Sem dicas próprias, o tooltip mostra o rótulo completo quando ele não coube.
            Component tip = tips != null ? tips[i]
                : iconOnly || !label.equals(labels[i]) ? Component.m_237113_(labels[i]) : null;
            // Clicking the already selected option does nothing, so no gesture is recorded.
            zone("seg_" + id + "_" + i, bx, y, cw, h,
                () -> { if (idx != sel) pick.accept(idx); }, tip, enabled);
        }
    }

    private float drawSpread(GuiGraphics g, float x, float y, float w) {
        // Range or area toggle; disabled while read-only or closing.
        y = section(g, x, y, w, tr("braberix.zone.sec_spread"), null, 0);
        segFull(g, "modo", x, y, w,
            new String[]{tr("braberix.zone.mode_range"), tr("braberix.zone.mode_area")},
            new String[]{tr("braberix.zone.mode_range_short"), tr("braberix.zone.mode_area_short")},
            new UiTheme.Icon[]{UiTheme.Icon.RANGE, UiTheme.Icon.Z_BOX}, draft.zone.custom ? 1 : 0,
            i -> setArea(i == 1),
            new Component[]{Component.m_237115_("braberix.zone.mode_range_tip"),
                Component.m_237115_("braberix.zone.mode_area_tip")},
            canEdit && !closing);
        // Returns the y after the 22 px control and the section gap.
        return y + 22 + GAP;
    }

    private float drawShapes(GuiGraphics g, float x, float y, float w) {
        y = section(g, x, y, w, tr("braberix.zone.sec_shape"), null, 0);
        // Options map by ordinal, so the labels must follow the declaration order of
        // SoundZone.Shape.
        SoundZone.Shape[] shapes = SoundZone.Shape.values();
        String[] l = {tr("braberix.zone.shape.esfera"),
            tr("braberix.zone.shape.caixa"), tr("braberix.zone.shape.cilindro")};
        segFull(g, "forma", x, y, w, l, l,
            new UiTheme.Icon[]{UiTheme.Icon.Z_SPHERE, UiTheme.Icon.Z_BOX, UiTheme.Icon.Z_CYLINDER},
            draft.zone.shape.ordinal(), i -> setShape(shapes[i]), null, canEdit && !closing);
        return y + 22 + GAP;
    }

    /** Planta e elevação lado a lado, com a leitura do chão abaixo. */
    private float drawMap(GuiGraphics g, float x, float y, float w) {
        // The section's right text shows the size summary in area mode and the range in range
        // mode.
        boolean custom = draft.zone.custom;
        y = section(g, x, y, w, tr(custom ? "braberix.zone.sec_map"
                : "braberix.zone.sec_map_range"),
            custom ? sizeText() : tr("braberix.settings.range_value", draft.audioRange), 0xFFA3A9B2);
        // Elevation takes 20% of the width (at least 36), the plan the rest; height is 70% of the
        // plan width clamped to 80..136. E.g. w = 200: ew = 40, pw = 154, ph = 108.
        float ew = Math.max(36, Math.round(w * 0.20f)), gap = 6;
        float pw = w - ew - gap;
        float ph = Math.round(Mth.m_14036_(pw * 0.7f, 80, 136));
        drawPlan(g, x, y, pw, ph);
        drawElevation(g, x + pw + gap, y, ew, ph);
        y += ph + 4;
        String ft = floorText();
        float used = 0;
        if (ft != null) {
            double gr = groundRel();
            // Same 0.13 threshold as floorText, to color the floor line when resting on it.
            boolean on = Math.abs(draft.zone.cy - draft.zone.halfHeight() - gr) < 0.13;
            int c = on ? GROUND_LINE : 0xFFA3A9B2;
            used = tinyW(ft) + 11;
            UiTheme.icon(g, UiTheme.Icon.HEIGHT, x + w - used, y - 0.5f, 8, col(c));
            tiny(g, ft, x + w - tinyW(ft), y + 1, c);
        }
        String up = tr("braberix.zone.map_up");
        // The plan's up hint is drawn only when it fits next to the floor text.
        if (tinyW(up) + 10 + used <= w) tiny(g, up, x, y + 1, 0xFF646B75);
        return y + 10 + GAP;
    }

    /** Limites da planta {x0, x1, z0, z1} relativos ao aparelho, incluindo a borda suave. */
    private double[] planBounds() {
        // Range mode: a square of range plus one around the device.
        SoundZone z = draft.zone;
        if (!z.custom) {
            double r = draft.audioRange + 1;
            return new double[]{-r, r, -r, r};
        }
        double f = z.featherBlocks();
        double[] h = halfExtents(z);
        // Bounds always include ±1.5 blocks around the device, so the device marker stays in the
        // plan even when the zone is far away.
        return new double[]{
            Math.min(z.cx - h[0] - f, -1.5),
            Math.max(z.cx + h[0] + f, 1.5),
            Math.min(z.cz - h[2] - f, -1.5),
            Math.max(z.cz + h[2] + f, 1.5)};
    }

    /** Meias-medidas da caixa envolvente alinhada aos eixos do mundo. */
    private static double[] halfExtents(SoundZone z) {
        // Half sizes of the world-aligned box that encloses the zone.
        double hx = z.sx / 2, hy = z.sy / 2, hz = z.sz / 2;
        // Rotated zones: each world half extent sums the absolute rotation() entries 0–2 (X) or
        // 6–8 (Z) times the local half sizes, enclosing the oriented box; Y uses halfHeight().
        if (!z.rotated()) return new double[]{hx, hy, hz};
        double[] rot = z.rotation();
        return new double[]{
            Math.abs(rot[0]) * hx + Math.abs(rot[1]) * hy + Math.abs(rot[2]) * hz,
            z.halfHeight(),
            Math.abs(rot[6]) * hx + Math.abs(rot[7]) * hy + Math.abs(rot[8]) * hz};
    }

    /** Passo da grade em blocos (potência de 2) para as linhas ficarem a pelo menos 7 px. */
    private static int gridStep(float pxPerBlock) {
        // Doubles until lines are at least 7 px apart, at most 64 blocks; e.g. 2 px per block
        // gives 4.
        int n = 1;
        while (n * pxPerBlock < 7 && n < 64) n *= 2;
        return n;
    }

    /** Contorno da seção horizontal da zona na planta, escalado e expandido {@code grow} blocos. */
    private static float[] sectionPts(Plan v, SoundZone z, double scale, double grow) {
        // Closed outline of SECTION_N points, interleaved x and y.
        float[] out = new float[SECTION_N * 2];
        double hx = z.sx / 2 * scale, hz = z.sz / 2 * scale;
        int side = SECTION_N / 4;
        for (int i = 0; i < SECTION_N; i++) {
            double px, pz;
            // Boxes walk the four edges, SECTION_N / 4 points per side, starting from the (-x, -z)
            // corner; other shapes sample an ellipse with the horizontal half sizes.
            if (z.shape == SoundZone.Shape.CAIXA) {
                double t = (double) (i % side) / side;
                switch (i / side) {
                    case 0 -> { px = -hx + 2 * hx * t; pz = -hz; }
                    case 1 -> { px = hx; pz = -hz + 2 * hz * t; }
                    case 2 -> { px = hx - 2 * hx * t; pz = hz; }
                    default -> { px = -hx; pz = hz - 2 * hz * t; }
                }
            } else {
                double a = 2 * Math.PI * i / SECTION_N;
                px = hx * Math.cos(a);
                pz = hz * Math.sin(a);
            }
            // grow pushes each point radially outward by grow blocks: a point 4 blocks from the
            // center with grow 2 is scaled by 1.5.
            if (grow > 0) {
                double len = Math.hypot(px, pz);
                if (len > 1e-6) {
                    double k = 1 + grow / len;
                    px *= k;
                    pz *= k;
                }
            }
            // Local point to world through the zone rotation, then to the plan through the zone
            // center relative to the device.
            double[] wpt = z.toWorld(px, 0, pz);
            float[] p = v.at(z.cx + wpt[0], z.cz + wpt[2]);
            out[i * 2] = p[0];
            out[i * 2 + 1] = p[1];
        }
        return out;
    }

    /** Elipse em {@code n} pontos (polígono fechado). */
    private static float[] ellipsePts(float cx, float cy, float rx, float ry, int n) {
        // Polygon closed by the drawing call, not by repeating the first point.
        float[] p = new float[n * 2];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            p[i * 2] = cx + rx * (float) Math.cos(a);
            p[i * 2 + 1] = cy + ry * (float) Math.sin(a);
        }
        return p;
    }

    /** Planta vista de cima, girada com a câmera, com alças para mover, esticar e girar a zona. */
    private void drawPlan(GuiGraphics g, float x, float y, float w, float h) {
        // Range mode has no zone outline; only the ring and a radius handle.
        SoundZone z = draft.zone;
        boolean custom = z.custom;
        boolean edit = canEdit && !closing;
        int acc = UiTheme.accent;

        Plan v;
        // While a plan drag runs the projection stays frozen, so the world point under the cursor
        // does not move while the zone and bounds change.
        if (drag != null && drag.id().startsWith("drag:plan") && plan != null) {
            v = plan;
        } else {
            float want = snap90(ZoneCamera.yaw());
            // Adds the difference passed through Mth.m_14177_, so the goal changes by the wrapped
            // amount and may go past 360 instead of jumping back.
            planAngleGoal += Mth.m_14177_(want - planAngleGoal);
            double ang = Math.toRadians(planAngle.to(planAngleGoal));
            double fx = -Math.sin(ang), fz = Math.cos(ang);
            double rx = -Math.cos(ang), rz = -Math.sin(ang);
            double[] b = planBounds();
            // Beyond 45° of rotation (|sin| > 0.7071) world X runs vertically on screen, so the
            // spans swap.
            boolean swap = Math.abs(Math.sin(ang)) > 0.7071;
            double spanX = swap ? b[3] - b[2] : b[1] - b[0];
            double spanY = swap ? b[1] - b[0] : b[3] - b[2];
            // Scale fits both spans with 9 px margins on each side, clamped to 0.3..14 px per
            // block.
            float s = planScale.to((float) Mth.m_14008_(
                Math.min((w - 18) / Math.max(1, spanX), (h - 18) / Math.max(1, spanY)), 0.3, 14));
            v = new Plan(x + w / 2, y + h / 2, s,
                planCx.to((float) ((b[0] + b[1]) / 2)),
                planCz.to((float) ((b[2] + b[3]) / 2)), rx, rz, fx, fz);
            // Stored for the next draw, where a drag may freeze it.
            plan = v;
        }

        Draw.round(g, x, y, w, h, 7, col(WELL));
        g.m_280588_((int) x, (int) Math.max(y, clipTop),
            (int) (x + w), (int) Math.min(y + h, clipBottom));
        // Área do mundo coberta pelo quadro.
        double[][] cs = {v.world(x, y), v.world(x + w, y),
            v.world(x, y + h), v.world(x + w, y + h)};
        // World rectangle covering the four frame corners, so grid lines span the rotated view.
        double wx0 = Double.MAX_VALUE, wx1 = -Double.MAX_VALUE;
        double wz0 = Double.MAX_VALUE, wz1 = -Double.MAX_VALUE;
        for (double[] c : cs) {
            wx0 = Math.min(wx0, c[0]);
            wx1 = Math.max(wx1, c[0]);
            wz0 = Math.min(wz0, c[1]);
            wz1 = Math.max(wz1, c[1]);
        }
        int step = gridStep(v.s());
        int grid = col(0x0EFFFFFF);
        // Grid lines start at a multiple of step plus 0.5 because plan coordinates are relative to
        // the block center, putting lines on block boundaries.
        for (double gx = Math.floor((wx0 - .5) / step) * step + .5; gx <= wx1; gx += step) {
            float[] p = v.at(gx, wz0), q = v.at(gx, wz1);
            Draw.line(g, p[0], p[1], q[0], q[1], 1f, grid);
        }
        for (double gz = Math.floor((wz0 - .5) / step) * step + .5; gz <= wz1; gz += step) {
            float[] p = v.at(wx0, gz), q = v.at(wx1, gz);
            Draw.line(g, p[0], p[1], q[0], q[1], 1f, grid);
        }
        // Lines through the device along world X and Z.
        float[] ax0 = v.at(wx0, 0), ax1 = v.at(wx1, 0);
        float[] az0 = v.at(0, wz0), az1 = v.at(0, wz1);
        Draw.line(g, ax0[0], ax0[1], ax1[0], ax1[1], 1f, col(0x50E5484D));
        Draw.line(g, az0[0], az0[1], az1[0], az1[1], 1f, col(0x503E7BFA));
        float[] dev = v.at(0, 0);

        if (custom) {
            float f = z.featherBlocks();
            float[] core = sectionPts(v, z, 1, 0);
            // Borda suave: faixa que esmaece para fora do miolo.
            if (f > 0.05f) Draw.band(g, core, sectionPts(v, z, 1, f),
                col(Draw.alpha(acc, 0.34f)), col(Draw.alpha(acc, 0)));
            // Filled core drawn over the fading band.
            Draw.convex(g, core, col(Draw.alpha(acc, 0.22f)));
            // Ondas que saem do centro até a borda, sem gesto em curso.
            if (drag == null && !gizmoDrag) {
                // Ripple core radius is the mean horizontal half size, at least 0.5 block.
                double r = Math.max(0.5, (z.sx + z.sz) / 4);
                long now = System.currentTimeMillis();
                for (int i = 0; i < 2; i++) {
                    // Phase in 0..1; the second ripple is offset by half a period.
                    double t = (now + i * RIPPLE_MS / 2) % RIPPLE_MS / (double) RIPPLE_MS;
                    double u = t * (r + f);
                    float a;
                    float[] pts;
                    // Inside the core the outline scales up from the center, fading in over the
                    // first 15%; in the feather it grows outward and fades to zero at the
                    // feather's edge.
                    if (u < r) {
                        double s = Math.max(0.04, u / r);
                        a = (float) Math.min(1, s / 0.15) * 0.55f;
                        pts = sectionPts(v, z, s, 0);
                    } else {
                        double d = u - r;
                        a = (float) (1 - d / Math.max(0.001, f)) * 0.55f;
                        pts = sectionPts(v, z, 1, d);
                    }
                    if (a > 0.02f)
                        Draw.polyline(g, pts, true, 1f, col(Draw.alpha(0xFFFFFFFF, a)));
                }
            }
            // Core outline drawn last so ripples stay beneath it.
            Draw.polyline(g, core, true, 1.5f, col(acc));
            // Com inclinação, o contorno da projeção no chão aparece tracejado.
            if (z.pitch != 0 || z.roll != 0) {
                // ZoneRenderer supplies the footprint as interleaved XZ offsets from the zone
                // center.
                double[] fp = ZoneRenderer.footprint(z);
                int n = fp.length / 2;
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    float[] a = v.at(z.cx + fp[i * 2], z.cz + fp[i * 2 + 1]);
                    float[] b = v.at(z.cx + fp[j * 2], z.cz + fp[j * 2 + 1]);
                    Draw.dashed(g, a[0], a[1], b[0], b[1], 1f, 2.5f, 2f, col(Draw.alpha(acc, 0.7f)));
                }
            }
            // Centro da zona, ligado ao aparelho quando deslocado.
            float[] c = v.at(z.cx, z.cz);
            // The dashed link appears only when the center is more than 0.75 blocks from the
            // device horizontally.
            if (Math.hypot(z.cx, z.cz) > .75) Draw.dashed(g, dev[0], dev[1], c[0], c[1],
                1f, 2.5f, 2f, col(0x60FFFFFF));
            Draw.line(g, c[0] - 3, c[1], c[0] + 3, c[1], 1f, col(acc));
            Draw.line(g, c[0], c[1] - 3, c[0], c[1] + 3, 1f, col(acc));
        } else {
            // Range ring: filled disc plus a 1.3 px outer rim at the range radius.
            float r = draft.audioRange * v.s();
            Draw.ring(g, dev[0], dev[1], 0, r, 0, (float) (Math.PI * 2),
                col(Draw.alpha(acc, 0.32f)), col(Draw.alpha(acc, 0.04f)));
            Draw.ring(g, dev[0], dev[1], r - 1.3f, r, 0, (float) (Math.PI * 2), col(acc));
        }
        // O aparelho.
        Draw.disc(g, dev[0], dev[1], 6.5f, col(0xF0101215));
        // Device marker drawn on top of the zone.
        Draw.ring(g, dev[0], dev[1], 5.5f, 6.8f, 0, (float) (Math.PI * 2), col(acc));
        UiTheme.icon(g, iconOf(be.type()), dev[0] - 3.5f, dev[1] - 3.5f, 7, col(0xFFF1F3F5));
        // Câmera: seta na direção do olhar, presa à borda quando fora do quadro.
        Vec3 eye = ZoneCamera.eye(), bp = base();
        // Camera position relative to the device, clamped 5 px inside the frame; away dims the
        // arrow when it was clamped.
        float[] cp = v.at(eye.f_82479_ - bp.f_82479_, eye.f_82481_ - bp.f_82481_);
        boolean away = cp[0] < x + 5 || cp[0] > x + w - 5 || cp[1] < y + 5 || cp[1] > y + h - 5;
        cp[0] = Mth.m_14036_(cp[0], x + 5, x + w - 5);
        cp[1] = Mth.m_14036_(cp[1], y + 5, y + h - 5);
        double yr = Math.toRadians(ZoneCamera.yaw());
        // Direction from yaw, the same forward vector as the plan's own basis.
        float[] d = v.dir(-Math.sin(yr), Math.cos(yr));
        float nx = -d[1], ny = d[0];
        int hc = hearColor(hearNow);
        // Triangle with its tip 5.5 px ahead and base corners 3 px behind and 3.8 px to each side.
        Draw.convex(g, new float[]{
            cp[0] + d[0] * 5.5f, cp[1] + d[1] * 5.5f,
            cp[0] - d[0] * 3 + nx * 3.8f, cp[1] - d[1] * 3 + ny * 3.8f,
            cp[0] - d[0] * 3 - nx * 3.8f, cp[1] - d[1] * 3 - ny * 3.8f}, col(Draw.alpha(hc, away ? 0.55f : 1f)));

        // Captured for the lambdas; drags keep the projection active when they started.
        Plan pv = v;
        if (custom) {
            // The move grip spans the whole plan; the smaller handles are registered after it.
            grip("plan:move", x, y, w, h, Component.m_237115_("braberix.zone.map_tip"), edit,
                Cursors.Shape.MOVE, ZoneGizmo.Part.MOVE, (mx, my) -> {
                // The world delta from the press point is applied to the snapshot s0, so the zone
                // follows the cursor exactly.
                SoundZone s0 = draft.zone.copy();
                double[] w0 = pv.world(mx, my);
                return new Drag("drag:plan:move", ZoneGizmo.Part.MOVE, Cursors.Shape.MOVE,
                    (x2, y2) -> {
                    double[] w1 = pv.world(x2, y2);
                    ZoneGizmo.move(s0, w1[0] - w0[0], 0, w1[1] - w0[1], maxRange(), draft.zone);
                });
            });
            // Alças das faces cujo eixo fica razoavelmente horizontal.
            for (ZoneGizmo.Part p : ZoneGizmo.FACES) {
                double[] ax = z.axis(p.axis);
                double hl = Math.hypot(ax[0], ax[2]);
                // Faces whose axis is mostly vertical (horizontal length below 0.55) get no plan
                // handle; the elevation shows handles for near-vertical axes.
                if (hl < 0.55) continue;
                double half = p.sign * ZoneGizmo.size(z, p.axis) / 2;
                float[] hp = v.at(z.cx + ax[0] * half, z.cz + ax[2] * half);
                float[] dir = v.dir(ax[0] * p.sign, ax[2] * p.sign);
                // Unit horizontal direction of the axis; horizontal travel divided by hl becomes
                // travel along the tilted axis. E.g. hl = 0.8: 4 blocks in the plan become 5 along
                // the axis.
                double ux = ax[0] * p.sign / hl, uz = ax[2] * p.sign / hl;
                String id = "plan:" + p.name();
                boolean on = lit(id);
                int c = on ? Draw.mix(ZoneGizmo.color(p), 0xFFFFFFFF, 0.3f) : ZoneGizmo.color(p);
                float len = on ? 7 : 6, th = on ? 3.4f : 2.8f;
                float ex = -dir[1] * len, ey = dir[0] * len;
                Draw.line(g, hp[0] - ex * 1.15f, hp[1] - ey * 1.15f, hp[0] + ex * 1.15f, hp[1] + ey * 1.15f, th + 2.2f, col(0xA0000000));
                Draw.line(g, hp[0] - ex, hp[1] - ey, hp[0] + ex, hp[1] + ey, th, col(c));
                // Screen direction stored for autotest's mapa action.
                gripDirs.put("drag:" + id, dir);
                // Cursor shape chosen from the on-screen direction of the handle.
                Cursors.Shape cur = ZoneGizmo.cursorFor(dir[0], dir[1]);
                grip(id, hp[0] - 6, hp[1] - 6, 12, 12,
                    Component.m_237115_(z.shape == SoundZone.Shape.CAIXA
                        ? "braberix.zone.gizmo.face" : "braberix.zone.gizmo.face_round"),
                    edit, cur, p, (mx, my) -> {
                    SoundZone s0 = draft.zone.copy();
                    double[] w0 = pv.world(mx, my);
                    return new Drag("drag:" + id, p, cur, (x2, y2) -> {
                        double[] w1 = pv.world(x2, y2);
                        double moved = ((w1[0] - w0[0]) * ux + (w1[1] - w0[1]) * uz) / hl;
                        // Resizes from the snapshot, forwarding the states of m_96637_() and
                        // m_96639_() and the range limit.
                        ZoneGizmo.resize(s0, p, moved, m_96637_(), m_96639_(),
                            maxRange(), draft.zone);
                    });
                });
            }
            // Botão de giro: aponta a frente da zona; arrastar define o yaw.
            double yr2 = Math.toRadians(z.yaw);
            float[] c0 = v.at(z.cx, z.cz);
            // Knob sits 12 px beyond the larger horizontal half size, along the zone's forward
            // (sin yaw, cos yaw).
            double reach = Math.max(z.sx, z.sz) / 2 * v.s() + 12;
            float[] fwd = v.dir(Math.sin(yr2), Math.cos(yr2));
            float kx = c0[0] + fwd[0] * (float) reach, ky = c0[1] + fwd[1] * (float) reach;
            boolean onRot = lit("plan:rot");
            Draw.line(g, c0[0], c0[1], kx, ky, 2.6f, col(0x66000000));
            Draw.line(g, c0[0], c0[1], kx, ky, 1.1f, col(onRot ? 0xFF46A758 : 0xE6FFFFFF));
            Draw.disc(g, kx, ky + 0.5f, (onRot ? 5 : 4.2f) + 1.4f, col(0x66000000));
            Draw.disc(g, kx, ky, (onRot ? 5 : 4.2f) + 0.9f, col(onRot ? 0xFFFFFFFF : 0xFF1A1D22));
            Draw.disc(g, kx, ky, onRot ? 5 : 4.2f, col(onRot ? 0xFF46A758 : 0xFFFFFFFF));
            // Tangential direction, perpendicular to forward, for autotest.
            gripDirs.put("drag:plan:rot", new float[]{-fwd[1], fwd[0]});
            grip("plan:rot", kx - 7, ky - 7, 14, 14, Component.m_237115_("braberix.zone.rot_knob_tip"),
                edit, Cursors.Shape.HAND, ZoneGizmo.Part.ROT_YAW, (mx, my) ->
                    new Drag("drag:plan:rot", ZoneGizmo.Part.ROT_YAW, Cursors.Shape.HAND,
                        (x2, y2) -> {
                    double[] w1 = pv.world(x2, y2);
                    double dx = w1[0] - draft.zone.cx, dz = w1[1] - draft.zone.cz;
                    if (dx * dx + dz * dz < 0.04) return; // cursor sobre o próprio centro
                    // Snaps to 15° steps, or 1° while m_96638_() is true.
                    double snapTo = m_96638_() ? 1 : 15;
                    // atan2(dx, dz) measures from +Z toward +X, matching the forward used to draw
                    // the knob: a cursor straight +X of the center gives 90°.
                    draft.zone.yaw = Mth.m_14177_((float) ZoneGizmo.snap(
                        Math.toDegrees(Math.atan2(dx, dz)), snapTo));
                }));
        } else {
            // Alça do alcance: arrastar escolhe o raio.
            float r = draft.audioRange * v.s();
            // The handle sits on the ring to the right of the device.
            float[] hp = {dev[0] + r, dev[1]};
            boolean on = lit("plan:range");
            Draw.disc(g, hp[0], hp[1], on ? 5 : 4, col(0xA0000000));
            Draw.disc(g, hp[0], hp[1], on ? 3.8f : 3, col(on ? 0xFFFFFFFF : acc));
            grip("plan:range", hp[0] - 6, hp[1] - 6, 12, 12,
                Component.m_237115_("braberix.zone.map_range_tip"), edit, Cursors.Shape.H_RESIZE, ZoneGizmo.Part.NONE,
                (mx, my) -> new Drag("drag:plan:range", ZoneGizmo.Part.NONE, Cursors.Shape.H_RESIZE,
                    (x2, y2) -> {
                    double[] w1 = pv.world(x2, y2);
                    // Radius is the cursor's horizontal distance from the device, rounded and
                    // clamped to 2..maxRange.
                    draft.audioRange = (int) Mth.m_14008_(Math.round(Math.hypot(w1[0], w1[1])), 2, maxRange());
                }));
            // Outward direction for autotest: to the right.
            gripDirs.put("drag:plan:range", new float[]{1f, 0});
        }
        g.m_280618_();
        Draw.outline(g, x, y, w, h, 7, 1, col(WELL_LINE));
    }

    /** Elevação: corte vertical com o chão, o aparelho e alças para subir e esticar em Y. */
    private void drawElevation(GuiGraphics g, float x, float y, float w, float h) {
        SoundZone z = draft.zone;
        boolean custom = z.custom;
        boolean edit = canEdit && !closing;
        int acc = UiTheme.accent;
        double ground = groundRel();
        Elev e;
        // Frozen during an elevation drag, as in the plan.
        if (drag != null && drag.id().startsWith("drag:elev") && elev != null) {
            e = elev;
        } else {
            double f = custom ? z.featherBlocks() : 0;
            double hh = z.halfHeight();
            double top = custom ? z.cy + hh + f : draft.audioRange;
            double bot = custom ? z.cy - hh - f : -draft.audioRange;
            // The scale always covers ±1.5 around the device so its marker shows.
            top = Math.max(top, 1.5);
            bot = Math.min(bot, -1.5);
            // Inclui o chão na escala quando ele está perto.
            if (!Double.isNaN(ground) && ground > bot - 32)
                bot = Math.min(bot, ground - 1.5);
            // 7 px margin at top and bottom, 0.3..14 px per block; the middle animates so the view
            // glides.
            float s = elevScale.to((float) Mth.m_14008_((h - 14) / Math.max(1, top - bot), 0.3, 14));
            e = new Elev(y + h / 2, s, elevMid.to((float) ((top + bot) / 2)));
            elev = e;
        }

        Draw.round(g, x, y, w, h, 7, col(WELL));
        g.m_280588_((int) x, (int) Math.max(y, clipTop),
            (int) (x + w), (int) Math.min(y + h, clipBottom));
        int step = gridStep(e.s());
        // lo and hi are the world Y range visible in the frame; ticks sit on block boundaries like
        // the plan grid.
        double lo = e.mid() - h / 2 / e.s(), hi = e.mid() + h / 2 / e.s();
        for (double gy = Math.floor((lo - .5) / step) * step + .5; gy <= hi; gy += step) {
            float yy = e.at(gy);
            g.m_280509_((int) x, (int) yy, (int) x + 4, (int) yy + 1, col(0x30FFFFFF));
        }
        if (!Double.isNaN(ground)) {
            // Ground fill from the floor line down to the frame's bottom; the line itself only
            // when inside the frame.
            float gy = e.at(ground);
            if (gy < y + h) {
                float top = Math.max(y, gy);
                Draw.round(g, x, top, w, y + h - top, 0, col(GROUND_TOP), col(GROUND_BOTTOM));
                if (gy >= y) g.m_280509_((int) x, (int) gy, (int) (x + w), (int) gy + 1, col(GROUND_LINE));
            }
        }

        // Dashed line at the device's height.
        float dy = e.at(0);
        Draw.dashed(g, x + 11, dy, x + w - 3, dy, 1f, 2f, 2f, col(0x45FFFFFF));
        UiTheme.icon(g, iconOf(be.type()), x + 2, dy - 3.5f, 7, col(0xFFA3A9B2));

        // Zone column between x + 12 and x + w - 9, leaving room for the device icon on the left
        // and the camera marker on the right.
        float bx0 = x + 12, bx1 = x + w - 9, bw = bx1 - bx0, bcx = (bx0 + bx1) / 2;
        Elev ev = e;
        if (custom) {
            double hh = z.halfHeight();
            float yt = e.at(z.cy + hh), yb = e.at(z.cy - hh);
            float f = z.featherBlocks();
            // Feather bands fade outward above and below the core.
            if (f > 0.05f) {
                float ft = e.at(z.cy + hh + f), fb = e.at(z.cy - hh - f);
                Draw.round(g, bx0, ft, bw, yt - ft, 0, col(Draw.alpha(acc, 0f)), col(Draw.alpha(acc, 0.3f)));
                Draw.round(g, bx0, yb, bw, fb - yb, 0, col(Draw.alpha(acc, 0.3f)), col(Draw.alpha(acc, 0f)));
            }
            // Esfera vira elipse; caixa e cilindro, retângulo.
            if (z.shape == SoundZone.Shape.ESFERA) {
                // Sphere section as a 40-point ellipse fitting the column.
                float[] pts = ellipsePts(bcx, (yt + yb) / 2, bw / 2, (yb - yt) / 2, 40);
                Draw.convex(g, pts, col(Draw.alpha(acc, 0.26f)));
                Draw.polyline(g, pts, true, 1.2f, col(acc));
            } else {
                Draw.round(g, bx0, yt, bw, yb - yt, 2, col(Draw.alpha(acc, 0.26f)));
                Draw.outline(g, bx0, yt, bw, yb - yt, 2, 1, col(acc));
            }

            // Height label only when the zone is taller than 14 px on screen.
            String hs = num((float) (2 * hh));
            if (yb - yt > 14)
                tiny(g, hs, bcx - tinyW(hs) / 2, (yt + yb) / 2 - 3, 0xFFF1F3F5);
            // The move grip is inset 4 px at top and bottom so the face handles there stay
            // reachable.
            grip("elev:move", bx0 - 3, yt + 4, bw + 6, Math.max(1, yb - yt - 8),
                Component.m_237115_("braberix.zone.elev_tip"), edit, Cursors.Shape.V_RESIZE, ZoneGizmo.Part.MOVE_Y,
                (mx, my) -> {
                SoundZone s0 = draft.zone.copy();
                return new Drag("drag:elev:move", ZoneGizmo.Part.MOVE_Y, Cursors.Shape.V_RESIZE,
                    (x2, y2) -> ZoneGizmo.move(s0, 0, (my - y2) / ev.s(), 0, maxRange(), draft.zone));
            });
            gripDirs.put("drag:elev:move", new float[]{0, -1});

            // Alças de topo e base no eixo local mais vertical, se estiver próximo da vertical.
            int va = 1;
            // Picks the local axis with the largest world Y component; below 0.55 no top or bottom
            // handles are drawn.
            for (int a = 0; a < 3; a++)
                if (Math.abs(z.axis(a)[1]) > Math.abs(z.axis(va)[1])) va = a;
            double vy = z.axis(va)[1];
            for (ZoneGizmo.Part p : Math.abs(vy) < 0.55
                ? new ZoneGizmo.Part[0]
                : new ZoneGizmo.Part[]{
                    ZoneGizmo.Part.face(va, vy > 0 ? 1 : -1),
                    ZoneGizmo.Part.face(va, vy > 0 ? -1 : 1)}) {
                // Handle at that face along the chosen axis; the face where sign × vy is positive
                // is labelled top (PY), the other bottom (NY).
                float yy = e.at(z.cy + vy * p.sign * ZoneGizmo.size(z, va) / 2);
                String id = "elev:" + (p.sign * vy > 0 ? "PY" : "NY");
                boolean on = lit(id);
                float gw = bw * 0.7f + (on ? 3 : 0), gh = on ? 4.6f : 3.8f;
                Draw.round(g, bcx - gw / 2 - 1.1f, yy - gh / 2 - 1.1f, gw + 2.2f, gh + 2.2f,
                    (gh + 2.2f) / 2, col(0xA0000000));
                Draw.round(g, bcx - gw / 2, yy - gh / 2, gw, gh, gh / 2,
                    col(on ? Draw.mix(0xFF46A758, 0xFFFFFFFF, 0.3f) : 0xFF46A758));
                grip(id, bx0 - 5, yy - 5, bw + 10, 10,
                    Component.m_237115_("braberix.zone.elev_tip"), edit, Cursors.Shape.V_RESIZE, p,
                    (mx, my) -> {
                    SoundZone s0 = draft.zone.copy();
                    return new Drag("drag:" + id, p, Cursors.Shape.V_RESIZE,
                        (x2, y2) -> ZoneGizmo.resize(s0, p, (my - y2) / ev.s() / (p.sign * vy),
                            m_96637_(), m_96639_(), maxRange(), draft.zone));
                });
                gripDirs.put("drag:" + id, new float[]{0, p.sign * vy > 0 ? -1 : 1});
            }
        } else {
            // Alça no topo do alcance: subir/baixar escolhe o raio.
            float yt = e.at(draft.audioRange), yb = e.at(-draft.audioRange);
            float[] pts = ellipsePts(bcx, (yt + yb) / 2, bw / 2, (yb - yt) / 2, 40);
            Draw.convex(g, pts, col(Draw.alpha(acc, 0.20f)));
            Draw.polyline(g, pts, true, 1.2f, col(acc));
            boolean on = lit("elev:range");
            Draw.disc(g, bcx, yt, on ? 5 : 4, col(0xA0000000));
            Draw.disc(g, bcx, yt, on ? 3.8f : 3, col(on ? 0xFFFFFFFF : acc));
            grip("elev:range", bcx - 7, yt - 6, 14, 12,
                Component.m_237115_("braberix.zone.map_range_tip"), edit, Cursors.Shape.V_RESIZE, ZoneGizmo.Part.NONE,
                (mx, my) -> {
                // Range at press time; the drag adds vertical travel in blocks.
                int r0 = draft.audioRange;
                return new Drag("drag:elev:range", ZoneGizmo.Part.NONE, Cursors.Shape.V_RESIZE,
                    (x2, y2) -> draft.audioRange = (int) Mth.m_14008_(
                    Math.round(r0 + (my - y2) / ev.s()), 2, maxRange()));
            });
            gripDirs.put("drag:elev:range", new float[]{0, -1});
        }

        // Marcador da altura da câmera, na cor da escuta.
        float cy = Mth.m_14036_(e.at(ZoneCamera.eye().f_82480_ - base().f_82480_), y + 4, y + h - 4);
        // Camera marker on the right edge, clamped 4 px inside the frame.
        Draw.convex(g, new float[]{
            x + w - 1.5f, cy - 3.6f, x + w - 1.5f, cy + 3.6f, x + w - 7, cy},
            col(hearColor(hearNow)));

        g.m_280618_();
        Draw.outline(g, x, y, w, h, 7, 1, col(WELL_LINE));
    }

    /** Campos numéricos de tamanho, posição e ângulo, com os botões de centralizar e assentar. */
    private float drawMeasures(GuiGraphics g, float x, float y, float w) {
        SoundZone z = draft.zone;
        boolean edit = canEdit && !closing;
        y = section(g, x, y, w, tr("braberix.zone.sec_measures"), null, 0);
        String rs = tr("braberix.zone.row_size"), rp = tr("braberix.zone.row_pos");
        // Label column fits the longer of the two row labels.
        float lw = Math.max(tinyW(rs), tinyW(rp)) + 7;
        float lim = (float) maxRange();

        // Spheres and cylinders label the first field as a diameter.
        Component sx = Component.m_237115_(z.shape == SoundZone.Shape.CAIXA
            ? "braberix.zone.size_x" : "braberix.zone.size_d");
        List<Field> sizes = new ArrayList<>();
        sizes.add(new Field("sx", tr(z.shape == SoundZone.Shape.CAIXA
            ? "braberix.zone.f_x" : "braberix.zone.f_d"),
            z.shape == SoundZone.Shape.CAIXA ? 0xFFE5484D : 0xFFF1F3F5, () -> shownSize(0),
            v -> setSize(0, v), 1, lim * 2, sx, ZoneGizmo.Part.PX));
        // Spheres show one size field, cylinders two, boxes three.
        if (z.shape != SoundZone.Shape.ESFERA)
            sizes.add(new Field("sy", tr("braberix.zone.f_y"), 0xFF46A758, () -> shownSize(1),
                v -> setSize(1, v), 1, lim * 2, Component.m_237115_("braberix.zone.size_y"), ZoneGizmo.Part.PY));
        if (z.shape == SoundZone.Shape.CAIXA)
            sizes.add(new Field("sz", tr("braberix.zone.f_z"), 0xFF3E7BFA, () -> shownSize(2),
                v -> setSize(2, v), 1, lim * 2, Component.m_237115_("braberix.zone.size_z"), ZoneGizmo.Part.PZ));
        tiny(g, rs, x, y + 5, 0xFFA3A9B2);
        fieldsRow(g, x + lw, y, w - lw, sizes, edit);
        y += 20;

        // Position fields write the draft directly; the field's ±maxRange clamp bounds them.
        List<Field> pos = List.of(
            new Field("cx", "X", 0xFFE5484D, () -> draft.zone.cx, v -> draft.zone.cx = v, -lim, lim,
                Component.m_237115_("braberix.zone.pos_x"), ZoneGizmo.Part.NONE),
            new Field("cy", "Y", 0xFF46A758, () -> draft.zone.cy, v -> draft.zone.cy = v, -lim, lim,
                Component.m_237115_("braberix.zone.pos_y"), ZoneGizmo.Part.NONE),
            new Field("cz", "Z", 0xFF3E7BFA, () -> draft.zone.cz, v -> draft.zone.cz = v, -lim, lim,
                Component.m_237115_("braberix.zone.pos_z"), ZoneGizmo.Part.NONE));
        tiny(g, rp, x, y + 5, 0xFFA3A9B2);
        fieldsRow(g, x + lw, y, w - lw, pos, edit);
        y += 20;

        String ra = tr("braberix.zone.row_angle");
        tiny(g, ra, x, y + 5, 0xFFA3A9B2);
        // A linha de ângulos deixa espaço para o botão de endireitar.
        float rw = w - lw - 20;
        // Angle fields step 15° on the arrows and 5° per drag notch or wheel notch; yaw is wrapped
        // by Mth.m_14177_ after a ±720 clamp, pitch and roll clamped to ±90.
        List<Field> ang = List.of(
            new Field("yaw", tr("braberix.zone.f_yaw"), 0xFF46A758, () -> draft.zone.yaw,
                v -> draft.zone.yaw = Mth.m_14177_(v), -720, 720,
                Component.m_237115_("braberix.zone.yaw_tip"), ZoneGizmo.Part.NONE, "\u00b0", 15, 5),
            new Field("pitch", tr("braberix.zone.f_pitch"), 0xFFE5484D, () -> draft.zone.pitch,
                v -> draft.zone.pitch = v, -90, 90,
                Component.m_237115_("braberix.zone.pitch_tip"), ZoneGizmo.Part.NONE, "\u00b0", 15, 5),
            new Field("roll", tr("braberix.zone.f_roll"), 0xFF3E7BFA, () -> draft.zone.roll,
                v -> draft.zone.roll = v, -90, 90,
                Component.m_237115_("braberix.zone.roll_tip"), ZoneGizmo.Part.NONE, "\u00b0", 15, 5));
        fieldsRow(g, x + lw, y, rw, ang, edit);
        // Straighten is enabled only when the zone is rotated.
        iconButton(g, "reto", x + w - 17, y, 17, 16, UiTheme.Icon.RESET, 10,
            this::straighten, Component.m_237115_("braberix.zone.straight_tip"),
            edit && draft.zone.rotated(), false);
        y += 21;

        // Two equal buttons with a 6 px gap.
        float bw = (w - 6) / 2;
        smallButton(g, "centro", x, y, bw, UiTheme.Icon.CENTER,
            tr("braberix.zone.recenter"), this::recenter, edit,
            Component.m_237115_("braberix.zone.recenter_tip"));
        // Grounding needs a floor to be found.
        smallButton(g, "chao", x + bw + 6, y, bw, UiTheme.Icon.DOWN,
            tr("braberix.zone.to_ground"), this::toGround,
            edit && !Double.isNaN(groundRel()),
            Component.m_237115_("braberix.zone.to_ground_tip"));
        return y + 18 + GAP;
    }

    private void straighten() {
        // Forced gesture, so straightening is always its own undo step.
        gesture("reto", true);
        SoundZone z = draft.zone;
        z.yaw = z.pitch = z.roll = 0;
        changed();
    }

    /**
     * E.g. w = 150: two fields get 73 px each, three get 47.33 px each.
     */
    private void fieldsRow(GuiGraphics g, float x, float y, float w, List<Field> fields, boolean edit) {
        int n = fields.size();
        float gap = 4;
        // Com menos de três campos, eles dividem a linha; senão, colunas de um terço.
        float fw = n < 3 ? (w - gap * (n - 1)) / n : (w - gap * 2) / 3;
        for (int i = 0; i < n; i++)
            field(g, fields.get(i), x + i * (fw + gap), y, fw, edit);
    }

    /** Campo numérico: arrastar ajusta, setinhas somam/subtraem o passo, rodinha o ajuste fino. */
    private void field(GuiGraphics g, Field f, float x, float y, float w, boolean edit) {
        // Press on the value area drags; the arrows and wheel work on the same clamped value.
        float h = 16;
        String id = "fld:" + f.id();
        // Compared by id, so the highlight follows the field being dragged even when the cursor
        // leaves it.
        boolean dragging = drag != null && drag.id().equals("drag:" + id);
        boolean hv = edit && over(x, y, w, h);
        float a = hover(id).to(hv || dragging ? 1f : 0f);

        Draw.round(g, x, y, w, h, 5, col(Draw.mix(FIELD, FIELD_HI, a)));
        if (dragging)
            Draw.outline(g, x, y, w, h, 5, 1, col(Draw.alpha(f.color(), 0.85f)));
        tiny(g, f.label(), x + 5, y + 5, edit ? f.color() : 0xFF646B75);
        String v = num(f.get().get()) + f.unit();
        float spin = 10;
        // Value text centered between the label and the arrows.
        float vx = x + 5 + tinyW(f.label()) + 2
            + (w - 5 - tinyW(f.label()) - 2 - spin - f_96547_.m_92895_(v)) / 2;
        text(g, v, vx, y + 4, edit ? 0xFFF1F3F5 : 0xFF646B75);

        float sx = x + w - spin - 1;
        boolean up = edit && over(sx, y, spin, h / 2);
        boolean dn = edit && over(sx, y + h / 2, spin, h / 2);
        UiTheme.icon(g, UiTheme.Icon.UP, sx + 1.5f, y + 1.5f, 7,
            col(!edit ? 0xFF646B75 : up ? 0xFFF1F3F5 : Draw.mix(0xFF646B75, 0xFFA3A9B2, a)));
        UiTheme.icon(g, UiTheme.Icon.DOWN, sx + 1.5f, y + h / 2 - 0.5f, 7,
            col(!edit ? 0xFF646B75 : dn ? 0xFFF1F3F5 : Draw.mix(0xFF646B75, 0xFFA3A9B2, a)));

        Component tip = Component.m_237110_("braberix.zone.field_tip", f.tip());
        grip(id, x, y, w - spin - 1, h, tip, edit, Cursors.Shape.H_RESIZE, f.part(),
            (mx, my) -> {
            // Adds one fine step per 4 px of horizontal travel to the value at press time. E.g. a
            // position field (fine 0.5) at 3 dragged 18 px right: round(4.5) = 5, so 5.5.
            float v0 = f.get().get();
            return new Drag("drag:" + id, f.part(), Cursors.Shape.H_RESIZE,
                (x2, y2) -> f.set().accept(Mth.m_14036_(
                    v0 + Math.round((x2 - mx) / 4) * f.fine(), f.min(), f.max())));
        });
        // Arrow clicks add or subtract one step and call changed(); the mouse-down handler also
        // opens the gesture and arms the held repeat.
        Runnable plus = () -> { f.set().accept(Mth.m_14036_(f.get().get() + f.step(), f.min(), f.max())); changed(); };
        Runnable minus = () -> { f.set().accept(Mth.m_14036_(f.get().get() - f.step(), f.min(), f.max())); changed(); };
        zone("step:" + id + ":p", sx, y, spin + 1, h / 2, plus, tip, edit);
        zone("step:" + id + ":m", sx, y + h / 2, spin + 1, h / 2, minus, tip, edit);
        DoubleConsumer wheel = wd -> f.set().accept(Mth.m_14036_(
            f.get().get() + (wd > 0 ? f.fine() : -f.fine()), f.min(), f.max()));
        // The wheel works over the value and both arrows; the scroll handler wraps it in gesture()
        // and changed().
        wheels.put("drag:" + id, wheel);
        wheels.put("step:" + id + ":p", wheel);
        wheels.put("step:" + id + ":m", wheel);
    }

    /** Botão pequeno com ícone e texto. */
    private void smallButton(GuiGraphics g, String id, float x, float y, float w,
                             UiTheme.Icon icon, String label, Runnable action, boolean enabled,
                             @Nullable Component tip) {
        // Disabled buttons keep their place but ignore hover.
        float h = 18;
        boolean hv = enabled && over(x, y, w, h);
        float a = hover("btn_" + id).to(hv ? 1f : 0f);
        Draw.round(g, x, y, w, h, 6, col(enabled ? Draw.mix(0xFF1E2228, 0xFF2A2F37, a) : 0xFF16191D));
        String s = Draw.ellipsize(f_96547_, label, (int) (w - 22));
        float tw = 13 + f_96547_.m_92895_(s);
        float lx = x + (w - tw) / 2;
        int c = enabled ? Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a) : 0xFF646B75;
        UiTheme.icon(g, icon, lx, y + 4, 10, col(c));
        text(g, s, lx + 13, y + 5, c);
        zone(id, x, y, w, h, action, tip, enabled);
    }

    /**
     * Curva de queda do som: na zona desenhada, o miolo cheio e a borda suave
     * (arrastar ajusta a dureza); no alcance, a queda linear até o raio.
     * Marca também onde está a câmera. Devolve o y do próximo bloco.
     */
    private float drawEdge(GuiGraphics g, float x, float y, float w) {
        // Curve height is fixed at 46 px; the right text is hardness in area mode and range in
        // range mode.
        SoundZone z = draft.zone;
        boolean custom = z.custom;
        boolean edit = canEdit && !closing;
        int acc = UiTheme.accent;
        y = section(g, x, y, w, tr(custom ? "braberix.zone.sec_edge" : "braberix.zone.sec_range"),
            custom ? hardnessText(z.hardness)
                : tr("braberix.settings.range_value", draft.audioRange),
            edit ? acc : 0xFF646B75);
        float h = 46;
        Draw.round(g, x, y, w, h, 7, col(WELL));
        float px0 = x + 7, px1 = x + w - 7, py0 = y + 9, py1 = y + h - 13;
        int top = col(Draw.alpha(acc, 0.42f)), bottom = col(Draw.alpha(acc, 0.06f));
        boolean on = lit("curve");
        Hear hh = hearNow;
        float knobX, youX, youY;
        if (custom) {
            // Um terço para o miolo; o resto mostra até 16 blocos de borda suave.
            float xe = px0 + (px1 - px0) * 0.34f;
            // k is pixels per block of feather: 16 blocks fill the remaining 66% of the width.
            // E.g. width 150: plot 136 px, core 46.2 px, k ≈ 5.6.
            float k = (px1 - xe) / 16; // px por bloco no eixo da borda
            float xf = xe + z.featherBlocks() * k;
            // Lower right corner kept 0.3 px past xe so a hard edge still has an area to fill.
            Draw.quad(g, new float[]{px0, py1, px0, py0, xe, py0, Math.max(xf, xe + .3f), py1},
                new int[]{bottom, top, top, bottom});
            Draw.dashed(g, xe, py0 - 5, xe, py1 + 1, 1f, 2f, 2f, col(0x50FFFFFF));
            Draw.polyline(g, new float[]{px0, py0, xe, py0, xf, py1, px1, py1},
                false, 1.5f, col(edit ? acc : 0xFF646B75));
            String in = tr("braberix.zone.c_inside"), edge = tr("braberix.zone.c_edge");
            tiny(g, in, (px0 + xe) / 2 - tinyW(in) / 2, py1 + 4, 0xFF646B75);
            tiny(g, edge, Math.min(xe - tinyW(edge) / 2, px1 - tinyW(edge)), py1 + 4, 0xFF646B75);
            tiny(g, "100%", px0 + 1, py0 - 7.5f, 0xFF646B75);
            knobX = xf;
            // Inside the core the marker slides across the flat top by t; outside it sits at the
            // distance beyond the core (at most 16 blocks) and at the height of the heard factor.
            if (hh.t() <= 1) {
                youX = px0 + (xe - px0) * (float) hh.t();
                youY = py0;
            } else {
                youX = xe + (float) Math.min(16, hh.out()) * k;
                youY = py1 - (py1 - py0) * hh.factor();
            }
            grip("curve", x, y, w, h, Component.m_237115_("braberix.zone.hardness_tip"), edit, Cursors.Shape.H_RESIZE, ZoneGizmo.Part.NONE,
                (mx, my) -> new Drag("drag:curve", ZoneGizmo.Part.NONE, Cursors.Shape.H_RESIZE,
                    (x2, y2) -> {
                    // Cursor x to feather blocks (0..16), then hardness = 1 - feather/16 rounded
                    // to 0.05; e.g. 4 blocks gives 0.75.
                    double feather = Mth.m_14008_((x2 - xe) / k, 0, 16);
                    draft.zone.hardness = (float) Mth.m_14008_(
                        Math.round((1 - feather / 16) * 20) / 20.0, 0, 1);
                }));
            // Wheel changes hardness by 0.05 per notch.
            wheels.put("drag:curve", wd -> draft.zone.hardness = Mth.m_14036_(
                Math.round(draft.zone.hardness * 20 + (wd > 0 ? 1 : -1)) / 20f, 0, 1));
        } else {
            // Alcance: queda linear do aparelho até o raio, em escala do alcance máximo.
            float rmax = (float) maxRange();
            // The axis spans the configured maximum range, so range r sits at r / max of the
            // width.
            float k = (px1 - px0) / rmax;
            float xr = px0 + draft.audioRange * k;
            Draw.quad(g, new float[]{px0, py1, px0, py0, px0 + .3f, py0, xr, py1},
                new int[]{bottom, top, top, bottom});
            Draw.polyline(g, new float[]{px0, py0, xr, py1, px1, py1},
                false, 1.5f, col(edit ? acc : 0xFF646B75));
            tiny(g, tr("braberix.zone.c_device"), px0, py1 + 4, 0xFF646B75);
            tiny(g, "100%", px0 + 3, py0 - 7.5f, 0xFF646B75);
            knobX = xr;
            youX = px0 + (float) Math.min(rmax, hh.dist()) * k;
            youY = py1 - (py1 - py0) * hh.factor();
            grip("curve", x, y, w, h, Component.m_237115_("braberix.zone.range_tip"), edit, Cursors.Shape.H_RESIZE, ZoneGizmo.Part.NONE,
                (mx, my) -> new Drag("drag:curve", ZoneGizmo.Part.NONE, Cursors.Shape.H_RESIZE,
                    (x2, y2) -> draft.audioRange = (int) Mth.m_14008_(
                    Math.round((x2 - px0) / k), 2, maxRange())));
            // Wheel changes the range by one block per notch.
            wheels.put("drag:curve", wd -> draft.audioRange = (int) Mth.m_14008_(
                draft.audioRange + (wd > 0 ? 1 : -1), 2, maxRange()));
        }
        Draw.disc(g, knobX, py1, on ? 5 : 4.2f, col(0xA0000000));
        Draw.disc(g, knobX, py1, on ? 4 : 3.3f, col(0xFFFFFFFF));
        Draw.disc(g, knobX, py1, on ? 2 : 1.6f, col(edit ? acc : 0xFF646B75));
        // Ponto "você" na curva, preso à borda direita quando além dela.
        int hc = hearColor(hh);
        // Beyond the plot the marker is pinned to the right edge and its label gets an arrow.
        boolean far = youX > px1;
        youX = Math.min(youX, px1);
        Draw.dashed(g, youX, youY + 3, youX, py1, 1f, 1.5f, 1.5f, col(Draw.alpha(hc, 0.6f)));
        Draw.disc(g, youX, youY, 3.4f, col(0xC0000000));
        Draw.disc(g, youX, youY, 2.5f, col(hc));
        String you = tr("braberix.zone.c_you") + (far ? " \u2192" : "");
        tiny(g, you, Mth.m_14036_(youX - tinyW(you) / 2, px0, px1 - tinyW(you)),
            youY - 9.5f, hc);

        Draw.outline(g, x, y, w, h, 7, 1, col(WELL_LINE));
        return y + h + GAP;
    }

    private void drawFooter(GuiGraphics g, float x, float y, float w) {
        g.m_280509_((int) x + 10, (int) y, (int) (x + w - 10), (int) y + 1, col(0x14FFFFFF));

        float by = y + 8;
        // Undo-all is enabled only when the draft differs from the snapshot.
        iconButton(g, "undo", x + PAD - 3, by, 22, 18, UiTheme.Icon.RESET, 11,
            this::undoAll, Component.m_237115_("braberix.settings.undo_all"),
            canEdit && !closing && !same(draft, snapshot), false);

        float dx = x + PAD + 25, dw = (x + w - PAD) - dx;
        // Done runs finish(), the same path as the escape key.
        pillButton(g, "done", dx, by, dw, 18, UiTheme.Icon.CHECK,
            Component.m_237115_("braberix.settings.done"), true, this::finish, true);
    }

    /** Barra sobre a cena: ferramentas (esticar/girar), vistas e o botão da legenda de teclas. */
    private void drawViews(GuiGraphics g) {
        View[] vs = View.values();
        UiTheme.Icon[] icons = {UiTheme.Icon.CAMERA, UiTheme.Icon.DOWN,
            UiTheme.Icon.EYE, UiTheme.Icon.HEADPHONES};
        String[] labels = {tr("braberix.zone.v_aerial"), tr("braberix.zone.v_top"),
            tr("braberix.zone.v_side"), tr("braberix.zone.v_inside")};
        Component[] tips = {Component.m_237115_("braberix.zone.v_aerial_tip"),
            Component.m_237115_("braberix.zone.v_top_tip"),
            Component.m_237115_("braberix.zone.v_side_tip"),
            Component.m_237115_("braberix.zone.v_inside_tip")};
        // Room for the bar is the space left of the panel.
        float room = panelX - 24;
        float full = 0; // ícone 17, texto, margem 12
        for (String l : labels) full += 17 + f_96547_.m_92895_(l) + 12;
        // Rótulos só quando cabem folgados; senão, só ícones.
        boolean withLabels = full + 30 < room * 0.62f;

        // Labels show only when all four, with margins, plus 30 px fit in 62% of that room.
        float x = M, y = M, h = 22;
        boolean tools = draft.zone.custom && canEdit;
        // 2 px padding, 49 px for the two tool buttons and their divider when tools show, each
        // view button, and 27 px for the divider and keys button.
        float total = 2 + (tools ? 49 : 0);
        float[] ws = new float[vs.length];
        for (int i = 0; i < vs.length; i++) {
            ws[i] = withLabels ? 17 + f_96547_.m_92895_(labels[i]) + 12 : 24;
            total += ws[i];
        }
        total += 27; // botão de teclas
        Draw.round(g, x, y, total, h, 9, col(GLASS));
        Draw.outline(g, x, y, total, h, 9, 1, col(0x1EFFFFFF));
        // A zone over the whole bar, so clicks between buttons do not reach the gizmo.
        zone("views", x, y, total, h, () -> {}, null, true);
        float bx = x + 2;
        // Tools appear only for an editable custom zone.
        if (tools) {
            ZoneGizmo.Tool[] ts = ZoneGizmo.Tool.values();
            UiTheme.Icon[] ti = {UiTheme.Icon.RESIZE, UiTheme.Icon.ROTATE};
            Component[] tt = {Component.m_237115_("braberix.zone.tool_stretch"),
                Component.m_237115_("braberix.zone.tool_rotate")};
            for (int i = 0; i < 2; i++) {
                ZoneGizmo.Tool tl = ts[i];
                boolean on = tool == tl;
                boolean hv = over(bx, y + 2, 24, h - 4);
                float a = hover("tool" + i).to(hv ? 1f : 0f);
                if (on)
                    Draw.round(g, bx, y + 2, 24, h - 4, 7, col(UiTheme.accent));
                else if (a > 0.01f)
                    Draw.round(g, bx, y + 2, 24, h - 4, 7, col(Draw.alpha(0x16FFFFFF, a)));
                UiTheme.icon(g, ti[i], bx + 6, y + 5, 12, col(on ? 0xFFFFFFFF : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a)));
                // Tools stay clickable while read-only since they only change the handle set.
                zone("tool_" + i, bx, y + 2, 24, h - 4, () -> setTool(tl), tt[i], !closing);
                bx += 24;
            }
            g.m_280509_((int) bx, (int) y + 5, (int) bx + 1, (int) (y + h) - 5, col(PANEL_LINE));
            bx += 1;
        }
        for (int i = 0; i < vs.length; i++) {
            View v = vs[i];
            boolean on = view == v;
            boolean hv = over(bx, y + 2, ws[i], h - 4);
            float a = hover("view" + i).to(hv ? 1f : 0f);
            if (on)
                Draw.round(g, bx, y + 2, ws[i], h - 4, 7, col(Draw.alpha(UiTheme.accent, 0.28f)));
            else if (a > 0.01f)
                Draw.round(g, bx, y + 2, ws[i], h - 4, 7, col(Draw.alpha(0x16FFFFFF, a)));
            int c = on ? UiTheme.accent : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a);
            float ix = withLabels ? bx + 7 : bx + (ws[i] - 12) / 2;
            UiTheme.icon(g, icons[i], ix, y + 5, 12, col(c));
            if (withLabels) text(g, labels[i], ix + 17, y + 7, on ? 0xFFF1F3F5 : c);
            // Without labels the tooltip carries the view name followed by its tip.
            zone("view_" + i, bx, y + 2, ws[i], h - 4, () -> goView(v),
                withLabels ? tips[i] : Component.m_237113_(labels[i] + " \u00b7 " + tips[i].getString()), !closing);
            bx += ws[i];
        }
        g.m_280509_((int) bx, (int) y + 5, (int) bx + 1, (int) (y + h) - 5, col(PANEL_LINE));
        bx += 1;
        boolean keys = keysOn();
        // Storing the opposite of what is shown turns the automatic mode into an explicit choice.
        iconButton(g, "keys", bx, y + 2, 24, h - 4, UiTheme.Icon.INFO, 11,
            () -> keysPref = !keys, Component.m_237115_("braberix.zone.keys_tip"),
            true, keys);
        // Stored for drawListen now and for drawPicks in the next draw.
        toolbarRect = new float[]{x, y, total, h};
    }

    private void setTool(ZoneGizmo.Tool t) {
        // Ends a gizmo drag before switching, so it does not continue on the other tool's handles.
        if (tool == t) return;
        endGizmoDrag();
        tool = t;
        showFeedback(true, Component.m_237115_(t == ZoneGizmo.Tool.ROTATE
            ? "braberix.zone.tool_rotate" : "braberix.zone.tool_stretch"));
    }

    /** Pílula de escuta: quanto do som chega à câmera, o estado e o espectro atenuado. */
    private void drawListen(GuiGraphics g) {
        Hear h = hearNow;
        int c = hearColor(h);
        String title = tr("braberix.zone.listen");
        // Percent of the heard factor, rounded.
        String pct = Math.round(h.factor() * 100) + "%";
        String state = hearText(h);
        float bars = 28;
        float tw = Math.max(tinyW(title), f_96547_.m_92895_(pct) + 5 + tinyW(state));
        // Width is icon, widest text, bars and margins added up.
        float w = 8 + 14 + 7 + tw + 10 + bars + 9;
        float hh = 28;
        // Centrada na área livre; se colidir com a barra, vai ao lado ou abaixo dela.
        float tbRight = toolbarRect[0] + toolbarRect[2];
        // Centered in the scene area; if that overlaps the toolbar it moves right of it, and if
        // that hits the panel it goes below the toolbar at the left margin.
        float x = M + (panelX - 16) / 2 - w / 2;
        float y = M;
        if (x < tbRight + 8) {
            x = tbRight + 8;
            if (x + w > panelX - M) { x = M; y = M + toolbarRect[3] + 6; }
        }
        Draw.round(g, x, y, w, hh, 10, col(GLASS));
        Draw.outline(g, x, y, w, hh, 10, 1, col(Draw.alpha(c, 0.35f)));
        UiTheme.icon(g, UiTheme.Icon.HEADPHONES, x + 8, y + 7, 14, col(c));
        float tx = x + 8 + 14 + 7;
        tiny(g, title, tx, y + 5, 0xFFA3A9B2);
        text(g, pct, tx, y + 15, 0xFFF1F3F5);
        tiny(g, state, tx + f_96547_.m_92895_(pct) + 5, y + 16.5f, c);
        float[] lv = new float[spectrumShown.length];
        boolean any = false;
        for (int i = 0; i < lv.length; i++) {
            // Bars scale by the heard factor, so they flatten outside the zone; null is passed
            // when none exceeds 0.01.
            lv[i] = spectrumShown[i] * h.factor();
            any |= lv[i] > 0.01f;
        }
        Draw.bars(g, x + w - 9 - bars, y + hh - 7, bars, 14, 5, 1.6f,
            col(Draw.alpha(c, 0.9f)), any ? lv : null, false);
        zone("listen", x, y, w, hh, () -> {}, Component.m_237115_("braberix.zone.listen_tip"), true);
        // Stored for drawPicks in the next draw.
        listenRect = new float[]{x, y, w, hh};
    }

    /**
     * A group of key caps and its description in the legend.
     */
    private record Hint(String[] caps, String label) {}

    /** Legenda de teclas: a escolha do jogador, ou visível quando há espaço. */
    private boolean keysOn() {
        // Automatic mode shows it when the scene is at least 330 px wide and the screen 300 px
        // tall.
        return keysPref != null ? keysPref
            : panelX - 16 >= 330 && f_96544_ >= 300;
    }

    private void drawKeys(GuiGraphics g) {
        // Reset first, so a hidden legend no longer pushes the toast and pick targets up.
        keysTop = f_96544_ - 8;
        if (!keysOn() || closing) return;
        List<Hint> hints = List.of(
            new Hint(new String[]{"W", "A", "S", "D"}, tr("braberix.zone.k_fly")),
            new Hint(new String[]{tr("braberix.zone.key_space"), "Shift"}, tr("braberix.zone.k_updown")),
            new Hint(new String[]{"Ctrl"}, tr("braberix.zone.k_fast")),
            new Hint(new String[]{tr("braberix.zone.key_right")}, tr("braberix.zone.k_look")),
            new Hint(new String[]{tr("braberix.zone.key_wheel")},
                tr("braberix.zone.k_speed", num(ZoneCamera.speed))),
            new Hint(new String[]{"\u2191\u2193\u2190\u2192"}, tr("braberix.zone.k_move")),
            new Hint(new String[]{"PgUp", "PgDn"}, tr("braberix.zone.k_lift")),
            new Hint(new String[]{"F"}, tr("braberix.zone.k_focus")),
            new Hint(new String[]{"R"}, tr("braberix.zone.k_tool")),
            new Hint(new String[]{"Ctrl+Z"}, tr("braberix.zone.k_undo")));

        // Quebra em linhas sem partir uma dica ao meio.
        float maxW = panelX - 24 - PAD;
        List<List<Hint>> lines = new ArrayList<>();
        List<Float> widths = new ArrayList<>();
        List<Hint> cur = new ArrayList<>();
        float cw = 0;
        for (Hint hnt : hints) {
            float hw = hintW(hnt);
            // Greedy wrap: a hint starts a new line when adding it with the 12 px gap would exceed
            // maxW; a single hint wider than maxW still gets a line of its own.
            if (!cur.isEmpty() && cw + 12 + hw > maxW) {
                lines.add(cur);
                widths.add(cw);
                cur = new ArrayList<>();
                cw = 0;
            }
            cw += (cur.isEmpty() ? 0 : 12) + hw;
            cur.add(hnt);
        }
        if (!cur.isEmpty()) {
            lines.add(cur);
            widths.add(cw);
        }

        // 15 px per line plus 7; width is the widest line plus 14 px of margin.
        float lineH = 15, boxH = lines.size() * lineH + 7, boxW = 0;
        for (float wd : widths) boxW = Math.max(boxW, wd);
        boxW += 8 + 6; // + margens

        float x = M, y = f_96544_ - M - boxH;
        Draw.round(g, x, y, boxW, boxH, 8, col(0xB80E1013));
        for (int l = 0; l < lines.size(); l++) {
            float lx = x + 7, ly = y + 5 + l * lineH;
            for (Hint hnt : lines.get(l)) {
                for (int k = 0; k < hnt.caps().length; k++) {
                    // Pares alternativos (Espaço/Shift, PgUp/PgDn) separados por barra.
                    if (k > 0 && hnt.caps().length == 2 && !"W".equals(hnt.caps()[0])) {
                        // Slash between the alternatives of two-cap hints.
                        tiny(g, "/", lx, ly + 2.5f, 0xFF646B75);
                        lx += tinyW("/") + 2;
                    }
                    lx += keycap(g, lx, ly, hnt.caps()[k]) + 2;
                }
                tiny(g, hnt.label(), lx + 2, ly + 2.5f, 0xFFA3A9B2);
                lx += 2 + tinyW(hnt.label()) + 12;
            }
        }
        // Top of the legend, used by the toast and the pick filter.
        keysTop = y;
    }

    private float hintW(Hint h) {
        // Must match the drawing loop's spacing, or wrapping and the box width drift from what is
        // drawn.
        float w = 0;
        for (int k = 0; k < h.caps().length; k++) {
            if (k > 0 && h.caps().length == 2 && !"W".equals(h.caps()[0])) w += tinyW("/") + 2;
            w += capW(h.caps()[k]) + 2;
        }
        return w + 2 + tinyW(h.label());
    }

    private float capW(String s) {
        // At least 11 px, so single letters get square caps.
        return Math.max(11, tinyW(s) + 7);
    }

    /** Desenha um chip de tecla em ({@code x},{@code y}); devolve a largura. */
    private float keycap(GuiGraphics g, float x, float y, String s) {
        // Drop shadow one pixel below, then the cap face and its outline.
        float w = capW(s);
        Draw.round(g, x, y + 1, w, 10.5f, 3, col(0xFF050607));
        Draw.round(g, x, y, w, 10, 3, col(0xFF262A31));
        Draw.outline(g, x, y, w, 10, 3, 1, col(0x22FFFFFF));
        tiny(g, s, x + (w - tinyW(s)) / 2, y + 2.3f, 0xFFF1F3F5);
        return w;
    }

    /** Marca pulsante no aparelho editado, na posição projetada na tela. */
    private void drawSource(GuiGraphics g, @Nullable float[] q) {
        // Skipped without a projection or when the device projects under the panel.
        if (q == null || q[0] > panelX - M) return;
        int acc = UiTheme.accent;
        long t = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two rings grow from 8 to 19 px over 1.4 s, half a period apart, fading as they grow.
            float p = (t + i * 700L) % 1400L / 1400f;
            float r = 8 + p * 11;
            Draw.ring(g, q[0], q[1], r - 1.3f, r, 0, (float) (Math.PI * 2),
                col(Draw.alpha(acc, 0.55f * (1 - p))));
        }
        Draw.disc(g, q[0], q[1] + 0.8f, 9, col(0x66000000));
        Draw.disc(g, q[0], q[1], 8, col(acc));
        Draw.disc(g, q[0], q[1], 6.6f, col(0xFF15181D));
        UiTheme.icon(g, iconOf(be.type()), q[0] - 4.5f, q[1] - 4.5f, 9, col(acc));
    }

    /**
     * Alvos clicáveis sobre os outros aparelhos próximos (até 12, do mais perto
     * ao mais longe), evitando sobrepor handles do gizmo, a barra, a escuta e a
     * legenda de teclas.
     */
    private void drawPicks(GuiGraphics g, boolean handles) {
        List<float[]> taken = new ArrayList<>();
        // Reserved points: gizmo handle positions and the edited device marker; a pick too close
        // to any is skipped.
        if (handles) for (ZoneGizmo.Part p : ZoneGizmo.Part.values()) {
            float[] h = p == ZoneGizmo.Part.NONE ? null : gizmo.guiOf(p);
            if (h != null) taken.add(h);
        }
        float[] src = WorldProjector.toGui(base());
        if (src != null) taken.add(src);

        Vec3 eye = ZoneCamera.eye();
        List<ScreenBlockEntity> order = new ArrayList<>(nearby);
        // Sorted by distance to the camera eye, unlike nearby, which is sorted by distance to the
        // player.
        order.sort(Comparator.comparingDouble(
            s -> Vec3.m_82512_(s.m_58899_()).m_82557_(eye)));

        int shown = 0;
        for (ScreenBlockEntity s : order) {
            // continue rather than break, so the limit of 12 counts only drawn targets.
            if (s == be || shown >= 12) continue;
            // Target is 1.1 blocks above the device center.
            float[] q = WorldProjector.toGui(Vec3.m_82512_(s.m_58899_()).m_82520_(0, 1.1, 0));
            // Targets hidden by the panel, the toolbar, the listen pill or the legend are skipped.
            if (q == null || q[0] > panelX - M - 2 || inRect(q, toolbarRect, 8)
                || inRect(q, listenRect, 8) || q[1] > keysTop - 6) continue;
            double dist = Vec3.m_82512_(s.m_58899_()).m_82554_(eye);
            // Alvos menores quanto mais longe.
            float base = (float) Mth.m_14008_(9.5 - dist / 6, 5.5, 8.5);
            // Radius 9.5 - dist/6 clamped to 5.5..8.5: 6 blocks gives 8.5, 24 blocks 5.5.
            boolean crowded = false;
            // Two targets need their diameters plus 5 px between centers.
            for (float[] t : taken)
                if (Math.hypot(t[0] - q[0], t[1] - q[1]) < base * 2 + 5) { crowded = true; break; }
            if (crowded) continue;
            // An accepted target reserves its spot for the ones after it.
            taken.add(q);
            shown++;
            boolean editable = clientCanEdit(s) && inReach(s);
            // Id from the packed block position, stable across draws for the hover animation.
            String id = "pick_" + s.m_58899_().m_121878_();
            boolean hv = !looking && over(q[0] - base, q[1] - base, base * 2, base * 2);
            float a = hover(id).to(hv ? 1f : 0f);
            float r = base + 1.2f * a;
            float al = 0.78f + 0.22f * a;
            int ring = editable ? Draw.mix(0xFF3A3F47, 0xFFFFFFFF, a) : 0xFF3A3F47;
            Draw.disc(g, q[0], q[1] + 0.8f, r + 2.2f, col(Draw.alpha(0x55000000, al))); // sombra
            Draw.disc(g, q[0], q[1], r + 1.4f, col(Draw.alpha(ring, al)));
            Draw.disc(g, q[0], q[1], r, col(Draw.alpha(0xEB15181D, al)));
            UiTheme.icon(g, iconOf(s.type()), q[0] - r * 0.6f, q[1] - r * 0.6f,
                r * 1.2f, col(Draw.alpha(editable ? 0xFFF1F3F5 : 0xFF646B75, al)));
            if (!editable) UiTheme.icon(g, UiTheme.Icon.LOCK, q[0] + r * 0.35f, q[1] + r * 0.2f,
                7, col(0xFFA3A9B2));
            // Nome sob o alvo ao passar o cursor.
            if (a > 0.05f) {
                String n = Draw.ellipsize(f_96547_, s.displayName().getString(), 120);
                float tw = tinyW(n);
                Draw.round(g, q[0] - tw / 2 - 4, q[1] + r + 3, tw + 8, 10, 5,
                    col(Draw.alpha(0xE6101215, a)));
                tiny(g, n, q[0] - tw / 2, q[1] + r + 4.5f, Draw.alpha(0xFFA3A9B2, a));
            }
            // The locked tip tells too far (permission is fine) apart from no permission.
            Component tip = editable
                ? Component.m_237110_("braberix.zone.pick", s.displayName().getString())
                : Component.m_237110_(clientCanEdit(s)
                    ? "braberix.zone.locked_far" : "braberix.zone.locked_perm", s.displayName().getString());
            // Clicking switches even to a locked device, which then opens read-only.
            zone(id, q[0] - r, q[1] - r, r * 2, r * 2, () -> switchTo(s), tip, true);
        }
    }

    /**
     * r is {x, y, w, h}; pad grows every side.
     */
    private static boolean inRect(float[] p, float[] r, float pad) {
        return p[0] >= r[0] - pad && p[0] < r[0] + r[2] + pad
            && p[1] >= r[1] - pad && p[1] < r[1] + r[3] + pad;
    }

    /** Lista suspensa dos aparelhos próximos (até 8), com distância e cadeado quando não editável. */
    private void drawDeviceList(GuiGraphics g) {
        // At most the eight nearest devices.
        List<ScreenBlockEntity> list = nearby.subList(0, Math.min(8, nearby.size()));
        // Closes itself when there is nothing to list.
        if (list.isEmpty()) {
            devicesOpen = false;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Distances from the player's eye, or from the device when there is no player.
        Vec3 me = mc.f_91074_ != null ? mc.f_91074_.m_146892_() : base();
        float rowH = 20, x = panelX + M, y = panelY + 40, w = panelW - M * 2;
        float h = list.size() * rowH + 8;
        // Acima do resto da interface.
        g.m_280168_().m_85836_();
        // Raised in depth so the list draws above the panel and other UI.
        g.m_280168_().m_252880_(0, 0, 300);
        Draw.shadow(g, x, y, w, h, 10, 6, 0x22);
        Draw.round(g, x, y, w, h, 10, 0xF8121519);
        Draw.outline(g, x, y, w, h, 10, 1, 0x30FFFFFF);
        zone("dev_list", x, y, w, h, () -> {}, null, true);
        for (int i = 0; i < list.size(); i++) {
            ScreenBlockEntity s = list.get(i);
            boolean cur = s == be;
            // The current device uses canEdit as predicted when it was targeted; others get a
            // fresh check.
            boolean editable = cur ? canEdit : clientCanEdit(s) && inReach(s);
            float ry = y + 4 + i * rowH;
            boolean hv = over(x + 4, ry, w - 8, rowH);
            float a = hover("dev_" + i).to(hv ? 1f : 0f);
            if (cur) Draw.round(g, x + 4, ry, w - 8, rowH, 6, Draw.alpha(UiTheme.accent, 0.20f));
            else if (a > 0.01f) Draw.round(g, x + 4, ry, w - 8, rowH, 6, Draw.alpha(0x16FFFFFF, a));
            UiTheme.icon(g, iconOf(s.type()), x + 10, ry + 4.5f, 11,
                cur ? UiTheme.accent : editable ? 0xFFF1F3F5 : 0xFF646B75);
            String dist = tr("braberix.zone.dist", Math.round(Vec3.m_82512_(s.m_58899_()).m_82554_(me)));
            float dw = tinyW(dist);
            String n = Draw.ellipsize(f_96547_, s.displayName().getString(),
                (int) (w - 8 - 22 - dw - 18));
            g.m_280056_(f_96547_, n, (int) (x + 26), (int) (ry + 6),
                cur ? 0xFFF1F3F5 : editable ? 0xFFF1F3F5 : 0xFFA3A9B2, false);
            Draw.text(g, f_96547_, dist, x + w - 10 - dw, ry + 7.5f, 0xFF646B75, 0.75f, false);
            if (!editable) UiTheme.icon(g, UiTheme.Icon.LOCK, x + w - 10 - dw - 10, ry + 6, 8, 0xFFA3A9B2);
            // The current device's row has no tip; clicking it only closes the list.
            Component tip = cur ? null
                : editable ? Component.m_237110_("braberix.zone.pick", s.displayName().getString())
                : Component.m_237110_(clientCanEdit(s)
                    ? "braberix.zone.locked_far" : "braberix.zone.locked_perm", s.displayName().getString());
            zone("dev_" + s.m_58899_().m_121878_(), x + 4, ry, w - 8, rowH,
                () -> switchTo(s), tip, true);
        }
        g.m_280168_().m_85849_();
    }

    /** Leitura junto ao cursor durante um arraste: o valor que está mudando. */
    private void drawReadout(GuiGraphics g) {
        SoundZone z = draft.zone;
        ZoneGizmo.Grab gg = gizmo.active();
        // The label is picked by the gesture id's suffix: gizmo ids end in the part name, panel
        // ids in their grip or field names. Range grips and the curve in range mode fall through
        // to the last branch.
        String id = gizmoDrag ? "gizmo:" + gg.part().name() : drag != null ? drag.id() : "";
        String s;
        int dot;
        String blocks = " " + tr("braberix.gui.blocks");
        if (id.endsWith("ROT_YAW") || id.endsWith("plan:rot") || id.endsWith("fld:yaw")) {
            s = tr("braberix.zone.f_yaw_full") + ": " + num(z.yaw) + "\u00b0";
            dot = 0xFF46A758;
        } else if (id.endsWith("ROT_PITCH") || id.endsWith("fld:pitch")) {
            s = tr("braberix.zone.f_pitch_full") + ": " + num(z.pitch) + "\u00b0";
            dot = 0xFFE5484D;
        } else if (id.endsWith("ROT_ROLL") || id.endsWith("fld:roll")) {
            s = tr("braberix.zone.f_roll_full") + ": " + num(z.roll) + "\u00b0";
            dot = 0xFF3E7BFA;
        } else if (id.endsWith(":EDGE") || id.endsWith(":CORNER")) {
            s = tr("braberix.zone.f_x") + " " + num(z.sx) + "  \u00b7  "
                + tr("braberix.zone.f_y") + " " + num(z.sy) + "  \u00b7  "
                + tr("braberix.zone.f_z") + " " + num(z.sz) + blocks;
            dot = UiTheme.accent;
        } else if (id.endsWith(":RIM")) {
            s = tr("braberix.zone.size_d") + ": " + num(Math.max(z.sx, z.sz)) + blocks;
            dot = UiTheme.accent;
        } else if (id.endsWith(":MOVE") || id.endsWith("plan:move") || id.startsWith("drag:fld:c")) {
            s = tr("braberix.zone.r_move", num(z.cx), num(z.cy), num(z.cz));
            dot = UiTheme.accent;
        } else if (id.endsWith(":MOVE_Y") || id.endsWith("elev:move")) {
            String ft = floorText();
            s = "Y " + num(z.cy) + (ft != null ? "  \u00b7  " + ft : "");
            dot = 0xFF46A758;
        } else if (id.endsWith("PX") || id.endsWith("NX") || id.endsWith("fld:sx")) {
            s = tr(z.shape == SoundZone.Shape.CAIXA ? "braberix.zone.size_x" : "braberix.zone.size_d")
                + ": " + num(shownSize(0)) + " " + tr("braberix.gui.blocks");
            dot = 0xFFE5484D;
        } else if (id.endsWith("PY") || id.endsWith("NY") || id.endsWith("fld:sy")) {
            String ft = floorText();
            s = tr("braberix.zone.size_y") + ": " + num(z.sy) + " "
                + tr("braberix.gui.blocks") + (ft != null ? "  \u00b7  " + ft : "");
            dot = 0xFF46A758;
        } else if (id.endsWith("PZ") || id.endsWith("NZ") || id.endsWith("fld:sz")) {
            s = tr(z.shape == SoundZone.Shape.CAIXA ? "braberix.zone.size_z" : "braberix.zone.size_d")
                + ": " + num(shownSize(2)) + " " + tr("braberix.gui.blocks");
            dot = 0xFF3E7BFA;
        } else if (id.equals("drag:curve") && z.custom) {
            s = tr("braberix.zone.sec_edge") + ": " + hardnessText(z.hardness);
            dot = UiTheme.accent;
        } else {
            s = tr("braberix.zone.sec_range") + ": " + tr("braberix.settings.range_value", draft.audioRange);
            dot = UiTheme.accent;
        }
        int tw = f_96547_.m_92895_(s) + 22;
        // Keeps the readout inside the screen.
        float x = Mth.m_14045_(mouseX + 14, 4, f_96543_ - tw - 4);
        float y = Mth.m_14045_(mouseY + 14, 4, f_96544_ - 18);
        // Raised in depth above the panel and lists.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        Draw.round(g, x, y, tw, 15, 7.5f, 0xF0101215);
        Draw.disc(g, x + 8, y + 7.5f, 3, dot);
        g.m_280056_(f_96547_, s, (int) x + 15, (int) y + 4, 0xFFF1F3F5, false);
        g.m_280168_().m_85849_();
    }

    /** Explicação do handle do gizmo sob o cursor, após meio segundo parado nele. */
    private void drawGizmoTip(GuiGraphics g) {
        // No tip during a gizmo drag.
        ZoneGizmo.Grab gr = gizmoDrag ? ZoneGizmo.Grab.NONE : hoverGrab;
        ZoneGizmo.Part p = gr.part();
        long now = System.currentTimeMillis();
        // Restarts the 500 ms timer whenever the hovered grab is no longer equal to the stored
        // one.
        if (!gr.equals(tipGrab)) {
            tipGrab = gr;
            tipSince = now;
        }
        if (p == ZoneGizmo.Part.NONE || now - tipSince < 500) return;
        String key = switch (p) {
            case MOVE -> "braberix.zone.gizmo.move";
            case MOVE_Y -> "braberix.zone.gizmo.move_y";
            case EDGE -> "braberix.zone.gizmo.edge";
            case CORNER -> "braberix.zone.gizmo.corner";
            case RIM -> "braberix.zone.gizmo.rim";
            case ROT_YAW -> "braberix.zone.gizmo.rot_yaw";
            case ROT_PITCH -> "braberix.zone.gizmo.rot_pitch";
            case ROT_ROLL -> "braberix.zone.gizmo.rot_roll";
            // Remaining parts are faces; round shapes get their own text.
            default -> draft.zone.shape == SoundZone.Shape.CAIXA
                ? "braberix.zone.gizmo.face" : "braberix.zone.gizmo.face_round";
        };
        String s = tr(key);
        int tw = f_96547_.m_92895_(s) + 12;
        int tx = Mth.m_14045_(mouseX - tw / 2, 4, f_96543_ - tw - 4);
        // Flips above the cursor near the bottom of the screen.
        int ty = mouseY + 16 > f_96544_ - 20 ? mouseY - 22 : mouseY + 16;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        Draw.round(g, tx, ty, tw, 14, 7, 0xF2202329);
        g.m_280056_(f_96547_, s, tx + 6, ty + 3, 0xFFF1F3F5, false);
        g.m_280168_().m_85849_();
    }

    /** Pílula de confirmação acima da legenda de teclas; some após 2,5 s. */
    private void drawToast(GuiGraphics g) {
        if (toast == null) return;
        long since = System.currentTimeMillis() - toastAt;
        if (since > 2500) {
            toast = null;
            return;
        }
        // Full opacity until 2.1 s, then a linear fade over 0.4 s; e.g. at 2.3 s alpha is 0.5.
        float out = since > 2100 ? 1f - (since - 2100) / 400f : 1f;
        String s = toast.getString();
        int tw = f_96547_.m_92895_(s) + 30;
        // Centered in the scene area left of the panel.
        float x = (panelX - M - tw) / 2 + M / 2f;
        // Sits above the keys legend, or above the bottom margin when the legend is hidden.
        float y = Math.min(keysTop, f_96544_ - M) - 26;
        Draw.round(g, x, y, tw, 18, 9, Draw.alpha(0xF21B1F25, out));
        UiTheme.icon(g, toastOk ? UiTheme.Icon.CHECK : UiTheme.Icon.WARNING, x + 6, y + 3, 12,
            Draw.alpha(toastOk ? 0xFF3DDC84 : 0xFFFFB547, out));
        g.m_280056_(f_96547_, s, (int) x + 22, (int) y + 5, Draw.alpha(0xFFF1F3F5, out), false);
    }

    /**
     * Every denied control shows the same message key, whatever its id.
     */
    @Override
    protected String denyKey(String id) {
        return "braberix.gui.no_edit";
    }

    // ---- Entrada ---------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Input is swallowed while closing, so nothing edits the draft after the final save.
        if (closing) return true;

        // Right button starts mouse-look and closes the list.
        if (button == 1) {
            devicesOpen = false;
            startLook();
            return true;
        }
        // Other buttons are consumed without action.
        if (button != 0) return true;

        Zone z = zoneAt(mx, my);
        // With the list open, only its rows and the name toggle react; any other press just closes
        // it.
        if (devicesOpen && (z == null || !(z.id().startsWith("dev_") || z.id().equals("devices")))) {
            // Clique fora da lista só a fecha.
            devicesOpen = false;
            return true;
        }
        if (z != null) {
            // Disabled zones absorb the click, so it never falls through to the gizmo.
            if (!z.enabled()) return true;
            long now = System.currentTimeMillis();
            if (z.id().startsWith("drag:")) {
                Grip gr = grips.get(z.id());
                // Falls back to the previous draw's grips when the id is not in the latest map.
                if (gr == null) gr = lastGrips.get(z.id());
                if (gr != null) {
                    // Forced gesture: each new drag is its own undo step.
                    gesture(z.id(), true);
                    drag = gr.start().start(mx, my);
                    // Applying the press position at once makes a click without movement take
                    // effect, e.g. setting the range where the curve was clicked.
                    drag.to().accept(mx, my);
                    changed();
                }
            } else if (z.id().startsWith("step:")) {
                // Setinha: age já e repete enquanto o botão segue apertado.
                gesture(z.id(), false);
                // Acts once immediately; the update override repeats it after the delay.
                z.action().run();
                held = z.action();
                heldSince = now;
                click();
            } else {
                // Plain zones run their action after the click sound.
                click();
                z.action().run();
            }
            return true;
        }

        // Fora de qualquer zona: tenta agarrar um handle do gizmo.
        ZoneGizmo.Grab p = gizmo.hit(mx, my);
        // Only a press on no zone can grab a gizmo handle, and only for an editable custom zone.
        if (!p.is(ZoneGizmo.Part.NONE) && canEdit && draft.zone.custom
                && gizmo.begin(p, mx, my, draft.zone)) {
            gizmoDrag = true;
            // The gesture opens only after begin() accepts the grab, so a failed grab leaves no
            // empty step.
            gesture("gizmo:" + p.part() + p.index(), true);
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Mouse-look takes precedence over any drag.
        if (looking) {
            // Mesma curva de sensibilidade do mouse do jogo.
            Minecraft mc = Minecraft.m_91087_();
            // s = sensitivity·0.6 + 0.2 and factor s³·8·0.15 times the window's m_85449_(); e.g.
            // sensitivity 0.5 gives 0.15 per unit before that scale.
            double s = mc.f_91066_.m_231964_().m_231551_() * 0.6 + 0.2;
            double k = s * s * s * 8 * 0.15 * mc.m_91268_().m_85449_();
            ZoneCamera.turn(dx * k, dy * k);
            return true;
        }
        if (gizmoDrag) {
            // The gizmo gets absolute cursor coordinates plus three modifier states and the range
            // limit; changed() only when it reports a change.
            if (gizmo.drag(mx, my, draft.zone, m_96637_(), m_96639_(),
                    m_96638_(), maxRange())) changed();
            return true;
        }
        // Panel drags apply the absolute position and always count as a change.
        if (drag != null) {
            drag.to().accept(mx, my);
            changed();
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Right button ends mouse-look; left ends any drag and the held repeat.
        if (button == 1) {
            stopLook();
            return true;
        }
        if (button == 0) {
            endGizmoDrag();
            drag = null;
            held = null;
        }
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (closing) return true;
        // Wheel over a zone with a wheel action edits it as a non-forced gesture, so notches
        // within MERGE_MS merge into one undo step; over other panel zones it scrolls 28 px per
        // notch.
        Zone z = zoneAt(mx, my);
        if (z != null) {
            DoubleConsumer w = wheels.get(z.id());
            if (w != null && z.enabled()) {
                gesture("rodinha:" + z.id(), false);
                w.accept(delta);
                changed();
            } else if (mx >= panelX) {
                scrollTarget -= (float) delta * 28;
            }
            return true;
        }
        // Rodinha na cena muda a velocidade da câmera.
        ZoneCamera.speed = Mth.m_14008_(ZoneCamera.speed * (delta > 0 ? 1.25 : 0.8), 1, 48);
        // Over the scene the camera speed is multiplied by 1.25 or 0.8 per notch, clamped to
        // 1..48, with a toast showing the new value.
        showFeedback(true, Component.m_237110_("braberix.zone.speed",
            num(ZoneCamera.speed)));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (closing) return true;
        // Escape closes the list first, otherwise finishes.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (devicesOpen) devicesOpen = false;
            else finish();
            return true;
        }
        // With m_96637_() true, Z undoes unless m_96638_() is also true; Y, or Z with m_96638_(),
        // redoes; read-only editors ignore both.
        if (m_96637_() && !m_96638_() && key == GLFW.GLFW_KEY_Z) {
            if (canEdit) undoStep();
            return true;
        }
        if (m_96637_() && (key == GLFW.GLFW_KEY_Y
                || (m_96638_() && key == GLFW.GLFW_KEY_Z))) {
            if (canEdit) redoStep();
            return true;
        }
        // Com Ctrl, só as teclas de mover a zona valem.
        if (m_96637_()) {
            // Other keys with m_96637_() only nudge, in two-block steps.
            if (isNudge(key) && !isMoveKey(key, scan) && canEdit && draft.zone.custom) nudge(key);
            return true;
        }
        switch (key) {
            // F aliases the aerial preset; number row and keypad both select views.
            case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_KP_1, GLFW.GLFW_KEY_F -> goView(View.AEREA);
            case GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_KP_2 -> goView(View.CIMA);
            case GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_KP_3 -> goView(View.LADO);
            case GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_KP_4 -> goView(View.DENTRO);
            // Tool toggle only where the gizmo can appear.
            case GLFW.GLFW_KEY_R -> {
                if (draft.zone.custom && canEdit)
                    setTool(tool == ZoneGizmo.Tool.ROTATE
                        ? ZoneGizmo.Tool.STRETCH : ZoneGizmo.Tool.ROTATE);
            }
            // Arrows or page keys bound to camera movement fly instead of nudging; the open list
            // also blocks nudges.
            default -> {
                // Teclas já usadas para voar não movem a zona.
                if (isNudge(key) && !isMoveKey(key, scan) && canEdit
                    && draft.zone.custom && !devicesOpen)
                    nudge(key);
            }
        }
        return true;
    }

    private static boolean isNudge(int key) {
        // Four arrows plus Page Up and Page Down.
        return key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN
            || key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
            || key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN;
    }

    /** A tecla está ligada a algum movimento do jogador (usado pela câmera livre). */
    private static boolean isMoveKey(int key, int scan) {
        Options o = Minecraft.m_91087_().f_91066_;
        // Checks every player movement binding except the one used for fast flight.
        return o.f_92085_.m_90832_(key, scan) || o.f_92087_.m_90832_(key, scan)
            || o.f_92086_.m_90832_(key, scan) || o.f_92088_.m_90832_(key, scan)
            || o.f_92089_.m_90832_(key, scan) || o.f_92090_.m_90832_(key, scan);
    }

    // ---- Autoteste ---------------------------------------------------------

    /** Executa uma ação de teste pelos mesmos caminhos que a interação real usa. */
    public void autotest(String action, String arg) {
        switch (action) {
            // Any argument other than nao enables area mode.
            case "area" -> setArea(!"nao".equals(arg));
            case "forma" -> setShape(SoundZone.Shape.valueOf(arg.toUpperCase(Locale.ROOT)));
            case "dureza" -> {
                gesture("autoteste:dureza", true);
                // Argument is a percentage, clamped to 0..1.
                draft.zone.hardness = Mth.m_14036_(Integer.parseInt(arg) / 100f, 0, 1);
                changed();
            }
            // Lays out the gizmo for the current camera, presses on a face handle and drags px
            // pixels (40 by default) along its screen direction in one step; the virtual cursor
            // stays there until soltar.
            case "puxar" -> {
                String[] a = arg.split(":");
                ZoneGizmo.Part p = ZoneGizmo.Part.valueOf(a[0]);
                float px = a.length > 1 ? Float.parseFloat(a[1]) : 40;
                setTool(ZoneGizmo.Tool.STRETCH);
                // Layout is repeated here so handle positions match the current camera even
                // between draws.
                if (!gizmo.layout(zoneCenter(), draft.zone, ZoneCamera.eye(), look(),
                        WorldProjector.toGui(base()), tool)) return;
                float[] h = gizmo.guiOf(p);
                float[] d = gizmo.dirOf(p);
                if (h == null || d == null) return;
                // The grab index -1 is the same one the puxar and anel actions use.
                if (gizmo.begin(new ZoneGizmo.Grab(p, -1), h[0], h[1], draft.zone)) {
                    gizmoDrag = true;
                    gesture("gizmo:" + p, true);
                    forcedX = h[0] + d[0] * px;
                    forcedY = h[1] + d[1] * px;
                    if (gizmo.drag(forcedX, forcedY, draft.zone, false, false, false, maxRange())) changed();
                }
            }
            // Edge or corner by index from the argument, dragged 30 px outward by default.
            case "aresta", "canto" -> {
                String[] a = arg.split(":");
                ZoneGizmo.Grab gb = new ZoneGizmo.Grab("aresta".equals(action)
                    ? ZoneGizmo.Part.EDGE : ZoneGizmo.Part.CORNER, Integer.parseInt(a[0]));
                float px = a.length > 1 ? Float.parseFloat(a[1]) : 30;
                setTool(ZoneGizmo.Tool.STRETCH);
                if (!gizmo.layout(zoneCenter(), draft.zone, ZoneCamera.eye(), look(),
                        WorldProjector.toGui(base()), tool)) return;
                float[] h = gizmo.guiOf(gb);
                float[] d = gizmo.outward(gb);
                if (h == null || d == null) return;
                if (gizmo.begin(gb, h[0], h[1], draft.zone)) {
                    gizmoDrag = true;
                    gesture("gizmo:" + gb, true);
                    forcedX = h[0] + d[0] * px;
                    forcedY = h[1] + d[1] * px;
                    if (gizmo.drag(forcedX, forcedY, draft.zone, false, false, false, maxRange())) changed();
                }
            }
            case "anel" -> {
                String[] a = arg.split(":");
                ZoneGizmo.Part p = ZoneGizmo.Part.valueOf(a[0]);
                // Requested rotation in degrees, 45 by default.
                double deg = a.length > 1 ? Double.parseDouble(a[1]) : 45;
                setTool(ZoneGizmo.Tool.ROTATE);
                if (!gizmo.layout(zoneCenter(), draft.zone, ZoneCamera.eye(), look(),
                        WorldProjector.toGui(base()), tool)) return;
                ZoneGizmo.Grab gb = new ZoneGizmo.Grab(p, -1);
                float[] h = gizmo.guiOf(gb);
                float[] c = WorldProjector.toGui(zoneCenter());
                if (h == null || c == null) return;
                if (gizmo.begin(gb, h[0], h[1], draft.zone)) {
                    gizmoDrag = true;
                    gesture("gizmo:" + p, true);
                    // Procura ao longo do anel o ponto que dá o giro mais próximo do pedido.
                    double ang = Math.atan2(h[1] - c[1], h[0] - c[0]);
                    // Screen radius of the ring handle around the projected center.
                    double r = Math.hypot(h[0] - c[0], h[1] - c[1]);
                    double best = Double.MAX_VALUE;
                    float bx = h[0], by = h[1];
                    // Tries 180 points every 2° over ±180° around the ring, each on a copy of the
                    // zone, keeping the one whose angle change, wrapped by Mth.m_14175_, is
                    // nearest to the requested amount.
                    for (int k = -90; k <= 90; k++) {
                        if (k == 0) continue;
                        double a2 = ang + Math.toRadians(k * 2.0);
                        float tx = (float) (c[0] + Math.cos(a2) * r);
                        float ty = (float) (c[1] + Math.sin(a2) * r);
                        SoundZone probe = draft.zone.copy();
                        if (!gizmo.drag(tx, ty, probe, false, false, false, maxRange())) continue;
                        double got = p == ZoneGizmo.Part.ROT_YAW ? probe.yaw
                            : p == ZoneGizmo.Part.ROT_PITCH ? (double) probe.pitch : probe.roll;
                        double base0 = p == ZoneGizmo.Part.ROT_YAW ? draft.zone.yaw
                            : p == ZoneGizmo.Part.ROT_PITCH ? (double) draft.zone.pitch : draft.zone.roll;
                        double err = Math.abs(Mth.m_14175_(got - base0 - deg));
                        if (err < best) {
                            best = err;
                            bx = tx;
                            by = ty;
                        }
                    }
                    // The best point becomes the virtual cursor and the real drag is applied once.
                    forcedX = bx;
                    forcedY = by;
                    if (gizmo.drag(forcedX, forcedY, draft.zone, false, false, false, maxRange())) changed();
                }
            }
            case "angulo" -> {
                String[] a = arg.split(":");
                float v = Float.parseFloat(a[1]);
                gesture("autoteste:angulo", true);
                // Argument is axis:value; yaw is wrapped, pitch and roll clamped to ±90.
                switch (a[0]) {
                    case "yaw" -> draft.zone.yaw = Mth.m_14177_(v);
                    case "pitch" -> draft.zone.pitch = Mth.m_14036_(v, -90, 90);
                    default -> draft.zone.roll = Mth.m_14036_(v, -90, 90);
                }
                changed();
            }
            case "reto" -> straighten();
            case "ferramenta" -> setTool("girar".equals(arg) ? ZoneGizmo.Tool.ROTATE : ZoneGizmo.Tool.STRETCH);
            case "mapa", "regua" -> {
                String[] a = arg.split(":");
                // Presses at the center of a plan or elevation grip registered in the last draw
                // and moves along its stored direction by px (20 by default); returns silently
                // when the grip, direction or zone is missing.
                String id = "drag:" + ("mapa".equals(action) ? "plan:" : "elev:") + a[0];
                float px = a.length > 1 ? Float.parseFloat(a[1]) : 20;
                Grip gr = grips.get(id);
                float[] d = gripDirs.get(id);
                Zone zz = null;
                for (Zone q : zones) {
                    if (q.id().equals(id)) zz = q;
                }
                if (gr == null || d == null || zz == null) return;
                float sx = zz.x() + zz.w() / 2;
                float sy = zz.y() + zz.h() / 2;
                gesture(id, true);
                drag = gr.start().start(sx, sy);
                forcedX = sx + d[0] * px;
                forcedY = sy + d[1] * px;
                drag.to().accept(forcedX, forcedY);
                changed();
            }
            // Releases every drag and the virtual cursor, so the physical button check resumes.
            case "soltar" -> {
                endGizmoDrag();
                drag = null;
                forcedX = Double.NaN;
            }
            case "camera" -> {
                SoundZone z = draft.zone;
                Vec3 c = zoneCenter();
                Vec3 to;
                // local:x,y,z places the camera at a zone-local point; named spots are the center,
                // the middle of the feather along +X or local +Z, and 3 blocks beyond the feather;
                // anything else means the aerial framing.
                if (arg.startsWith("local:")) {
                    to = local(arg.substring(6));
                } else {
                    to = switch (arg) {
                        case "borda_local" -> local("0,0," + (z.sz / 2.0 + z.featherBlocks() / 2.0));
                        case "dentro" -> c;
                        case "borda" -> c.m_82520_(z.sx / 2.0 + z.featherBlocks() / 2.0, 0, 0);
                        case "fora" -> c.m_82520_(z.sx / 2.0 + z.featherBlocks() + 3.0, 0, 0);
                        default -> aerial(c, focusRadius(), ZoneCamera.eye());
                    };
                }
                // Aerial aims at the center; other spots keep the yaw and use a 10° pitch.
                float[] r = "aerea".equals(arg) ? frame(to, c) : new float[]{ZoneCamera.yaw(), 10f};
                // Duration 1 instead of the 600–700 used by the presets, so the camera arrives
                // almost at once.
                ZoneCamera.flyTo(to, r[0], r[1], 1, null);
            }
            case "vista" -> goView(switch (arg) {
                case "cima" -> View.CIMA;
                case "lado" -> View.LADO;
                case "dentro" -> View.DENTRO;
                default -> View.AEREA;
            });
            case "tecla" -> nudge(switch (arg) {
                case "cima" -> GLFW.GLFW_KEY_UP;
                case "baixo" -> GLFW.GLFW_KEY_DOWN;
                case "esquerda" -> GLFW.GLFW_KEY_LEFT;
                case "direita" -> GLFW.GLFW_KEY_RIGHT;
                case "pgup" -> GLFW.GLFW_KEY_PAGE_UP;
                default -> GLFW.GLFW_KEY_PAGE_DOWN;
            });
            case "chao" -> toGround();
            // Argument is x,y,z; switches to the controller of the device at that position, if
            // any.
            case "aparelho" -> {
                String[] p = arg.split(",");
                BlockPos pos = new BlockPos(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim()));
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91073_ != null && mc.f_91073_.m_7702_(pos) instanceof ScreenBlockEntity s)
                    switchTo(s.controller() != null ? s.controller() : s);
            }
            case "pronto" -> finish();
            default -> {
            }
        }
    }

    /** Ponto em coordenadas locais da zona ("x,y,z") convertido para o mundo. */
    private Vec3 local(String xyz) {
        // Local offsets go through the zone rotation before being added to the zone center.
        String[] p = xyz.split(",");
        double[] w = draft.zone.toWorld(Double.parseDouble(p[0].trim()),
            Double.parseDouble(p[1].trim()), Double.parseDouble(p[2].trim()));
        return zoneCenter().m_82520_(w[0], w[1], w[2]);
    }

    /** Resumo do estado do editor para o autoteste. */
    public String autotestState() {
        // One Locale.ROOT line: aqui is the draft's factor at the camera (1 in range mode) and som
        // the runtime's zoneFactor(), so both can be compared.
        SoundZone z = draft.zone;
        Vec3 eye = ZoneCamera.eye(), c = zoneCenter();
        String ft = floorText();
        return String.format(Locale.ROOT,
            "alvo=%s \u00e1rea=%s forma=%s %.1fx%.1fx%.1f centro=(%.2f,%.2f,%.2f) giro=%.0f\u00b0"
                + " incl=%.0f\u00b0/%.0f\u00b0 dureza=%.0f%% c\u00e2mera=(%.1f,%.1f,%.1f)"
                + " aqui=%.2f som=%.2f ch\u00e3o=%s vista=%s ferramenta=%s desfazer=%d",
            be.type().id, z.custom ? "desenhada" : "alcance", z.shape,
            z.sx, z.sy, z.sz, z.cx, z.cy, z.cz,
            z.yaw, z.pitch, z.roll, z.hardness * 100,
            eye.f_82479_, eye.f_82480_, eye.f_82481_,
            z.custom ? z.factor(eye.f_82479_ - c.f_82479_, eye.f_82480_ - c.f_82480_,
                eye.f_82481_ - c.f_82481_) : 1f,
            rt.zoneFactor(), ft == null ? "-" : ft,
            view == null ? "-" : view.name().toLowerCase(Locale.ROOT),
            tool == ZoneGizmo.Tool.ROTATE ? "girar" : "esticar",
            undoSteps.size());
    }
}
