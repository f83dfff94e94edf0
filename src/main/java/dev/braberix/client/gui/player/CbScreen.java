package dev.braberix.client.gui.player;

import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Shared machinery for the mod's screens: theme colours, fade-aware draw
 * helpers, the click sound, the zone registry (rebuilt every frame) and the
 * hover tooltip.
 *
 * <p>Zones are registered during render; hit-testing and the tooltip use the
 * zones of the last completed frame.
 */
public abstract class CbScreen extends Screen {

    // ------------------------------------------------------------------
    // Theme colours
    // ------------------------------------------------------------------

    static final int BG      = 0xF00D0F12;
    static final int CARD    = 0xFF15181D;
    static final int CARD_HI = 0xFF1C2026;
    static final int LINE    = 0x22FFFFFF;
    static final int TXT     = 0xFFF1F3F5;
    static final int DIM     = 0xFFA3A9B2;
    static final int OFF     = 0xFF646B75;
    static final int LIVE    = 0xFFFF3B5C;

    record Zone(String id, float x, float y, float w, float h,
                Runnable action, @Nullable Component tip, boolean enabled) {
        boolean in(double mx, double my) {
            // Zones are half-open: the right and bottom edges belong to the next zone, so two
            // touching zones never both match.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * This list is being filled by the frame now rendering. It is not used for hit-testing until
     * beginFrame moves it to lastZones.
     */
    final List<Zone> zones = new ArrayList<>();
    /** Zones of the last completed frame, used for hit-testing and the tooltip. */
    private final List<Zone> lastZones = new ArrayList<>();
    /**
     * There is one hover animation per zone id, made on first use and kept afterwards.
     */
    final Map<String, Anim> hovers = new HashMap<>();
    @Nullable private String hoverId;
    private long hoverSince;

    /** Mouse position, cached by {@link #beginFrame}. */
    int mouseX, mouseY;

    /** Global alpha applied by {@link #col}. */
    float ui = 1f;

    protected CbScreen(Component title) {
        super(title);
    }

    // ------------------------------------------------------------------
    // Frame lifecycle
    // ------------------------------------------------------------------

    /** Call at the top of render: keeps the last frame's zones and starts a new list. */
    protected void beginFrame(int mx, int my) {
        this.mouseX = mx;
        this.mouseY = my;
        // Order matters here: the finished frame's zones are copied before the list is emptied.
        // Clicks and tooltips between frames then see a complete set, not a half-built one.
        lastZones.clear();
        lastZones.addAll(zones);
        zones.clear();
    }

    int col(int argb) {
        // At full opacity the colour passes through unchanged.
        return ui >= 0.999f ? argb : Draw.alpha(argb, ui);
    }

    void text(GuiGraphics g, String s, float x, float y, int color) {
        int c = col(color);
        // Text is skipped when its alpha after fading is below 6 of 255.
        if ((c >>> 24) < 6) return;
        g.m_280056_(this.f_96547_, s, (int) x, (int) y, c, false);
    }

    void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.m_203334_(), 1.25f, 0.3f));
    }

    Anim hover(String id) {
        return hovers.computeIfAbsent(id, k -> new Anim(12f));
    }

    /** Registers a clickable zone for hit-testing (cleared each frame). */
    void zone(String id, float x, float y, float w, float h,
              Runnable action, @Nullable Component tip, boolean enabled) {
        zones.add(new Zone(id, x, y, w, h, action, tip, enabled));
    }

    /** The topmost zone under the pointer as of the last completed frame. */
    @Nullable
    Zone zoneAt(double mx, double my) {
        // The search runs back to front, so the zone registered last, drawn on top, wins the hit.
        for (int i = lastZones.size() - 1; i >= 0; i--) {
            Zone z = lastZones.get(i);
            if (z.in(mx, my)) return z;
        }
        return null;
    }

    /**
     * Icon button with a round hover background.
     *
     * @param on {@code true} → accent icon + accent dot (play state / active toggle)
     */
    void iconButton(GuiGraphics g, String id, float x, float y, float w, float h,
                    UiTheme.Icon icon, float size, Runnable action, @Nullable Component tip,
                    boolean enabled, boolean on) {
        // Hover is tested against the cached mouse position, not the zone list, and a disabled
        // button never lights.
        boolean hv = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float a = hover(id).to(hv ? 1f : 0f);
        if (a > 0.01f) Draw.round(g, x, y, w, h, Math.min(w, h) / 2f,
                col(Draw.alpha(0x26FFFFFF, a)));
        int color = !enabled ? 0x55FFFFFF
                : on ? UiTheme.accent : Draw.mix(DIM, TXT, a);
        UiTheme.icon(g, icon, x + (w - size) / 2f, y + (h - size) / 2f, size, col(color));
        if (on && enabled) {
            Draw.disc(g, x + w / 2f, y + h + 0.5f, 1.2f, col(UiTheme.accent));
        }
        zone(id, x, y, w, h, action, tip, enabled);
    }

    /**
     * Pill button. Accent = primary action, neutral otherwise.
     */
    void pillButton(GuiGraphics g, String id, float x, float y, float w, float h,
                    UiTheme.Icon icon, Component label, boolean primary,
                    Runnable action, boolean enabled) {
        boolean hv = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float a = hover(id).to(hv ? 1f : 0f);
        int bg = !enabled ? 0xFF1B1E23
                : primary ? Draw.mix(UiTheme.accent, 0xFFFFFFFF, 0.12f * a)
                : Draw.mix(0xFF23272E, 0xFF2D323A, a);
        Draw.round(g, x, y, w, h, h / 2f, col(bg));
        int fg = !enabled ? OFF : primary ? 0xFFFFFFFF : TXT;
        String s = label.getString();
        // The width includes a 15-pixel icon slot when there is an icon. For example, w 100 and tw
        // 55 put the content at x + 22.5.
        float tw = (icon != null ? 15 : 0) + this.f_96547_.m_92895_(s);
        float sx = x + (w - tw) / 2f;
        if (icon != null) UiTheme.icon(g, icon, sx, y + (h - 12) / 2f, 12, col(fg));
        text(g, s, sx + (icon != null ? 15 : 0), y + (h - 8) / 2f, fg);
        // Pills register no tip, so they never show a tooltip or a denial reason, even when
        // disabled.
        zone(id, x, y, w, h, action, null, enabled);
    }

    // ------------------------------------------------------------------
    // Tooltip
    // ------------------------------------------------------------------

    /**
     * Draws the tooltip of the zone under the pointer once it has been hovered
     * for a moment. A disabled zone shows its denial reason instead.
     */
    protected void drawTooltip(GuiGraphics g) {
        Zone z = zoneAt(mouseX, mouseY);
        String id = z == null ? null : z.id();
        // The delay restarts whenever the id under the pointer changes, including to or from no
        // zone. Zones sharing an id count as one hover.
        if (id == null || !id.equals(hoverId)) {
            hoverId = id;
            hoverSince = System.currentTimeMillis();
        }
        // Nothing is shown before 450 ms, while the screen is less than half faded in, or for a
        // zone without a tip, even a disabled one.
        if (z == null || z.tip() == null
                || System.currentTimeMillis() - hoverSince < 450 || ui < 0.5f) return;

        Component tip = z.enabled() ? z.tip() : Component.m_237115_(denyKey(z.id()));
        String s = tip.getString();
        int tw = this.f_96547_.m_92895_(s) + 12;
        // The tooltip is centred on the pointer and kept inside the screen. For example, width
        // 400, tw 100 and the pointer at 390 give min(296, 340) = 296.
        int tx = Math.min(this.f_96543_ - tw - 4, Math.max(4, mouseX - tw / 2));
        // The tooltip flips above the pointer when there is no room below.
        int ty = mouseY + 14 > this.f_96544_ - 20 ? mouseY - 20 : mouseY + 14;
        g.m_280168_().m_85836_();
        // It is raised to z 400 so it draws over the rest; the pop below undoes the push.
        g.m_280168_().m_252880_(0, 0, 400);
        Draw.round(g, tx, ty, tw, 14, 7, 0xF2202329);
        g.m_280056_(this.f_96547_, s, tx + 6, ty + 3, TXT, false);
        g.m_280168_().m_85849_();
    }

    /** Denial key for a disabled zone; narrowed per zone family by subclasses. */
    protected String denyKey(String id) {
        return "braberix.gui.no_control";
    }
}
