/*
 * Provides a floating settings dock for one screen block in which every edit goes to a draft copy
 * of its settings. The block's runtime previews that draft live, and a short debounce sends it to
 * the server. Each render pass lays controls out with a flow cursor and registers clickable zones
 * and slider definitions for the mouse handlers to read back. Clicks that miss every zone drive
 * the world gizmo, a free drag, or the free-look camera. The tick pass fires due saves and volume
 * messages, and it adopts new server state only when nothing is pending or being dragged. Undo and
 * redo keep whole-settings snapshots, and a static hook lets WASD move the player while the gizmo
 * is active.
 */
package dev.braberix.client.gui.player;

import com.mojang.blaze3d.platform.InputConstants;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.ClientChannels;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Cursors;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2SAccessEdit;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2SEditScreen;
import dev.braberix.net.C2SWallOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.AudioMode;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.FitMode;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RetroFilter;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.SoundZone;
import dev.braberix.screen.TvTamanho;
import dev.braberix.screen.WallInfo;
import dev.braberix.security.Permissions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Dock flutuante de ajustes e controle: abas por categoria (só as que fazem sentido no tipo
 * de tela), edição otimista com gravação adiada, mini painel da mídia atual acima do dock e
 * gizmo de alças arrastáveis sobre a tela no mundo.
 *
 * <p>Ctrl+Z / Ctrl+Y voltam e refazem (agrupando os toques de uma mesma mexida), e
 * "Desfazer tudo" volta ao estado de quando a tela abriu.
 */
public class SettingsScreen extends CbScreen {

    // ── layout ────────────────────────────────────────────────────────────
    private static final float ROW = 20;
    /**
     * ROW, on the line above, is the vertical advance when place or flowBreak wraps to a new line.
     * GAP only enters half(); place adds its own fixed 10 px after each control instead.
     */
    private static final float GAP = 10;

    /** Abas do topo. */
    enum Tab { TAMANHO, IMAGEM, SOM, ACESSO, CANAL }

    /** Um slider desenhado nesta rodada (trilho, faixa e como aplicar). */
    private record SliderDef(float x0, float x1, double min, double max, double step, double value,
                             Consumer<Double> set) {}

    /** Razões oferecidas (W/H) — cinema, 4:3, quadrado, ultrawide. */
    private static final float[] RATIOS = {16 / 9f, 4 / 3f, 1f, 21 / 9f};
    /**
     * Indexed in parallel with RATIOS. The ratio group adds a fifth, icon-only entry at index
     * RATIOS.length for the media's own ratio, and denyKey matches that index by its zone id.
     */
    private static final String[] RATIO_LABELS = {"16:9", "4:3", "1:1", "21:9"};

    /**
     * MINI_H is the mini panel's height above the dock. It also enters the dock's slide-in offset
     * and the check that moves the sound button's label above the button.
     */
    private static final float MINI_H = 28;
    /**
     * Width of the sound-zone card. Render reserves 146 px for it, which is this width plus a 10
     * px gap before the card.
     */
    private static final float ZONE_CARD_W = 136;

    // ── estado ────────────────────────────────────────────────────────────
    private final ScreenBlockEntity be;
    /**
     * Runtime of this block. Its preview field points at the draft for as long as the dock is
     * open, and m_7861_ sets it back to null.
     */
    private final ScreenRuntime rt;
    private final ScreenType type;
    /**
     * The four flags come from the permission bit mask. canEdit gates draft edits and saving,
     * canControl gates playback and volume for non-channel sources, canManage gates the access
     * tab, and admin can manage any channel.
     */
    private final boolean canControl;
    private final boolean canEdit;
    private final boolean canManage;
    private final boolean admin;
    /**
     * The raw mask is kept so that new SettingsScreen and TvTamanhoScreen instances, built when
     * returning from another screen, get the same permissions.
     */
    private final int permissions;
    /** A tela abriu pelo controle remoto. */
    private final boolean viaRemote;
    /**
     * Compared against channel owners and the block's access owner to decide management rights and
     * the "you" tag.
     */
    private final UUID me;
    /** Tela de onde viemos; fechar volta pra ela. */
    @Nullable private final Screen parent;

    /** O que está sendo editado agora (preview ao vivo) e a última versão vista do servidor. */
    private ScreenSettings draft;
    /**
     * lastSeen holds the settings object last read from the block. The tick pass compares it by
     * reference, so any new object from the server counts as a change even when its values are
     * equal.
     */
    private ScreenSettings lastSeen;
    /** Estado ao abrir — meta do "Desfazer tudo". */
    private final ScreenSettings snapshot;
    /** Mesma meta, pronta pra comparar em NBT. */
    private final CompoundTag snapshotTag;
    /**
     * Wall-clock time in ms when the pending save is due; 0 means nothing is pending. changed()
     * moves it to now + 450, and save() resets it.
     */
    private long saveAt;
    /** Instante da última gravação — vira o "Salvo" que some sozinho em 2s. */
    private long savedAt;

    /** Desfazer/refazer (Ctrl+Z/Ctrl+Y) — pilhas de estados inteiros. */
    private static final int HISTORY_MAX = 100;
    /**
     * Touches with newStep false and the same group id within 700 ms reuse the open undo step. For
     * example, two clicks on the same stepper 300 ms apart undo together. recordStep refreshes
     * stepAt on each change, so a steady stream keeps merging.
     */
    private static final long MERGE_MS = 700;
    /**
     * Both deques are used as stacks through push and pop at the head. The oldest undo entries sit
     * at the tail, where recordStep trims them past HISTORY_MAX.
     */
    private final ArrayDeque<ScreenSettings> undoSteps = new ArrayDeque<>();
    private final ArrayDeque<ScreenSettings> redoSteps = new ArrayDeque<>();
    /** Estado de antes da mexida corrente (o que um Ctrl+Z vai trazer de volta). */
    @Nullable private ScreenSettings beforeGesture;
    /**
     * Group id and time of the last touch of the current gesture; an empty id never matches a real
     * group, so the next touch opens a new step.
     */
    private String stepId = "";
    private long stepAt;

    /**
     * Active tab. The constructor, resume, resizeOnly, tab clicks, the Tab key and autotest set
     * it.
     */
    private Tab tab;

    // ── animações ─────────────────────────────────────────────────────────
    private final Anim open = new Anim(12, 0f);
    /**
     * open eases from 0 to 1 and drives the slide-in of the dock and the fades. dockAnim chases
     * contentH, starting at 74 px, and is snapped on the first layout.
     */
    private final Anim dockAnim = new Anim(14, 74f);
    private float contentH = 74;
    private float dockX, dockY, dockW, dockH;
    /**
     * False until the first render has measured contentH.
     */
    private boolean laidOut;
    /** Cursor do fluxo de controles dentro do dock. */
    private float fx, fy, fx0, fx1;
    /** Sliders desenhados no frame atual (id → definição), pra arrastar reconhecer. */
    private final Map<String, SliderDef> sliders = new HashMap<>();
    /**
     * Id of the slider being dragged, used as a key into sliders. That map is rebuilt every frame,
     * so a lookup returns null when the slider was not drawn this frame, and the handlers then
     * skip the update.
     */
    @Nullable private String dragSlider;
    /** Botão segurado com auto-repetição (a setinha do stepper). */
    @Nullable private Runnable held;
    /**
     * Press time of the held stepper arrow; the tick pass starts repeating it after 380 ms.
     */
    private long heldSince;

    // ── gizmo + arrastes no mundo ─────────────────────────────────────────
    private final ScreenGizmo gizmo;
    /** Alça sob o mouse agora (decide o cursor e a dica). */
    private ScreenGizmo.Part gizmoHover = ScreenGizmo.Part.NONE;
    /** Alça da dica atual e desde quando o mouse está sobre ela. */
    private ScreenGizmo.Part tipPart = ScreenGizmo.Part.NONE;
    /**
     * True from a successful gizmo.begin until endGizmoDrag. Render, tick and the key handlers all
     * treat it as busy.
     */
    private boolean gizmoDrag;
    /**
     * tipSince restarts whenever the hovered part changes, so the handle tip needs a full 600 ms
     * on one part.
     */
    private long tipSince;
    private boolean dragging;
    /**
     * Free drag in the world, used when the gizmo is on but not visible. dragMoved stays false
     * until the pointer has moved 3 px (|dx| + |dy|) from the press.
     */
    private boolean dragMoved;
    private double dragX, dragY;
    /**
     * Width and height, or offsetX and offsetY in move mode, taken at the press. Drag deltas apply
     * to these start values, so the pointer position maps directly to a size and errors do not
     * accumulate.
     */
    private float startA, startB;
    /**
     * False means size controls, true means position controls. Arrow keys, the wheel and free
     * drags branch on it.
     */
    private boolean moveMode;
    /** Razão W/H travada no arrasto livre e nos steppers. */
    private boolean lockRatio = true;
    /**
     * W/H ratio applied while lockRatio is set. It is recomputed from the draft when a drag ends,
     * when the lock is toggled, and in adopt and resume.
     */
    private float ratio;
    /** Câmera solta ativa (cursor preso, botão direito segurado). */
    private boolean olhando;
    /** Direita do último mini painel — limite da legenda de teclas. */
    private float miniRight;
    /** Mouse fingido do autoteste (NaN = mouse real). */
    private double forcedX = Double.NaN, forcedY;
    /** Botão de som no centro do gizmo: cx, cy, r, comRotulo(0/1). */
    @Nullable private float[] soundBtn;
    /** O botão de som foi apertado (soltar abre o editor de zonas). */
    private boolean soundPress;
    /**
     * Recomputed every frame in render from the distance to the sound button's center.
     */
    private boolean overSound;
    /**
     * Where the press on the sound button landed; moving 4 px or more from here turns the press
     * into a MOVE drag of the gizmo.
     */
    private double soundPressX, soundPressY;
    /** Há quanto o mouse está sobre o botão de som (tempo da dica). */
    private long overSoundSince;

    /** Capas no mini painel. */
    private final Covers covers = new Covers();

    // ── volume ────────────────────────────────────────────────────────────
    private int volLocal = -1, volSent = -1, volShown = -1;
    /**
     * -1 means no local volume yet. volLocal is what a controller without edit rights last chose,
     * volSent is the last value sent, and volShown feeds the subtitle. volSentAt spaces the sends
     * at least 140 ms apart.
     */
    private long volTouchedAt, volSentAt;

    // ── campos ────────────────────────────────────────────────────────────
    private EditBox channelField;
    /**
     * Created in m_7856_, hidden at the start of every render, and shown again only when input()
     * places them.
     */
    private EditBox trustField;

    /** "Apagar" em duas batidas sem modal. */
    private long deleteArmedUntil;

    /**
     * Message at the top of the GUI. toastOk picks the check or warning icon, and toastAt starts
     * its 3 s lifetime.
     */
    @Nullable private Component toast;
    private boolean toastOk;
    private long toastAt;
    /** Modo só-redimensionar: o dock mostra apenas o Tamanho. */
    private boolean resizeOnly;
    /** Sobrou largura: as Caixas de Som vão pro card fixo à direita do dock. */
    private boolean zoneCardOn;

    /**
     * Derives the permission flags, then takes two separate copies of the block's settings. The
     * draft is edited and previewed, while the snapshot stays fixed as the target of "undo all".
     * Finally it picks the first tab and sets the theme accent.
     */
    public SettingsScreen(ScreenBlockEntity be, int permissions, boolean viaRemote, @Nullable Screen parent) {
        super(Component.m_237115_("braberix.settings.title"));
        this.be = be;
        this.rt = MediaManager.runtime(be);
        this.type = be.type();
        this.parent = parent;
        this.permissions = permissions;
        this.viaRemote = viaRemote;
        this.canControl = (permissions & Permissions.BIT_CONTROL) != 0;
        this.canEdit = (permissions & Permissions.BIT_EDIT) != 0;
        this.canManage = (permissions & Permissions.BIT_MANAGE) != 0;
        this.admin = (permissions & Permissions.BIT_ADMIN) != 0;
        var mc = Minecraft.m_91087_();
        this.me = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : new UUID(0, 0);

        // draft and snapshot are distinct copies, so edits to the draft never reach the snapshot.
        // lastSeen keeps the block's own object for the reference check in the tick pass.
        this.draft = be.settings().copy();
        this.snapshot = be.settings().copy();
        this.snapshotTag = snapshot.save(new CompoundTag());
        this.lastSeen = be.settings();
        rt.preview = draft; // a tela no mundo mostra o rascunho sem esperar o servidor
        // Seeds the locked ratio from the opening size; a height of 0 or less falls back to 16:9
        // in ratioOf.
        this.ratio = ratioOf(draft);
        this.gizmo = new ScreenGizmo(be);
        // The first tab is Tamanho for resizable types, else Imagem when the type has a screen,
        // else Som.
        this.tab = type.resizable() ? Tab.TAMANHO
                : type.hasScreen() ? Tab.IMAGEM : Tab.SOM;
        // UiTheme.accent is a static field shared by every screen that reads it, and each open of
        // this dock sets it from the type's line.
        UiTheme.accent = type.line == ScreenType.Line.RETRO ? UiTheme.ACCENT_RETRO : UiTheme.ACCENT_MODERN;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ── abas e modos ──────────────────────────────────────────────────────

    private boolean resizable() {
        // Blocks that are part of a wall are not resizable here, even when the type is.
        return type.resizable() && !be.inWall();
    }

    /** Gizmo ativo: aba Tamanho, peça redimensionável fora de parede e permissão de edição. */
    private boolean gizmoOn() {
        // Drives the gizmo drawing, the world clicks, the wheel, the arrow keys, the key legend
        // and, through andar, WASD movement.
        return tab == Tab.TAMANHO && resizable() && canEdit;
    }

    /** Reabre na aba Som com o rascunho entregue. */
    public SettingsScreen resumeSound(ScreenSettings latest) {
        // Used when returning from another screen so that the dock reopens on the Som tab with the
        // given settings.
        return resume(latest, Tab.SOM, false);
    }

    /** Reabre com o rascunho e a aba de antes de uma ida a outra tela. */
    private SettingsScreen resume(ScreenSettings latest, Tab back, boolean onlyResize) {
        // Copies latest so that later edits do not touch the caller's object. The preview and the
        // locked ratio are then re-pointed at the new draft.
        draft = latest.copy();
        rt.preview = draft;
        this.ratio = ratioOf(draft);
        // In resize-only mode the tab is forced to Tamanho; otherwise the caller's tab comes back.
        if (onlyResize) resizeOnly(); else tab = back;
        return this;
    }

    /**
     * Ends gestures and sends any pending save before leaving, so the TV size screen starts from
     * the saved state. The return supplier builds a fresh dock from be.settings(), not from this
     * draft, back on Tamanho.
     */
    private void openTvSize() {
        stopGestures();
        if (saveAt != 0) save();
        // Read before the lambda because the returning dock is a new instance that must get the
        // same resize-only mode.
        boolean onlyResize = resizeOnly;
        Minecraft.m_91087_().m_91152_(new TvTamanhoScreen(be, permissions, viaRemote,
                () -> new SettingsScreen(be, permissions, viaRemote, parent).resume(be.settings(), Tab.TAMANHO, onlyResize)));
    }

    /** Modo só-redimensionar: só a aba Tamanho; ignorado em parede ou peça fixa. */
    public void resizeOnly() {
        // Does nothing for fixed types or blocks in a wall, so the tab list is never narrowed to a
        // tab that would have no controls.
        if (!type.resizable() || be.inWall()) return;
        this.resizeOnly = true;
        this.tab = Tab.TAMANHO;
        // Resize-only always starts on the size controls, not the position ones.
        this.moveMode = false;
    }

    /**
     * Builds the tab strip in a fixed order. Som, Acesso and Canal are present in every mode
     * except resize-only.
     */
    private List<Tab> tabs() {
        if (resizeOnly) return List.of(Tab.TAMANHO);
        List<Tab> l = new ArrayList<>();
        // Tamanho is included for wallable types even when they cannot be resized; drawTamanho
        // then shows the wall branch.
        if (type.resizable() || type.wallable()) l.add(Tab.TAMANHO);
        if (type.hasScreen()) l.add(Tab.IMAGEM);
        l.add(Tab.SOM);
        l.add(Tab.ACESSO);
        l.add(Tab.CANAL);
        return l;
    }

    // ── autoteste ─────────────────────────────────────────────────────────

    /** Executa uma ação de autoteste (troca de aba, gestos do gizmo, desfazer/refazer). */
    public void autotest(String action) {
        // Test hooks. Several cases set forcedX and forcedY so that render and the hover logic
        // behave as if the real mouse were there.
        switch (action) {
            case "posicao" -> { tab = Tab.TAMANHO; moveMode = true; }
            case "crescer" -> { gesture("autoteste:crescer", true);
                // Opens its own undo step, then scales both sides by 1.3. For example, 2.0 × 1.125
                // becomes 2.6 × 1.4625, which setSize rounds to 2.625 × 1.4375.
                setSize(draft.width * 1.3f, draft.height * 1.3f); }
            case "alca" -> {
                if (gizmo.visible()) {
                    float[] p = gizmo.guiOf(ScreenGizmo.Part.CORNER_PP);
                    // Points the fake mouse at the corner handle so the hover state and the cursor
                    // can be checked.
                    forcedX = p[0]; forcedY = p[1];
                }
            }
            case "arrastar" -> {
                if (!gizmo.visible()) return;
                float[] p = gizmo.guiOf(ScreenGizmo.Part.CORNER_PP);
                float[] c = gizmo.guiOf(ScreenGizmo.Part.MOVE);
                // The vector from the center to the corner is normalized; len is at least 1, so a
                // zero vector cannot divide by zero. A corner 30, 40 px from the center has len 50
                // and moves by 24, 32 px, which is 40 px outward.
                double dx = p[0] - c[0], dy = p[1] - c[1];
                double len = Math.max(1, Math.hypot(dx, dy));
                if (gizmo.begin(ScreenGizmo.Part.CORNER_PP, p[0], p[1])) {
                    gizmoDrag = true;
                    gesture("gizmo:" + ScreenGizmo.Part.CORNER_PP, true);
                    forcedX = p[0] + dx / len * 40;
                    forcedY = p[1] + dy / len * 40;
                    if (gizmo.drag(forcedX, forcedY, draft, lockRatio, false, false)) changed();
                }
            }
            case "girar" -> {
                endGizmoDrag();
                if (!gizmo.visible()) return;
                float[] k = gizmo.guiOf(ScreenGizmo.Part.ROTATE);
                float[] c = gizmo.guiOf(ScreenGizmo.Part.MOVE);
                // Rotates the handle's offset from the center with the standard 2D rotation
                // matrix, so the fake mouse lands 20° further around the circle.
                double a = Math.toRadians(20); // gira a alça 20° em volta do centro
                double vx = k[0] - c[0], vy = k[1] - c[1];
                if (gizmo.begin(ScreenGizmo.Part.ROTATE, k[0], k[1])) {
                    gizmoDrag = true;
                    gesture("gizmo:" + ScreenGizmo.Part.ROTATE, true);
                    forcedX = c[0] + vx * Math.cos(a) - vy * Math.sin(a);
                    forcedY = c[1] + vx * Math.sin(a) + vy * Math.cos(a);
                    if (gizmo.drag(forcedX, forcedY, draft, lockRatio, false, false)) changed();
                }
            }
            // NaN restores the real mouse in render and lets the tick pass end drags again when
            // the button is up.
            case "soltar" -> { endGizmoDrag(); forcedX = Double.NaN; }
            case "desfazer" -> undoAll();
            case "ctrlz" -> undoStep();
            case "ctrly" -> redoStep();
            default -> { // nome de aba
                // Matches a tab name case-insensitively, but only among the tabs offered right
                // now; an unknown name leaves the tab unchanged.
                for (Tab t : tabs()) if (t.name().equalsIgnoreCase(action)) tab = t;
            }
        }
    }

    /** Uma linha pro relatório do autoteste. */
    public String autotestState() {
        return String.format(Locale.ROOT,
                "w=%.2f h=%.2f giro=%.0f x=%.2f y=%.2f desfazer=%d refazer=%d",
                draft.width, draft.height, draft.rotation, draft.offsetX, draft.offsetY,
                undoSteps.size(), redoSteps.size());
    }

    // ── permissões ────────────────────────────────────────────────────────

    @Nullable private Channel channel() {
        // An empty channel id returns null without a lookup.
        return be.channelId().isEmpty() ? null : ClientChannels.get(be.channelId());
    }

    private boolean canManageChannel(@Nullable Channel c) {
        // Requires a channel plus admin rights or ownership. A null owner never matches, so only
        // admins manage channels that have no owner.
        return c != null && (admin || (c.owner != null && c.owner.equals(me)));
    }

    /** Quem controla a reprodução. */
    private boolean canPlayback() {
        // For channel sources the channel's rules apply instead of canControl: admin, owner, or
        // any mode other than PRIVADO. A missing channel denies playback.
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
            Channel c = channel();
            return c != null && (admin || (c.owner != null && c.owner.equals(me)) || c.mode != AccessMode.PRIVADO);
        }
        return canControl;
    }

    private static float ratioOf(ScreenSettings s) {
        // Guards the division: a height of 0 or less gives 16:9.
        return s.height > 0 ? s.width / s.height : 16 / 9f;
    }

    // ── edição otimista ───────────────────────────────────────────────────

    /** Rascunho mudou: agenda a gravação (debounce curto) e registra o passo. */
    private void changed() {
        // Each change pushes the deadline to 450 ms after the latest touch, so a burst of changes
        // is sent once, about 450 ms after it stops.
        saveAt = System.currentTimeMillis() + 450;
        recordStep();
    }

    /**
     * Começa uma mexida — antes de mudar nada, guarda o estado pra voltar. Toques do mesmo
     * grupo num intervalo curto viram um passo só.
     */
    private void gesture(String id, boolean newStep) {
        long now = System.currentTimeMillis();
        // Within the merge window the early return keeps beforeGesture from the first touch, so
        // the step undoes back to before the whole burst.
        if (!newStep && id.equals(stepId) && now - stepAt < MERGE_MS) return;
        // Copied before any change, so later edits to the draft cannot alter the saved undo state.
        beforeGesture = draft.copy();
        stepId = id;
        stepAt = now;
    }

    /** Empilha o estado de antes da mexida, se houve mudança líquida. */
    private void recordStep() {
        // Refreshed on every change, not only when the gesture starts, so a continuous drag or
        // stream of clicks stays inside one merge window.
        stepAt = System.currentTimeMillis();
        // When nothing changed on balance, beforeGesture is kept, so a later change in the same
        // gesture still records the state from before it.
        if (beforeGesture == null || same(beforeGesture, draft)) return; // sem mudança líquida
        undoSteps.push(beforeGesture);
        while (undoSteps.size() > HISTORY_MAX) undoSteps.removeLast();
        redoSteps.clear(); // mexida nova corta o futuro
        // Cleared so that further changes within the same gesture record nothing. A slider drag
        // therefore yields one undo step holding the state from before the press.
        beforeGesture = null;
    }

    private static boolean same(ScreenSettings a, ScreenSettings b) {
        // Two settings count as the same when their saved NBT tags are equal.
        return a.save(new CompoundTag()).equals(b.save(new CompoundTag()));
    }

    /** Ctrl+Z — volta o último passo. */
    private void undoStep() {
        stopGestures();
        while (!undoSteps.isEmpty() && same(undoSteps.peek(), draft)) undoSteps.pop(); // passos que não mudam nada
        if (undoSteps.isEmpty()) { showFeedback(false, Component.m_237115_("braberix.settings.nothing_to_undo")); return; }
        // The current draft goes on the redo stack before the popped state is adopted, so Ctrl+Y
        // can return to it.
        redoSteps.push(draft.copy());
        adopt(undoSteps.pop());
        showFeedback(true, Component.m_237115_("braberix.settings.undone"));
    }

    /** Ctrl+Y / Ctrl+Shift+Z — refaz. */
    private void redoStep() {
        stopGestures();
        while (!redoSteps.isEmpty() && same(redoSteps.peek(), draft)) redoSteps.pop();
        if (redoSteps.isEmpty()) { showFeedback(false, Component.m_237115_("braberix.settings.nothing_to_redo")); return; }
        // Mirror of undoStep: the current state is pushed for undo and the redo entry is adopted.
        undoSteps.push(draft.copy());
        adopt(redoSteps.pop());
        showFeedback(true, Component.m_237115_("braberix.settings.redone"));
    }

    /** Solta gestos em andamento antes de trocar o estado por baixo. */
    private void stopGestures() {
        // Clears every in-progress drag and hold, so a swapped draft is not overwritten by a drag
        // still tracking the old values.
        endGizmoDrag();
        dragging = false;
        dragSlider = null;
        held = null;
    }

    /** Troca o rascunho por outro estado e agenda a gravação. */
    private void adopt(ScreenSettings s) {
        // Copies the state so that the stack entry or snapshot stays unchanged by later edits.
        draft = s.copy();
        rt.preview = draft;
        ratio = ratioOf(draft);
        // adopt ends with changed(). With beforeGesture null, recordStep records nothing, and only
        // the save is scheduled.
        beforeGesture = null; // o próximo gesto começa um passo novo
        stepId = "";
        changed();
    }

    /** O rascunho difere do que está gravado no bloco. */
    private boolean differs() {
        // Compares with the block's current settings, not with the snapshot.
        return !draft.save(new CompoundTag()).equals(be.settings().save(new CompoundTag()));
    }

    private void save() {
        saveAt = 0;
        // saveAt is cleared even when nothing is sent. A user without edit rights, or a draft
        // equal to the block, sends nothing and does not show "Salvo".
        if (canEdit && differs()) {
            CBNetwork.sendToServer(new C2SEditScreen(be.m_58899_(), draft.copy()));
            savedAt = System.currentTimeMillis();
        }
    }

    /** O rascunho difere do estado de quando a tela abriu. */
    private boolean changedSinceOpen() {
        // Uses the tag saved once in the constructor, so it does not serialize the snapshot again
        // every frame.
        return !draft.save(new CompoundTag()).equals(snapshotTag);
    }

    /** "Desfazer tudo" — volta ao estado de quando a tela abriu. */
    private void undoAll() {
        stopGestures();
        // Pushes the current state so that Ctrl+Z can undo "undo all", and clears redo as any new
        // step does. If the draft already equals the snapshot, the stacks are left alone.
        if (!same(draft, snapshot)) { // o próprio "Desfazer tudo" pode ser desfeito com Ctrl+Z
            undoSteps.push(draft.copy());
            redoSteps.clear();
        }
        // adopt copies the snapshot, so the snapshot itself is never edited and stays the target
        // of further "undo all" uses.
        adopt(snapshot);
    }

    /**
     * Public so that callers outside the dock can show a result. The same toast slot is replaced,
     * and its 3 s lifetime restarts.
     */
    public void showFeedback(boolean ok, Component msg) {
        this.toast = msg;
        this.toastOk = ok;
        this.toastAt = System.currentTimeMillis();
    }

    /**
     * Identity check against the edited block entity.
     */
    public boolean isEditing(ScreenBlockEntity other) {
        return other == be;
    }

    // ── init / tick ───────────────────────────────────────────────────────

    @Override
    protected void m_7856_() {
        // Re-points the preview and rebuilds both fields. The current text of each old field is
        // carried over, so a repeated call does not lose typed input.
        rt.preview = draft;
        String keepCh = channelField != null ? channelField.m_94155_() : "";
        String keepTr = trustField != null ? trustField.m_94155_() : "";
        channelField = field(32, Component.m_237115_("braberix.gui.channel.name_hint"), keepCh);
        trustField = field(16, Component.m_237115_("braberix.gui.player_name"), keepTr);
    }

    private EditBox field(int max, Component hint, String value) {
        // The size is a placeholder; input() moves and resizes the box each frame it is shown. The
        // f_93624_ flag starts false here, render clears it every frame and input() sets it, and
        // unfocusFields only hit-tests fields with it set.
        EditBox f = new EditBox(f_96547_, 0, 0, 100, 10, hint);
        f.m_94199_(max);
        f.m_94182_(false);
        f.m_94202_(0xFFF1F3F5);
        f.m_257771_(hint.m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        f.m_94144_(value);
        f.f_93624_ = false;
        m_142416_(f);
        return f;
    }

    @Override
    public void m_86600_() {
        // When be.m_58901_() is true the dock closes through m_7379_, which saves what is pending,
        // and the rest of the tick is skipped.
        if (be.m_58901_()) {
            m_7379_();
            return;
        }
        rt.focus();

        covers.tick();

        channelField.m_94120_();
        trustField.m_94120_();

        long now = System.currentTimeMillis();

        // segurar a setinha do stepper: depois de uma espera, repete a cada tick
        boolean leftDown = org.lwjgl.glfw.GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(),
                org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        // After a 380 ms wait the held action runs on every tick until release.
        if (held != null) {
            if (!leftDown) held = null;
            else if (now - heldSince > 380) held.run();
        }

        // Free look ends when the gizmo turns off or the right button is no longer down.
        if (olhando && !(gizmoOn() && org.lwjgl.glfw.GLFW.glfwGetMouseButton(
                Minecraft.m_91087_().m_91268_().m_85439_(),
                org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS)) stopLook();

        // soltou o botão em qualquer lugar → encerra os arrastes (exceto com mouse fingido)
        if (!leftDown && Double.isNaN(forcedX)) {
            soundPress = false;
            endGizmoDrag();
            if (dragging) {
                dragging = false;
                ratio = ratioOf(draft);
            }
            dragSlider = null;
        }

        // volume pro servidor com debounce curto
        if (volLocal >= 0 && volLocal != volSent && now - volSentAt >= 140) {
            control(ControlAction.VOLUME, volLocal);
            volSent = volLocal;
            volSentAt = now;
        }

        // enquanto algo está sendo arrastado, não grava nem aceita o estado do servidor
        boolean busy = dragSlider != null || dragging || gizmoDrag || held != null;
        // Captured before the save below clears saveAt, so a save fired on this tick still blocks
        // adopting the server object read in the same tick.
        long pending = saveAt;
        if (saveAt != 0 && now >= saveAt && !busy) save();

        // servidor mudou e não há edição pendente (nem uma enviada neste tick): adota o estado novo
        if (be.settings() != lastSeen) {
            lastSeen = be.settings();
            // With a pending or busy edit, lastSeen is still advanced but the draft is kept, so
            // the local edit is not replaced by this server object.
            if (pending == 0 && !busy) {
                draft = be.settings().copy();
                rt.preview = draft;
                ratio = ratioOf(draft);
            }
        }
    }

    @Override
    public void m_7861_() {
        // Releases the cursor before leaving, then sends the draft if a save is pending or it
        // still differs from the block. This is what persists edits made just before the dock goes
        // away.
        stopLook();
        if (saveAt != 0 || differs()) save();
        rt.preview = null; // a peça volta ao que o servidor mandou
        covers.releaseAll();
        Cursors.reset();
        super.m_7861_();
    }

    /** Fecha o dock, gravando o que estiver pendente; volta pra tela de origem se houver. */
    @Override
    public void m_7379_() {
        // Ends a gizmo drag and flushes a pending save before switching screens. With a parent and
        // f_96541_ present, control returns to the parent screen; otherwise the superclass handles
        // closing.
        endGizmoDrag();
        if (saveAt != 0) save();
        if (parent != null && f_96541_ != null) {
            f_96541_.m_91152_(parent);
        } else {
            super.m_7379_();
        }
    }

    // ── render ────────────────────────────────────────────────────────────

    @Override
    public void m_280273_(GuiGraphics g) {
        // sem fundo: o mundo fica à mostra atrás do dock
    }

    /**
     * Draws in this order: gizmo and sound button in the world, the dock and its tabs, the tab
     * content in the flow, the card, widgets, mini panel, key legend, toast, then the tips. The
     * zones and sliders registered here are what the input handlers read until the next frame.
     */
    @Override
    public void m_88315_(GuiGraphics g, int rawX, int rawY, float partialTick) {
        // A set forcedX replaces the real mouse for hovering, hit tests and zones, and the cursor
        // shape is then left unchanged.
        boolean forced = !Double.isNaN(forcedX);
        int mx = forced ? (int) forcedX : rawX;
        int my = forced ? (int) forcedY : rawY;

        beginFrame(mx, my);
        // Sliders are re-registered by slider() as they are drawn, so only sliders visible this
        // frame can be dragged or scrolled.
        sliders.clear();
        // Hidden first; input() shows a field again only if the current tab places it.
        channelField.f_93624_ = false;
        trustField.f_93624_ = false;

        // Eased open progress, reused as the alpha of the world overlay and the slide-in factor of
        // the dock.
        float o = Draw.ease(open.to(1f));

        // The gizmo is drawn only when gizmoOn() holds and gizmo.layout accepts the draft.
        boolean gz = gizmoOn() && gizmo.layout(draft);
        // Ends a gizmo drag left over after a tab change or a lost permission.
        if (gizmoDrag && !gizmoOn()) endGizmoDrag();
        // No sound button during a gizmo drag, so it cannot catch the release.
        soundBtn = gz && !gizmoDrag ? soundButtonAt() : null;
        boolean wasOver = overSound;
        // Counts only when no dock zone covers the point; the radius is widened by 3 px to make
        // the button easier to hit.
        overSound = soundBtn != null && zoneAt(mx, my) == null
                && Math.hypot(mx - soundBtn[0], my - soundBtn[1]) <= soundBtn[2] + 3;
        if (overSound && !wasOver) overSoundSince = System.currentTimeMillis();
        // During a drag the active part stays highlighted. Otherwise the handles are hit-tested
        // only when the sound button and dock zones do not claim the point.
        gizmoHover = gizmoDrag
                ? gizmo.active()
                : gz && !overSound // o botão de som tem prioridade sobre as alças
                    ? (zoneAt(mx, my) == null ? gizmo.hit(mx, my) : ScreenGizmo.Part.NONE)
                    : ScreenGizmo.Part.NONE;
        if (gz) gizmo.draw(g, gizmoHover, o);
        if (soundBtn != null) drawSoundButton(g, o, overSound || soundPress);

        // ── dock flutuante ────────────────────────────────────────────────
        dockW = Math.min(f_96543_ - 16, 600);
        dockX = (f_96543_ - dockW) / 2f;
        dockH = dockAnim.to(contentH);
        // At o = 1 the dock sits 8 px above the bottom. At o = 0 it is pushed down by its height
        // plus MINI_H plus 18, which also hides the mini panel. With a 240 px screen and a 74 px
        // dock, y goes from 278 to 158.
        dockY = f_96544_ - 8 - dockH + (1f - o) * (dockH + MINI_H + 18);
        Draw.shadow(g, dockX, dockY, dockW, dockH, 12, 7, 0x1A);
        Draw.round(g, dockX, dockY, dockW, dockH, 12, 0xF00E1013, 0xF40B0D10);
        Draw.outline(g, dockX, dockY, dockW, dockH, 12, 1f, 0x24FFFFFF);
        // An empty action: the zone only keeps clicks on the dock background from reaching the
        // world.
        zone("dock", dockX, dockY, dockW, dockH, () -> {}, null, true); // engole cliques

        drawTop(g);

        // ── conteúdo da aba ───────────────────────────────────────────────
        fx0 = dockX + 12;
        fx1 = dockX + dockW - 12;
        zoneCardOn = tab == Tab.TAMANHO && dockW >= 430;
        if (zoneCardOn) fx1 -= 146; // reserva a coluna do card de zonas
        fx = fx0;
        fy = dockY + 31;
        // m_280588_ here and m_280618_ below bracket the tab content, which starts under the tab
        // row at dockY + 27.
        g.m_280588_((int) dockX, (int) dockY + 27, (int) (dockX + dockW), (int) (dockY + dockH));
        switch (tab) {
            case TAMANHO -> drawTamanho(g);
            case IMAGEM -> drawImagem(g);
            case SOM -> drawSom(g);
            case ACESSO -> drawAcesso(g);
            case CANAL -> drawCanal(g);
        }
        // Closes the last row so that fy marks the bottom of the content.
        flowBreak();
        float cardH = 0f;
        if (zoneCardOn) {
            // The card matches the content height from the tab row down, at least 40 px.
            cardH = Math.max(40, fy - (dockY + 31) - 4);
            zoneCard(g, fx1 + 10, dockY + 31, ZONE_CARD_W, cardH);
        }
        super.m_88315_(g, mx, my, partialTick); // widgets (campos de texto) do dock
        g.m_280618_();

        // altura viva do dock: o que o fluxo desenhou, mais a folga da base
        contentH = Math.max(Math.max(54, fy + 3 - dockY), zoneCardOn ? 31 + cardH + 9 : 0);
        // The first frame snaps instead of animating from the 74 px placeholder.
        if (!laidOut) {
            laidOut = true;
            dockAnim.snap(contentH); // na primeira vez, sem animar a altura
        }

        drawMini(g);

        drawCameraKeys(g, o);

        drawToast(g);

        if (gizmoDrag) drawReadout(g);
        drawTooltip(g);
        drawGizmoTip(g);
        drawSoundTip(g);

        // The sound button's hand cursor wins over the handle cursor unless a drag is in progress.
        if (!forced) Cursors.set(overSound && !gizmoDrag
                ? Cursors.Shape.HAND : cursorFor(gz));
    }

    /** Botão de som no centro do gizmo; some quando a tela fica pequena demais na GUI. */
    @Nullable
    private float[] soundButtonAt() {
        // Shown only when the gizmo's shortest side on screen is at least 26 px. The radius is 13%
        // of that side, limited by the bounds 7.5 and 22, and the label flag is set from 70 px up.
        // A 100 px side gives r = 13 with a label.
        float side = gizmo.guiMinSide();
        if (side < 26) return null;
        float[] c = gizmo.guiOf(ScreenGizmo.Part.MOVE);
        return new float[] { c[0], c[1], Mth.m_14036_(side * 0.13f, 7.5f, 22f), side >= 70 ? 1 : 0 };
    }

    private void drawSoundButton(GuiGraphics g, float alpha, boolean hv) {
        float cx = soundBtn[0], cy = soundBtn[1], r = soundBtn[2];
        // Hover grows the button by up to 1.6 px and warms the rim toward white.
        float a = hover("som_centro").to(hv ? 1 : 0);
        float rr = r + 1.6f * a;
        int accent = UiTheme.accent;
        // ondas: dois anéis defasados crescendo pra fora
        long now = System.currentTimeMillis();
        for (int k = 0; k < 2; k++) {
            // Two rings on an 1800 ms cycle, offset by 900 ms so one is always halfway through.
            // Each grows outward as t rises and fades as (1 − t).
            float t = ((now + k * 900L) % 1800L) / 1800f; // 0→1 ao longo de 1.8s
            float wr = rr + 2 + t * (r * 0.9f + 6);
            float wa = (1 - t) * (0.45f + 0.3f * a) * alpha;
            Draw.ring(g, cx, cy, wr, wr + 1.6f, 0, (float) (Math.PI * 2), Draw.alpha(accent, wa));
        }
        Draw.disc(g, cx, cy + 1.2f, rr + 3.2f, Draw.alpha(0x66000000, alpha));
        Draw.disc(g, cx, cy, rr + 1.8f, Draw.alpha(Draw.mix(accent, 0xFFFFFFFF, 0.3f * a), alpha));
        Draw.disc(g, cx, cy, rr, Draw.alpha(0xF2101215, alpha));
        float is = rr * 1.15f;
        UiTheme.icon(g, UiTheme.Icon.SOUND_AREA, cx - is / 2f, cy - is / 2f, is, Draw.alpha(Draw.mix(0xFFF1F3F5, 0xFFFFFFFF, a), alpha));

        // rótulo em pastilha abaixo (ou acima, sem espaço) do botão
        if (soundBtn[3] < 0.5f) return;
        String label = Component.m_237115_("braberix.zone.title").getString();
        // From radius 15 up the pill uses full-size text; smaller buttons use 0.75 scale and
        // tighter padding.
        boolean big = r >= 15;
        float s = big ? 1f : 0.75f;
        float tw = f_96547_.m_92895_(label) * s;
        float pw = tw + (big ? 26 : 20), ph = big ? 14 : 11;
        float px = cx - pw / 2f, py = cy + rr + 5;
        // When the pill would reach into the mini panel above the dock, it is drawn above the
        // button instead.
        if (py + ph > dockY - 6 - MINI_H - 2) py = cy - rr - 5 - ph; // sem espaço embaixo: pra cima
        Draw.round(g, px, py, pw, ph, ph / 2f, Draw.alpha(Draw.mix(0xE6101215, Draw.alpha(accent, 0.95f), 0.25f + 0.5f * a), alpha));
        float ic = big ? 10 : 8;
        UiTheme.icon(g, UiTheme.Icon.SOUND_AREA, px + (big ? 6 : 4), py + (ph - ic) / 2f, ic, Draw.alpha(0xFFFFFFFF, alpha));
        Draw.text(g, f_96547_, label, px + (big ? 19 : 14), py + (ph - 8 * s) / 2f + 0.4f, Draw.alpha(0xFFFFFFFF, alpha), s, false);
    }

    /** Dica do botão de som após um instante de hover. */
    private void drawSoundTip(GuiGraphics g) {
        // Appears only after 450 ms over the button, and not while the button is pressed or a drag
        // runs.
        if (!overSound || soundPress || gizmoDrag) return;
        if (System.currentTimeMillis() - overSoundSince < 450) return;
        String s = Component.m_237115_("braberix.settings.sound_center_tip").getString();
        int tw = f_96547_.m_92895_(s) + 12;
        int tx = Mth.m_14045_(mouseX - tw / 2, 4, f_96543_ - tw - 4);
        // Near the bottom edge the tip goes above the pointer instead of below.
        int ty = mouseY + 18 > f_96544_ - 20 ? mouseY - 24 : mouseY + 18; // perto da base: vai pra cima
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400); // acima do dock
        Draw.round(g, tx, ty, tw, 14, 7, 0xF2202329);
        g.m_280056_(f_96547_, s, tx + 6, ty + 3, 0xFFF1F3F5, false);
        g.m_280168_().m_85849_();
    }

    private void drawTop(GuiGraphics g) {
        // The Done button is right-aligned and sized to its text plus 30 px. Every other element
        // in the row is positioned from its left edge rx.
        float y = dockY + 5;
        Component done = Component.m_237115_("braberix.settings.done");
        float doneW = f_96547_.m_92852_(done) + 30, rx = dockX + dockW - 8 - doneW;
        pillButton(g, "done", rx, y, doneW, 17, UiTheme.Icon.CHECK, done, true, this::m_7379_, true);
        // Shown only to editors and only when the draft differs from the opening state.
        if (canEdit && changedSinceOpen()) {
            iconButton(g, "undo", rx - 22, y, 18, 17, UiTheme.Icon.RESET, 11,
                    this::undoAll, Component.m_237115_("braberix.settings.undo_all"), true, false);
        }

        // status (Salvando/Salvo) à esquerda do "Desfazer tudo"/Pronto
        long now = System.currentTimeMillis();
        String saving = Component.m_237115_("braberix.settings.saving").getString();
        // "Saving" while a save is pending, "saved" for 2 s after the last send, otherwise
        // nothing.
        String st = saveAt != 0 ? saving
                : now - savedAt < 2000 ? Component.m_237115_("braberix.settings.saved").getString() : "";
        float stRight = rx - 27;
        if (!st.isEmpty()) {
            text(g, st, stRight - f_96547_.m_92895_(st), y + 5, saveAt != 0 ? 0xFFA3A9B2 : 0xFF3DDC84);
        }

        // abas; quando não cabem por extenso, as inativas viram só ícone
        float maxX = stRight - f_96547_.m_92895_(saving) - 8;
        List<Tab> tabs = tabs();
        float x = dockX + 8;
        float full = 0;
        // Full width is the sum of 26 px of padding and icon, the label and 3 px of gap per tab.
        // If that passes maxX, inactive tabs shrink to 22 px icons and the active tab keeps its
        // name.
        for (Tab t : tabs) full += 26 + f_96547_.m_92852_(topLabel(t)) + 3;
        boolean compact = x + full > maxX;
        for (Tab t : tabs) {
            Component label = topLabel(t);
            boolean active = t == tab;
            boolean named = !compact || active;
            float w = named ? 26 + f_96547_.m_92852_(label) : 22;
            // Hover is tested against the tab's own width, which depends on compact mode.
            boolean hv = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 17;
            float a = hover("tab_" + t).to(hv && !active ? 1 : 0);

            if (active) Draw.round(g, x, y, w, 17, 8.5f, Draw.alpha(UiTheme.accent, 0.22f));
            else if (a > 0.01f) Draw.round(g, x, y, w, 17, 8.5f, Draw.alpha(0x1FFFFFFF, a));

            UiTheme.icon(g, tabIcon(t), x + (named ? 6 : 5), y + 2.5f, 12,
                    active ? UiTheme.accent : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a));
            if (named) text(g, label.getString(), x + 21, y + 5,
                    active ? 0xFFF1F3F5 : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a));

            Tab target = t;
            // Switching tabs ends a gizmo drag before the tab changes, because gizmoOn depends on
            // the tab.
            zone("tab_" + t, x, y, w, 17,
                    () -> { endGizmoDrag(); tab = target; },
                    // a aba compacta mostra o nome ao pairar
                    named ? null : label, true);
            x += w + 3;
        }

        // Thin separator between the tab row and the content area.
        g.m_280509_((int) dockX + 10, (int) dockY + 26, (int) (dockX + dockW - 10), (int) dockY + 27, 0x14FFFFFF);
    }

    /** Rótulo da aba no topo: no modo só-redimensionar o Tamanho vira "Redimensionar". */
    private Component topLabel(Tab t) {
        // Only the strip's label changes; the tab keys stay the same.
        return resizeOnly && t == Tab.TAMANHO ? Component.m_237115_("braberix.player.resize") : tabLabel(t);
    }

    private static Component tabLabel(Tab t) {
        // Translation key built from the enum name in lower case, such as tamanho or canal.
        return Component.m_237115_("braberix.settings.tab." + t.name().toLowerCase(Locale.ROOT));
    }

    private static UiTheme.Icon tabIcon(Tab t) {
        return switch (t) {
            case TAMANHO -> UiTheme.Icon.RATIO;
            case IMAGEM -> UiTheme.Icon.IMAGE;
            case SOM -> UiTheme.Icon.VOL_HIGH;
            case ACESSO -> UiTheme.Icon.LOCK;
            case CANAL -> UiTheme.Icon.CHANNEL;
        };
    }

    /**
     * The arrow is used when there is neither a visible gizmo nor a drag, or when no part is
     * hovered or active. During a drag the active part sets the shape.
     */
    private Cursors.Shape cursorFor(boolean gz) {
        ScreenGizmo.Part p = gizmoDrag ? gizmo.active() : gizmoHover;
        if (!gz && !gizmoDrag || p == ScreenGizmo.Part.NONE) return Cursors.Shape.ARROW;
        return switch (gizmo.cursor(p)) {
            case MOVE -> Cursors.Shape.MOVE;
            case ROTATE -> Cursors.Shape.HAND;
            case H_RESIZE -> Cursors.Shape.H_RESIZE;
            case V_RESIZE -> Cursors.Shape.V_RESIZE;
            case NWSE -> Cursors.Shape.NWSE;
            case NESW -> Cursors.Shape.NESW;
            default -> Cursors.Shape.ARROW;
        };
    }

    /** Medida viva do gesto em andamento, colada ao mouse. */
    private void drawReadout(GuiGraphics g) {
        // The text follows the active part: degrees for rotation, X and Y offsets for move, width
        // × height for the other handles.
        ScreenGizmo.Part p = gizmo.active();
        String s = p == ScreenGizmo.Part.ROTATE ? Math.round(draft.rotation) + "°"
                : p == ScreenGizmo.Part.MOVE ? "X " + num(draft.offsetX, 2) + "   Y " + num(draft.offsetY, 2)
                : num(draft.width, 2) + " × " + num(draft.height, 2);
        int tw = f_96547_.m_92895_(s) + 12;
        // Placed 14 px right of and below the pointer, then kept inside the screen by the bounds
        // passed.
        float x = Mth.m_14045_(mouseX + 14, 4, f_96543_ - tw - 4);
        float y = Mth.m_14045_(mouseY + 14, 4, f_96544_ - 18);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400); // por cima do dock
        Draw.round(g, x, y, tw, 14, 7, 0xEB101215);
        g.m_280056_(f_96547_, s, (int) x + 6, (int) y + 3, 0xFFF1F3F5, false);
        g.m_280168_().m_85849_();
    }

    /** Dica do que a alça faz, depois de um instante parado sobre ela. */
    private void drawGizmoTip(GuiGraphics g) {
        // A drag counts as no hover. Changing the part restarts the timer, and the tip needs 600
        // ms on one part.
        ScreenGizmo.Part p = gizmoDrag ? ScreenGizmo.Part.NONE : gizmoHover;
        long now = System.currentTimeMillis();
        if (p != tipPart) {
            tipPart = p;
            tipSince = now;
        }
        if (p == ScreenGizmo.Part.NONE || now - tipSince < 600) return;
        String key = p == ScreenGizmo.Part.MOVE ? "braberix.settings.gizmo.move"
                : p == ScreenGizmo.Part.ROTATE ? "braberix.settings.gizmo.rotate"
                : p.corner() ? "braberix.settings.gizmo.corner" : "braberix.settings.gizmo.side";
        String s = Component.m_237115_(key).getString();
        int tw = f_96547_.m_92895_(s) + 12;
        int tx = Mth.m_14045_(mouseX - tw / 2, 4, f_96543_ - tw - 4);
        int ty = mouseY + 16 > f_96544_ - 20 ? mouseY - 22 : mouseY + 16;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400); // por cima do dock
        Draw.round(g, tx, ty, tw, 14, 7, 0xF2202329);
        g.m_280056_(f_96547_, s, tx + 6, ty + 3, 0xFFF1F3F5, false);
        g.m_280168_().m_85849_();
    }

    /** Solta o arrasto do gizmo e atualiza a razão travada. */
    private void endGizmoDrag() {
        // No-op when no drag is active. Otherwise it ends the gizmo gesture and re-reads the
        // ratio, so a free resize sets a new locked ratio.
        if (!gizmoDrag) return;
        gizmo.end();
        gizmoDrag = false;
        ratio = ratioOf(draft);
    }

    // ── mini player ───────────────────────────────────────────────────────

    /** Mídia no ar agora (fita sem pen drive usa a etiqueta da fita). */
    @Nullable
    private MediaItem currentItem() {
        // A tape without a pendrive uses the tape's URL and title. An empty URL means there is
        // nothing to show.
        if (be.source() == ScreenBlockEntity.Source.TAPE && !be.hasPendrive()) {
            String url = TapeItem.url(be.tape());
            return url.isEmpty() ? null : new MediaItem(url,
                    TapeItem.title(be.tape()), 0);
        }
        MediaProgram p = rt.program();
        // The program's index is range-checked before use; an out-of-range index gives null.
        if (p != null && p.hasMedia()) {
            int i = p.index();
            return i >= 0 && i < p.items().size() ? p.items().get(i) : null;
        }
        return null;
    }

    private boolean playingNow() {
        MediaProgram p = rt.program();
        // Playing needs loaded media, a running clock and the block being on.
        return p != null && p.hasMedia() && p.clock().playing() && be.isOn();
    }

    private void control(ControlAction a, long value) {
        CBNetwork.sendToServer(new C2SControl(be.m_58899_(), a, value));
    }

    /** Desligada: liga; ligada: play/pause. */
    private void togglePlay() {
        // Sends POWER when the block is off and TOGGLE when it is on, both with value 0.
        control(be.isOn() ? ControlAction.TOGGLE : ControlAction.POWER, 0);
    }

    private void toggleMute() {
        // Editors flip muted in the draft, which saves through the debounce and enters undo.
        // Others send a MUTE control right away.
        if (canEdit) {
            draft.muted = !draft.muted;
            changed();
        } else {
            control(ControlAction.MUTE, 0);
        }
    }

    /** Roda do mouse em cima do mini painel: volume ±5. */
    private void miniVolume(double delta) {
        // One wheel notch moves the volume by 5 within the bounds 0 and 100. At 98, up gives 100.
        // Editors change the draft; controllers only set volLocal, which the tick pass sends.
        // Anyone else returns before the subtitle is touched.
        int v = Mth.m_14045_(currentVolume() + (delta > 0 ? 5 : -5), 0, 100);
        if (canEdit) {
            draft.volume = v / 100f;
            changed();
        } else if (canControl) {
            volLocal = v;
        } else return;
        volShown = v;
        volTouchedAt = System.currentTimeMillis();
    }

    /** Volume exibido: o que acabou de ser mexido sem edição, senão o rascunho ou o gravado. */
    private int currentVolume() {
        // A controller without edit rights sees their own local value for 1.5 s after touching it.
        // After that the block's value shows. Editors see the draft.
        if (!canEdit && volLocal >= 0 && System.currentTimeMillis() - volTouchedAt < 1500) {
            return volLocal;
        }
        return Math.round((canEdit ? draft : be.settings()).volume * 100);
    }

    /** Mini painel acima do dock com a mídia atual e os controles de reprodução. */
    private void drawMini(GuiGraphics g) {
        // Draws the media card: cover, title, status line, transport buttons and the progress bar.
        // Its right edge is stored for the key legend.
        MediaItem cur = currentItem();
        boolean on = be.isOn();
        boolean playing = playingNow();
        long dur = rt.durationMs();
        long pos = rt.positionMs(ClientClock.serverNow());
        long now = System.currentTimeMillis();
        // The title falls back from the item's title to the runtime's title to a prettified URL,
        // or a "nothing" text when there is no item.
        String title = cur == null
                ? Component.m_237115_("braberix.player.nothing").getString()
                : !cur.title().isEmpty() ? cur.title()
                : !rt.title().isEmpty() ? rt.title() : PlayerScreen.pretty(cur.url());
        String sub;
        int subColor = 0xFFA3A9B2;
        // The status line is picked in order: a volume touched in the last 1.2 s, off, no item,
        // loading, live (no duration while playing), then time or paused with time.
        if (now - volTouchedAt < 1200 && volShown >= 0) {
            sub = Component.m_237110_("braberix.wheel.volume", volShown).getString();
            subColor = 0xFFF1F3F5;
        } else if (!on) {
            sub = Component.m_237115_("braberix.status.off").getString();
        } else if (cur == null) {
            sub = "";
        } else if (rt.status() == ScreenRuntime.Status.LOADING) {
            sub = Component.m_237115_("braberix.status.loading").getString();
        } else if (dur == 0 && playing) {
            sub = Component.m_237115_("braberix.player.live").getString();
            subColor = LIVE;
        } else {
            String time = dur > 0 ? PlayerScreen.fmt(pos) + " / " + PlayerScreen.fmt(dur) : "";
            sub = playing ? time
                    : Component.m_237115_("braberix.status.paused").getString()
                            + (time.isEmpty() ? "" : "  ·  " + time);
        }

        float h = MINI_H, art = 20, buttons = 72;
        // largura do texto: cabe o mais largo, limitado pra não invadir os botões
        float textW = Mth.m_14036_(Math.max(f_96547_.m_92895_(title), f_96547_.m_92895_(sub)), 70, Math.min(160, dockW - 140));
        // Panel width: 4 px margin, 20 px cover, 7 px gap, text, 10 px gap, 72 px of buttons and 6
        // px margin.
        float w = 4 + art + 7 + textW + 10 + buttons + 6;
        float x = dockX, y = dockY - 6 - h;
        miniRight = x + w;
        Draw.shadow(g, x, y, w, h, 10, 5, 0x16);
        Draw.round(g, x, y, w, h, 10, 0xF00E1013, 0xF40B0D10);
        Draw.outline(g, x, y, w, h, 10, 1f, 0x24FFFFFF);
        // The panel zone also catches the wheel, which m_6050_ turns into volume.
        zone("mini", x, y, w, h, () -> {}, null, true);

        // capa: a miniatura da mídia; sem ela, o quadro atual da tela; senão o ícone
        float ax = x + 4, ay = y + 4;
        // The cover uses the media thumbnail first. Without one, it uses the live screen texture
        // when the type has a screen and is on; failing both, covers.draw shows a film or music
        // icon.
        String thumb = cur == null ? "" : Covers.thumbOf(cur);
        ScreenRuntime.Content c = type.hasScreen() && on ? rt.content() : null;
        if (!thumb.isEmpty() || c == null) {
            covers.draw(g, thumb, ax, ay, art, art, 5, 0x60, 0xFF,
                    type.hasScreen() ? UiTheme.Icon.FILM : UiTheme.Icon.MUSIC, 0xFF1C2026);
        } else {
            // Draw.coverUv picks texture coordinates so that the frame fills the 20 × 20 square.
            float[] uv = Draw.coverUv(c.width(), c.height(), art, art);
            Draw.texRound(g, c.texture(), ax, ay, art, art, 5,
                    uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
        }

        float tx = ax + art + 7;
        text(g, Draw.ellipsize(f_96547_, title, (int) textW), tx, y + 5, on && cur != null ? 0xFFF1F3F5 : 0xFFA3A9B2);
        if (!sub.isEmpty()) text(g, Draw.ellipsize(f_96547_, sub, (int) textW), tx, y + 16, subColor);

        // Prev and next need playback rights, power and a current item.
        boolean ctl = canPlayback();
        float bx = x + w - 6 - buttons;
        iconButton(g, "mp_prev", bx, y + 6, 16, 16, UiTheme.Icon.PREV, 10,
                () -> control(ControlAction.PREV, 0), Component.m_237115_("braberix.wheel.prev"),
                ctl && on && cur != null, false);
        // The play button is a disc at 27 px into the button strip. It accepts a click when the
        // user may control playback and there is either an item or the block is off, so powering
        // on works with no media.
        float pcx = bx + 18 + 9, pcy = y + 14;
        boolean pe = ctl && (cur != null || !on);
        boolean hv = pe && Math.hypot(mouseX - pcx, mouseY - pcy) <= 9.5;
        float hA = hover("mp_play").to(hv ? 1 : 0);
        Draw.disc(g, pcx, pcy, 8.5f + 0.8f * hA, pe ? Draw.mix(0xFFE8EAED, 0xFFFFFFFF, hA) : 0xFF3A3F47);
        // Power icon when off, pause while playing, play otherwise. The play glyph is nudged 0.7
        // px right.
        UiTheme.Icon pi = !on ? UiTheme.Icon.POWER : playing ? UiTheme.Icon.PAUSE : UiTheme.Icon.PLAY;
        UiTheme.icon(g, pi, pcx - 5 + (pi == UiTheme.Icon.PLAY ? 0.7f : 0), pcy - 5, 10, 0xFF0D0F12);
        zone("mp_play", pcx - 9.5f, pcy - 9.5f, 19, 19, this::togglePlay,
                Component.m_237115_(!on ? "braberix.player.power_on"
                        : playing ? "braberix.wheel.pause" : "braberix.wheel.play"), pe);
        iconButton(g, "mp_next", bx + 38, y + 6, 16, 16, UiTheme.Icon.NEXT, 10,
                () -> control(ControlAction.NEXT, 0), Component.m_237115_("braberix.wheel.next"),
                ctl && on && cur != null, false);
        // The mute icon follows the draft for editors and the block for everyone else, matching
        // what toggleMute changes.
        boolean muted = (canEdit ? draft : be.settings()).muted;
        iconButton(g, "mp_mute", bx + 56, y + 6, 16, 16, muted ? UiTheme.Icon.MUTE : UiTheme.Icon.VOL_HIGH, 10,
                this::toggleMute, Component.m_237115_(muted ? "braberix.player.unmute" : "braberix.player.mute"),
                canEdit || canControl, muted);

        // barra de progresso na base do painel
        if (dur > 0 && cur != null && on) {
            // Position over duration, limited by the bounds 0 and 1, sets the filled part of a 1.5
            // px bar 10 px inside the panel.
            float f = Mth.m_14036_((float) pos / dur, 0, 1);
            float px0 = x + 10, px1 = x + w - 10;
            Draw.round(g, px0, y + h - 3.5f, px1 - px0, 1.5f, 0.75f, 0x26FFFFFF);
            if (f > 0.002f) Draw.round(g, px0, y + h - 3.5f, (px1 - px0) * f, 1.5f, 0.75f, UiTheme.accent);
        }
    }

    // ── fluxo da aba ──────────────────────────────────────────────────────

    /** Reserva espaço no fluxo, quebrando a linha quando o controle não cabe. */
    private float[] place(float w) {
        // Wraps only when not at the start of a line, so a control wider than the flow is still
        // placed and overflows instead of looping. With fx0 = 12, fx1 = 300 and fx = 250, an 80 px
        // control wraps to x = 12.
        if (fx > fx0 && fx + w > fx1) {
            fx = fx0;
            fy += ROW;
        }
        float[] p = {fx, fy};
        // Moves the cursor past the control plus a fixed 10 px gap.
        fx += w + 10;
        return p;
    }

    /** Força quebra de linha (próxima coisa começa embaixo). */
    private void flowBreak() {
        // Does nothing at the start of a line, so consecutive breaks do not leave empty rows.
        if (fx > fx0) {
            fx = fx0;
            fy += ROW;
        }
    }

    /** Largura de meia linha; linha inteira quando a metade ficaria estreita demais. */
    private float half() {
        // Half of the flow width minus GAP. With 400 px available it gives 195; with 280 px the
        // half would be 135, under 150, so the full 280 is used.
        float w = (fx1 - fx0 - GAP) / 2f;
        return w < 150 ? (fx1 - fx0) : w;
    }

    private void label(GuiGraphics g, String s, int color, @Nullable Component tip) {
        float[] p = place(f_96547_.m_92895_(s));
        text(g, s, p[0], p[1] + 4, color);
        // The tooltip zone's action is a no-op, and the label uses the text as part of its id.
        if (tip != null) zone("lbl_" + s, p[0], p[1], f_96547_.m_92895_(s), 16, () -> {}, tip, true);
    }

    /** Stepper − valor +. */
    private void stepper(GuiGraphics g, String id, String label, @Nullable UiTheme.Icon icon,
                         @Nullable Component tip, String value, Runnable minus, Runnable plus, boolean enabled) {
        // An icon replaces the label with 12 px. The value pill is a fixed 70 px.
        float lw = icon != null ? 12 : f_96547_.m_92895_(label);
        float pw = 70;
        float[] p = place(lw + 5 + pw);
        float x = p[0], y = p[1];

        if (icon != null) UiTheme.icon(g, icon, x, y + 2, 12, enabled ? 0xFFA3A9B2 : 0xFF646B75);
        else text(g, label, x, y + 4, enabled ? 0xFFA3A9B2 : 0xFF646B75);
        if (tip != null) zone("lbl_" + id, x - 2, y, lw + 4, 16, () -> {}, tip, true);

        float sx = x + lw + 5;
        Draw.round(g, sx, y, pw, 16, 8, 0xFF16191E);
        stepButton(g, id + "_m", sx + 1, y + 1, UiTheme.Icon.MINUS, minus, enabled);
        // The value is centered in the 38 px between the minus and plus buttons.
        text(g, value, sx + 16 + (38 - f_96547_.m_92895_(value)) / 2f, y + 4, enabled ? 0xFFF1F3F5 : 0xFF646B75);
        stepButton(g, id + "_p", sx + pw - 15, y + 1, UiTheme.Icon.PLUS, plus, enabled);
    }

    private void stepButton(GuiGraphics g, String id, float x, float y, UiTheme.Icon icon,
                            Runnable action, boolean enabled) {
        boolean hv = enabled && mouseX >= x && mouseX < x + 14 && mouseY >= y && mouseY < y + 14;
        float h = hover(id).to(hv ? 1 : 0);
        Draw.round(g, x, y, 14, 14, 7, Draw.mix(0xFF262A31, 0xFF3A404A, h));
        UiTheme.icon(g, icon, x + 2, y + 2, 10, enabled ? 0xFFF1F3F5 : 0xFF646B75);
        // The "step:" prefix is what makes m_6375_ store the action as the held, auto-repeating
        // one.
        zone("step:" + id, x, y, 14, 14, action, null, enabled); // segurar auto-repete
    }

    /** Pastilha ligado/desligado. */
    private void toggle(GuiGraphics g, String id, String label, boolean value, Runnable flip, boolean enabled) {
        toggle(g, id, label, value, flip, enabled, null);
    }

    /** Pastilha ligado/desligado com dica no hover. */
    private void toggle(GuiGraphics g, String id, String label, boolean value, Runnable flip,
                        boolean enabled, @Nullable Component tip) {
        float w = 27 + f_96547_.m_92895_(label);
        float[] p = place(w);
        float x = p[0], y = p[1];
        // The switch animation starts at the current value, so the knob does not slide on the
        // first frame.
        float t = hovers.computeIfAbsent("tg_" + id, s -> new Anim(16, value ? 1 : 0)).to(value ? 1 : 0);
        Draw.round(g, x, y + 2, 22, 12, 6, Draw.mix(0xFF2A2F37, enabled ? UiTheme.accent : 0xFF4A4F57, t));
        Draw.disc(g, x + 6 + 10 * t, y + 8, 4, 0xFFFFFFFF);
        text(g, label, x + 27, y + 4, enabled ? 0xFFF1F3F5 : 0xFF646B75);
        // Every toggle calls changed() after flipping, so each flip schedules a save and an undo
        // step.
        zone("tg_" + id, x, y, w, 16, () -> {
            flip.run();
            changed();
        }, tip, enabled);
    }

    /** Pastilhas de ícone lado a lado, cada uma com a sua dica. */
    private void iconToggles(GuiGraphics g, String id, UiTheme.Icon[] icons, boolean[] values,
                             Runnable[] flips, Component[] tips, boolean enabled) {
        float bw = 22;
        // Total width is the 22 px buttons with 3 px gaps, without a gap after the last.
        float[] p = place(icons.length * (bw + 3) - 3);
        float x = p[0], y = p[1];
        for (int i = 0; i < icons.length; i++) {
            boolean on = values[i];
            boolean hv = enabled && mouseX >= x && mouseX < x + bw && mouseY >= y && mouseY < y + 16;
            float a = hover("it_" + id + i).to(hv ? 1 : 0);
            Draw.round(g, x, y, bw, 16, 8, on ? Draw.alpha(UiTheme.accent, 0.30f) : Draw.mix(0xFF1D2127, 0xFF2A2F37, a));
            if (on) Draw.outline(g, x, y, bw, 16, 8, 1f, UiTheme.accent);
            UiTheme.icon(g, icons[i], x + (bw - 11) / 2f, y + 2.5f, 11,
                    !enabled ? 0xFF646B75 : on ? 0xFFF1F3F5 : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a));

            Runnable flip = flips[i];
            zone("it_" + id + i, x, y, bw, 16, () -> {
                flip.run();
                changed();
            }, tips[i], enabled);
            x += bw + 3;
        }
    }

    /** Slider: clicar ou arrastar no trilho define o valor (arredondado ao passo). */
    private void slider(GuiGraphics g, String id, String label, @Nullable UiTheme.Icon icon,
                        double min, double max, double step, double value,
                        DoubleFunction<String> fmt, Consumer<Double> set, boolean enabled, float w,
                        @Nullable Component tip) {
        float[] p = place(w);
        float x = p[0], y = p[1];
        float lw = icon != null ? 12 : f_96547_.m_92895_(label);
        // The track starts after the label plus 9 px and ends far enough left to fit the widest
        // value, taken as fmt(max), with at least 30 px kept.
        float t0 = x + lw + 9, t1 = x + w - Math.max(30, f_96547_.m_92895_(fmt.apply(max)) + 13);
        // Registered under its id so the mouse handlers can map pointer x to a value this frame.
        sliders.put(id, new SliderDef(t0, t1, min, max, step, value, set));

        boolean hv = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 16;
        float h = hover("sl_" + id).to(hv || id.equals(dragSlider) ? 1 : 0);

        if (icon != null) UiTheme.icon(g, icon, x, y + 2, 12, enabled ? Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, h) : 0xFF646B75);
        else text(g, label, x, y + 4, enabled ? 0xFFA3A9B2 : 0xFF646B75);

        String v = fmt.apply(value);
        text(g, v, x + w - f_96547_.m_92895_(v), y + 4, enabled ? 0xFFF1F3F5 : 0xFF646B75);

        // Thumb position as a fraction of the range, limited by the bounds 0 and 1.
        float f = (float) Mth.m_14008_((value - min) / (max - min), 0.0, 1.0);
        float th = 3 + 1.5f * h;
        float ty = y + 8 - th / 2f;
        Draw.round(g, t0, ty, t1 - t0, th, th / 2f, 0x2EFFFFFF);
        if (f > 0.005f) Draw.round(g, t0, ty, (t1 - t0) * f, th, th / 2f, enabled ? UiTheme.accent : 0xFF4A4F57);
        Draw.disc(g, t0 + (t1 - t0) * f, y + 8, 3.5f + 1.5f * h, enabled ? 0xFFFFFFFF : 0xFF6B7078);

        Component t = tip != null ? tip : (icon != null ? Component.m_237113_(label) : null);
        // The action is empty because m_6375_ handles the "sl:" prefix itself and starts a drag.
        // An icon-only slider falls back to its label as the tooltip.
        zone("sl:" + id, x, y, w, 16, () -> {}, t, enabled); // o clique inicial do arrasto cai aqui
    }

    private void applySlider(SliderDef d, double mx) {
        // Maps pointer x to the range and rounds to the step. With a track from 100 to 200, range
        // 5..100 and step 5, x = 150 gives 52.5, which divides to 10.5, rounds to 11 and becomes
        // 55.
        double f = Mth.m_14008_((mx - d.x0()) / (d.x1() - d.x0()), 0.0, 1.0);
        double v = Math.round((d.min() + f * (d.max() - d.min())) / d.step()) * d.step();
        d.set().accept(Mth.m_14008_(v, d.min(), d.max()));
        changed();
    }

    /** Grupo de escolha única. */
    private void segmented(GuiGraphics g, String id, String[] labels, @Nullable UiTheme.Icon[] icons,
                           int selected, IntConsumer pick, @Nullable Component[] tips,
                           @Nullable boolean[] each, boolean enabled) {
        // Cell widths: icon-only cells are 26 px, others are the text plus 14 px, with 15 px more
        // when an icon precedes the text.
        int n = labels.length;
        float[] ws = new float[n];
        float total = 0;
        for (int i = 0; i < n; i++) {
            boolean ic = icons != null && icons[i] != null;
            // só ícone: célula estreita
            ws[i] = ic && labels[i].isEmpty() ? 26 : (ic ? 15 : 0) + f_96547_.m_92895_(labels[i]) + 14;
            total += ws[i];
        }
        float[] p = place(total + 4);
        float x = p[0], y = p[1];
        Draw.round(g, x, y, total + 4, 16, 8, 0xFF08090B);

        // With selected at −1 no highlight is drawn. Otherwise the highlight's x and width animate
        // toward the chosen cell, starting at 2 px plus the widths of the cells before it.
        if (selected >= 0) {
            float sx = 2;
            float sw = ws[selected];
            for (int i = 0; i < selected; i++) sx += ws[i];
            float relX = sx;
            float ax = hovers.computeIfAbsent("segx_" + id, s -> new Anim(18, relX)).to(sx);
            float aw = hovers.computeIfAbsent("segw_" + id, s -> new Anim(18, sw)).to(sw);
            Draw.round(g, x + ax, y + 2, aw, 12, 6, enabled ? UiTheme.accent : 0xFF3A3F47);
        }

        float bx = x + 2;
        for (int i = 0; i < n; i++) {
            // Each item can also be disabled on its own through each, such as the media ratio
            // without known media.
            boolean on = enabled && (each == null || each[i]);
            boolean hv = on && mouseX >= bx && mouseX < bx + ws[i] && mouseY >= y && mouseY < y + 16;
            int c = i == selected ? 0xFFFFFFFF : !on ? 0xFF646B75 : hv ? 0xFFF1F3F5 : 0xFFA3A9B2;
            float lx = bx + 7;
            if (icons != null && icons[i] != null) {
                UiTheme.icon(g, icons[i], labels[i].isEmpty() ? bx + (ws[i] - 11) / 2f : lx, y + 2.5f, 11, c);
                lx += 15;
            }
            text(g, labels[i], lx, y + 4, c);

            int idx = i;
            zone("seg_" + id + "_" + i, bx, y, ws[i], 16,
                    () -> { if (idx != selected) pick.accept(idx); }, tips != null ? tips[i] : null, on);
            bx += ws[i];
        }
    }

    /** Pastilha de texto selecionável. */
    private void chip(GuiGraphics g, String id, String label, boolean on, Runnable action, boolean enabled) {
        // Selected chips get the accent fill and outline; the width is the label plus 14 px.
        float w = f_96547_.m_92895_(label) + 14;
        float[] p = place(w);
        float x = p[0], y = p[1];
        boolean hv = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 16;
        float a = hover("chip_" + id).to(hv ? 1 : 0);
        Draw.round(g, x, y, w, 16, 8, on ? Draw.alpha(UiTheme.accent, 0.28f) : Draw.mix(0xFF1D2127, 0xFF2A2F37, a));
        if (on) Draw.outline(g, x, y, w, 16, 8, 1f, UiTheme.accent);
        text(g, label, x + 7, y + 4, !enabled ? 0xFF646B75 : on ? 0xFFF1F3F5 : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a));
        zone("chip_" + id, x, y, w, 16, action, null, enabled);
    }

    private void button(GuiGraphics g, String id, UiTheme.Icon icon, Component label, boolean primary,
                        Runnable action, boolean enabled, @Nullable Component tip) {
        // When a tooltip is given, a second zone with the same id and action is added to carry it.
        float w = f_96547_.m_92852_(label) + 30;
        float[] p = place(w);
        pillButton(g, id, p[0], p[1], w, 16, icon, label, primary, action, enabled);
        if (tip != null) zone(id, p[0], p[1], w, 16, action, tip, enabled);
    }

    /** Caixa arredondada do campo; o EditBox real é posicionado dentro dela. */
    private void input(GuiGraphics g, EditBox f, float w, boolean enabled) {
        // Draws the rounded box and moves the EditBox inside it, 8 px in and 4 px down and 16 px
        // narrower than the box. Setting f_93624_ here marks the field as placed this frame.
        float[] p = place(w);
        Draw.round(g, p[0], p[1], w, 16, 8, f.m_93696_() ? 0xFF242930 : 0xFF16191E);
        if (f.m_93696_()) Draw.outline(g, p[0], p[1], w, 16, 8, 1f, Draw.alpha(UiTheme.accent, 0.6f));
        f.m_252865_((int) p[0] + 8);
        f.m_253211_((int) p[1] + 4);
        f.m_93674_((int) w - 16);
        f.m_94186_(enabled);
        f.f_93624_ = true;
    }

    // ── aba TAMANHO ───────────────────────────────────────────────────────

    private void drawTamanho(GuiGraphics g) {
        // Tamanho tab. Blocks that are free and resizable get the size or position editors, the
        // wall button and the zones entry. Others get only the wall information and buttons.
        boolean edit = canEdit;
        WallInfo wi = be.wall();

        // A TV outside a wall also shows its current inches and measurements, in Portuguese units
        // when the game language starts with "pt", plus a button that opens the TV size screen.
        if (type == ScreenType.TV && !be.inWall()) {
            float k = draft.width;
            label(g, Component.m_237110_("braberix.tv.tam.atual",
                    TvTamanho.polegadas(k),
                    TvTamanho.medidas(k, Minecraft.m_91087_().f_91066_.f_92075_.startsWith("pt"))
            ).getString(), 0xFFF1F3F5, null);
            button(g, "tv_tamanho", UiTheme.Icon.TV, Component.m_237115_("braberix.tv.tam.pill"),
                    true, this::openTvSize, edit, Component.m_237115_("braberix.tv.tam.pill_tip"));
            flowBreak();
        }

        if (!be.inWall() && type.resizable()) {
            // modo: tamanho ou posição
            segmented(g, "mode",
                    new String[]{"", ""},
                    new UiTheme.Icon[]{UiTheme.Icon.RATIO, UiTheme.Icon.MOVE}, moveMode ? 1 : 0,
                    i -> moveMode = i == 1,
                    new Component[]{tabLabel(Tab.TAMANHO), Component.m_237115_("braberix.settings.adjust_pos")},
                    null, true);

            if (!moveMode) {
                // largura, cadeado da razão, altura
                stepper(g, "w", "", UiTheme.Icon.WIDTH, Component.m_237115_("braberix.gui.width"),
                        num(draft.width, 2), () -> nudge("w", -1), () -> nudge("w", 1), edit);
                // Pulling the cursor back 5 px on each side of the 16 px lock cancels half of
                // place's 10 px gap, so the lock sits close between width and height.
                fx -= 5;
                float[] p = place(16);
                fx -= 5;
                boolean hv = edit && mouseX >= p[0] && mouseX < p[0] + 16 && mouseY >= p[1] && mouseY < p[1] + 16;
                float a = hover("lock").to(hv ? 1 : 0);
                Draw.round(g, p[0], p[1], 16, 16, 8, lockRatio ? Draw.alpha(UiTheme.accent, 0.28f) : Draw.mix(0xFF1D2127, 0xFF2A2F37, a));
                UiTheme.icon(g, UiTheme.Icon.LINK, p[0] + 2.5f, p[1] + 2.5f, 11,
                        !edit ? 0xFF646B75 : lockRatio ? UiTheme.accent : Draw.mix(0xFF646B75, 0xFFF1F3F5, a));
                // Re-reading the ratio on toggle means turning the lock on keeps the current
                // shape.
                zone("lock", p[0], p[1], 16, 16, () -> {
                    lockRatio = !lockRatio;
                    ratio = ratioOf(draft);
                }, Component.m_237115_(lockRatio ? "braberix.settings.lock_ratio_on" : "braberix.settings.lock_ratio_off"), edit);
                stepper(g, "h", "", UiTheme.Icon.HEIGHT, Component.m_237115_("braberix.gui.height"),
                        num(draft.height, 2), () -> nudge("h", -1), () -> nudge("h", 1), edit);

                // razão atual selecionada; a opção "da mídia" só fica ativa com resolução conhecida
                ScreenRuntime.Content c = rt.content();
                // The media's ratio comes from the decoded frame size; it is 0 while no valid size
                // is known.
                float media = c != null && c.width() > 0 && c.height() > 0 ? (float) c.width() / c.height() : 0;
                float cur = ratioOf(draft);
                String[] labels = new String[RATIOS.length + 1];
                int sel = -1;
                for (int i = 0; i < RATIOS.length; i++) {
                    labels[i] = RATIO_LABELS[i];
                    // The first preset within 0.02 of the current ratio is selected. A 1.78 ratio
                    // matches 16:9 (1.7778); 1.5 matches none, so nothing is highlighted.
                    if (sel < 0 && Math.abs(cur - RATIOS[i]) < 0.02f) sel = i;
                }
                labels[RATIOS.length] = "";
                // The media option is selected only when no preset matched and the media ratio is
                // known and close.
                if (sel < 0 && media > 0 && Math.abs(cur - media) < 0.02f) sel = RATIOS.length;
                Component[] tips = new Component[RATIOS.length + 1];
                tips[RATIOS.length] = Component.m_237115_("braberix.gui.ratio_media");
                // The fifth cell is disabled while the media ratio is unknown; denyKey then gives
                // its own message for it.
                boolean[] each = {true, true, true, true, media > 0};
                UiTheme.Icon[] ratioIcons = new UiTheme.Icon[RATIOS.length + 1];
                ratioIcons[RATIOS.length] = UiTheme.Icon.FILM;

                segmented(g, "ratio", labels, ratioIcons, sel,
                        i -> {
                            // Keeps the width and derives the height. A width of 2 with 4:3 gives
                            // a height of 1.5. The new ratio is also locked.
                            float rv = i < RATIOS.length ? RATIOS[i] : media;
                            if (rv <= 0) return;
                            // mantém a largura e ajusta a altura
                            setSize(draft.width, draft.width / rv);
                            ratio = rv;
                        }, tips, each, edit);
            } else {
                // Position mode: X and Y offsets, rotation and, for projectors, extra controls.
                stepper(g, "x", "X", null, null, num(draft.offsetX, 2), () -> nudge("x", -1), () -> nudge("x", 1), edit);
                stepper(g, "y", "Y", null, null, num(draft.offsetY, 2), () -> nudge("y", -1), () -> nudge("y", 1), edit);
                stepper(g, "r", "", UiTheme.Icon.ROTATE, Component.m_237115_("braberix.gui.rotation"),
                        Math.round(draft.rotation) + "°", () -> nudge("r", -1), () -> nudge("r", 1), edit);
                // Projectors also get a distance stepper, the auto focus switch and a
                // front/ceiling/floor choice. That choice reads the block state and sends a
                // POSICAO control, so it is neither part of the draft nor undoable.
                if (type.projects()) {
                    stepper(g, "d", Component.m_237115_("braberix.gui.projection").getString(), null, null,
                            num(draft.projectionDistance, 1), () -> nudge("d", -1), () -> nudge("d", 1), edit);
                    toggle(g, "foco", Component.m_237115_("braberix.settings.auto_foco").getString(),
                            draft.autoFoco,
                            () -> draft.autoFoco = !draft.autoFoco,
                            edit,
                            Component.m_237115_("braberix.settings.auto_foco_tip"));
                    // projetar na frente, no teto ou no chão
                    segmented(g, "projetar",
                            new String[]{
                                    Component.m_237115_("braberix.settings.projetar_frente").getString(),
                                    Component.m_237115_("braberix.settings.projetar_teto").getString(),
                                    Component.m_237115_("braberix.settings.projetar_chao").getString()},
                            null, ScreenBlock.Projetor.posicaoDe(be.m_58900_()),
                            i -> control(ControlAction.POSICAO, i),
                            new Component[]{Component.m_237115_("braberix.settings.projetar_frente_tip"),
                                    Component.m_237115_("braberix.settings.projetar_teto_tip"),
                                    Component.m_237115_("braberix.settings.projetar_chao_tip")},
                            null, edit);
                }
            }

            // Wallable types get the form or join button under the editors.
            if (type.wallable()) drawWall(g, wi);
            // Without the side card, the sound-zone editor is reached through this button in the
            // flow.
            if (!zoneCardOn) button(g, "zone_area", UiTheme.Icon.SOUND_AREA,
                    Component.m_237115_("braberix.zone.title"), true, this::openZoneEditor, true,
                    Component.m_237115_("braberix.settings.zone_edit_tip"));
        } else {
            // peça em parede (ou não redimensionável): informação da parede e o botão dela
            String info = be.inWall()
                    ? Component.m_237115_("braberix.settings.in_wall").getString()
                    : Component.m_237115_("braberix.gui.wall.hint").getString();
            // Shows the wall's columns and rows only when a wall exists.
            if (wi != null) label(g, Component.m_237110_("braberix.gui.wall.info",
                    wi.cols(), wi.rows()).getString(), 0xFFF1F3F5, null);

            // explicação numa linha só, com reticências
            label(g, Draw.ellipsize(f_96547_, info, (int) (fx1 - fx0)), 0xFFA3A9B2, null);
            flowBreak();
            drawWall(g, wi);
            if (!zoneCardOn) button(g, "zone_area", UiTheme.Icon.SOUND_AREA,
                    Component.m_237115_("braberix.zone.title"), true, this::openZoneEditor, true,
                    Component.m_237115_("braberix.settings.zone_edit_tip"));
        }
    }

    /** Botão de formar/desfazer parede (ou juntar/separar painéis). */
    private void drawWall(GuiGraphics g, @Nullable WallInfo wi) {
        // The same button forms or dissolves a wall, or joins or splits panels for types that join
        // by touch. The message carries wi == null, so true asks to form and false to dissolve.
        boolean panels = type.joinsByTouch();
        String form = panels ? "braberix.gui.wall.join" : "braberix.gui.wall.form";
        String undo = panels ? "braberix.gui.wall.split" : "braberix.gui.wall.dissolve";
        button(g, "wall", UiTheme.Icon.WALL, Component.m_237115_(wi != null ? undo : form),
                false, () -> CBNetwork.sendToServer(new C2SWallOp(be.m_58899_(), wi == null)),
                canEdit, wi == null ? Component.m_237115_(
                        panels ? "braberix.gui.wall.join_hint" : "braberix.gui.wall.hint") : null);
    }

    // ── aba IMAGEM ────────────────────────────────────────────────────────

    private void drawImagem(GuiGraphics g) {
        boolean edit = canEdit;
        // Imagem tab; hw lets brightness and opacity share a line when half the width is at least
        // 150 px.
        float hw = half();

        // Shown in percent from 5 to 100 in steps of 5 and stored as a fraction, so 80% is stored
        // as 0.8.
        slider(g, "bright", Component.m_237115_("braberix.gui.brightness").getString(),
                UiTheme.Icon.SUN, 5, 100, 5, draft.brightness * 100,
                v -> Math.round(v) + "%", v -> draft.brightness = v.floatValue() / 100, edit, hw, null);
        slider(g, "alpha", Component.m_237115_("braberix.gui.opacity").getString(),
                UiTheme.Icon.OPACITY, 5, 100, 5, draft.opacity * 100,
                v -> Math.round(v) + "%", v -> draft.opacity = v.floatValue() / 100, edit, hw, null);
        flowBreak();

        String[] fits = {
                Component.m_237115_("braberix.fit.ajustar").getString(),
                Component.m_237115_("braberix.fit.preencher").getString(),
                Component.m_237115_("braberix.fit.esticar").getString()};
        // Selection follows the enum ordinal and the pick maps back through FitMode.byIndex.
        segmented(g, "fit", fits, null, draft.fit.ordinal(),
                i -> {
                    draft.fit = FitMode.byIndex(i);
                    changed();
                }, null, null, edit);

        RetroFilter[] rf = RetroFilter.values();
        String[] filters = {
                Component.m_237115_("braberix.settings.no_filter").getString(),
                Component.m_237115_("braberix.retro.vhs").getString(),
                Component.m_237115_("braberix.retro.filme_antigo").getString()};
        Component[] filterTips = {
                Component.m_237115_("braberix.settings.retro_none_desc"),
                Component.m_237115_("braberix.settings.retro_vhs_desc"),
                Component.m_237115_("braberix.settings.retro_old_desc")};
        // Only three labels are offered. The shown index and the picked enum value are both
        // limited to what exists, so a later enum value shows as the last option.
        segmented(g, "retro", filters, null, Math.min(draft.retroFilter.ordinal(), filters.length - 1), i -> {
            draft.retroFilter = rf[Math.min(i, rf.length - 1)];
            changed();
        }, filterTips, null, edit);

        // distância de renderização
        slider(g, "view", Component.m_237115_("braberix.gui.view_distance").getString(),
                UiTheme.Icon.EYE, 16, 128, 4, draft.renderDistance,
                v -> Math.round(v) + " " + Component.m_237115_("braberix.gui.blocks").getString(),
                v -> draft.renderDistance = (int) Math.round(v), edit, Math.min(hw, 170), null);

        // On/off switch; the flip-X and flip-Y pair that follows sits on the same flow line when
        // it fits.
        toggle(g, "smooth", Component.m_237115_("braberix.gui.smooth").getString(),
                draft.smooth, () -> draft.smooth = !draft.smooth, edit);

        iconToggles(g, "flip", new UiTheme.Icon[]{UiTheme.Icon.FLIP_H, UiTheme.Icon.FLIP_V},
                new boolean[]{draft.flipX, draft.flipY},
                new Runnable[]{() -> draft.flipX = !draft.flipX, () -> draft.flipY = !draft.flipY},
                new Component[]{Component.m_237115_("braberix.gui.flip_x"),
                        Component.m_237115_("braberix.gui.flip_y")}, edit);

        // Only the QUADRO type offers the frame and both-sides switches.
        if (type == ScreenType.QUADRO) {
            toggle(g, "frame", Component.m_237115_("braberix.gui.frame").getString(),
                    draft.showFrame, () -> draft.showFrame = !draft.showFrame, edit);
            toggle(g, "both", Component.m_237115_("braberix.gui.both_sides").getString(),
                    draft.bothSides, () -> draft.bothSides = !draft.bothSides, edit);
        }
    }

    // ── aba SOM ───────────────────────────────────────────────────────────

    private void drawSom(GuiGraphics g) {
        // Som tab: block posture for speakers, volume and mute, range or custom zone, and the
        // audio mode.
        boolean edit = canEdit;
        float hw = half();

        // postura da caixa de som: em pé, deitada ou de costas
        if (type == ScreenType.CAIXA_SOM) {
            // Like the projector's choice, posture reads the block state and sends a POSICAO
            // control, bypassing the draft.
            segmented(g, "posicao",
                    new String[]{
                            Component.m_237115_("braberix.settings.posicao_em_pe").getString(),
                            Component.m_237115_("braberix.settings.posicao_deitada").getString(),
                            Component.m_237115_("braberix.settings.posicao_costas").getString()},
                    null, ScreenBlock.Caixa.posicaoDe(be.m_58900_()),
                    i -> control(ControlAction.POSICAO, i),
                    new Component[]{Component.m_237115_("braberix.settings.posicao_em_pe_tip"),
                            Component.m_237115_("braberix.settings.posicao_deitada_tip"),
                            Component.m_237115_("braberix.settings.posicao_costas_tip")},
                    null, edit);
            flowBreak();
        }

        // Volume from 0 to 100 in steps of 1, stored as a fraction of 1.
        slider(g, "vol", Component.m_237115_("braberix.gui.volume").getString(),
                UiTheme.Icon.VOL_HIGH, 0, 100, 1, draft.volume * 100,
                v -> Math.round(v) + "%", v -> draft.volume = v.floatValue() / 100, edit, hw,
                Component.m_237115_("braberix.settings.jukebox_tip"));
        iconToggles(g, "mute", new UiTheme.Icon[]{UiTheme.Icon.MUTE},
                new boolean[]{draft.muted}, new Runnable[]{() -> draft.muted = !draft.muted},
                new Component[]{Component.m_237115_("braberix.gui.mute")}, edit);
        flowBreak();

        // alcance simples ou zona de som personalizada
        SoundZone z = draft.zone;
        // z is the draft's own zone object, so the edits below change the draft directly before
        // changed() runs.
        segmented(g, "zone",
                new String[]{
                        Component.m_237115_("braberix.zone.mode_range").getString(),
                        Component.m_237115_("braberix.zone.mode_area").getString()},
                new UiTheme.Icon[]{UiTheme.Icon.RANGE, UiTheme.Icon.Z_BOX},
                z.custom ? 1 : 0,
                i -> {
                    // On the first switch to the area mode, a zone that still equals the defaults
                    // is seeded with a 12 × 6 × 12 box centered 2.5 up with hardness 0.75. A zone
                    // edited before keeps its values.
                    if (i == 1 && pristineZone(z)) { // primeira vez na área: uma caixa inicial
                        z.shape = SoundZone.Shape.CAIXA;
                        z.sx = 12; z.sy = 6; z.sz = 12;
                        z.cx = 0; z.cy = 2.5f; z.cz = 0;
                        z.hardness = 0.75f;
                    }
                    z.custom = i == 1;
                    changed();
                },
                new Component[]{Component.m_237115_("braberix.zone.mode_range_tip"),
                        Component.m_237115_("braberix.zone.mode_area_tip")},
                null, edit);

        // Range mode shows a 2 to 96 slider; area mode shows a one-line summary of the zone.
        if (!z.custom) {
            slider(g, "range", Component.m_237115_("braberix.settings.range_label").getString(),
                    UiTheme.Icon.RANGE, 2, 96, 1, draft.audioRange,
                    v -> Component.m_237110_("braberix.settings.range_value",
                            Math.round(v)).getString(), v -> draft.audioRange = (int) Math.round(v), edit, hw, null);
        } else {
            label(g, zoneSummary(z), 0xFFF1F3F5, Component.m_237115_("braberix.zone.mode_area_tip"));
        }
        button(g, "zone_edit", UiTheme.Icon.SOUND_AREA,
                Component.m_237115_("braberix.settings.zone_edit"), true,
                this::openZoneEditor, true, Component.m_237115_("braberix.settings.zone_edit_tip"));
        flowBreak();

        // modo de áudio: espacial ou estéreo
        String[] modes = {
                Component.m_237115_("braberix.audio.espacial").getString(),
                Component.m_237115_("braberix.audio.estereo").getString()};
        Component[] tips = {Component.m_237115_("braberix.settings.spatial_desc"),
                Component.m_237115_("braberix.settings.stereo_desc")};
        // Spatial or stereo, matched by enum ordinal and mapped back through AudioMode.byIndex.
        segmented(g, "amode", modes, null, draft.audioMode.ordinal(),
                i -> {
                    draft.audioMode = AudioMode.byIndex(i);
                    changed();
                }, tips, null, edit);
    }

    /** Abre o editor de zonas de som e, na volta, reabre este dock com o rascunho. */
    private void openZoneEditor() {
        // Flushes a pending save and hands a copy of the draft to the zone editor. Its callback
        // rebuilds this dock from scratch, on the same tab and mode.
        var mc = Minecraft.m_91087_();
        stopGestures();
        if (saveAt != 0) save();
        ScreenSettings start = draft.copy(); // o rascunho viaja pro editor
        Tab back = tab;
        boolean onlyResize = resizeOnly;
        mc.m_91152_(new ZoneEditorScreen(be, start, canEdit, (other, latest) -> {
            // o rascunho do editor só vale se for da mesma peça (ou do mesmo controlador)
            boolean same = other.m_58899_().equals(
                    be.controller() != null ? be.controller().m_58899_() : be.m_58899_());
            // The editor's result is used only when the editor's block is this block or its
            // controller; otherwise the dock reopens from the block's stored settings.
            mc.m_91152_(new SettingsScreen(be, permissions, viaRemote, parent)
                    .resume(same ? latest : be.settings(), back, onlyResize));
        }));
    }

    /** A zona nunca foi mexida (igual ao padrão, ignorando o modo)? */
    private static boolean pristineZone(SoundZone z) {
        // Copies custom into a default zone so that only the other fields are compared.
        SoundZone d = new SoundZone();
        d.custom = z.custom;
        return d.sameAs(z);
    }

    private static String zoneSummary(SoundZone z) {
        String shape = Component.m_237115_("braberix.zone.shape." + z.shape.name().toLowerCase(Locale.ROOT)).getString();
        // Size text per shape: a box lists three sides, a cylinder gives the larger horizontal
        // side as diameter with its height, and a sphere uses the largest of the three. The
        // replace calls trim trailing zeros, so "12,0 × 6,0" reads "12 × 6".
        String size = switch (z.shape) {
            case CAIXA -> num(z.sx, 1) + " × " + num(z.sy, 1) + " × " + num(z.sz, 1);
            case CILINDRO -> "⌀ " + num(Math.max(z.sx, z.sz), 1) + " × " + num(z.sy, 1);
            case ESFERA -> "⌀ " + num(Math.max(Math.max(z.sx, z.sy), z.sz), 1);
        };
        return Component.m_237110_("braberix.zone.summary",
                shape, size.replace(",0", "").replace(".0", ""), Math.round(z.hardness * 100)).getString();
    }

    /** Card das Caixas de Som à direita do dock, quando sobra largura. */
    private void zoneCard(GuiGraphics g, float x, float y, float w, float h) {
        // The card fills and outlines in the accent color and grows stronger on hover. Clicking
        // anywhere on it opens the zone editor.
        boolean hv = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float a = hover("zone_card").to(hv ? 1 : 0);
        int acc = UiTheme.accent;
        Draw.round(g, x, y, w, h, 10, Draw.alpha(acc, 0.30f + 0.12f * a), Draw.alpha(acc, 0.14f + 0.1f * a));
        Draw.outline(g, x, y, w, h, 10, 1f, Draw.alpha(acc, 0.55f + 0.35f * a));

        // The icon is at most 24 px and shrinks to keep 7 px above and below on short cards.
        float ic = Math.min(24, h - 14);
        float icx = x + 10 + ic / 2f + 2, icy = y + h / 2f;
        long now = System.currentTimeMillis(); // anéis pulsando em volta do ícone
        for (int k = 0; k < 2; k++) {
            // Two pulsing rings on a 1600 ms cycle, 800 ms apart, growing 8 px and fading out.
            float t = ((now + k * 800L) % 1600L) / 1600f;
            float wr = ic / 2f + 3 + t * 8;
            Draw.ring(g, icx, icy, wr, wr + 1.3f, 0, (float) (Math.PI * 2), Draw.alpha(acc, (1 - t) * 0.65f));
        }
        Draw.disc(g, icx, icy, ic / 2f + 3, 0xE6101215);
        UiTheme.icon(g, UiTheme.Icon.SOUND_AREA, icx - ic / 2f + 1.5f, icy - ic / 2f + 1.5f, ic - 3, 0xFFFFFFFF);

        float tx = icx + ic / 2f + 10, tw = x + w - 8 - tx;
        String title = Component.m_237115_("braberix.zone.title").getString();
        g.m_280056_(f_96547_, Draw.ellipsize(f_96547_, title, (int) tw), (int) tx, (int) (icy - 9), 0xFFFFFFFF, false);
        // Custom zones show their summary; range mode shows the range in blocks.
        String sum = draft.zone.custom ? zoneSummary(draft.zone)
                : Component.m_237110_("braberix.zone.short_range", draft.audioRange).getString();
        // resumo em escala 0.75
        Draw.text(g, f_96547_, Draw.ellipsize(f_96547_, sum, (int) (tw / 0.75f)), tx, icy + 3, Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, 0.35f), 0.75f, false);

        zone("zone_card", x, y, w, h, this::openZoneEditor,
                Component.m_237115_("braberix.settings.zone_edit_tip"), true);
    }

    /** Autoteste: aperta e solta o botão de som no mesmo lugar. */
    public boolean autotestSoundCenter() {
        // Returns false when no sound button was laid out in the last frame. Otherwise it presses
        // at the center and runs the release handler m_6348_, which opens the zone editor.
        if (soundBtn == null) return false;
        soundPress = true;
        soundPressX = soundBtn[0]; soundPressY = soundBtn[1];
        return m_6348_(soundBtn[0], soundBtn[1], 0);
    }

    // ── aba ACESSO ────────────────────────────────────────────────────────

    private void drawAcesso(GuiGraphics g) {
        // An empty owner name shows a dash, and the local player gets the "you" tag.
        String owner = be.access().ownerName.isEmpty() ? "—" : be.access().ownerName;
        if (be.access().isOwner(me)) owner = owner + " " + Component.m_237115_("braberix.settings.you").getString();
        label(g, Component.m_237110_("braberix.gui.owner", owner).getString(), 0xFFF1F3F5, null);

        String[] modes = {
                Component.m_237115_("braberix.access.publico").getString(),
                Component.m_237115_("braberix.access.so_controle").getString(),
                Component.m_237115_("braberix.access.privado").getString()};
        Component[] tips = {
                Component.m_237115_("braberix.access.hint.publico"),
                Component.m_237115_("braberix.access.hint.so_controle"),
                Component.m_237115_("braberix.access.hint.privado")};
        // The mode comes from the block's access data and is sent to the server immediately,
        // outside the draft, without debounce or undo. Only canManage enables it.
        segmented(g, "acc", modes, null, be.access().mode.ordinal(),
                i -> CBNetwork.sendToServer(C2SAccessEdit.setMode(be.m_58899_(),
                        AccessMode.byIndex(i))), tips, null, canManage);

        flowBreak();
        label(g, Component.m_237115_("braberix.settings.trusted_card").getString() + ":", 0xFFA3A9B2,
                Component.m_237115_("braberix.settings.trusted_desc"));
        // A copy of the trusted entries; the list index goes into each remove button's id.
        var trusted = new ArrayList<>(be.access().trusted.entrySet());
        if (trusted.isEmpty()) label(g, Component.m_237115_("braberix.gui.trusted_none").getString(), 0xFF646B75, null);

        for (int i = 0; i < trusted.size(); i++) {
            var e = trusted.get(i);
            String name = e.getValue();
            float w = f_96547_.m_92895_(name) + 26;
            float[] p = place(w);
            Draw.round(g, p[0], p[1], w, 16, 8, 0xFF1E232A);
            text(g, name, p[0] + 8, p[1] + 4, 0xFFF1F3F5);

            UUID id = e.getKey();
            // Each trusted name is a pill with a remove button that sends the player's UUID.
            iconButton(g, "untrust_" + i, p[0] + w - 16, p[1] + 1, 14, 14, UiTheme.Icon.CLOSE, 8,
                    () -> CBNetwork.sendToServer(C2SAccessEdit.remove(be.m_58899_(), id)),
                    Component.m_237115_("braberix.gui.remove"), canManage, false);
        }

        // The add button is enabled only for managers and only when the name field is not blank.
        input(g, trustField, 130, canManage);
        button(g, "trust_add", UiTheme.Icon.PLUS, Component.m_237115_("braberix.gui.add"), true,
                this::addTrusted, canManage && !trustField.m_94155_().isBlank(), null);
    }

    private void addTrusted() {
        // Trims the name, ignores an empty result, sends an add request and clears the field.
        String name = trustField.m_94155_().strip();
        if (name.isEmpty()) return;
        CBNetwork.sendToServer(C2SAccessEdit.add(be.m_58899_(), name));
        trustField.m_94144_("");
    }

    // ── aba CANAL ─────────────────────────────────────────────────────────

    private void drawCanal(GuiGraphics g) {
        Channel cur = channel();
        // Being tuned decides which right governs zapping: controllers may zap on a channel, while
        // leaving the off-channel state needs edit rights.
        boolean tuned = !be.channelId().isEmpty();

        // sintonizado, trocar de canal é controle; fora de canal, é edição
        boolean zapOk = tuned ? canControl : canEdit;

        // The heading names the channel, warns that the tuned channel is missing from the client
        // list, or says the block is off channel.
        String head = cur != null
                ? Component.m_237110_("braberix.gui.channel.tuned", cur.name).getString()
                : tuned ? Component.m_237115_("braberix.gui.source.channel_missing").getString()
                : Component.m_237115_("braberix.settings.off_channel").getString();
        // The heading is ellipsized to between 80 and 260 px, leaving about 160 px for the zap
        // buttons and the leave button on the same line.
        label(g, Draw.ellipsize(f_96547_, head, (int) Math.max(80, Math.min(fx1 - fx0 - 160, 260))),
                cur != null ? 0xFFF1F3F5 : 0xFFA3A9B2, null);

        // 38 px holds two 18 px buttons with a 2 px gap.
        float[] p = place(38);
        iconButton(g, "zap_prev", p[0], p[1] - 1, 18, 18, UiTheme.Icon.PREV, 11,
                () -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), -1)),
                Component.m_237115_("braberix.gui.zap_prev"), zapOk, false);
        iconButton(g, "zap_next", p[0] + 20, p[1] - 1, 18, 18, UiTheme.Icon.NEXT, 11,
                () -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), 1)),
                Component.m_237115_("braberix.gui.zap_next"), zapOk, false);

        // Leaving is only offered when tuned and needs edit rights.
        if (tuned) {
            button(g, "leave", UiTheme.Icon.CLOSE, Component.m_237115_("braberix.gui.leave_channel"),
                    false, () -> CBNetwork.sendToServer(C2SChannelOp.untune(be.m_58899_())),
                    canEdit, null);
        }
        flowBreak();

        // One chip per known channel, showing the name (ellipsized to 110 px) and its item count.
        List<Channel> list = new ArrayList<>(ClientChannels.all());
        if (list.isEmpty()) label(g, Draw.ellipsize(f_96547_,
                Component.m_237115_("braberix.gui.channel.list_empty").getString(), (int) (fx1 - fx0)), 0xFF646B75, null);

        for (Channel c : list) {
            // Clicking the chip of the current channel does nothing; others send a tune request.
            boolean on = c.id.equals(be.channelId());
            String id = c.id;
            String label = Draw.ellipsize(f_96547_, c.name, 110) + "  "
                    + Component.m_237110_("braberix.gui.channel.items", c.program.size()).getString();
            chip(g, "ch_" + c.id, label, on, () -> {
                if (!on) CBNetwork.sendToServer(C2SChannelOp.tune(be.m_58899_(), id));
            }, canEdit);
        }
        // Only an empty list needs the break to put the create field on its own line.
        if (list.isEmpty()) flowBreak();

        // criar novo canal (+ dono troca modo e apaga)
        input(g, channelField, 130, canEdit);
        // Create is enabled only for editors and only with a non-blank name.
        button(g, "ch_create", UiTheme.Icon.PLUS, Component.m_237115_("braberix.gui.channel.create"),
                true, this::createChannel, canEdit && !channelField.m_94155_().isBlank(), null);

        if (cur != null) {
            // Channel mode and delete use canManageChannel, not the block's own permissions.
            boolean manage = canManageChannel(cur);
            String[] modes = {
                    Component.m_237115_("braberix.access.publico").getString(),
                    Component.m_237115_("braberix.access.so_controle").getString(),
                    Component.m_237115_("braberix.access.privado").getString()};
            segmented(g, "chmode", modes, null, cur.mode.ordinal(),
                    i -> CBNetwork.sendToServer(C2SChannelOp.setMode(be.m_58899_(), cur.id,
                            AccessMode.byIndex(i))), null, null, manage);

            // Delete takes two clicks. The first arms it for 3 s and shows a warning; a second
            // click within that window sends the delete. While armed, the button is drawn as
            // primary.
            boolean armed = System.currentTimeMillis() < deleteArmedUntil;
            button(g, "ch_delete", UiTheme.Icon.TRASH, Component.m_237115_("braberix.gui.channel.delete"),
                    armed, () -> {
                        if (System.currentTimeMillis() < deleteArmedUntil) {
                            deleteArmedUntil = 0;
                            CBNetwork.sendToServer(C2SChannelOp.delete(be.m_58899_(), cur.id));
                        } else {
                            deleteArmedUntil = System.currentTimeMillis() + 3000;
                            showFeedback(false, Component.m_237115_("braberix.settings.delete_confirm"));
                        }
                    }, manage, null);
        }
    }

    /**
     * Trims the name, ignores an empty result, sends a create request and clears the field.
     */
    private void createChannel() {
        String name = channelField.m_94155_().strip();
        if (name.isEmpty()) return;
        CBNetwork.sendToServer(C2SChannelOp.create(be.m_58899_(), name));
        channelField.m_94144_("");
    }

    // ── toast ─────────────────────────────────────────────────────────────

    private void drawToast(GuiGraphics g) {
        // The toast lives 3 s and fades over the last 400 ms. At 2800 ms its alpha factor is 0.5.
        if (toast == null) return;
        long since = System.currentTimeMillis() - toastAt;
        if (since > 3000) {
            toast = null;
            return;
        }
        float out = since > 2600 ? 1f - (since - 2600) / 400f : 1f;
        String s = toast.getString();
        int tw = f_96547_.m_92895_(s) + 30;
        float x = (f_96543_ - tw) / 2f, y = 12;
        Draw.round(g, x, y, tw, 18, 9, Draw.alpha(0xF21B1F25, out));
        UiTheme.icon(g, toastOk ? UiTheme.Icon.CHECK : UiTheme.Icon.WARNING, x + 6, y + 3, 12,
                Draw.alpha(toastOk ? 0xFF3DDC84 : 0xFFFFB547, out));
        g.m_280056_(f_96547_, s, (int) x + 22, (int) y + 5, Draw.alpha(0xFFF1F3F5, out), false);
    }

    // ── negações (feedback do clique bloqueado) ───────────────────────────

    @Override
    protected String denyKey(String id) {
        // Picks the text shown when a disabled zone is clicked, by zone id prefix. Anything not
        // listed falls back to the general "no edit" message.
        if (id.equals("seg_ratio_" + RATIOS.length)) return "braberix.settings.no_media";
        if (id.startsWith("seg_acc_") || id.startsWith("untrust_")) return "braberix.gui.no_manage";
        if (id.startsWith("seg_chmode_")) return "braberix.settings.no_channel_manage";
        if (id.startsWith("zap_") || id.startsWith("mp_")) return "braberix.gui.no_control";
        return "braberix.gui.no_edit";
    }

    // ── ajustes finos ─────────────────────────────────────────────────────

    /** Arredonda a 1/16 de bloco. */
    private static float round16(float v) {
        // Rounds to the nearest 1/16 block: 1.3 becomes 20.8 sixteenths, rounds to 21 and returns
        // 1.3125.
        return Math.round(v * 16f) / 16f;
    }

    private void setSize(float w, float h) {
        // Both sides are given the bounds 0.25 and 32 to Mth.m_14036_, then rounded to 1/16.
        // changed() then schedules the save and the undo step.
        draft.width = round16(Mth.m_14036_(w, 0.25f, 32f));
        draft.height = round16(Mth.m_14036_(h, 0.25f, 32f));
        changed();
    }

    /** Ajuste por passo (−/+ e setas); com Shift o passo é fino. */
    private void nudge(String field, int dir) {
        // Shift picks the fine step of 1/16 block instead of 1/4 for sizes and offsets.
        boolean fine = m_96638_();
        float step = fine ? 0.0625f : 0.25f;
        switch (field) {
            case "w" -> {
                float w = draft.width + dir * step;
                // With the lock on, the other side follows the ratio. A width of 2 at 16:9 stepped
                // by +0.25 becomes 2.25 with a height of 1.2656, which rounds to 1.25.
                setSize(w, lockRatio ? w / ratio : draft.height);
            }
            case "h" -> {
                float h = draft.height + dir * step;
                setSize(lockRatio ? h * ratio : draft.width, h);
            }
            case "x" -> {
                draft.offsetX = round16(Mth.m_14036_(draft.offsetX + dir * step, -32f, 32f));
                changed();
            }
            case "y" -> {
                draft.offsetY = round16(Mth.m_14036_(draft.offsetY + dir * step, -32f, 32f));
                changed();
            }
            case "d" -> {
                // Distance steps by 0.5, or 0.1 with Shift, with the bounds MIN_PROJECTION and 32.
                draft.projectionDistance = Mth.m_14036_(draft.projectionDistance + dir * (fine ? 0.1f : 0.5f),
                        ScreenSettings.MIN_PROJECTION, 32f);
                draft.autoFoco = false; // ajuste manual desliga o foco automático
                changed();
            }
            case "r" -> {
                // Rotation steps by 5 degrees, or 1 with Shift, and Mth.m_14177_ is applied to the
                // sum.
                draft.rotation = Mth.m_14177_(draft.rotation + dir * (fine ? 1 : 5));
                changed();
            }
            default -> {
            }
        }
    }

    // ── input global ──────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Routes a press. With no zone under the pointer it goes to the world: close, free look,
        // sound button, gizmo handle or free drag. Inside a zone it focuses fields, starts slider
        // drags, or runs the zone's action.
        Zone z = zoneAt(mx, my);
        if (z == null) {
            // clique fora do dock desfoca os campos
            unfocusFields(Double.NaN, Double.NaN);
            // Without an active gizmo, a click on the world closes the dock.
            if (!gizmoOn()) { // sem gizmo, clicar no mundo fecha
                m_7379_();
                return true;
            }
            // The right button starts free look, which drags then turn into player rotation.
            if (button == 1) { startLook(); return true; }
            if (button == 0) {
                // botão de som: soltar em cima abre o editor; arrastar vira movimento
                if (soundBtn != null && Math.hypot(mx - soundBtn[0], my - soundBtn[1]) <= soundBtn[2] + 3) {
                    // Pressing the sound button only arms it. Release opens the editor, and a drag
                    // beyond 4 px becomes a move.
                    soundPress = true;
                    soundPressX = mx;
                    soundPressY = my;
                    return true;
                }
                // A hit on a handle opens a new undo step under the part's name; a press on empty
                // space next to the gizmo does nothing.
                if (gizmo.visible()) {
                    ScreenGizmo.Part p = gizmo.hit(mx, my);
                    if (p != ScreenGizmo.Part.NONE && gizmo.begin(p, mx, my)) {
                        gizmoDrag = true;
                        gesture("gizmo:" + p, true);
                    }
                } else {
                    // Fallback drag when the gizmo is on but not visible. It scales the size, or
                    // moves the offset in move mode, relative to the values at the press.
                    gesture("drag", true);
                    dragging = true;
                    dragMoved = false;
                    dragX = mx;
                    dragY = my;
                    startA = moveMode ? draft.offsetX : draft.width;
                    startB = moveMode ? draft.offsetY : draft.height;
                    // Freezes the current ratio so that a locked drag keeps the shape it started
                    // with.
                    if (!moveMode && lockRatio) ratio = ratioOf(draft);
                }
            }
            return true;
        }
        unfocusFields(mx, my);
        // Other buttons and clicks on the dock or mini background go to the superclass.
        if (button != 0 || z.id().equals("dock") || z.id().equals("mini")) {
            return super.m_6375_(mx, my, button);
        }
        if (!z.enabled()) return true;

        // A slider press opens its own undo step, starts the drag and applies the value under the
        // pointer at once, so a plain click also sets the value.
        if (z.id().startsWith("sl:")) {
            String id = z.id().substring(3);
            SliderDef d = sliders.get(id);
            if (d != null) {
                gesture(z.id(), true);
                dragSlider = id;
                applySlider(d, mx);
            }
            return true;
        }

        // newStep false merges quick repeated clicks on the same zone into one undo step.
        click();
        gesture(z.id(), false);
        z.action().run();

        if (z.id().startsWith("step:")) {
            // Stepper arrows are remembered for the tick pass, which repeats them while the button
            // stays down.
            held = z.action();
            heldSince = System.currentTimeMillis();
        }
        return true;
    }

    /** Desfoca os campos; se o clique caiu em cima de um, foca esse. */
    private void unfocusFields(double mx, double my) {
        // The hit box extends 8 px to each side, 4 px above and 12 px below the field's y. With
        // NaN arguments every comparison is false, so both fields lose focus.
        for (EditBox f : new EditBox[]{channelField, trustField}) {
            boolean in = f.f_93624_ && mx >= f.m_252754_() - 8 && mx < f.m_252754_() + f.m_5711_() + 8
                    && my >= f.m_252907_() - 4 && my < f.m_252907_() + 12;
            if (in) {
                m_7522_(f);
                f.m_93692_(true);
            } else if (f.m_93696_()) {
                f.m_93692_(false);
                if (m_7222_() == f) m_7522_(null);
            }
        }
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // During free look, drag deltas rotate the player instead of editing.
        if (olhando) {
            girar(dx, dy);
            return true;
        }
        if (soundPress) {
            // Movements under 4 px still count as a click on the sound button.
            if (Math.hypot(mx - soundPressX, my - soundPressY) < 4) return true; // tremida do clique
            soundPress = false; // virou arrasto: o clique vira MOVE do gizmo
            if (gizmo.begin(ScreenGizmo.Part.MOVE, soundPressX, soundPressY)) {
                gizmoDrag = true;
                gesture("gizmo:" + ScreenGizmo.Part.MOVE, true);
            }
        }
        if (gizmoDrag) {
            // The gizmo applies the drag to the draft with the ratio lock and two modifier flags;
            // changed() runs only when it reports a change.
            if (gizmo.drag(mx, my, draft, lockRatio, m_96638_(), m_96639_())) changed();
            return true;
        }
        if (dragging) {
            double px = mx - dragX, py = my - dragY;
            // A 3 px dead zone keeps a simple click from resizing.
            if (!dragMoved && Math.abs(px) + Math.abs(py) < 3) return true;
            dragMoved = true;
            // 0.03 blocks per pixel, or 0.006 with Shift. A 50 px drag right adds 1.5 to the
            // width.
            double k = m_96638_() ? 0.006 : 0.03;
            double ddx = px * k;
            double ddy = py * k;

            if (!moveMode) {
                if (lockRatio) {
                    // With the lock on, the axis that moved more wins. A vertical move is
                    // converted to width through the ratio, and upward (negative y) grows.
                    // Dragging 20 px up at ratio 2 gives a ddy of −0.6 and a width change of +1.2.
                    double d = Math.abs(ddx) >= Math.abs(ddy) ? ddx : -ddy * ratio;
                    float w = (float) (startA + d);
                    setSize(w, w / ratio);
                } else {
                    setSize((float) (startA + ddx), (float) (startB - ddy));
                }
            } else {
                // sentido de X depende de a peça projetar ou ficar de frente
                float sx = type.projects() ? 1f : -1f;
                draft.offsetX = round16((float) Mth.m_14008_(startA + sx * ddx, -32.0, 32.0));
                draft.offsetY = round16((float) Mth.m_14008_(startB - ddy, -32.0, 32.0));
                changed();
            }
            return true;
        }
        if (dragSlider != null) {
            SliderDef d = sliders.get(dragSlider);
            // The slider definition comes from the last frame. If the slider was not drawn, the
            // drag continues with no effect until release.
            if (d != null) applySlider(d, mx);
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Releasing the right button ends free look; the cases below are checked in order and only
        // the first active one is handled.
        if (button == 1 && olhando) { stopLook(); return true; }
        held = null;
        // soltar o botão de som sem ter arrastado abre o editor de zonas
        if (soundPress) {
            soundPress = false;
            click();
            openZoneEditor();
            return true;
        }
        if (gizmoDrag) {
            endGizmoDrag();
            return true;
        }
        if (dragging) {
            dragging = false;
            ratio = ratioOf(draft);
            return true;
        }
        if (dragSlider != null) {
            dragSlider = null;
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Successive scrolls over the same zone or the world merge into one undo step within the
        // merge window.
        Zone z = zoneAt(mx, my);
        gesture("scroll:" + (z == null ? "mundo" : z.id()), false); // roladas seguidas viram um passo
        // roda no mini painel: volume
        if (z != null && (z.id().equals("mini") || z.id().startsWith("mp_"))) {
            miniVolume(delta);
            return true;
        }
        if (z != null && z.id().startsWith("sl:") && z.enabled()) {
            SliderDef d = sliders.get(z.id().substring(3));
            if (d != null) {
                // Each notch moves a slider one step in the wheel's direction, kept to its range,
                // starting from the value drawn last frame.
                d.set().accept(Mth.m_14008_(d.value() + Math.signum(delta) * d.step(), d.min(), d.max()));
                changed();
            }
            return true;
        }
        // roda no mundo com gizmo: escala; no modo posição, distância (projetor) ou giro
        if (z == null && gizmoOn() && !gizmoDrag) {
            if (!moveMode) {
                // Each notch scales both sides by 8%, or 2% with Shift. A width of 2 becomes 2.16,
                // which rounds to 2.1875.
                float f = (float) Math.pow(m_96638_() ? 1.02 : 1.08, delta);
                setSize(draft.width * f, draft.height * f);
            } else if (type.projects() && !m_96638_()) {
                nudge("d", delta > 0 ? 1 : -1);
            } else {
                nudge("r", delta > 0 ? 1 : -1);
            }
        }
        // The wheel is consumed in every case, even when nothing changes.
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // A focused field owns every key except Escape and Enter.
        boolean typing = channelField.m_93696_() || trustField.m_93696_();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape first only drops field focus; a second Escape closes the dock.
            if (typing) {
                channelField.m_93692_(false);
                trustField.m_93692_(false);
                m_7522_(null);
                return true;
            }
            m_7379_();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter submits the focused field or closes the dock when none is focused.
            if (channelField.m_93696_()) createChannel();
            else if (trustField.m_93696_()) addTrusted();
            else m_7379_();
            return true;
        }
        if (typing) return super.m_7933_(key, scan, mods);

        // Ctrl+Z / Ctrl+Y / Ctrl+Shift+Z — desfazer e refazer
        if (m_96637_() && !m_96639_() && (key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_Y)) {
            if (key == GLFW.GLFW_KEY_Z && !m_96638_()) undoStep();
            else redoStep();
            return true;
        }

        // tab troca de aba
        if (key == GLFW.GLFW_KEY_TAB) {
            List<Tab> tabs = tabs();
            endGizmoDrag();
            // Cycles through the offered tabs, backwards with Shift. floorMod wraps, so Shift+Tab
            // from the first of five tabs goes to index 4.
            tab = tabs.get(Math.floorMod(tabs.indexOf(tab) + (m_96638_() ? -1 : 1), tabs.size()));
            return true;
        }

        // setas = ajuste de tamanho (ou de posição, no modo posição)
        if (gizmoOn() && !gizmoDrag) {
            // Front-facing pieces mirror the horizontal arrows in move mode, matching the inverted
            // X of the free drag.
            boolean front = !type.projects();
            // The GLFW arrow codes are contiguous, from RIGHT to UP, so one range covers all four.
            if (key >= GLFW.GLFW_KEY_RIGHT && key <= GLFW.GLFW_KEY_UP) {
                gesture("seta:" + key, false); // segurar uma seta agrupa a repetição num passo
            }
            switch (key) {
                case GLFW.GLFW_KEY_RIGHT -> nudge(moveMode ? "x" : "w", moveMode && front ? -1 : 1);
                case GLFW.GLFW_KEY_LEFT -> nudge(moveMode ? "x" : "w", moveMode && front ? 1 : -1);
                case GLFW.GLFW_KEY_UP -> nudge(moveMode ? "y" : "h", 1);
                case GLFW.GLFW_KEY_DOWN -> nudge(moveMode ? "y" : "h", -1);
                // Other keys fall through to the superclass.
                default -> { return super.m_7933_(key, scan, mods); }
            }
            return true;
        }

        return super.m_7933_(key, scan, mods);
    }

    // ── câmera solta e andar com WASD ─────────────────────────────────────

    /** Câmera solta: o cursor fica preso e o movimento do mouse gira o jogador. */
    private void startLook() {
        // Idempotent. Disabling the GLFW cursor hides and captures it, so drag deltas keep coming
        // while it turns the player.
        if (olhando) return;
        olhando = true;
        org.lwjgl.glfw.GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                org.lwjgl.glfw.GLFW.GLFW_CURSOR,
                org.lwjgl.glfw.GLFW.GLFW_CURSOR_DISABLED);
    }

    private void stopLook() {
        // Restores the normal cursor; it runs on close, when the right button is released, and
        // when the gizmo turns off.
        if (!olhando) return;
        olhando = false;
        org.lwjgl.glfw.GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                org.lwjgl.glfw.GLFW.GLFW_CURSOR,
                org.lwjgl.glfw.GLFW.GLFW_CURSOR_NORMAL);
    }

    /** Gira o jogador com a sensibilidade e a inversão das opções do jogo. */
    private static void girar(double dx, double dy) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The sensitivity option is mapped to 0.2..0.8, cubed and scaled by 8 and by m_85449_().
        // The invert flag flips the vertical direction.
        double s = mc.f_91066_.m_231964_().m_231551_() * 0.6 + 0.2;
        double k = s * s * s * 8.0 * mc.m_91268_().m_85449_();
        mc.f_91074_.m_19884_(dx * k, dy * k * (mc.f_91066_.m_231820_().m_231551_() ? -1 : 1));
    }

    /** Tem campo com foco: o teclado é do campo. */
    private boolean typing() {
        // Null-checked because andar can run before m_7856_ has created the fields.
        return (channelField != null && channelField.m_93696_())
                || (trustField != null && trustField.m_93696_());
    }

    /** Com o gizmo ativo (ou a tela de tamanho da TV permitindo) e a janela ativa, WASD move o jogador. */
    public static void andar(Input in) {
        // Static hook that receives the player's movement input while this dock is open. It fills
        // the input from the movement key bindings only when the gizmo is on, no drag runs and no
        // field has focus, or the TV size screen allows it, and mc.m_91302_() holds.
        var mc = Minecraft.m_91087_();
        boolean pode = mc.f_91080_ instanceof SettingsScreen s
                        && (s.gizmoOn() && !s.gizmoDrag && !s.typing())
                || mc.f_91080_ instanceof TvTamanhoScreen t && t.deixaAndar();
        if (!pode || !mc.m_91302_()) return;
        Options o = mc.f_91066_;
        in.f_108568_ = tecla(o.f_92085_); in.f_108569_ = tecla(o.f_92087_);
        in.f_108570_ = tecla(o.f_92086_); in.f_108571_ = tecla(o.f_92088_);
        // Each axis is 1 or −1 for one key of its pair, and 0 when both or neither are held.
        in.f_108567_ = in.f_108568_ == in.f_108569_ ? 0 : in.f_108568_ ? 1 : -1;
        in.f_108566_ = in.f_108570_ == in.f_108571_ ? 0 : in.f_108570_ ? 1 : -1;
    }

    /** Estado físico da tecla do atalho; só teclas de teclado, e as setas ficam de fora. */
    private static boolean tecla(KeyMapping k) {
        InputConstants.Key key = k.getKey();
        int v = key.m_84873_();
        // Only keyboard bindings count, and bindings on the arrow keys are skipped so that arrows
        // keep nudging the gizmo instead of moving the player.
        return key.m_84868_() == InputConstants.Type.KEYSYM
                && v >= 0 && (v < GLFW.GLFW_KEY_RIGHT || v > GLFW.GLFW_KEY_UP)
                && InputConstants.m_84830_(
                        Minecraft.m_91087_().m_91268_().m_85439_(), v);
    }

    /** Legenda de teclas acima do dock: botão direito olha, WASD anda. */
    private void drawCameraKeys(GuiGraphics g, float alpha) {
        // Hidden unless the gizmo is on, no drag is running and the dock is mostly open.
        if (!gizmoOn() || gizmoDrag || alpha < 0.05f) return;
        String botao = Component.m_237115_("braberix.zone.key_right").getString();
        String olhar = Component.m_237115_("braberix.settings.k_look").getString();
        String andar = Component.m_237115_("braberix.settings.k_walk").getString();
        String[] wasd = {"W", "A", "S", "D"};
        // Width from left padding, the right-button keycap, the look text, a 12 px gap, the four
        // WASD caps with 2 px gaps and the walk text.
        float w = 7 + capW(botao) + 4 + tinyW(olhar) + 12 + 7;
        for (String c : wasd) w += capW(c) + 2;
        w += 2 + tinyW(andar);
        float h = 17, x = dockX + dockW - w, y = dockY - 6 - h;
        // The legend is right-aligned to the dock and is skipped when it would come within 8 px of
        // the mini panel's right edge.
        if (x < miniRight + 8) return; // sem espaço ao lado do mini painel: não desenha
        Draw.round(g, x, y, w, h, 8, Draw.alpha(0xB80E1013, alpha));
        float lx = x + 7, ly = y + 3.5f;
        lx += keycap(g, lx, ly, botao, alpha) + 4;
        tiny(g, olhar, lx, ly + 2.5f, Draw.alpha(0xFFA3A9B2, alpha));
        lx += tinyW(olhar) + 12;
        for (String c : wasd) lx += keycap(g, lx, ly, c, alpha) + 2;
        tiny(g, andar, lx + 2, ly + 2.5f, Draw.alpha(0xFFA3A9B2, alpha));
    }

    /** Tecla desenhada com largura pelo rótulo; devolve a largura. */
    private float keycap(GuiGraphics g, float x, float y, String s, float alpha) {
        // Draws a darker 10.5 px slab 1 px lower as the key's bottom edge, then the face and
        // outline, and returns the width for the caller's cursor.
        float w = capW(s);
        Draw.round(g, x, y + 1, w, 10.5f, 3, Draw.alpha(0xFF050607, alpha));
        Draw.round(g, x, y, w, 10, 3, Draw.alpha(0xFF262A31, alpha));
        Draw.outline(g, x, y, w, 10, 3, 1f, Draw.alpha(0x22FFFFFF, alpha));
        tiny(g, s, x + (w - tinyW(s)) / 2f, y + 2.3f, Draw.alpha(0xFFF1F3F5, alpha));
        return w;
    }

    /** Largura de uma tecla (mínimo de 11px). */
    private float capW(String s) {
        // Keycaps are the label's 0.75-scale width plus 7 px, never under 11 px, so single letters
        // are square-ish.
        return Math.max(11, tinyW(s) + 7);
    }

    private void tiny(GuiGraphics g, String s, float x, float y, int color) {
        // Text at 0.75 scale; tinyW gives the matching width.
        Draw.text(g, f_96547_, s, x, y, color, 0.75f, false);
    }

    private float tinyW(String s) {
        return f_96547_.m_92895_(s) * 0.75f;
    }

    /** Número com casas fixas; vírgula decimal quando o idioma é português. */
    private static String num(double v, int decimals) {
        // Formats with a dot under Locale.ROOT and swaps in a comma when the game language starts
        // with "pt", so 1.25 reads "1,25".
        String s = String.format(Locale.ROOT, "%." + decimals + "f", v);
        return Minecraft.m_91087_().f_91066_.f_92075_.startsWith("pt") ? s.replace('.', ',') : s;
    }
}
