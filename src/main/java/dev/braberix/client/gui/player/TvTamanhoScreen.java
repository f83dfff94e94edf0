/*
 * Edits a TV block's size and its sound range from a dock panel at the bottom of the view, with
 * the TV's outline, handles and sound button drawn over the world above it. Every edit changes a
 * draft copy of the block entity's settings, which is also set as the runtime's preview. Each edit
 * moves a save deadline 450 ms ahead, and the debounced save sends the draft to the server only
 * when it differs from the block's current settings. Each render pass projects the world handles
 * first, then draws the dock with a size ruler and a sound section, and registers click zones that
 * the mouse handlers look up by id. The sound area opens a separate zone editor, which builds a
 * fresh instance of this screen when it returns.
 */
package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.block.TvParte;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Cursors;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.render.OndasNoChao;
import dev.braberix.client.render.WorldProjector;
import dev.braberix.client.render.ZoneRenderer;
import dev.braberix.config.CBConfig;
import dev.braberix.net.C2SEditScreen;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.screen.SoundZone;
import dev.braberix.screen.TvTamanho;
import dev.braberix.security.Permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public class TvTamanhoScreen extends CbScreen {

    /**
     * Width of the sound column when the dock is wide enough to place it beside the ruler.
     */
    private static final float SOM_W = 172f;

    /**
     * Horizontal space between the ruler and the sound column in the side-by-side layout.
     */
    private static final float GAP = 16f;

    /**
     * Minimum dock width for the side-by-side layout; below it the sound section stacks under the
     * ruler. For example, a 400-wide window gives a dock of min(400 - 16, 540) = 384, so the
     * sections stack.
     */
    private static final float LADO_A_LADO = 470f;

    /**
     * Screen-local height of the outline's top edge before TvTamanho.y applies the scale; also the
     * vertical part of the drag diagonal in arrastar.
     */
    private static final float ALTO = 9.84375f;

    /**
     * Local depth of the plane used for the outline and for the drag ray hit, converted through
     * TvTamanho.z at the current scale.
     */
    private static final float FRENTE = 7.5f;

    /**
     * Local height of the outline's bottom edge before scaling.
     */
    private static final float TRILHO = 0.75f;

    /**
     * Radius in GUI pixels within which the mouse counts as over a handle; also half the size of
     * the handle's tooltip zone.
     */
    private static final float ALCA_HIT = 7.5f;

    private final ScreenBlockEntity be;

    /**
     * Runtime whose preview field receives the draft, and whose spectrum drives the sound level.
     */
    private final ScreenRuntime rt;

    private final boolean canEdit;

    /**
     * Kept so that the screen rebuilt after the zone editor gets the same permission mask.
     */
    private final int permissions;

    private final boolean viaRemote;

    /**
     * Supplies the screen to return to on close; when it is null or supplies null, closing falls
     * back to the superclass behaviour.
     */
    private final @Nullable Supplier<Screen> voltar;

    /**
     * Working settings changed by every control. It is replaced whole on undo, on a newer server
     * value and on resume, and each replacement is assigned to rt.preview again.
     */
    private ScreenSettings draft;

    /**
     * Server settings last adopted, so the periodic check reacts only when the server value
     * changes, not merely because it differs from the draft.
     */
    private ScreenSettings lastSeen;

    /**
     * Settings at the moment of opening; undoAll restores from it.
     */
    private final ScreenSettings snapshot;

    /**
     * Serialized snapshot, compared with the serialized draft to decide whether the undo button is
     * shown.
     */
    private final CompoundTag snapshotTag;

    /**
     * Time in ms at which the pending save fires; 0 means nothing is pending. It also drives the
     * "saving" label.
     */
    private long saveAt;

    /**
     * Time of the last send. It shows the "saved" label for 2 s and keeps newer server settings
     * from being adopted for 300 ms afterwards.
     */
    private long savedAt;

    /**
     * Opening progress, eased toward 1; used as overlay alpha and to slide the dock up from below.
     */
    private final Anim open = new Anim(12f, 0f);

    /**
     * Animated dock height that follows contentH.
     */
    private final Anim dockAnim = new Anim(14f, 100f);

    /**
     * Content height measured at the end of the previous frame, so the dock height lags the layout
     * by one frame.
     */
    private float contentH = 100f;

    /**
     * False until the first frame, which snaps the height animation so the dock does not grow from
     * 100.
     */
    private boolean laidOut;

    /**
     * Dock rectangle computed in each render; drawTeclas and drawBotaoSom read it to place the key
     * hints and the sound label.
     */
    private float dockX, dockY, dockW, dockH;

    /**
     * Whether the TV fits at its position at each inch step; the current step is forced to true.
     */
    private final boolean[] cabe = new boolean[TvTamanho.POLEGADAS.length];

    /**
     * Time of the last fit refresh, used to limit refreshes to one per 250 ms unless forced.
     */
    private long cabeAt;

    /**
     * Ruler step under the mouse in the last drawn frame, or -1; mostrarNoMundo uses it to show
     * the blocks in the way.
     */
    private int hoverPasso = -1;

    /**
     * GUI positions of the two top corners of the projected outline (alcaA is side -1, alcaB is
     * side 1). They are null when editing is not allowed or the projection fails.
     */
    private @Nullable float[] alcaA, alcaB;

    /**
     * Projected outline corners: local x 0 and 16 on the bottom edge, then 16 and 0 on the top
     * edge, so that drawing in order closes the loop.
     */
    private @Nullable float[][] contorno;

    /**
     * Handle under the mouse: -1, 1, or 0 for none.
     */
    private int alcaHover;

    /**
     * Side being dragged (-1 or 1), or 0. The sign flips the horizontal direction of the drag
     * diagonal.
     */
    private int arrasto;

    /**
     * Plane origin and local unit axes, fixed in world space when a drag starts and used by every
     * drag step.
     */
    private Vec3 arrO = Vec3.f_82478_, arrX = Vec3.f_82478_, arrY = Vec3.f_82478_;

    /**
     * Sound button centre x and y, radius, and a 0/1 flag for drawing its label.
     */
    private @Nullable float[] somBtn;

    /**
     * somPress records a press on the in-world sound button, so that the release opens the editor
     * only if the mouse is still on it.
     */
    private boolean somPress, somHover;

    private boolean sliderArrasto;

    /**
     * Slider track ends and centre line from the last draw; slider(mx) maps the mouse against
     * them.
     */
    private float sliderX0, sliderX1, sliderY;

    private final float[] spectrum = new float[16];

    /**
     * Smoothed loudness from 0 to 1, fed to the ground waves and to the zone renderer extras.
     */
    private float level;

    /**
     * True while the right button rotates the view with the cursor disabled.
     */
    private boolean olhando;

    /**
     * Set only by autotest: forces the sound preview, and forces a ruler step to count as hovered.
     */
    private boolean forcaSom;

    private int forcaHover = -1;

    /**
     * Draft, snapshot and lastSeen are three separate copy() results, so that editing the draft
     * leaves the other two unchanged. The draft becomes the preview at once, and the fit check
     * runs unthrottled so that the first frame has its data.
     */
    public TvTamanhoScreen(ScreenBlockEntity be, int permissions,
                           boolean viaRemote, @Nullable Supplier<Screen> voltar) {
        super(Component.m_237115_("braberix.tv.tam.titulo"));
        this.be = be;
        this.rt = MediaManager.runtime(be);
        this.permissions = permissions;
        this.viaRemote = viaRemote;
        this.voltar = voltar;
        // The edit bit of the permission mask grants editing. Without it every setter below
        // returns early.
        this.canEdit = (permissions & Permissions.BIT_EDIT) != 0;
        this.draft = be.settings().copy();
        this.snapshot = be.settings().copy();
        this.snapshotTag = snapshot.save(new CompoundTag());
        this.lastSeen = be.settings().copy();
        rt.preview = draft;
        // UiTheme.accent is static, so this assignment also sets the accent for anything drawn
        // after it.
        UiTheme.accent = UiTheme.ACCENT_MODERN;
        conferirCabe(true);
    }

    /**
     * Called from the zone editor callback on a fresh instance: the draft continues from the
     * editor's result, while lastSeen takes the block's own settings, so a later server change is
     * still noticed. Returns this so that it can be chained after the constructor.
     */
    private TvTamanhoScreen retomar(ScreenSettings latest) {
        this.draft = latest.copy();
        rt.preview = draft;
        this.lastSeen = be.settings().copy();
        return this;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        rt.preview = draft;
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_280273_(GuiGraphics g) {}

    private BlockPos pos() { return be.m_58899_(); }

    private Direction facing() { return be.facing(); }

    /**
     * Current inch-step index, derived from the draft width by TvTamanho.passo.
     */
    private int passo() { return TvTamanho.passo(draft.width); }

    /**
     * Tests every inch step with TvParte.cabe at the TV's position and facing. Without a world,
     * every step counts as fitting. Unless ja is true, calls within 250 ms of the last refresh
     * return at once.
     */
    private void conferirCabe(boolean ja) {
        long now = System.currentTimeMillis();
        if (!ja && now - cabeAt < 250) return;
        cabeAt = now;
        Minecraft mc = Minecraft.m_91087_();
        for (int i = 0; i < cabe.length; i++) {
            cabe[i] = mc.f_91073_ == null || TvParte.cabe(mc.f_91073_, pos(), facing(),
                    TvTamanho.escala(TvTamanho.POLEGADAS[i]));
        }
        // The current size is forced to fit, so it stays selectable and is drawn as the selection.
        cabe[passo()] = true;
    }

    /**
     * Returns the highest fitting index, not the end of a contiguous run: fits of [T,T,F,T,F] give
     * 3. The current step always fits, so the result is a real step.
     */
    private int maiorQueCabe() {
        int m = 0;
        for (int i = 0; i < cabe.length; i++) if (cabe[i]) m = i;
        return m;
    }

    /**
     * Clamping lets callers pass passo() plus or minus 1 at either end. A blocked or unchanged
     * step does nothing. Width and height are set to the same scale, so the TV stays uniform.
     */
    private void irPara(int i, boolean som) {
        if (!canEdit) return;
        i = Mth.m_14045_(i, 0, TvTamanho.POLEGADAS.length - 1);
        if (!cabe[i] || i == passo()) return;
        draft.width = draft.height = TvTamanho.escala(TvTamanho.POLEGADAS[i]);
        if (som) click();
        changed();
    }

    /**
     * Clamps to 2..maxRange(); an unchanged value returns before scheduling a save.
     */
    private void alcance(int r) {
        if (!canEdit) return;
        int v = Mth.m_14045_(r, 2, maxRange());
        if (v == draft.audioRange) return;
        draft.audioRange = v;
        changed();
    }

    /**
     * At least 2 even if the config gives less, which keeps the slider's divisor of max(1,
     * maxRange() - 2) meaningful.
     */
    private static int maxRange() {
        return Math.max(2, CBConfig.limits().maxAudioRange());
    }

    /**
     * Pushes the deadline forward on each edit, so a burst of edits sends a single save 450 ms
     * after the last one.
     */
    private void changed() {
        saveAt = System.currentTimeMillis() + 450;
    }

    /**
     * Clears the deadline before the checks, so that a skipped save still leaves nothing pending.
     * Nothing is sent when the draft already matches the block's settings.
     */
    private void save() {
        saveAt = 0L;
        if (!canEdit || same(draft, be.settings())) return;
        CBNetwork.sendToServer(new C2SEditScreen(be.m_58899_(), draft.copy()));
        savedAt = System.currentTimeMillis();
    }

    /**
     * Compares two settings by serializing both into tags and testing the tags for equality.
     */
    private static boolean same(ScreenSettings a, ScreenSettings b) {
        return a.save(new CompoundTag()).equals(b.save(new CompoundTag()));
    }

    private boolean changedSinceOpen() {
        return !draft.save(new CompoundTag()).equals(snapshotTag);
    }

    /**
     * Re-checks the fits because the restored width may differ, and schedules the restored
     * settings to be saved.
     */
    private void undoAll() {
        draft = snapshot.copy();
        rt.preview = draft;
        conferirCabe(true);
        changed();
    }

    @Override
    public void m_86600_() {
        long now = System.currentTimeMillis();
        if (rt.preview != draft) rt.preview = draft;
        if (saveAt != 0L && now >= saveAt) save();
        ScreenSettings srv = be.settings();
        if (saveAt == 0L && now - savedAt > 300 && !same(srv, lastSeen)) {
            lastSeen = srv.copy();
            if (!same(srv, draft)) {
                draft = srv.copy();
                rt.preview = draft;
            }
        }
        if (olhando && GLFW.glfwGetMouseButton(
                Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_MOUSE_BUTTON_RIGHT) != GLFW.GLFW_PRESS) {
            stopLook();
        }
        if (GLFW.glfwGetMouseButton(
                Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) {
            arrasto = 0;
            sliderArrasto = false;
            somPress = false;
        }
        // When be reports m_58901_ or inWall, the screen closes through m_7379_, which saves any
        // pending draft first.
        if (be.m_58901_() || be.inWall()) m_7379_();
    }

    @Override
    public void m_7861_() {
        stopLook();
        if (saveAt != 0L) save();
        rt.preview = null;
        ZoneRenderer.clear();
        OndasNoChao.limpar();
        Cursors.reset();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        if (saveAt != 0L) save();
        Screen anterior = voltar != null ? voltar.get() : null;
        if (anterior != null && this.f_96541_ != null) this.f_96541_.m_91152_(anterior);
        else super.m_7379_();
    }

    /**
     * Flushes the draft and leaves look mode before handing a copy of the draft to the zone
     * editor. Its callback builds a new instance of this screen: if the editor returns for the
     * same block position, that instance resumes from the editor's latest settings; otherwise it
     * resumes from the block's current settings.
     */
    private void abrirAreaDoSom() {
        Minecraft mc = Minecraft.m_91087_();
        if (saveAt != 0L) save();
        stopLook();
        mc.m_91152_(new ZoneEditorScreen(be, draft.copy(), canEdit, (outro, latest) -> {
            boolean mesma = outro.m_58899_().equals(be.m_58899_());
            mc.m_91152_(new TvTamanhoScreen(be, permissions, viaRemote, voltar)
                    .retomar(mesma ? latest : be.settings()));
        }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        beginFrame(mx, my);
        conferirCabe(false);
        float o = Draw.ease(open.to(1f));
        ui = 1f;

        boolean hasSpectrum = rt.spectrum(spectrum);
        float sum = 0;
        for (float v : spectrum) sum += hasSpectrum ? v : 0f;
        // The target is the spectrum average times 1.6, clamped to 0..1, and level moves a quarter
        // of the way toward it each frame. An average of 0.5 gives a target of 0.8, so a level of
        // 0 becomes 0.2.
        level += (Mth.m_14036_(sum / spectrum.length * 1.6f, 0f, 1f) - level) * 0.25f;

        layoutMundo();
        // During a drag the hover stays locked on the dragged side; a UI zone under the mouse
        // suppresses handle hover.
        alcaHover = arrasto != 0 ? arrasto
                : (zoneAt(mx, my) != null ? 0 : alcaEm(mx, my));
        // The sound button counts as hovered only when no drag, zone or handle takes priority; its
        // hit radius is 3 pixels larger than the drawn radius.
        somHover = somBtn != null && arrasto == 0 && zoneAt(mx, my) == null && alcaHover == 0
                && Math.hypot(mx - somBtn[0], my - somBtn[1]) <= somBtn[2] + 3;

        drawMundo(g, o);

        dockW = Math.min(f_96543_ - 16, 540);
        dockX = (f_96543_ - dockW) / 2f;
        dockH = dockAnim.to(contentH);
        // At o = 0 the dock is shifted down by its own height plus 24, which puts it below the
        // window; at o = 1 it rests 8 pixels above the bottom.
        dockY = f_96544_ - 8 - dockH + (1f - o) * (dockH + 24f);

        Draw.shadow(g, dockX, dockY, dockW, dockH, 12, 7, 0x1A);
        Draw.round(g, dockX, dockY, dockW, dockH, 12, 0xF00E1013, 0xF40B0D10);
        Draw.outline(g, dockX, dockY, dockW, dockH, 12, 1, 0x24FFFFFF);
        // The empty "dock" zone catches clicks on the panel background, which the mouse handler
        // then swallows instead of treating as world clicks.
        zone("dock", dockX, dockY, dockW, dockH, () -> {}, null, true);

        drawTopo(g);
        boolean lado = dockW >= LADO_A_LADO;
        float x0 = dockX + 14, y0 = dockY + 33;
        float reguaW = lado ? dockW - 28 - GAP - SOM_W : dockW - 28;
        float fimRegua = drawRegua(g, x0, y0, reguaW);
        float somX = lado ? x0 + reguaW + GAP : x0;
        float somY = lado ? y0 : fimRegua + 10;
        float fimSom = drawSom(g, somX, somY, lado ? SOM_W : reguaW);
        // The next frame's target height is the lower section's bottom plus 9 of padding, measured
        // from the dock top.
        contentH = Math.max(fimRegua, fimSom) + 9 - dockY;
        if (!laidOut) { laidOut = true; dockAnim.snap(contentH); }

        drawTeclas(g, o);
        if (arrasto != 0) drawLeitura(g);
        drawTooltip(g);
        mostrarNoMundo();

        Cursors.set(arrasto != 0 || alcaHover != 0 ? cursorAlca(alcaHover)
                : somHover || sliderArrasto ? Cursors.Shape.HAND : Cursors.Shape.ARROW);
    }

    /**
     * The done button closes through m_7379_. Undo appears only for editors with changes since
     * opening. The status text reads "saving" while a deadline is pending and "saved" for 2 s
     * after a send.
     */
    private void drawTopo(GuiGraphics g) {
        float y = dockY + 5;
        UiTheme.icon(g, UiTheme.Icon.TV, dockX + 10, y + 2.5f, 12, UiTheme.accent);
        text(g, Component.m_237115_("braberix.tv.tam.titulo").getString(), dockX + 27, y + 5, 0xFFF1F3F5);

        Component done = Component.m_237115_("braberix.settings.done");
        float doneW = f_96547_.m_92852_(done) + 30;
        float rx = dockX + dockW - 8 - doneW;
        pillButton(g, "done", rx, y, doneW, 17, UiTheme.Icon.CHECK, done, true, this::m_7379_, true);
        if (canEdit && changedSinceOpen()) {
            iconButton(g, "undo", rx - 22, y, 18, 17, UiTheme.Icon.RESET, 11,
                    this::undoAll, Component.m_237115_("braberix.settings.undo_all"), true, false);
        }
        long now = System.currentTimeMillis();
        String st = saveAt != 0L ? Component.m_237115_("braberix.settings.saving").getString()
                : now - savedAt < 2000 ? Component.m_237115_("braberix.settings.saved").getString() : "";
        if (!st.isEmpty()) {
            text(g, st, rx - 27 - f_96547_.m_92895_(st), y + 5,
                    saveAt != 0L ? 0xFFA3A9B2 : 0xFF3DDC84);
        }

        g.m_280509_((int) dockX + 10, (int) dockY + 26,
                (int) (dockX + dockW - 10), (int) dockY + 27, 0x14FFFFFF);
    }

    private void secao(GuiGraphics g, String key, float x, float y) {
        Draw.text(g, f_96547_, Component.m_237115_(key).getString(),
                x, y, Draw.mix(0xFFA3A9B2, 0xFF646B75, 0.25f), 0.75f, false);
    }

    /**
     * Each step gets an equal column. The icon width is its inches over 120 times maxW, and its
     * height is 16:9 plus a stand. With a 50-wide column, maxW is 40, so 60" gives tw 20 and th
     * 11.25 + 1.5 = 12.75.
     */
    private float drawRegua(GuiGraphics g, float x, float y, float w) {
        secao(g, "braberix.tv.tam.secao_tamanho", x, y);
        int n = TvTamanho.POLEGADAS.length, atual = passo();
        float col = w / n, maxW = Math.min(col - 6, 40), base = y + 34, top = y + 9;
        hoverPasso = -1;
        Draw.round(g, x + 2, base + 1.5f, w - 4, 1.2f, 0.6f, 0x1CFFFFFF);

        for (int i = 0; i < n; i++) {
            float cx = x + col * (i + 0.5f);
            int pol = TvTamanho.POLEGADAS[i];
            float tw = maxW * pol / 120f;
            float th = tw * 9f / 16f + Math.max(1.5f, tw * 0.06f);
            boolean sel = i == atual, ok = cabe[i];
            // forcaHover makes a step count as hovered regardless of the mouse.
            boolean hv = forcaHover == i || (mouseX >= x + col * i && mouseX < x + col * (i + 1)
                    && mouseY >= top && mouseY < base + 16);
            if (hv) hoverPasso = i;
            float a = hover("passo_" + i).to(hv ? 1f : 0f);
            float tx0 = cx - tw / 2f, ty0 = base - 1.5f - th;

            if (sel) Draw.glow(g, cx, ty0 + th / 2f, tw * 0.75f + 6,
                    Draw.alpha(UiTheme.accent, 0.18f));
            int fill = sel ? Draw.alpha(UiTheme.accent, 0.42f)
                    : !ok ? 0x0AFFFFFF
                    : Draw.mix(0x14FFFFFF, 0x30FFFFFF, a);
            int line = sel ? UiTheme.accent
                    : !ok ? (hv ? Draw.alpha(0xFFFF5A5F, 0.85f) : 0x30FFFFFF)
                    : Draw.mix(0x70FFFFFF, 0xE6FFFFFF, a);
            Draw.round(g, tx0, ty0, tw, th, Math.min(1.2f, th / 4), fill);
            Draw.outline(g, tx0, ty0, tw, th, Math.min(1.2f, th / 4), 1, line);
            Draw.round(g, tx0, base - 1.3f, tw, 1.3f, 0.5f,
                    sel ? Draw.mix(UiTheme.accent, 0xFFFFFFFF, 0.35f)
                            : !ok ? 0x30FFFFFF : 0x99C8CDD4);
            // A diagonal stroke marks steps that do not fit, turning red on hover.
            if (!ok) Draw.line(g, tx0 - 1, base - 0.5f, tx0 + tw + 1, ty0 - 1, 1.0f,
                    hv ? Draw.alpha(0xFFFF5A5F, 0.9f) : 0x40FFFFFF);

            String s = pol + "\"";
            int tc = sel ? 0xFFFFFFFF : !ok ? (hv ? Draw.alpha(0xFFFF5A5F, 0.9f) : 0xFF646B75)
                    : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, a);
            text(g, s, cx - f_96547_.m_92895_(s) / 2f, base + 5, tc);
            if (sel) Draw.disc(g, cx, base + 15.5f, 1.4f, UiTheme.accent);

            int alvo = i;
            Component tip = ok
                    ? Component.m_237110_("braberix.tv.tam.dica_passo", pol,
                    TvTamanho.medidas(TvTamanho.escala(pol), virgula()))
                    : Component.m_237115_("braberix.tv.tam.nao_cabe");
            // The zone is enabled only for editors on a fitting or selected step. irPara is called
            // without sound because the click handler already plays one.
            zone("passo_" + i, x + col * i, top, col, base + 16 - top,
                    () -> irPara(alvo, false), tip, canEdit && (ok || sel));
        }

        float ly = base + 21;
        int pol = TvTamanho.POLEGADAS[atual];
        String a = Component.m_237110_("braberix.tv.tam.polegadas", pol).getString();
        String b = " · " + Component.m_237110_("braberix.tv.tam.blocos",
                TvTamanho.medidas(draft.width, virgula())).getString();
        text(g, a, x + 2, ly, 0xFFF1F3F5);
        text(g, b, x + 2 + f_96547_.m_92895_(a), ly, 0xFFA3A9B2);
        // The size limit is shown only when some larger step is blocked, and only if it leaves an
        // 8-pixel gap after the readout to its left.
        if (maiorQueCabe() < n - 1 && canEdit) {
            String c = Component.m_237110_("braberix.tv.tam.limite",
                    TvTamanho.POLEGADAS[maiorQueCabe()]).getString();
            float cw = f_96547_.m_92895_(c) * 0.75f;
            float cx = x + w - cw - 2;
            if (cx > x + 2 + f_96547_.m_92895_(a + b) + 8) {
                Draw.text(g, f_96547_, c, cx, ly + 1.5f, 0xFF646B75, 0.75f, false);
            }
        }
        return ly + 9;
    }

    /**
     * The card opens the zone editor. Its two pulsing rings share a 1600 ms cycle, 800 ms apart.
     * With a custom zone only a note follows, instead of the range slider.
     */
    private float drawSom(GuiGraphics g, float x, float y, float w) {
        secao(g, "braberix.tv.tam.secao_som", x, y);
        float cy = y + 10, ch = 30;
        boolean hv = mouseX >= x && mouseX < x + w && mouseY >= cy && mouseY < cy + ch;
        float a = hover("area").to(hv ? 1f : 0f);
        int acc = UiTheme.accent;

        Draw.round(g, x, cy, w, ch, 10, Draw.alpha(acc, 0.3f + 0.12f * a),
                Draw.alpha(acc, 0.14f + 0.1f * a));
        Draw.outline(g, x, cy, w, ch, 10, 1, Draw.alpha(acc, 0.55f + 0.35f * a));

        float ic = 18, icx = x + 10 + ic / 2 + 2, icy = cy + ch / 2;
        long now = System.currentTimeMillis();
        for (int k = 0; k < 2; k++) {
            float t = (now + k * 800L) % 1600L / 1600f;
            float wr = ic / 2 + 3 + t * 8;
            Draw.ring(g, icx, icy, wr, wr + 1.3f, 0, (float) (Math.PI * 2), Draw.alpha(acc, (1f - t) * 0.65f));
        }
        Draw.disc(g, icx, icy, ic / 2 + 3, 0xE6101215);
        UiTheme.icon(g, UiTheme.Icon.SOUND_AREA, icx - ic / 2 + 1.5f, icy - ic / 2 + 1.5f, ic - 3, 0xFFFFFFFF);

        float tx = icx + ic / 2 + 10, tw = x + w - 8 - tx;
        g.m_280056_(f_96547_, Draw.ellipsize(f_96547_,
                Component.m_237115_("braberix.zone.title").getString(), (int) tw), (int) tx, (int) (icy - 9), 0xFFFFFFFF, false);
        String sum = draft.zone.custom
                ? Component.m_237115_("braberix.tv.tam.area_desenhada").getString()
                : Component.m_237110_("braberix.zone.short_range", draft.audioRange).getString();
        Draw.text(g, f_96547_, Draw.ellipsize(f_96547_, sum, (int) (tw / 0.75f)),
                tx, icy + 3, Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, 0.35f), 0.75f, false);
        zone("area", x, cy, w, ch, this::abrirAreaDoSom,
                Component.m_237115_("braberix.settings.zone_edit_tip"), true);

        float ry = cy + ch + 8;
        if (draft.zone.custom) {
            Draw.text(g, f_96547_, Component.m_237115_("braberix.tv.tam.segue_area").getString(),
                    x + 2, ry + 2, 0xFF646B75, 0.75f, false);
            return ry + 10;
        }
        UiTheme.icon(g, UiTheme.Icon.RANGE, x + 1, ry - 1, 11, canEdit ? 0xFFA3A9B2 : 0xFF646B75);
        String val = Component.m_237110_("braberix.tv.tam.alcance_valor", draft.audioRange).getString();
        // The label space is sized for the widest of the current and the maximum value, so the
        // track length stays fixed as the number changes.
        float vw = Math.max(f_96547_.m_92895_(val),
                f_96547_.m_92895_(Component.m_237110_("braberix.tv.tam.alcance_valor", maxRange()).getString()));
        sliderX0 = x + 18;
        sliderX1 = x + w - vw - 10;
        sliderY = ry + 4.5f;
        // Fraction of the track: with a maximum of 34 and a range of 18, (18 - 2) / 32 = 0.5.
        float t = (draft.audioRange - 2f) / Math.max(1, maxRange() - 2);
        boolean shv = canEdit && mouseX >= sliderX0 - 4 && mouseX < sliderX1 + 4
                && mouseY >= ry - 3 && mouseY < ry + 12;
        float sa = hover("alcance").to(shv || sliderArrasto ? 1f : 0f);
        Draw.round(g, sliderX0, sliderY - 1.5f, sliderX1 - sliderX0, 3, 1.5f, 0x26FFFFFF);
        Draw.round(g, sliderX0, sliderY - 1.5f, (sliderX1 - sliderX0) * t, 3, 1.5f,
                canEdit ? acc : 0xFF646B75);
        float kx = sliderX0 + (sliderX1 - sliderX0) * t;
        Draw.disc(g, kx, sliderY, 4.5f + sa, canEdit ? 0xFFFFFFFF : 0xFF646B75);
        Draw.disc(g, kx, sliderY, 2, canEdit ? acc : 0xFF2A2F37);
        text(g, val, x + w - vw, ry, 0xFFF1F3F5);
        String como = Component.m_237115_("braberix.tv.tam.ouve." + ouve(draft.audioRange)).getString();
        Draw.text(g, f_96547_, como, sliderX0, ry + 10, 0xFF646B75, 0.75f, false);
        // The action is empty because the click handler starts a slider drag for this id instead.
        zone("alcance", sliderX0 - 4, ry - 3, sliderX1 - sliderX0 + 8, 15, () -> {},
                Component.m_237115_("braberix.tv.tam.alcance_dica"), canEdit);
        return ry + 18;
    }

    /**
     * Buckets the range into key suffixes: up to 6 gives 0, 7 to 12 gives 1, 13 to 24 gives 2, 25
     * to 48 gives 3, and larger ranges give 4.
     */
    private static int ouve(int r) {
        return r <= 6 ? 0 : r <= 12 ? 1 : r <= 24 ? 2 : r <= 48 ? 3 : 4;
    }

    /**
     * True when f_91066_.f_92075_ starts with "pt"; passed to TvTamanho.medidas.
     */
    private static boolean virgula() {
        return Minecraft.m_91087_().f_91066_.f_92075_.startsWith("pt");
    }

    /**
     * Clears every projected value first, so a failed projection leaves nothing stale from the
     * previous frame. The sound button sits at the centre of the TV's screen rect, offset 0.1 on
     * z. It is hidden when the shorter outline side is under 26 pixels and labelled from 70 up;
     * its radius is 13% of that side, clamped to 7.5..22, so a side of 100 gives 13.
     */
    private void layoutMundo() {
        alcaB = null; alcaA = null; contorno = null; somBtn = null;
        if (!WorldProjector.ready()) return;
        float k = draft.width;
        float z = TvTamanho.z(FRENTE, k) - 0.05f;
        float xa = TvTamanho.x(0, k), xb = TvTamanho.x(16f, k);
        float yb = TvTamanho.y(TRILHO, k), yt = TvTamanho.y(ALTO, k);
        float[] a = gui(xa, yb, z), b = gui(xb, yb, z);
        float[] c = gui(xb, yt, z), d = gui(xa, yt, z);
        if (a == null || b == null || c == null || d == null) return;
        contorno = new float[][]{ a, b, c, d };

        if (canEdit) {
            alcaA = d;
            alcaB = c;
        }

        ScreenType.Rect r = ScreenGeometry.rect(ScreenType.TV, draft);
        float[] c2 = r == null ? null : gui((r.x0() + r.x1()) / 2f, (r.y0() + r.y1()) / 2f, r.z() - 0.1f);
        if (c2 == null) return;
        float side = Math.min(dist(a, d), dist(a, b));
        if (side < 26) return;
        somBtn = new float[]{ c2[0], c2[1], Mth.m_14036_(side * 0.13f, 7.5f, 22f),
                side >= 70 ? 1f : 0f };
    }

    /**
     * Local screen coordinates go to world space and then to GUI space; the result is null when
     * the projection fails.
     */
    private @Nullable float[] gui(float px, float py, float pz) {
        return WorldProjector.toGui(ScreenGeometry.toWorld(pos(), facing(), px, py, pz));
    }

    private static float dist(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    /**
     * alcaA is tested first, so when both hit circles overlap the mouse picks side -1.
     */
    private int alcaEm(double mx, double my) {
        if (alcaA != null && Math.hypot(mx - alcaA[0], my - alcaA[1]) <= ALCA_HIT) return -1;
        if (alcaB != null && Math.hypot(mx - alcaB[0], my - alcaB[1]) <= ALCA_HIT) return 1;
        return 0;
    }

    /**
     * Chooses the diagonal resize cursor from whether the active corner lies left of the other on
     * screen.
     */
    private Cursors.Shape cursorAlca(int lado) {
        float[] p = lado < 0 ? alcaA : alcaB;
        float[] q = lado < 0 ? alcaB : alcaA;
        if (p == null || q == null) return Cursors.Shape.NWSE;
        return p[0] < q[0] ? Cursors.Shape.NWSE : Cursors.Shape.NESW;
    }

    /**
     * A wider dark line under the accent line keeps the outline visible on any background; the
     * accent is stronger while a handle is hovered or dragged.
     */
    private void drawMundo(GuiGraphics g, float o) {
        if (contorno == null) return;
        boolean ativo = arrasto != 0 || alcaHover != 0;
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) { pts[i * 2] = contorno[i][0]; pts[i * 2 + 1] = contorno[i][1]; }
        Draw.polyline(g, pts, true, 1.6f, Draw.alpha(0xFF000000, o * 0.35f));
        Draw.polyline(g, pts, true, 1.0f, Draw.alpha(UiTheme.accent, (ativo ? 0.9f : 0.5f) * o));

        if (somBtn != null) drawBotaoSom(g, o);

        for (int lado : new int[]{ -1, 1 }) {
            float[] p = lado < 0 ? alcaA : alcaB;
            if (p == null) continue;
            boolean hv = alcaHover == lado;
            float a = hover("alca_" + lado).to(hv ? 1f : 0f);
            float r = 4.2f + 1.3f * a;
            Draw.disc(g, p[0], p[1] + 0.8f, r + 1.6f, Draw.alpha(0x66000000, o));
            Draw.disc(g, p[0], p[1], r + 1.2f, Draw.alpha(UiTheme.accent, o));
            Draw.disc(g, p[0], p[1], r, Draw.alpha(arrasto == lado
                    ? Draw.mix(UiTheme.accent, 0xFFFFFFFF, 0.35f) : 0xFFFFFFFF, o));
            // Handle zones exist only while hovered and not dragging, to give a tooltip; the click
            // handler treats their "alca_" ids like empty space.
            if (hv && arrasto == 0) {
                zone("alca_" + lado, p[0] - ALCA_HIT, p[1] - ALCA_HIT,
                        ALCA_HIT * 2, ALCA_HIT * 2, () -> {},
                        Component.m_237115_("braberix.tv.tam.alca"), true);
            }
        }
    }

    /**
     * Two rings pulse on an 1800 ms cycle, 900 ms apart. The label pill goes below the button and
     * moves above it if it would come within 6 pixels of the dock top.
     */
    private void drawBotaoSom(GuiGraphics g, float alpha) {
        float cx = somBtn[0], cy = somBtn[1], r = somBtn[2];
        float a = hover("som_centro").to(somHover ? 1f : 0f);
        float rr = r + 1.6f * a;
        int accent = UiTheme.accent;

        long now = System.currentTimeMillis();
        for (int k = 0; k < 2; k++) {
            float t = (now + k * 900L) % 1800L / 1800f;
            float wr = rr + 2 + t * (r * 0.9f + 6);
            Draw.ring(g, cx, cy, wr, wr + 1.6f, 0, (float) (Math.PI * 2),
                    Draw.alpha(accent, (1f - t) * (0.45f + 0.3f * a) * alpha));
        }
        Draw.disc(g, cx, cy + 1.2f, rr + 3.2f, Draw.alpha(0x66000000, alpha));
        Draw.disc(g, cx, cy, rr + 1.8f, Draw.alpha(Draw.mix(accent, 0xFFFFFFFF, 0.3f * a), alpha));
        Draw.disc(g, cx, cy, rr, Draw.alpha(0xF2101215, alpha));

        float is = rr * 1.15f;
        UiTheme.icon(g, UiTheme.Icon.SOUND_AREA, cx - is / 2, cy - is / 2, is,
                Draw.alpha(Draw.mix(0xFFF1F3F5, 0xFFFFFFFF, a), alpha));

        if (somBtn[3] < 0.5f) return;
        String label = Component.m_237115_("braberix.zone.title").getString();
        boolean big = r >= 15;
        float s = big ? 1f : 0.75f;
        float tw = f_96547_.m_92895_(label) * s;
        float pw = tw + (big ? 26 : 20), ph = big ? 14 : 11;
        float px = cx - pw / 2, py = cy + rr + 5;
        if (py + ph > dockY - 6) py = cy - rr - 5 - ph;
        Draw.round(g, px, py, pw, ph, ph / 2,
                Draw.alpha(Draw.mix(0xE6101215,
                        Draw.alpha(accent, 0.95f), 0.25f + 0.5f * a), alpha));
        float ic = big ? 10 : 8;
        UiTheme.icon(g, UiTheme.Icon.SOUND_AREA, px + (big ? 6 : 4), py + (ph - ic) / 2, ic, Draw.alpha(0xFFFFFFFF, alpha));
        Draw.text(g, f_96547_, label, px + (big ? 19 : 14), py + (ph - 8 * s) / 2 + 0.4f,
                Draw.alpha(0xFFFFFFFF, alpha), s, false);
    }

    /**
     * Floating readout next to the mouse during a handle drag, clamped to stay 4 pixels inside the
     * window. The calls around the drawing bracket a z offset of 400, lifting the box above what
     * was drawn before.
     */
    private void drawLeitura(GuiGraphics g) {
        int pol = TvTamanho.POLEGADAS[passo()];
        String a = pol + "\"";
        String b = Component.m_237110_("braberix.tv.tam.blocos",
                TvTamanho.medidas(draft.width, virgula())).getString();
        float aw = f_96547_.m_92895_(a) * 1.5f, bw = f_96547_.m_92895_(b) * 0.75f;
        float w = Math.max(aw, bw) + 14, h = 30;
        float x = Mth.m_14036_(mouseX + 16, 4, f_96543_ - w - 4);
        float y = Mth.m_14036_(mouseY + 12, 4, f_96544_ - h - 4);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        Draw.round(g, x, y, w, h, 8, 0xF2202329);
        Draw.outline(g, x, y, w, h, 8, 1, Draw.alpha(UiTheme.accent, 0.6f));
        Draw.text(g, f_96547_, a, x + (w - aw) / 2, y + 4, 0xFFFFFFFF, 1.5f, false);
        Draw.text(g, f_96547_, b, x + (w - bw) / 2, y + 20, 0xFFA3A9B2, 0.75f, false);
        g.m_280168_().m_85849_();
    }

    /**
     * The bar width is summed from the same terms that the drawing below advances by, so the two
     * must change together for the bar to stay right-aligned to the dock.
     */
    private void drawTeclas(GuiGraphics g, float alpha) {
        if (arrasto != 0 || alpha < 0.05f) return;
        String botao = Component.m_237115_("braberix.zone.key_right").getString();
        String olhar = Component.m_237115_("braberix.settings.k_look").getString();
        String andar = Component.m_237115_("braberix.settings.k_walk").getString();
        String[] wasd = {"W", "A", "S", "D"};

        float w = 7 + capW(botao) + 4 + f_96547_.m_92895_(olhar) * 0.75f + 12
                + 7 + 2 + f_96547_.m_92895_(andar) * 0.75f;
        for (String c : wasd) w += capW(c) + 2;
        float h = 17, x = dockX + dockW - w, y = dockY - 6 - h;
        Draw.round(g, x, y, w, h, 8, Draw.alpha(0xB80E1013, alpha));
        float lx = x + 7, ly = y + 3.5f;
        lx += keycap(g, lx, ly, botao, alpha) + 4;
        Draw.text(g, f_96547_, olhar, lx, ly + 2.5f, Draw.alpha(0xFFA3A9B2, alpha), 0.75f, false);
        lx += f_96547_.m_92895_(olhar) * 0.75f + 12;
        for (String c : wasd) lx += keycap(g, lx, ly, c, alpha) + 2;
        Draw.text(g, f_96547_, andar, lx + 2, ly + 2.5f, Draw.alpha(0xFFA3A9B2, alpha), 0.75f, false);
    }

    private float keycap(GuiGraphics g, float x, float y, String s, float alpha) {
        float w = capW(s);
        Draw.round(g, x, y + 1, w, 10.5f, 3, Draw.alpha(0xFF050607, alpha));
        Draw.round(g, x, y, w, 10, 3, Draw.alpha(0xFF262A31, alpha));
        Draw.outline(g, x, y, w, 10, 3, 1, Draw.alpha(0x22FFFFFF, alpha));
        Draw.text(g, f_96547_, s, x + (w - f_96547_.m_92895_(s) * 0.75f) / 2, y + 2.3f,
                Draw.alpha(0xFFF1F3F5, alpha), 0.75f, false);
        return w;
    }

    /**
     * Key caps are at least 11 wide, so single letters keep a square look.
     */
    private float capW(String s) {
        return Math.max(11, f_96547_.m_92895_(s) * 0.75f + 7);
    }

    /**
     * The sound preview shows when forced, when the sound button is hovered, while the slider is
     * dragged, or when the mouse is over the "area" or "alcance" zone. A custom zone is drawn as a
     * shape around the block's centre; otherwise waves spread on the ground by the range. For a
     * hovered step that does not fit, each block TvParte reports in the way gets a red 1.04-sized
     * box.
     */
    private void mostrarNoMundo() {
        Minecraft mc = Minecraft.m_91087_();
        List<ZoneRenderer.Item> items = new ArrayList<>();
        Vec3 base = Vec3.m_82512_(pos());

        boolean som = forcaSom || somHover || sliderArrasto
                || hoverId("area") || hoverId("alcance");
        if (som && draft.zone.custom) {
            SoundZone z = draft.zone;
            items.add(new ZoneRenderer.Item(base.m_82520_(z.cx, z.cy, z.cz), z, UiTheme.accent, true));
        } else if (som) {
            double y = pos().m_123342_();
            // When the player's m_20186_ value is within 3 of the block's y, the waves use that
            // height instead of the block's.
            if (mc.f_91074_ != null && Math.abs(mc.f_91074_.m_20186_() - y) <= 3) {
                y = mc.f_91074_.m_20186_();
            }
            OndasNoChao.mostrar(
                    new Vec3(pos().m_123341_() + 0.5, y + 0.03, pos().m_123343_() + 0.5),
                    draft.audioRange, UiTheme.accent, level);
        }

        int h = forcaHover >= 0 ? forcaHover : hoverPasso;
        if (h >= 0 && !cabe[h] && mc.f_91073_ != null) {
            for (BlockPos q : TvParte.bloqueios(mc.f_91073_, pos(), facing(),
                    TvTamanho.escala(TvTamanho.POLEGADAS[h]))) {
                SoundZone b = new SoundZone();
                b.custom = true; b.shape = SoundZone.Shape.CAIXA;
                b.sz = 1.04f; b.sy = 1.04f; b.sx = 1.04f; b.hardness = 1f;
                items.add(new ZoneRenderer.Item(Vec3.m_82512_(q), b, 0xFFFF5A5F, false));
            }
        }

        // With nothing to show, the renderer is cleared so that the previous frame's items do not
        // remain.
        if (items.isEmpty()) { ZoneRenderer.clear(); return; }
        ZoneRenderer.show(items, som
                ? new ZoneRenderer.Extras(-1, 0, -1, base, Double.NaN, base, true, false, level, false) : null);
    }

    private boolean hoverId(String id) {
        Zone z = zoneAt(mouseX, mouseY);
        return z != null && z.id().equals(id);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        Zone z = zoneAt(mx, my);
        if (z == null || z.id().startsWith("alca_")) {
            if (button == 1) { startLook(); return true; }
            if (button != 0) return true;
            int lado = alcaEm(mx, my);
            if (lado != 0 && canEdit) { comecarArrasto(lado); return true; }
            if (somBtn != null && Math.hypot(mx - somBtn[0], my - somBtn[1]) <= somBtn[2] + 3) {
                somPress = true;
                return true;
            }
            return true;
        }
        if (button != 0) return true;
        if (z.id().equals("dock")) return true;
        if (!z.enabled()) return true;
        if (z.id().equals("alcance")) {
            sliderArrasto = true;
            slider(mx);
            return true;
        }
        click();
        z.action().run();
        return true;
    }

    /**
     * Maps the mouse x to a track fraction and rounds it to a range: x0 100, x1 200, mouse 150 and
     * a maximum of 34 give 2 + 0.5 * 32 = 18.
     */
    private void slider(double mx) {
        float t = (float) Mth.m_14008_((mx - sliderX0) / Math.max(1, sliderX1 - sliderX0), 0, 1);
        alcance(Math.round(2 + t * (maxRange() - 2)));
    }

    /**
     * The plane is fixed at the depth for the width at drag start, and stays fixed while the drag
     * changes the width.
     */
    private void comecarArrasto(int lado) {
        float z = TvTamanho.z(FRENTE, draft.width);
        arrO = ScreenGeometry.toWorld(pos(), facing(), 0, 0, z);
        arrX = ScreenGeometry.toWorld(pos(), facing(), 1, 0, z).m_82546_(arrO);
        arrY = ScreenGeometry.toWorld(pos(), facing(), 0, 1, z).m_82546_(arrO);
        arrasto = lado;
    }

    private void arrastar(double mx, double my) {
        // Intersect the mouse ray with the screen plane, then project the hit onto the handle's diagonal.
        Vec3[] ray = WorldProjector.ray(mx, my);
        if (ray == null) return;
        // Plane normal from the cross product of the two local axes.
        Vec3 n = arrX.m_82537_(arrY);
        double den = ray[1].m_82526_(n);
        // A ray nearly parallel to the plane has no usable hit.
        if (Math.abs(den) < 1e-9) return;
        double t = arrO.m_82546_(ray[0]).m_82526_(n) / den;
        // Only hits in front of the ray origin count.
        if (t <= 0) return;
        Vec3 p = ray[0].m_82549_(ray[1].m_82490_(t)).m_82546_(arrO);
        // Hit point in local units along each axis.
        double px = p.m_82526_(arrX) / arrX.m_82556_();
        double py = p.m_82526_(arrY) / arrY.m_82556_();
        double dx = 8.0 * arrasto, dy = ALTO;
        // k projects the point onto the diagonal from local (8, 0) toward the corner at (8 + 8 *
        // side, ALTO), scaled so that the unit-scale corner gives k = 1. For side 1, a hit at (16,
        // ALTO) gives exactly 1.
        double k = ((px - 8.0) * dx + py * dy) / (dx * dx + dy * dy);

        int best = 0;
        double bd = Double.MAX_VALUE;
        // Only steps up to the highest fitting one compete; irPara still refuses any step in that
        // range that does not fit.
        for (int i = 0; i <= maiorQueCabe(); i++) {
            double d = Math.abs(TvTamanho.escala(TvTamanho.POLEGADAS[i]) - k);
            if (d < bd) { bd = d; best = i; }
        }
        if (best != passo()) {
            irPara(best, false);
            // Plays a short sound when the drag selects a different step.
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(
                            SoundEvents.f_12490_.m_203334_(), 1.6f, 0.18f));
        }
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (olhando) { girar(dx, dy); return true; }
        if (arrasto != 0) { arrastar(mx, my); return true; }
        if (sliderArrasto) { slider(mx); return true; }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (button == 1 && olhando) { stopLook(); return true; }
        if (somPress) {
            somPress = false;
            if (somBtn != null && Math.hypot(mx - somBtn[0], my - somBtn[1]) <= somBtn[2] + 4) {
                click();
                abrirAreaDoSom();
            }
            return true;
        }
        arrasto = 0;
        sliderArrasto = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        Zone z = zoneAt(mx, my);
        if (z != null && z.id().equals("alcance")) {
            alcance(draft.audioRange + (delta > 0 ? 1 : -1));
            return true;
        }
        if (z == null || z.id().startsWith("passo_") || z.id().equals("dock")) {
            irPara(passo() + (delta > 0 ? 1 : -1), true);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER,
                    GLFW.GLFW_KEY_KP_ENTER -> { m_7379_(); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { irPara(passo() + 1, true); return true; }
            case GLFW.GLFW_KEY_LEFT -> { irPara(passo() - 1, true); return true; }
            case GLFW.GLFW_KEY_DOWN -> { if (!draft.zone.custom) alcance(draft.audioRange - 1); return true; }
            case GLFW.GLFW_KEY_UP -> { if (!draft.zone.custom) alcance(draft.audioRange + 1); return true; }
            default -> { return super.m_7933_(key, scan, mods); }
        }
    }

    /**
     * True when neither a handle drag nor a slider drag is running.
     */
    boolean deixaAndar() {
        return arrasto == 0 && !sliderArrasto;
    }

    /**
     * Guarded so that repeated presses do not set the input mode again.
     */
    private void startLook() {
        if (olhando) return;
        olhando = true;
        GLFW.glfwSetInputMode(Minecraft.m_91087_()
                        .m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR,
                GLFW.GLFW_CURSOR_DISABLED);
    }

    private void stopLook() {
        if (!olhando) return;
        olhando = false;
        GLFW.glfwSetInputMode(Minecraft.m_91087_()
                        .m_91268_().m_85439_(),
                GLFW.GLFW_CURSOR,
                GLFW.GLFW_CURSOR_NORMAL);
    }

    /**
     * The sensitivity option maps to s = value * 0.6 + 0.2, and the turn factor is s cubed times 8
     * times the window's m_85449_ value. An option of 0.5 gives s 0.5 and factor 1 times that
     * value. The vertical sign flips when the boolean option m_231820_ is set.
     */
    private static void girar(double dx, double dy) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        double s = mc.f_91066_.m_231964_().m_231551_() * 0.6D + 0.2D;
        double k = s * s * s * 8.0D * mc.m_91268_().m_85449_();
        mc.f_91074_.m_19884_(dx * k, dy * k *
                (mc.f_91066_.m_231820_().m_231551_() ? -1 : 1));
    }

    /**
     * An empty arg counts as 0, and a non-numeric one throws NumberFormatException. "passo"
     * accepts an index, or an inch value through TvTamanho.indice when n is at least the step
     * count. It then saves at once instead of waiting for the deadline.
     */
    private void autotest(String acao, String arg) {
        int n = arg.isEmpty() ? 0 : Integer.parseInt(arg.trim());
        switch (acao) {
            case "passo" -> {
                conferirCabe(true);
                int i = n >= TvTamanho.POLEGADAS.length ? TvTamanho.indice(n) : n;
                irPara(i, false);
                save();
            }
            case "som" -> forcaSom = n != 0;
            case "alcance" -> { alcance(n); save(); }
            case "hover" -> forcaHover = n;
            case "area" -> abrirAreaDoSom();
            default -> { }
        }
    }

}
