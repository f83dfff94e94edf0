/*
 * Shows the tapes on a TV's pendrive as a paged grid of cover cards, with a playlist bar above the
 * grid and a mini player below it. User actions are sent to the server as tape-op or control
 * packets rather than applied locally. The layout is computed once in m_7856_ and reused by
 * drawing, clicking and scrolling, so a page always holds cols times rows cards. Each frame draws
 * the widgets and registers clickable zones, and m_6375_ later runs the action of the zone under
 * the pointer. Reads and packets go through the controller block, or through this block when it
 * has no controller.
 */
package dev.braberix.client.gui.player;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.client.ClientClock;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.MediaUrls;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.files.FileRef;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The TV's USB screen: a grid of every tape on the inserted pendrive, with
 * a mini player at the bottom and a switch to the main player screen.
 */
public class UsbScreen extends CbScreen {
    /**
     * Upper bounds on the panel size in pixels; smaller windows shrink the panel to fit inside a
     * margin.
     */
    private static final int MAX_W = 500;
    private static final int MAX_H = 292;
    /**
     * Spacing between cards both across and down, also used in the row-count calculation.
     */
    private static final int GAP = 8;

    /**
     * The block the screen was opened for. Its controller holds the pendrive and playback state;
     * this block is kept to reopen the player with the same arguments and for the m_58901_ check
     * in m_86600_.
     */
    private final ScreenBlockEntity be;
    private final int permissions;
    private final boolean viaRemote;
    private final boolean canControl;
    private final boolean canEdit;
    /**
     * Cover thumbnails for the cards and mini player; all of them are released together in
     * m_7861_.
     */
    private final Covers covers = new Covers();
    private int left;
    private int top;
    private int W;
    private int H;
    private int cols;
    private int rows;
    /**
     * Zero-based page shown. It persists across frames and is clamped every frame, because the
     * item count can change between frames.
     */
    private int page;

    public UsbScreen(ScreenBlockEntity be, int permissions, boolean viaRemote) {
        super(Component.m_237115_("braberix.usb.title"));
        this.be = be;
        this.permissions = permissions;
        this.viaRemote = viaRemote;
        // bit 1: playback control, bit 2: editing the tape
        this.canControl = (permissions & 1) != 0;
        this.canEdit = (permissions & 2) != 0;
    }

    /**
     * Opens the right screen for the TV: the pendrive view when the controller
     * has a pendrive shown on a screen-capable type, the main player otherwise.
     */
    public static Screen para(ScreenBlockEntity be, int permissions, boolean viaRemote) {
        ScreenBlockEntity c = be.controller() != null ? be.controller() : be;
        return c.hasPendrive() && c.usbNaTela() && c.type().hasScreen()
            ? nova(be, permissions, viaRemote)
            : new PlayerScreen(be, permissions, viaRemote);
    }

    /**
     * The pendrive content view for this form factor: the desktop for
     * monitors, the grid for everything else.
     */
    public static Screen nova(ScreenBlockEntity be, int permissions, boolean viaRemote) {
        ScreenBlockEntity c = be.controller() != null ? be.controller() : be;
        return c.type().isMonitor()
            ? new UsbComputador(be, permissions, viaRemote)
            : new UsbScreen(be, permissions, viaRemote);
    }

    /**
     * The controller if there is one, otherwise this block; every read and every packet position
     * goes through here.
     */
    private ScreenBlockEntity ctl() {
        return be.controller() != null ? be.controller() : be;
    }

    @Nullable
    private MediaProgram lista() {
        return ctl().tapeProgram();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        // The panel fills the window less 16 px across and 12 px down, capped at MAX_W and MAX_H;
        // for example, 600 by 400 gives W 500, H 292, left 50 and top 54.
        W = Math.min(MAX_W, f_96543_ - 16);
        H = Math.min(MAX_H, f_96544_ - 12);
        left = (f_96543_ - W) / 2;
        top = Math.max(6, (f_96544_ - H) / 2);
        // Four columns from 440 px of panel width, three below that; the 500 px example gives 4.
        cols = W >= 440 ? 4 : 3;
        // Rows derive from the 16:9 covers so the tiles never overflow the
        // area between the "play all" bar and the mini player.
        float cw = cardW();
        float ch = cw * 9f / 16f + 22f;
        // Counts how many cards (16:9 cover plus 22 px of text) fit with gaps, adding one GAP
        // because the last row has no trailing gap. In the example, (186 + 8) / (85.56 + 8) gives
        // 2. There is at least one row even in a tiny window.
        rows = Math.max(1, (int) ((gridBottom() - gridTop() + GAP) / (ch + GAP)));
    }

    private float cardW() {
        // 24 is the 12 px inset on each side; the example gives (500 - 24 - 24) / 4 = 113 px per
        // card.
        return (W - 24 - (cols - 1) * GAP) / (float) cols;
    }

    private float gridTop() {
        // The 62 px offset clears the header and the playlist bar, which sits at top + 38 and is
        // 18 px high.
        return top + 62;
    }

    private float gridBottom() {
        // The bottom 44 px are left for the mini player, drawn at top + H - 36 with a height of
        // 28.
        return top + H - 44;
    }

    @Override
    public void m_86600_() {
        covers.tick();
        // When the pendrive is gone or the USB view is turned off, the screen switches to the
        // player. When m_58901_ is true, the screen is set to null instead.
        if (be.m_58901_() || !ctl().hasPendrive() || !ctl().usbNaTela()) {
            f_96541_.m_91152_(be.m_58901_() ? null : new PlayerScreen(be, permissions, viaRemote));
        }
    }

    @Override
    public void m_7861_() {
        covers.releaseAll();
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        beginFrame(mx, my);
        m_280273_(g); // vanilla dim behind the panel

        Draw.shadow(g, left, top, W, H, 12, 8, 24);
        Draw.round(g, left, top, W, H, 12, 0xF00D0F12);
        Draw.outline(g, left, top, W, H, 12, 1f, 0x1CFFFFFF);
        // Catch-all zone covering the whole panel; m_6375_ skips it by id, so clicking empty panel
        // space neither closes the screen nor runs anything.
        zone("panel", left, top, W, H, () -> { }, null, true);

        MediaProgram p = lista();
        // A missing program is treated as an empty list, so counts, the grid and the button gates
        // need no null checks.
        List<MediaItem> itens = p == null ? List.of() : p.items();

        // ── header ──────────────────────────────────────────────────────────
        g.m_280480_(ctl().tape(), left + 12, top + 10);
        text(g, Component.m_237115_("braberix.usb.title").getString(), left + 34, top + 8, UiTheme.accent);
        String nome = UsbMenu.nameOf(ctl());
        text(g, nome, left + 34, top + 19, 0xFFF1F3F5);
        text(g, Component.m_237110_("braberix.usb.count", itens.size(), ctl().displayName().getString())
                .getString(), left + 40 + f_96547_.m_92895_(nome), top + 19, 0xFFA3A9B2);

        // Segmented view switch PenDrive | Player, plus Eject and Close.
        float sx = left + W - 214;
        Draw.round(g, sx, top + 10, 100, 18, 9, col(0xFF08090B));
        Draw.round(g, sx + 2, top + 12, 48, 14, 7, col(UiTheme.accent));
        String sPen = Component.m_237115_("braberix.usb.view_usb").getString();
        String sPla = Component.m_237115_("braberix.usb.view_player").getString();
        text(g, sPen, sx + 26 - f_96547_.m_92895_(sPen) / 2f, top + 15, 0xFFFFFFFF);
        boolean hvPla = mouseX >= sx + 50 && mouseX < sx + 100 && mouseY >= top + 10 && mouseY < top + 28;
        text(g, sPla, sx + 75 - f_96547_.m_92895_(sPla) / 2f, top + 15, hvPla ? 0xFFF1F3F5 : 0xFFA3A9B2);
        zone("player", sx + 50, top + 10, 50, 18, this::abrirPlayer,
            Component.m_237115_("braberix.usb.view_player_tip"), true);

        // Eject sends a tape op carrying only the position and needs edit permission (bit 2).
        pillButton(g, "eject", left + W - 106, top + 10, 70, 18, UiTheme.Icon.EJECT,
            Component.m_237115_("braberix.usb.eject_short"), false,
            () -> CBNetwork.sendToServer(new C2STapeOp(ctl().m_58899_())), canEdit);
        iconButton(g, "close", left + W - 30, top + 9, 20, 20, UiTheme.Icon.CLOSE, 10,
            this::m_7379_, Component.m_237115_("braberix.gui.close"), true, false);

        // ── playlist bar: play all · resume · shuffle · page ────────────────
        float by = top + 38;
        String all = Component.m_237115_("braberix.usb.play_all").getString();
        float wAll = 28 + f_96547_.m_92895_(all);
        // Play all starts at item 0 and is disabled without control permission or when the drive
        // is empty.
        pillButton(g, "play_all", left + 12, by, wAll, 18, UiTheme.Icon.PLAY, Component.m_237113_(all), true,
            () -> usb(C2STapeOp.USB_PLAY, 0), canControl && !itens.isEmpty());

        float x = left + 12 + wAll + 6;
        String resume = UsbMenu.resumeLabel(ctl(), p);
        if (resume != null) {
            // The resume label is cut to max(40, 42% of W) px, for example 210 px on a 500 px
            // panel, so the shuffle pill still fits after it.
            String r = f_96547_.m_92834_(resume, (int) Math.max(40, W * 0.42f));
            float wr = 28 + f_96547_.m_92895_(r);
            pillButton(g, "resume", x, by, wr, 18, UiTheme.Icon.RESTART, Component.m_237113_(r), false,
                () -> usb(C2STapeOp.USB_RESUME, 0), canControl);
            // x advances only when a resume pill is drawn, so shuffle moves left when there is
            // nothing to resume.
            x += wr + 6;
        }

        boolean shuffle = p != null && p.shuffle();
        String sh = Component.m_237115_("braberix.usb.shuffle").getString();
        // The highlight follows the program's current shuffle flag, while the click only sends a
        // SHUFFLE control and leaves the new state to the server.
        pillButton(g, "shuffle", x, by, 28 + f_96547_.m_92895_(sh), 18, UiTheme.Icon.SHUFFLE,
            Component.m_237113_(sh), shuffle,
            () -> CBNetwork.sendToServer(new C2SControl(ctl().m_58899_(), ControlAction.SHUFFLE, 0L)),
            canEdit && !itens.isEmpty());

        int per = cols * rows;
        // Ceiling division: 13 items at 8 per page gives (13 + 7) / 8 = 2. An empty list still
        // gives one page, so the clamp range below never goes negative.
        int pages = Math.max(1, (itens.size() + per - 1) / per);
        page = Mth.m_14045_(page, 0, pages - 1);
        // The page arrows appear only with several pages, and each is disabled at its end.
        if (pages > 1) {
            iconButton(g, "next", left + W - 32, by - 1, 20, 20, UiTheme.Icon.NEXT, 9,
                () -> page = Math.min(pages - 1, page + 1),
                Component.m_237115_("braberix.usb.next_page"), page < pages - 1, false);
            iconButton(g, "prev", left + W - 54, by - 1, 20, 20, UiTheme.Icon.PREV, 9,
                () -> page = Math.max(0, page - 1),
                Component.m_237115_("braberix.usb.prev_page"), page > 0, false);
            String pg = Component.m_237110_("braberix.usb.page", page + 1, pages).getString();
            text(g, pg, left + W - 60 - f_96547_.m_92895_(pg), by + 5, 0xFFA3A9B2);
        }

        // ── the grid of tapes ───────────────────────────────────────────────
        int atual = tocandoIndex(p);
        float cw = cardW();
        float th = cw * 9f / 16f;
        if (itens.isEmpty()) {
            String vazio = Component.m_237115_("braberix.usb.empty").getString();
            text(g, vazio, left + (W - f_96547_.m_92895_(vazio)) / 2f,
                (gridTop() + gridBottom()) / 2f - 4, 0xFFA3A9B2);
        }
        // i is the absolute item index and k the slot on the page, giving column k % cols and row
        // k / cols. Page 1 at 8 per page starts with i = 8 and k = 0.
        for (int i = page * per, k = 0; i < Math.min(itens.size(), (page + 1) * per); i++, k++) {
            MediaItem it = itens.get(i);
            float cx = left + 12 + (k % cols) * (cw + GAP);
            float cy = gridTop() + (k / cols) * (th + 22 + GAP);
            // Hover is shown only with control permission, which matches the zone's enabled flag.
            boolean hv = canControl && mouseX >= cx && mouseX < cx + cw
                && mouseY >= cy && mouseY < cy + th + 20;
            float a = hover("item_" + i).to(hv ? 1 : 0);

            String tipo = tipo(it);
            // When an item has no cover, the placeholder icon follows the item's kind.
            covers.draw(g, Covers.thumbOf(it), cx, cy, cw, th, 5, 0xA0, 0xFF,
                "imagem".equals(tipo) ? UiTheme.Icon.IMAGE
                    : "música".equals(tipo) ? UiTheme.Icon.MUSIC : UiTheme.Icon.FILM,
                0xFF23272E);
            if (a > 0.01f) {
                Draw.round(g, cx, cy, cw, th, 5, col(Draw.alpha(0x26FFFFFF, a)));
            }
            if (i == atual) {
                Draw.outline(g, cx - 1.5f, cy - 1.5f, cw + 3, th + 3, 6, 1.5f, col(UiTheme.accent));
                long t = System.currentTimeMillis();
                for (int b = 0; b < 3; b++) {
                    // Each bar's height swings between 3 and 7 px on a sine of the wall clock with
                    // a period of about 1 s (160 ms × 2π), and each bar is shifted 1.7 rad from
                    // the one before.
                    float hh = 3.0f + 4.0f * (0.5f + 0.5f * (float) Math.sin(t / 160.0 + b * 1.7));
                    Draw.round(g, cx + 5 + b * 3.5f, cy + 12 - hh, 2.5f, hh, 1, col(0xFFFFFFFF));
                }
            }
            // The duration badge is drawn only for items with a positive duration hint.
            String dur = it.hintMs() > 0 ? UsbMenu.time(it.hintMs()) : "";
            if (!dur.isEmpty()) {
                int dw = f_96547_.m_92895_(dur);
                Draw.round(g, cx + cw - dw - 8, cy + th - 13, dw + 5, 10, 5, col(0xCC000000));
                text(g, dur, cx + cw - dw - 5.5f, cy + th - 11.5f, 0xFFFFFFFF);
            }

            String titulo = f_96547_.m_92834_(UsbMenu.titleOf(it), (int) cw - 2);
            text(g, titulo, cx + 1, cy + th + 3, i == atual ? UiTheme.accent : 0xFFF1F3F5);
            // The labels returned by tipo are mapped to the translation key suffixes image, music
            // and video.
            text(g, Component.m_237115_("braberix.usb.kind_" + (
                    "imagem".equals(tipo) ? "image" : "música".equals(tipo) ? "music" : "video"))
                    .getString(), cx + 1, cy + th + 13, 0xFF646B75);

            // Effectively final copy of i for the lambda below.
            int index = i;
            // The zone id matches the hover key used above, so each card animates on its own.
            // Clicking plays that item's absolute index.
            zone("item_" + i, cx, cy, cw, th + 20, () -> usb(C2STapeOp.USB_PLAY, index),
                null, canControl);
        }

        // ── mini player ─────────────────────────────────────────────────────
        miniPlayer(g, p, atual);

        drawTooltip(g);
    }

    private void miniPlayer(GuiGraphics g, @Nullable MediaProgram p, int atual) {
        float x = left + 10;
        float y = top + H - 36;
        float w = W - 20;
        float h = 28;
        Draw.round(g, x, y, w, h, 8, col(0xFF20242A));
        // A hint is shown instead when tocandoIndex returns -1, which includes USB menu mode.
        if (p == null || atual < 0) {
            String dica = Component.m_237115_("braberix.usb.pick").getString();
            text(g, dica, x + (w - f_96547_.m_92895_(dica)) / 2f, y + 10, 0xFFA3A9B2);
            return;
        }
        // atual was already range-checked by tocandoIndex.
        MediaItem it = p.items().get(atual);
        covers.draw(g, Covers.thumbOf(it), x + 4, y + 4, 20, 20, 4, 64, 0xFF, UiTheme.Icon.MUSIC, 0xFF2A2F37);
        ScreenRuntime rt = MediaManager.runtime(ctl());
        // Playback position at the server-synced time, with negative values clamped to 0.
        long pos = Math.max(0, rt.positionMs(ClientClock.serverNow()));
        long dur = p.effectiveDuration();
        float tw = Math.min(w * 0.38f, 170);
        text(g, f_96547_.m_92834_(UsbMenu.titleOf(it), (int) tw), x + 30, y + 5, 0xFFF1F3F5);
        text(g, Component.m_237115_("braberix.usb.from_pendrive").getString()
                + " · " + UsbMenu.time(pos) + (dur > 0 ? " / " + UsbMenu.time(dur) : ""),
            x + 30, y + 16, 0xFFA3A9B2);

        // The pause icon shows only while the clock is playing and the controller is on.
        boolean tocando = p.clock().playing() && ctl().isOn();
        float cx = x + w * 0.52f;
        iconButton(g, "m_prev", cx - 34, y + 4, 20, 20, UiTheme.Icon.PREV, 9,
            () -> controle(ControlAction.PREV, 0), null, canControl, false);
        iconButton(g, "m_play", cx - 10, y + 4, 20, 20, tocando ? UiTheme.Icon.PAUSE : UiTheme.Icon.PLAY, 10,
            () -> controle(ControlAction.TOGGLE, 0), null, canControl, false);
        iconButton(g, "m_next", cx + 14, y + 4, 20, 20, UiTheme.Icon.NEXT, 9,
            () -> controle(ControlAction.NEXT, 0), null, canControl, false);

        float bx0 = cx + 46;
        float bx1 = x + w - 10;
        // The seek bar is drawn only when wider than 30 px and when the duration is known, which
        // also keeps pos / dur from dividing by zero.
        if (bx1 - bx0 > 30 && dur > 0) {
            float f = Mth.m_14036_((float) pos / dur, 0, 1);
            Draw.round(g, bx0, y + 12.5f, bx1 - bx0, 3, 1.5f, col(0xFF3A3F47));
            Draw.round(g, bx0, y + 12.5f, (bx1 - bx0) * f, 3, 1.5f, col(UiTheme.accent));
            zone("seek", bx0, y + 6, bx1 - bx0, 16, () -> {
                // mouseX is read when the click happens. A click at 25% of the bar on a 200000 ms
                // program seeks to 50000 ms.
                float fx = Mth.m_14036_((float) (mouseX - bx0) / (bx1 - bx0), 0, 1);
                controle(ControlAction.SEEK, (long) (fx * dur));
            }, null, canControl);
        }
    }

    private int tocandoIndex(@Nullable MediaProgram p) {
        // Returns -1 when there is no program, no media, or the controller is in USB menu mode.
        if (p == null || !p.hasMedia() || ctl().usbMenu()) return -1;
        int i = p.index();
        // A stale or negative index also yields -1, so callers can index items without further
        // checks.
        return i >= 0 && i < p.size() ? i : -1;
    }

    /**
     * Classifies a tape for the card: "imagem" when the url resolves to an
     * image, "música" for a music provider or an audio extension, "vídeo"
     * otherwise. Pendrive file references are classified by their own kind.
     */
    static String tipo(MediaItem it) {
        // Order matters: a URL guessed as an image wins first, then pendrive file references, and
        // only then the source name or file extension.
        if (MediaUrls.guess(it.url()) == MediaUrls.Kind.IMAGE) return "imagem";
        FileRef f = FileRef.parse(it.url());
        if (f != null) {
            return f.kind() == FileRef.Kind.AUDIO ? "música"
                : f.kind() == FileRef.Kind.IMAGE ? "imagem" : "vídeo";
        }
        String src = it.source() == null ? "" : it.source().toLowerCase(Locale.ROOT);
        String u = it.url().toLowerCase(Locale.ROOT);
        // The source must match one name exactly. The extension pattern allows a trailing query
        // string, so "a.mp3?x=1" counts as music.
        if (src.matches("spotify|applemusic|deezer|soundcloud|ytmusic")
            || u.matches(".*\\.(mp3|ogg|wav|flac|m4a|opus|aac)(\\?.*)?$")) return "música";
        return "vídeo";
    }

    private void usb(int op, int value) {
        CBNetwork.sendToServer(new C2STapeOp(ctl().m_58899_(), op, value));
    }

    private void controle(ControlAction a, long value) {
        CBNetwork.sendToServer(new C2SControl(ctl().m_58899_(), a, value));
    }

    private void abrirPlayer() {
        f_96541_.m_91152_(new PlayerScreen(be, permissions, viaRemote));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A click outside the panel calls the same method as the close button and is consumed.
        if (mx < left || mx >= left + W || my < top || my >= top + H) {
            m_7379_();
            return true;
        }
        Zone z = zoneAt(mx, my);
        // Only left clicks on enabled zones run an action; the panel catch-all is excluded, so
        // other clicks go to the superclass.
        if (button == 0 && z != null && !z.id().equals("panel") && z.enabled()) {
            click();
            z.action().run();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        MediaProgram p = lista();
        int per = cols * rows;
        // Uses the same ceiling division as the render pass, counting a missing program as zero
        // items.
        int pages = Math.max(1, ((p == null ? 0 : p.size()) + per - 1) / per);
        // Scrolling down (negative delta) moves to the next page, clamped at the ends without
        // wrapping.
        page = Mth.m_14045_(page + (delta < 0 ? 1 : -1), 0, pages - 1);
        return true;
    }
}
