/*
 * Runs the media player screen for a block, for the handheld MP3 player and, when a `Pele` skin
 * exists for the block type, for a retro console layout, with one class branching on `mp3` and
 * `pele` throughout. The screen keeps a local copy of the queue: edit methods change `queue`, call
 * queueChanged to schedule an upload, and the tick sends it after 350 ms, or at once when a play
 * index is set, while also reloading the copy whenever the source or its program changes. Text
 * typed in the bar goes through onTyped into either a debounced URL import or a yt-dlp search;
 * both run as futures that the tick polls and turns into a result card or a hit list. Volume and
 * the MP3 output mode use local values shown for 1.5 s until the server state catches up, and
 * volume packets are throttled in the tick. Drawing registers clickable zones by id, and the mouse
 * handlers look them up with zoneAt, mapping coordinates into the skin first when one is present.
 */
package dev.braberix.client.gui.player;

import dev.braberix.CBRegistry;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.client.ClientChannels;
import dev.braberix.client.ClientClock;
import dev.braberix.client.ClientMp3s;
import dev.braberix.client.ClientPolicy;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.library.Recommendations;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.MediaDevice;
import dev.braberix.client.media.MediaManager;
import dev.braberix.client.media.ScreenRuntime;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.render.UsbMenu;
import dev.braberix.client.vlc.VlcEngine;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2SChannelOp;
import dev.braberix.net.C2SControl;
import dev.braberix.net.C2SEditScreen;
import dev.braberix.net.C2SMp3Control;
import dev.braberix.net.C2SMp3Mode;
import dev.braberix.net.C2STapeOp;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;
import dev.braberix.security.Permissions;
import dev.braberix.security.UrlPolicy;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Media player screen: preview, now-playing info and queue. Also used as the
 * MP3 player (no block entity) and, with a {@link Pele}, as a retro console.
 */
public class PlayerScreen extends CbScreen {

    /** Block being controlled. Null in MP3 mode. */
    @Nullable
    final ScreenBlockEntity be;
    /** Runtime of the device; replaced on refresh in MP3 mode. */
    MediaDevice rt;
    /**
     * Null in MP3 mode, where no block exists; otherwise read from the block and used to choose
     * the settings screen, the header icon, the hint keys and the resize rules.
     */
    @Nullable
    final ScreenType type;
    /** MP3 player mode. */
    final boolean mp3;
    /** Id of the MP3 device this screen is bound to. */
    @Nullable
    private UUID mp3Id;
    /**
     * Raw permission bit set as granted; in MP3 mode it is fixed to control plus edit. The five
     * booleans below are decoded from it once in the constructor and never change afterwards.
     */
    final int permissions;
    /**
     * Passed on unchanged to every settings, resize and USB screen opened from here; always false
     * in MP3 mode.
     */
    final boolean viaRemote;
    /**
     * Decoded from `permissions`. canControl and canEdit decide SELF and TAPE sources in
     * canControlPlayback and canEditQueue, bypass lets a NOT_ALLOWED URL be imported anyway, and
     * admin overrides the channel ownership checks.
     */
    final boolean canControl, canEdit, canManage, bypass, admin;
    /**
     * Local player id, compared with a channel's owner in ownsChannel.
     */
    final UUID me;
    /**
     * Cover thumbnails for this screen; the tick calls its tick, and removal of the screen calls
     * releaseAll on it.
     */
    final Covers covers = new Covers();
    /** Retro console skin; null for the regular layout. */
    @Nullable
    final Pele pele;
    /**
     * List panel; layout, tick and rendering are always forwarded to it, while mouse and key input
     * reach it only when listShown() is true.
     */
    final PlayerList list;

    /**
     * Locally edited copy of the queue. Edits are uploaded after a short
     * delay (or immediately when a play index is given). `queueRef` is the
     * program the copy was taken from and `sourceKey` identifies the source.
     */
    final List<MediaItem> queue = new ArrayList<>();
    /**
     * Compared by identity with viewProgram() on each tick to spot a new program from the server
     * for the same source.
     */
    @Nullable
    private MediaProgram queueRef;
    /**
     * Value of sourceKeyNow() at the last reload; when the current key differs, the tick reloads
     * the queue and shows the queue tab.
     */
    private String sourceKey = "";
    /**
     * Time in ms at which the pending upload fires; 0 means nothing pending, which queueDirty and
     * the tick both rely on.
     */
    private long uploadAt;
    /**
     * Queue index to jump to with the next upload, or -1 to leave playback where it is.
     */
    private int uploadPlay = -1;

    /**
     * Panel rectangle computed by the layout methods; a click outside it closes the screen.
     */
    int left, top, W, H;

    /** Preview rectangle. */
    float pvX, pvY, pvW, pvH;
    /**
     * Column, info, list and bar geometry shared by layout, drawing and input; seekFrac and the
     * wheel handler recompute positions from colX and colW, so they must stay in step with
     * drawSeek and drawTransport.
     */
    int colX, colW, infoY, listX, listY, listW, listH, barY;
    /**
     * Main input field, rebuilt in every layout pass while keeping its text and focus.
     */
    EditBox field;
    /** MP3 layout rows. */
    int artY, artH, titleY, seekY, transY, volY, upY, upRows;
    /** MP3: list shown in place of the cover. Static, so it survives reopening. */
    private static boolean mp3ListView;
    /** MP3 output mode menu is open. */
    private boolean modeMenu;
    /**
     * Opening animation of the mode menu; it is snapped to 0 whenever the menu is closed, so the
     * slide-in plays again on the next open.
     */
    private final Anim modeMenuA = new Anim(16f, 0f);
    /** Optimistic mode values shown until the server state catches up. */
    private boolean speakerLocal;
    /**
     * Local speaker range, kept within 4-32 by setMp3Mode.
     */
    private int rangeLocal;
    /**
     * Time of the last output mode change; for 1.5 s after it mp3Speaker and mp3Range return the
     * local values instead of the server state.
     */
    private long modeTouchedAt;
    /**
     * Horizontal extent of the last drawn volume slider, saved by drawVolumeSlider so volFrac can
     * turn a click or drag X into a volume.
     */
    private float volX0, volX1;

    /**
     * Rename field for the block name; only created outside MP3 mode, so it stays null for the
     * MP3.
     */
    @Nullable
    EditBox nameField;
    /**
     * While set, every key goes to nameField and a click outside the field commits the new name.
     */
    boolean renaming;

    /** Until this time, a changed program does not reload the local queue. */
    private long esperaFonte;
    /** Switch to the USB screen on the next tick. */
    private boolean irParaUsb;
    /** Active URL import. */
    @Nullable
    private CompletableFuture<ImportResult> importing;
    /** The url being imported or whose result is in card. */
    private String importingUrl = "";
    /** Import result for the typed URL. */
    @Nullable
    ImportResult card;
    /**
     * URL that `card` belongs to; submit reuses the card only when the normalized typed URL equals
     * it, otherwise a new import starts.
     */
    String cardUrl = "";
    /**
     * Import failure or policy message for importingUrl, set instead of a card.
     */
    @Nullable
    String cardError;
    /** Action once the import finishes: 0 none, 1 play now, 2 queue. */
    private int cardIntent;

    /** Last typed text and when it changed (for debouncing). */
    private long typedAt;
    /**
     * Stripped text of the field; the tick imports it once it looks like a URL and typedAt is more
     * than 450 ms old.
     */
    private String typed = "";
    /** Active search. */
    @Nullable
    private CompletableFuture<List<YtDlp.SearchHit>> searching;
    /**
     * Query of the last search, also inserted into the no-results message.
     */
    String searchQuery = "";
    /**
     * Hits of the last finished search; reset to null when a new search starts and left null if it
     * fails.
     */
    @Nullable
    List<YtDlp.SearchHit> searchHits;
    /**
     * Error text of the last search, or the no-results message when it returned an empty list.
     */
    @Nullable
    String searchError;

    /** Local volume shown until the server state catches up. */
    private int volumeLocal = -1;
    /**
     * Time of the last local volume change; volume() prefers volumeLocal for 1.5 s after it.
     */
    private long volumeTouchedAt;
    /** Last volume value sent and when; used to throttle packets while dragging. */
    private int volumeSent = -1;
    /**
     * Time the last volume packet went out, so the tick sends at most one every 140 ms.
     */
    private long volumeSentAt;
    /**
     * Set while the volume slider is dragged; drag events then update the volume and the release
     * clears the flag.
     */
    private boolean dragVolume;
    /**
     * Set while the seek bar is dragged; only a preview changes during the drag and the seek
     * packet is sent on release.
     */
    boolean dragSeek;
    /** -1 = no local seek preview (shows real position). */
    float seekPreview = -1f;
    /**
     * Time the volume overlay was last triggered; drawVolumeOsd hides it 1.4 s later.
     */
    private long volumeOsdAt;

    /* Animations. */
    private final Anim open = new Anim(14f, 0f);
    /**
     * Play/pause icon transition; togglePlay snaps it and drawTransportButtons eases it towards
     * the playing state every frame.
     */
    private final Anim playMorph = new Anim(16f, 0f);
    /** Pop when favorite state changes. */
    private final Anim heartPop = new Anim(9f, 1f);

    /**
     * Current toast message; drawToast drops it 3.2 s after toastAt.
     */
    @Nullable
    Component toast;
    /**
     * Selects the check icon and green color, or the warning icon and amber color.
     */
    boolean toastOk;
    /**
     * Time the toast was shown, which drives its slide-in and fade-out.
     */
    long toastAt;

    /* ------------------------ Construction ------------------------ */

    public PlayerScreen(ScreenBlockEntity be, int permissions, boolean viaRemote) {
        // The title comes from the block's name; everything else is read from the block or decoded
        // from the granted permission bits.
        super(be.m_58900_().m_60734_().m_49954_());
        this.be = be;
        // In block mode this runtime is kept for the whole life of the screen; only refreshMp3
        // replaces `rt`, and only in MP3 mode.
        this.rt = MediaManager.runtime(be);
        this.type = be.type();
        this.mp3 = false;
        this.permissions = permissions;
        this.viaRemote = viaRemote;
        // Each right is one bit of `permissions`; a clear bit means the matching controls are
        // drawn disabled and refuse clicks.
        this.canControl = (permissions & Permissions.BIT_CONTROL) != 0;
        this.canEdit = (permissions & Permissions.BIT_EDIT) != 0;
        this.canManage = (permissions & Permissions.BIT_MANAGE) != 0;
        this.bypass = (permissions & Permissions.BIT_BYPASS) != 0;
        this.admin = (permissions & Permissions.BIT_ADMIN) != 0;
        Minecraft mc = Minecraft.m_91087_();
        this.me = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : new UUID(0, 0);
        // A null skin selects the regular layout for this type; the list is created after it
        // because it is built from this screen.
        this.pele = Pele.para(this, type);
        this.list = new PlayerList(this);
        // The accent lives in UiTheme as shared state, so each opened player sets it for its own
        // product line before anything is drawn.
        UiTheme.accent = type.line == ScreenType.Line.RETRO ? UiTheme.ACCENT_RETRO : UiTheme.ACCENT_MODERN;
        // Takes the first copy of the queue so the list has items before the first tick runs.
        reloadQueue();
    }

    /** MP3 player mode: state comes from `ClientMp3s`, commands go as `C2SMp3Control`. */
    private PlayerScreen(MediaDevice mp3Runtime, UUID id) {
        super(Component.m_237115_("item.braberix.mp3"));
        this.be = null;
        this.rt = mp3Runtime;
        this.type = null;
        this.mp3 = true;
        this.mp3Id = id;
        // The MP3 grants control and edit without any permission packet, while manage, bypass and
        // admin stay off.
        this.permissions = Permissions.BIT_CONTROL | Permissions.BIT_EDIT;
        this.viaRemote = false;
        this.canControl = true;
        this.canEdit = true;
        this.canManage = false;
        this.bypass = false;
        this.admin = false;
        Minecraft mc = Minecraft.m_91087_();
        this.me = mc.f_91074_ != null ? mc.f_91074_.m_20148_() : new UUID(0, 0);
        // No skin in MP3 mode, so the MP3 layout is always used.
        this.pele = null;
        this.list = new PlayerList(this);
        UiTheme.accent = UiTheme.ACCENT_MODERN;
        reloadQueue();
    }

    /** Opens the player for the local MP3. Null if its state or device is not available. */
    @Nullable
    public static PlayerScreen mp3() {
        // Both the client state view and the local device must exist; the screen is bound to the
        // state's id so refreshMp3 can later notice a different MP3.
        ClientMp3s.View v = ClientMp3s.mine();
        MediaDevice d = MediaManager.myMp3();
        return v == null || d == null ? null : new PlayerScreen(d, v.state().id);
    }

    /** Live MP3 state - null outside MP3 mode or if unavailable. */
    @Nullable
    private ClientMp3s.View mp3View() {
        return mp3 ? ClientMp3s.mine() : null;
    }

    /* ------------------------ Modality ------------------------ */

    @Override
    public boolean m_7043_() {
        return false;
    }

    /* ------------------------ Permissions ------------------------ */

    @Nullable
    Channel channel() {
        // An empty channel id means no channel is set and the lookup is skipped; the lookup itself
        // can still give null, which callers treat as having no rights.
        return be != null && !be.channelId().isEmpty()
                ? ClientChannels.get(be.channelId()) : null;
    }

    private boolean ownsChannel(Channel c) {
        // A channel without an owner belongs to nobody, so only admin or the channel's access mode
        // can grant rights on it.
        return c.owner != null && c.owner.equals(me);
    }

    /** Whether the queue may be edited, depending on the source. */
    boolean canEditQueue() {
        // The MP3 always allows queue edits. For a block, SELF uses the edit bit; CHANNEL lets
        // admins, the owner or anyone on a PUBLICO channel edit; TAPE needs an inserted USB stick
        // besides the edit bit, so a plain tape is never editable.
        if (mp3) return true;
        return switch (be.source()) {
            case SELF -> canEdit;
            case CHANNEL -> {
                Channel c = channel();
                yield c != null && (admin || ownsChannel(c)
                        || c.mode == AccessMode.PUBLICO);
            }
            case TAPE -> be.hasPendrive() && canEdit;
        };
    }

    /** Playback control right; private channels require ownership. */
    boolean canControlPlayback() {
        // On a channel, control is open to everyone unless the channel is PRIVADO, where only
        // admin or owner may control it, and a missing channel denies it. Every other source falls
        // back to the plain control bit.
        if (mp3) return true;
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
            Channel c = channel();
            return c != null && (admin || ownsChannel(c)
                    || c.mode != AccessMode.PRIVADO);
        }
        return canControl;
    }

    /** Program that edits apply to; null when none. */
    @Nullable
    MediaProgram editableProgram() {
        // For a tape without a USB stick this is null, so nothing can be edited; with a stick,
        // edits target the block's own program rather than the tape program shown in the list.
        if (mp3) {
            var v = mp3View();
            return v == null ? null : v.state().program;
        }
        return switch (be.source()) {
            case SELF -> be.program();
            case CHANNEL -> {
                Channel c = channel();
                yield c == null ? null : c.program;
            }
            case TAPE -> be.hasPendrive() ? be.program() : null;
        };
    }

    /* ----- Tape/USB ----- */

    /**
     * With a USB stick, edits go to the block's own program: the local queue
     * is replaced by it and reloads are held off for a moment.
     */
    private void usarFilaPropria() {
        // Does nothing unless the tape source has a USB stick. Then the local copy switches from
        // the tape program to the block's own program, pending uploads are dropped, and
        // esperaFonte holds off reloads for 2 s, because viewProgram still returns the tape
        // program and the next tick would otherwise see a different program and swap the queue
        // back.
        if (!pendrive()) return;
        queueRef = be.program();
        queue.clear();
        queue.addAll(queueRef.items());
        uploadAt = 0;
        uploadPlay = -1;
        esperaFonte = System.currentTimeMillis() + 2000;
    }

    /**
     * False in MP3 mode, where `be` is null; every tape check below goes through this first, which
     * keeps them from touching `be`.
     */
    boolean tape() {
        return be != null && be.source() == ScreenBlockEntity.Source.TAPE;
    }

    /** Plain tape (no USB stick). */
    boolean fita() {
        return tape() && !be.hasPendrive();
    }

    /** Tape source with a USB stick. */
    boolean pendrive() {
        return tape() && be.hasPendrive();
    }

    /** Program shown in the queue. */
    @Nullable
    MediaProgram viewProgram() {
        // With a USB stick the list shows the tape program while edits go to the block program
        // (see editableProgram); in every other case the shown and the edited program are the
        // same.
        return pendrive() ? be.tapeProgram() : editableProgram();
    }

    /** Identity of the current source; a change triggers a queue reload. */
    private String sourceKeyNow() {
        // The MP3 key contains the device id, so switching to another MP3 counts as a source
        // change; "mp3:-" stands for no MP3 state at all.
        if (!mp3) return be.sourceKey();
        var v = mp3View();
        return v == null ? "mp3:-" : "mp3:" + v.state().id;
    }

    private void reloadQueue() {
        // Replaces the local copy with the shown program's items and clears any pending upload, so
        // unsent local edits are dropped; a null program leaves the queue empty.
        queueRef = viewProgram();
        sourceKey = sourceKeyNow();
        queue.clear();
        if (queueRef != null) queue.addAll(queueRef.items());
        uploadAt = 0;
        uploadPlay = -1;
    }

    /** Queue has local edits not yet uploaded. */
    boolean queueDirty() {
        // The tick and currentIndex both read this to decide whether the server's program still
        // matches the local copy.
        return uploadAt != 0;
    }

    /**
     * Marks the local queue as changed and schedules its upload. A play index
     * uploads immediately and jumps to that item.
     */
    void queueChanged(int playIndex) {
        // A non-negative index is kept by later calls with -1 until the flush clears it. Example:
        // queueChanged(3) then queueChanged(-1) leaves uploadPlay at 3 but pushes uploadAt out to
        // 350 ms after the second call.
        if (playIndex >= 0) uploadPlay = playIndex;
        uploadAt = System.currentTimeMillis() + (playIndex >= 0 ? 0 : 350);
    }

    private void flushQueue() {
        // Without edit rights the pending edit is discarded instead of sent, and the queue counts
        // as clean again.
        if (uploadAt == 0 || !canEditQueue()) {
            uploadAt = 0;
            return;
        }
        // Shuffle, repeat and slide time are taken from the program the copy came from, falling
        // back to shuffle off, repeat all and 10 s when there is none.
        MediaProgram p = queueRef;
        boolean shuffle = p != null && p.shuffle();
        RepeatMode repeat = p != null ? p.repeat() : RepeatMode.TODOS;
        int slide = p != null ? p.slideSeconds() : 10;
        // Fill in titles already known to yt-dlp.
        List<MediaItem> items = new ArrayList<>(queue.size());
        for (MediaItem it : queue) {
            items.add(it.title().isEmpty()
                    ? it.withTitle(YtDlp.knownTitle(it.url())) : it);
        }
        MediaProgram.Edit edit = new MediaProgram.Edit(items,
                shuffle, repeat, slide, uploadPlay);
        // Blocks upload under their position, with the channel id only when the source is a
        // channel and an empty id otherwise.
        if (mp3) PlaylistUploader.sendMp3(edit, true);
        else PlaylistUploader.send(be.m_58899_(),
                be.source() == ScreenBlockEntity.Source.CHANNEL ? be.channelId() : "", edit, true);
        // Clearing both marks the queue clean again, which lets the tick take in the server's next
        // program.
        uploadAt = 0;
        uploadPlay = -1;
    }

    /** Index of the playing item in the local queue; -1 if none. */
    int currentIndex() {
        // Returns -1 while the USB menu is showing, for a plain tape, and when no program is
        // loaded.
        MediaProgram live = rt.program();
        if (tape() && !fita() && be.usbMenu()) return -1;
        if (live == null || fita()) return -1;
        int idx = live.index();
        // With no pending edits the server index is used directly; after local edits positions may
        // have shifted, so the loop finds the first item with the playing URL. Example: index 2 is
        // playing and the user moves it to the top before the upload, so the loop returns 0.
        if (!queueDirty() && idx >= 0 && idx < queue.size()) return idx;
        // Queue edited locally: look the item up by URL.
        String url = live.currentUrl();
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).url().equals(url)) return i;
        }
        return -1;
    }

    /** Item playing now: from the tape, or from the runtime program. */
    @Nullable
    MediaItem currentItem() {
        // A plain tape has no program, so the item is built from the tape stack's URL and title;
        // an empty URL means nothing is loaded.
        if (fita()) {
            ItemStack t = be.tape();
            String url = TapeItem.url(t);
            return url.isEmpty() ? null
                    : new MediaItem(url, TapeItem.title(t), 0);
        }
        MediaProgram live = rt.program();
        // An index outside the program's items yields null rather than an exception.
        if (live == null || !live.hasMedia()) return null;
        int i = live.index();
        return i >= 0 && i < live.items().size()
                ? live.items().get(i) : null;
    }

    /** Whether playback is running; for blocks, the controller must also be on. */
    boolean playing() {
        // A block also needs a controller that exists and is on; the MP3 only needs media that is
        // playing.
        MediaProgram p = rt.program();
        if (mp3) return p != null && p.hasMedia() && p.clock().playing();
        var c = be.controller();
        return p != null && p.hasMedia() && p.clock().playing()
                && c != null && c.isOn();
    }

    /* ------------------------ Actions ------------------------ */

    void send(ControlAction a, long value) {
        // Every playback command goes through here; the MP3 packet carries only action and value,
        // while the block packet adds the block position.
        if (mp3) CBNetwork.sendToServer(new C2SMp3Control(a, value));
        else CBNetwork.sendToServer(new C2SControl(be.m_58899_(), a, value));
    }

    private float deviceVolume() {
        // Stored as a fraction from 0 to 1; volume() turns it into a percentage.
        if (!mp3) return be.settings().volume;
        var v = mp3View();
        return v == null ? 0f : v.state().volume;
    }

    boolean deviceMuted() {
        if (!mp3) return be.settings().muted;
        var v = mp3View();
        return v != null && v.state().muted;
    }

    /** Applies the MP3 output mode locally and sends it to the server. */
    private void setMp3Mode(boolean speaker, int range) {
        // The range is clamped before both the local copy and the packet use it, so the +4 and -4
        // menu buttons cannot leave 4-32. Example: range 30 plus 4 becomes 32, not 34.
        this.speakerLocal = speaker;
        this.rangeLocal = Math.max(4, Math.min(32, range));
        this.modeTouchedAt = System.currentTimeMillis();
        CBNetwork.sendToServer(new C2SMp3Mode(speakerLocal, rangeLocal));
    }

    /** Local value for 1.5 s after a change, then the server state. */
    private boolean mp3Speaker() {
        if (System.currentTimeMillis() - modeTouchedAt < 1500) return speakerLocal;
        var v = mp3View();
        return v != null && v.state().speaker;
    }

    private int mp3Range() {
        // Same 1.5 s rule as mp3Speaker; 12 is shown when no MP3 state exists.
        if (System.currentTimeMillis() - modeTouchedAt < 1500) return rangeLocal;
        var v = mp3View();
        return v == null ? 12 : v.state().range;
    }

    /** Toggles between cover and list in MP3 mode. */
    private void toggleMp3List() {
        // Switching to the list keeps the tab already chosen and falls back to the queue tab when
        // none is.
        mp3ListView = !mp3ListView;
        if (mp3ListView) list.nextTabTo(list.tab() == null
                ? PlayerList.Tab.QUEUE : list.tab());
    }

    void togglePlay() {
        // Allowed with either channel playback rights or the plain control bit.
        if (!canControlPlayback() && !canControl) return;
        send(ControlAction.TOGGLE, 0);
        // The icon is snapped to the state before the toggle, then drawTransportButtons eases it
        // towards whatever playing() reports in later frames.
        playMorph.snap(playing() ? 1f : 0f);
    }

    void playAt(int i) {
        if (i < 0 || i >= queue.size()) return;
        // With pending edits a JUMP index would refer to the server's older list, so the index is
        // sent together with the upload instead.
        if (queueDirty()) { queueChanged(i); flushQueue(); }    // jump goes with the upload
        else send(ControlAction.JUMP, i);
        MediaLibrary.recordTrack(queue.get(i));
    }

    /**
     * Plays now. A single item is inserted after the current one; a
     * collection replaces the queue and starts at its first item.
     */
    void playNow(List<MediaItem> items, boolean collection) {
        // An empty list returns quietly; missing edit rights also show a toast.
        if (!canEditQueue() || items.isEmpty()) {
            if (!canEditQueue()) showToast(false, Component.m_237115_("braberix.player.no_edit"));
            return;
        }
        // With a USB stick the queue switches to the block's own program first, so the insert
        // lands in the editable list.
        usarFilaPropria();
        // A collection replaces the whole queue, truncated at MAX_ITEMS, and starts playing at
        // index 0.
        if (collection) {
            queue.clear();
            for (MediaItem it : items) {
                if (queue.size() >= MediaProgram.MAX_ITEMS) break;
                queue.add(it);
            }
            queueChanged(0);
        } else {
            // The item goes right after the current one, or at the end when nothing plays.
            // Example: 5 items with index 1 playing inserts at 2 and plays index 2. A full queue
            // drops its last item first, and Math.min keeps both the insert and the play index
            // inside the shortened list.
            int cur = currentIndex();
            int at = cur < 0 ? queue.size() : cur + 1;
            MediaItem it = items.get(0);
            if (queue.size() >= MediaProgram.MAX_ITEMS) queue.remove(queue.size() - 1);
            queue.add(Math.min(at, queue.size()), it);
            queueChanged(Math.min(at, queue.size() - 1));
            MediaLibrary.recordTrack(it);
        }
        // The play index makes the upload due now, so it is sent at once, and the list switches to
        // the queue tab to show the change.
        flushQueue();
        list.showQueue();
    }

    /** Appends items to the end of the queue, up to the 500 item limit. */
    void enqueue(List<MediaItem> items) {
        // Adding stops at MAX_ITEMS; if nothing fits, a playlist-full toast is shown and no upload
        // is scheduled.
        if (!canEditQueue()) {
            showToast(false, Component.m_237115_("braberix.player.no_edit"));
            return;
        }
        usarFilaPropria();
        int added = 0;
        for (MediaItem it : items) {
            if (queue.size() >= MediaProgram.MAX_ITEMS) break;
            queue.add(it);
            added++;
        }
        if (added == 0) {
            showToast(false, Component.m_237110_("braberix.gui.playlist.full", MediaProgram.MAX_ITEMS));
            return;
        }
        // Only single items go into the library history here; collections are recorded by useCard.
        if (items.size() == 1) MediaLibrary.recordTrack(items.get(0));
        // No play index, so the upload waits 350 ms and further edits within that time join the
        // same upload.
        queueChanged(-1);
        showToast(true, added == 1
                ? Component.m_237115_("braberix.player.added_one")
                : Component.m_237110_("braberix.player.added_many", added));
    }

    void removeAt(int i) {
        if (i < 0 || i >= queue.size() || !canEditQueue()) return;
        // Checked before the removal, because currentIndex searches the list that is about to
        // change.
        boolean wasCurrent = i == currentIndex();
        // Example: removing the current item at index 4 of 5 leaves 4 items, so index min(4, 3) =
        // 3 plays; removing the only item leaves an empty queue with no jump.
        queue.remove(i);
        // Removing the current item plays the one that took its place.
        queueChanged(wasCurrent && !queue.isEmpty() ? Math.min(i, queue.size() - 1) : -1);
    }

    void move(int from, int to) {
        // Both indices must be inside the queue, and `to` is the final position after removal.
        // Example: moving 0 to 2 in A, B, C gives B, C, A.
        if (from == to || from < 0 || to < 0
                || from >= queue.size() || to >= queue.size() || !canEditQueue()) return;
        MediaItem it = queue.remove(from);
        queue.add(to, it);
        queueChanged(-1);
    }

    void clearQueue() {
        // An empty queue is still uploaded after the usual 350 ms delay.
        if (!canEditQueue()) return;
        queue.clear();
        queueChanged(-1);
    }

    void toggleFavorite(MediaItem it) {
        // heartPop restarts at 0.4 and drawTitleBlock eases it back to 1, which briefly shrinks
        // and regrows the heart icon.
        boolean fav = MediaLibrary.toggleFavorite(it);
        heartPop.snap(0.4f);
        showToast(true, Component.m_237115_(
                fav ? "braberix.player.fav_on" : "braberix.player.fav_off"));
    }

    /** Volume (0-100); the local value wins for 1.5 s after a change. */
    int volume() {
        // volumeLocal stays -1 until the user first changes the volume, so the device value is
        // used until then.
        if (volumeLocal >= 0 && System.currentTimeMillis() - volumeTouchedAt < 1500) {
            return volumeLocal;
        }
        // Example: a device volume of 0.437 is shown as 44.
        return Math.round(deviceVolume() * 100f);
    }

    void setVolume(int v) {
        // Only the plain control bit counts here, not channel rights. The value is only stored;
        // the tick sends it, at most once per 140 ms.
        if (!canControl) {
            showToast(false, Component.m_237115_("braberix.gui.no_control"));
            return;
        }
        // Clamped to 0-100, so wheel and arrow steps of 5 stop at both ends.
        volumeLocal = Math.max(0, Math.min(100, v));
        volumeTouchedAt = System.currentTimeMillis();
        // Each change also restarts the volume overlay.
        volumeOsdAt = volumeTouchedAt;
    }

    /** Opens the settings screen for the block type, uploading the queue first. */
    void openSettings() {
        // The MP3 has no settings; pending queue edits are sent before another screen replaces
        // this one.
        if (mp3) return;
        flushQueue();
        // Each block type gets its own settings screen, and monitor types share one that is told
        // whether the type is MONITOR_PRETO; any other type falls back to SettingsScreen. This
        // screen is handed to all of them.
        Minecraft.m_91087_().m_91152_(
                type == ScreenType.RADIO ? new AjustesRadio(be, permissions, viaRemote, this)
                : type == ScreenType.TV_CRT ? new AjustesTubo(be, permissions, viaRemote, this)
                : type.isMonitor() ? new AjustesComputador(be, permissions, viaRemote,
                        this, type == ScreenType.MONITOR_PRETO)
                : type == ScreenType.PROJETOR ? new AjustesProjetor(be, permissions, viaRemote, this)
                : type == ScreenType.TV ? new AjustesTV(be, permissions, viaRemote, this)
                : type == ScreenType.TELAO ? new AjustesTelao(be, permissions, viaRemote, this)
                : type == ScreenType.QUADRO ? new AjustesQuadro(be, permissions, viaRemote, this)
                : type == ScreenType.CAIXA_SOM ? new AjustesCaixa(be, permissions, viaRemote, this)
                : new SettingsScreen(be, permissions, viaRemote, this));
    }

    /** Back to the USB stick: blocks with a screen open the USB menu, others play it directly. */
    void voltarAoUsb() {
        // Types with a screen ask the server for the USB menu and set irParaUsb, so the tick opens
        // UsbScreen once the block reports the USB stick as its source; other types resume USB
        // playback directly.
        if (be.type().hasScreen()) {
            irParaUsb = true;
            CBNetwork.sendToServer(new C2STapeOp(be.m_58899_(), C2STapeOp.USB_MENU, 0));
        } else {
            CBNetwork.sendToServer(new C2STapeOp(be.m_58899_(), C2STapeOp.USB_RESUME, 0));
        }
    }

    /* ------------------------ Feedback ------------------------ */

    void showToast(boolean ok, Component msg) {
        // A new toast replaces the current one and restarts its timer.
        toast = msg;
        toastOk = ok;
        toastAt = System.currentTimeMillis();
    }

    /** Feedback from outside this screen, shown as a toast. */
    public void showFeedback(boolean ok, Component msg) {
        showToast(ok, msg);
    }

    public boolean isEditing(ScreenBlockEntity other) {
        // Compares object identity, so a different entity object for the same position is not a
        // match.
        return other == be;
    }

    private void onTyped(String s) {
        // Hooked to the field in the layout pass and also called directly after text is set in
        // code; each call restarts the 450 ms import delay.
        typed = s.strip();
        typedAt = System.currentTimeMillis();
        // Empty field drops the import state.
        if (typed.isEmpty()) {
            card = null;
            cardError = null;
            importing = null;
            importingUrl = "";
            cardIntent = 0;
        }
    }

    /**
     * URL detection: a scheme, "spotify:", "www." or a bare domain with a
     * known TLD. Anything else is treated as a search.
     */
    static boolean looksLikeUrl(String s) {
        // Examples: "youtu.be/x" matches the bare-domain rule through the "be" ending and
        // "example.fm" matches as well, while "lofi beats" contains a space, fails the pattern and
        // is searched.
        String t = s.strip().toLowerCase(Locale.ROOT);
        return t.startsWith("http://") || t.startsWith("https://")
                || t.startsWith("spotify:") || t.startsWith("www.")
                || t.matches("^[a-z0-9.-]+\\.(com|be|tv|net|org|io|link|page\\.link|co|me|fm)(/.*)?$");
    }

    /** Adds an https scheme when missing. */
    private String normalizedUrl(String s) {
        String t = s.strip();
        if (t.startsWith("www.") || (!t.contains("://") && !t.startsWith("spotify:"))) t = "https://" + t;
        return t;
    }

    /**
     * Starts a background import unless this url already has one running or
     * finished. `intent` (1/2) is the action to run when it completes; 0 just previews.
     */
    private void startImport(String url, int intent) {
        // A new import starts when the URL differs from importingUrl, or for the same URL when
        // nothing is running, finished or failed for it; otherwise only the intent is updated, so
        // Enter during a running import takes effect once it finishes.
        if (!url.equals(importingUrl) || (importing == null && card == null && cardError == null)) {
            // Importer sources (Spotify/Apple/Deezer) skip the policy check.
            UrlPolicy.Check c = ClientPolicy.check(url);
            MusicSource src = MusicSource.detect(url);
            boolean importer = src == MusicSource.SPOTIFY || src == MusicSource.APPLE
                    || src == MusicSource.DEEZER;
            // A refused URL stores the policy message as cardError under importingUrl, which also
            // keeps the debounce in the tick from retrying the same URL.
            if (!importer && !c.status().usable()
                    && !(c.status() == UrlPolicy.Status.NOT_ALLOWED && bypass)) {
                card = null;
                importing = null;
                importingUrl = url;
                cardError = ClientPolicy.erro(c.status(), "aparelho");
                cardIntent = 0;
                return;
            }
            importingUrl = url;
            card = null;
            cardError = null;
            // Card and error are cleared first so an older result cannot be used for the new URL.
            importing = MediaImporter.load(url);
        }
        // An intent of 0 leaves any intent already pending in place.
        if (intent != 0) cardIntent = intent;
    }

    /** Enter in the field: text that isn't a URL searches; a URL is imported and used. */
    void submit(int intent) {
        // With an empty field only an existing card can be used; nothing else happens.
        String text = field.m_94155_().strip();
        if (text.isEmpty()) {
            if (card != null) useCard(intent);
            return;
        }
        // Text that is not a URL searches without any edit check, since a search only fills the
        // list.
        if (!looksLikeUrl(text)) {
            startSearch(text);
            return;
        }
        if (!canEditQueue()) {
            showToast(false, Component.m_237115_("braberix.player.no_edit"));
            return;
        }
        String url = normalizedUrl(text);
        // A finished card for the same URL is used at once; otherwise the import starts or, when
        // already running, just records the intent.
        if (card != null && url.equals(cardUrl)) {
            useCard(intent);
        } else {
            startImport(url, intent);
        }
    }

    void submitCard(int intent) {
        // Does nothing until an import result exists.
        if (card != null) useCard(intent);
    }

    String cardUrlPending() {
        return importingUrl;
    }

    private void useCard(int intent) {
        // Intent 2 appends the items; any other intent plays them, replacing the queue for a
        // collection and inserting a single item otherwise. A collection is also stored in the
        // library under cardUrl.
        ImportResult r = card;
        if (r == null) return;
        List<MediaItem> items = r.items();
        if (r.collection()) MediaLibrary.recordCollection(cardUrl, r);
        if (intent == 2) enqueue(items);
        else playNow(items, r.collection());
        // Clearing the field through onTyped also drops the card and its intent, so another Enter
        // cannot apply the same result again.
        field.m_94144_("");
        onTyped("");
    }

    /* ------------------------ Search ------------------------ */

    void startSearch(String q) {
        // Clears the previous hits and error, asks for 15 results and moves the list to the search
        // tab; the MP3 also switches to its list view so the results are visible.
        searchQuery = q;
        searchHits = null;
        searchError = null;
        searching = YtDlp.search(q, 15);
        list.showSearch();
        if (mp3) mp3ListView = true;
    }

    /** Library entry: collections go through import, single items play or queue. */
    void openEntry(MediaLibrary.Entry e, int intent) {
        // A collection is sent through the URL import with the given intent, filling the field as
        // if it had been typed; a single item goes straight to play or queue.
        if (e.kind == MediaLibrary.Kind.COLLECTION) {
            field.m_94144_(e.url);
            onTyped(e.url);
            startImport(e.url, intent);
            return;
        }
        MediaItem it = e.toItem();
        if (intent == 2) enqueue(List.of(it));
        else playNow(List.of(it), false);
    }

    /** Drives the screen for automated tests. */
    public void autotest(String action, String arg) {
        // Each action string stands for a user gesture and unknown ones do nothing; "digitar"
        // zeroes typedAt so the next tick imports a URL without waiting for the delay.
        switch (action) {
            case "digitar" -> {
                m_7522_(field);
                field.m_93692_(true);
                field.m_94144_(arg);
                onTyped(arg);
                typedAt = 0;
            }
            case "enter" -> submit(1);
            case "aba" -> {
                switch (arg) {
                    case "historico" -> list.nextTabTo(PlayerList.Tab.HISTORY);
                    case "favoritos" -> list.nextTabTo(PlayerList.Tab.FAVORITES);
                    default -> list.nextTabTo(PlayerList.Tab.QUEUE);
                }
            }
            case "ajustes" -> openSettings();
            case "tamanho" -> openResize();
            case "renomear" -> {
                startRename();
                if (nameField != null) nameField.m_94144_(arg);
                commitRename();
            }
            case "fila" -> { if (!mp3ListView) toggleMp3List(); }
            case "capa" -> mp3ListView = false;
            case "som" -> modeMenu = !modeMenu;
            default -> { }
        }
    }

    /* ------------------------ Layout & interface ------------------------ */

    @Override
    protected void m_7856_() {
        // Computes the panel geometry for the skin, the MP3 or the wide layout, then rebuilds the
        // input field at the matching place.
        int fx, fy, fw;
        if (pele != null) {
            pele.escalar(f_96543_, f_96544_);
            pele.layout();
            fx = pele.campoX; fy = pele.campoY; fw = pele.campoW;
        } else if (mp3) {
            layoutMp3();
            fx = left + 34;
            fy = barY + 7;
            fw = W - 92;
        } else {
            layoutWide();
            fx = left + 36;
            fy = barY + 7;
            fw = W - 36 - 158;
        }
        // The field is recreated on every pass, so its text and focus are copied over from the old
        // one.
        String keep = field != null ? field.m_94155_() : "";
        boolean focused = field != null && field.m_93696_();
        field = new EditBox(f_96547_, fx, fy, fw, 12,
                Component.m_237115_("braberix.player.field"));
        // The field accepts up to 1024 characters.
        field.m_94199_(1024);
        field.m_94182_(false);
        field.m_94202_(pele != null ? pele.corDoCampo() : 0xFFF1F3F5);
        // The hint depends on the source; the skin has its own keys, and outside MP3 a hint wider
        // than the field switches to the "_short" variant of the same key.
        String hintKey = mp3 ? "braberix.mp3.field_hint"
                : pendrive() ? "braberix.player.field_pendrive"
                : tape() ? "braberix.player.field_tape"
                : "braberix.player.field_hint";
        if (pele != null) hintKey = tape() ? "braberix.retro.campo_fita"
                : "braberix.retro.campo";
        else if (!mp3 && f_96547_.m_92852_(Component.m_237115_(hintKey)) > fw) {
            hintKey += "_short";
        }
        field.m_257771_(Component.m_237115_(hintKey)
                .m_130940_(pele != null ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
        field.m_94144_(keep);
        field.m_94151_(this::onTyped);
        // The flag is false only for a plain tape, matching the click and key handlers, which also
        // ignore the field in that case.
        field.m_94186_(!fita());
        m_142416_(field);
        // Focus is restored only if the old field had it.
        if (focused) m_7522_(field);
        // The rename field is rebuilt as well, keeping unsaved text and the renaming focus; its
        // width is capped at 170 px or a third of the panel, the same limit drawName uses to
        // shorten the name.
        if (!mp3) {
            // Rename field, drawn over the name while renaming.
            String keepName = nameField != null ? nameField.m_94155_() : "";
            nameField = new EditBox(f_96547_, left + 28, top + 10,
                    Math.min(170, W / 3), 10, Component.m_237115_("braberix.player.rename"));
            nameField.m_94199_(ScreenSettings.MAX_NAME);
            nameField.m_94182_(false);
            nameField.m_94202_(pele != null ? 0xFF341212 : 0xFFF1F3F5);
            nameField.m_257771_(be.m_58900_().m_60734_().m_49954_()
                    .m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            nameField.m_94144_(keepName);
            nameField.m_93692_(renaming);
        }
        // The list lays itself out after the panel geometry above has been computed.
        list.layout();
    }

    /** Wide layout: preview and info on the left, list on the right, input bar at the bottom. */
    private void layoutWide() {
        // The panel is capped at 640 by 360, kept 6 px off each screen edge and centered. The
        // preview is the largest 16:9 box fitting both 60% of the width and the height left above
        // the 84 px info block; the left column is at least 226 px wide and the list takes the
        // rest.
        W = Math.min(f_96543_ - 12, 640);
        H = Math.min(f_96544_ - 12, 360);
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;
        int contentTop = top + 28;
        int contentBottom = top + H - 36;
        int infoH = 84;                         // title + seek + transport below the preview
        float maxPh = contentBottom - contentTop - infoH;
        float maxPw = W * 0.6f - 16;
        // Example: on a 1000x600 screen W = 640 and H = 360, so maxPh = 296 - 84 = 212 and maxPw =
        // 368; 212 * 16 / 9 is about 376.9, so pvW = 368 and pvH = 207, and the list gets 240 px.
        pvW = Math.min(maxPw, maxPh * 16f / 9f);
        pvH = pvW * 9f / 16f;
        colW = (int) Math.max(pvW, 226);
        colX = left + 10;
        pvX = colX + (colW - pvW) / 2f;
        pvY = contentTop;
        infoY = (int) (pvY + pvH + 6);
        listX = colX + colW + 12;
        listW = left + W - 10 - listX;
        listY = contentTop;
        listH = contentBottom - contentTop;
        barY = top + H - 30;
    }

    /** MP3 vertical layout: cover, title, seek, transport, volume, up-next rows, input bar. */
    private void layoutMp3() {
        // The fixed heights add up the header, title, seek, transport, volume and bar rows with
        // their gaps; the cover is planned at 192 px, and any height beyond that goes to the
        // up-next rows first.
        int titleH = (int) Math.ceil(9f * Draw.titleScale());
        int fixed = 35 + titleH + 16 + 11 + 3 + 26 + 3 + 12 + 7 + 22 + 8;
        // Up-next rows only if there is room left after the cover.
        int room = (f_96544_ - 12 - fixed - 192 - 21);
        // At least 44 px of spare room gives rows of 22 px, at most 3. Example: room 70 gives
        // min(3, 3) = 3 rows, room 43 gives none. The rows then take 21 px of header plus 22 px
        // each.
        upRows = room >= 44 ? Math.min(3, room / 22) : 0;
        int upH = upRows > 0 ? 21 + upRows * 22 : 0;
        H = Math.min(f_96544_ - 12, fixed + 192 + upH);
        // The width follows the height at a ratio of 0.62, clamped to 184-216 and to the screen.
        // Example: H = 400 gives 248, clamped to 216.
        W = Math.min(f_96543_ - 12, Math.max(184, Math.min(216, Math.round(H * 0.62f))));
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H) / 2;
        colX = left + 12;
        colW = W - 24;
        artY = top + 28;
        // The cover area takes every pixel not used by fixed rows and up-next, at least 32; the
        // cover itself is the largest square fitting that height and the column, centered in it.
        artH = Math.max(32, H - fixed - upH);
        float side = Math.min(colW, artH);
        pvW = side;
        pvH = side;
        pvX = colX + (colW - side) / 2f;
        pvY = artY + (artH - side) / 2f;
        titleY = artY + artH + 7;
        infoY = titleY;
        seekY = titleY + titleH + 16;
        transY = seekY + 11 + 3;
        volY = transY + 26 + 3;
        upY = volY + 12 + 7;
        barY = upY + upH;
        listX = colX;
        listY = artY;
        listW = colW;
        // The MP3 list covers the cover and title area and ends 6 px above the seek bar.
        listH = seekY - 6 - artY;
    }

    /* ------------------------ Tick ------------------------ */

    @Override
    public void m_86600_() {
        // Block removed or MP3 gone: close.
        if (mp3 ? !refreshMp3() : be.m_58901_()) { m_7379_(); return; }

        // In MP3 mode refreshMp3 has just replaced `rt`, so this acts on the current device.
        rt.focus();
        // irParaUsb waits until the block really reports a USB stick as its source before
        // switching to the USB screen.
        if (irParaUsb && pendrive() && be.type().hasScreen()) {
            irParaUsb = false;
            f_96541_.m_91152_(UsbScreen.nova(be, permissions, viaRemote));
            return;
        }
        field.m_94120_();
        if (renaming && nameField != null) nameField.m_94120_();

        covers.tick();
        // Three cases: a different source reloads the queue and cancels the hold; a new program
        // for the same source reloads only without pending edits and once the hold from
        // usarFilaPropria has passed; otherwise queueRef just follows the current program, so a
        // program that arrived during local edits is not loaded over them after the flush.
        MediaProgram cur = viewProgram();
        if (!sourceKeyNow().equals(sourceKey)) {
            // Source switched: take its queue.
            reloadQueue();
            list.showQueue();
            esperaFonte = 0;
        } else if (cur != queueRef && !queueDirty()
                && System.currentTimeMillis() > esperaFonte) {
            // New program from the server for the same source.
            reloadQueue();
        } else {
            queueRef = cur;
        }

        // Deferred queue upload.
        long now = System.currentTimeMillis();
        // Edits with a play index set uploadAt to now, so if they were not sent already they go
        // out on this tick.
        if (uploadAt != 0 && now >= uploadAt) flushQueue();
        // Volume changes are sent at most every 140 ms.
        if (volumeLocal >= 0 && volumeLocal != volumeSent && now - volumeSentAt >= 140) {
            // Only a value different from the last one sent goes out, so the final value of a drag
            // is still sent on a later tick even when it fell inside a 140 ms window.
            send(ControlAction.VOLUME, volumeLocal);
            volumeSent = volumeLocal;
            volumeSentAt = now;
        }

        // A typed URL is imported after a 450 ms pause.
        if (!typed.isEmpty() && looksLikeUrl(typed)
                && now - typedAt > 450 && canEditQueue()) {
            // Continued typing keeps pushing the delay back; a URL already imported, running or
            // refused is not started again here.
            String url = normalizedUrl(typed);
            if (!url.equals(importingUrl)) startImport(url, 0);
        }
        // Futures are polled here rather than handled in callbacks, so card, error and list state
        // only change inside the tick.
        if (importing != null && importing.isDone()) {
            CompletableFuture<ImportResult> f = importing;
            importing = null;
            try {
                card = f.join();
                // Each startImport replaces the future, so a finished future always belongs to the
                // current importingUrl.
                cardUrl = importingUrl;
                cardError = null;
                // Enter was pressed while importing: act now.
                if (cardIntent != 0) {
                    int intent = cardIntent;
                    cardIntent = 0;
                    useCard(intent);
                }
            } catch (Exception ex) {
                // join wraps the failure in a CompletionException; its cause holds the real error,
                // whose message, or its text when there is none, becomes cardError.
                Throwable root = ex.getCause() != null ? ex.getCause() : ex;
                cardError = root.getMessage() == null ? root.toString() : root.getMessage();
                card = null;
                cardIntent = 0;
            }
        }
        if (searching != null && searching.isDone()) {
            CompletableFuture<List<YtDlp.SearchHit>> f = searching;
            searching = null;
            try {
                searchHits = f.join();
                // An empty result becomes the no-results message, so the list never shows an empty
                // result without text.
                searchError = searchHits.isEmpty()
                        ? Component.m_237110_("braberix.gui.tape.search_none", searchQuery).getString() : null;
            } catch (Exception ex) {
                Throwable root = ex.getCause() != null ? ex.getCause() : ex;
                searchError = root.getMessage() == null ? root.toString() : root.getMessage();
            }
        }
        list.tick();
    }

    boolean importBusy() {
        return importing != null;
    }

    boolean searchBusy() {
        return searching != null;
    }

    /**
     * MP3: refreshes the device and reloads the queue if the MP3 changed.
     * False if the MP3 is no longer available.
     */
    private boolean refreshMp3() {
        // `rt` is fetched again on every call; a different state id means another MP3, so the
        // queue is reloaded and the queue tab shown.
        ClientMp3s.View v = ClientMp3s.mine();
        MediaDevice d = MediaManager.myMp3();
        if (v == null || d == null) return false;
        rt = d;
        if (!v.state().id.equals(mp3Id)) {
            mp3Id = v.state().id;
            reloadQueue();
            list.showQueue();
        }
        return true;
    }

    /* ------------------------ Close ------------------------ */

    @Override
    public void m_7861_() {
        // Pending queue edits are sent and the cover cache is released when the screen is removed.
        flushQueue();
        covers.releaseAll();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Closing sends pending edits too; flushQueue clears uploadAt, so a following removal does
        // not upload them again.
        flushQueue();
        super.m_7379_();
    }

    /* ------------------------ Render ------------------------ */

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The skin path draws everything itself and returns.
        if (pele != null) { renderPele(g, mx, my, pt); return; }
        beginFrame(mx, my);
        m_280273_(g);
        // The open animation eases from 0 to 1 while the panel scales from 96% to full size around
        // the screen center.
        float o = Draw.ease(open.to(1f));                        // opening animation
        g.m_280168_().m_85836_();
        float sc = 0.96f + 0.04f * o;
        g.m_280168_().m_252880_(f_96543_ / 2f, f_96544_ / 2f, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-f_96543_ / 2f, -f_96544_ / 2f, 0);

        drawPanel(g);

        if (mp3) {
            drawMp3Header(g);
            // List and cover share the same area.
            if (mp3ListView) {
                list.render(g);
            } else {
                drawMp3Cover(g);
                drawTitleBlock(g, colX, titleY - 2, colW);
            }
            drawSeek(g, colX, seekY, colW);
            drawTransportButtons(g, colX + colW / 2, transY);
            drawMp3Volume(g, colX, volY, colW);
            drawUpNext(g);
            drawMp3Bar(g);
        } else {
            drawHeader(g);
            drawPreview(g);
            drawInfo(g);
            list.render(g);
            drawBar(g);
        }
        // Clip the text field to the bar.
        g.m_280588_(field.m_252754_() - 2, barY,
                field.m_252754_() + field.m_5711_() + 2, barY + 22);
        super.m_88315_(g, mx, my, pt);
        g.m_280618_();

        // Card, mode menu and toast are drawn after the clip is removed, so they may overlap the
        // bar and the list.
        list.renderCard(g);
        if (mp3) drawModeMenu(g);
        drawToast(g);

        g.m_280168_().m_85849_();
        // The tooltip is drawn after the scale transform is popped.
        drawTooltip(g);
    }

    /** Retro console rendering; mouse coordinates are mapped into the skin. */
    private void renderPele(GuiGraphics g, int mx, int my, float pt) {
        // Mouse positions are mapped into the skin before beginFrame, so every hover test inside
        // uses skin coordinates.
        int dmx = (int) Math.floor(pele.mx(mx));
        int dmy = (int) Math.floor(pele.my(my));
        beginFrame(dmx, dmy);
        m_280273_(g);
        float o = Draw.ease(open.to(1f));
        g.m_280168_().m_85836_();
        float sc = 0.96f + 0.04f * o;
        g.m_280168_().m_252880_(f_96543_ / 2f, f_96544_ / 2f, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-f_96543_ / 2f, -f_96544_ / 2f, 0);
        pele.aplicar(g);
        pele.desenhar(g);
        if (pele.listaVisivel()) list.render(g);
        pele.porCima(g);
        g.m_280168_().m_85849_();
    }

    @Override
    void click() {
        // With a skin, click feedback goes to the skin with no zone id; otherwise to the base
        // screen.
        if (pele != null) pele.clique(null);
        else super.click();
    }

    /** Panel tinted with the cover color of the current item. */
    private void drawPanel(GuiGraphics g) {
        // The tint target is the cover's color, or a dark default when there is no cover or it has
        // no color.
        MediaItem cur = currentItem();
        ImageCache.Entry art = cur == null ? null : covers.get(Covers.thumbOf(cur), 320);
        int target = art != null && art.color() != 0 ? art.color() : 0xFF1A1D23;
        // When the target changes mid-fade, the fade restarts from the color shown right now, so
        // the panel never jumps. Example: halfway from A to B a new target C starts from mix(A, B,
        // 0.5).
        if (target != tintTo) {
            tintFrom = Draw.mix(tintFrom, tintTo, tintT.get());   // continue from the current blend
            tintTo = target;
            tintT.snap(0);
        }
        int tint = Draw.mix(tintFrom, tintTo, tintT.to(1f));
        // The MP3 panel is rounder and more strongly tinted, and its glow is drawn only while the
        // cover is shown.
        if (mp3) {
            Draw.shadow(g, left, top, W, H, 14, 8, 14);
            Draw.round(g, left, top, W, H, 14, Draw.mix(0xFF0D0F12, tint, 0.36f),
                    Draw.mix(0xFF0A0B0E, tint, 0.06f));
            Draw.outline(g, left, top, W, H, 14, 1, 0x1FFFFFFF);
            if (!mp3ListView) {
                Draw.glow(g, pvX + pvW / 2f, pvY + pvH / 2f, pvW * 0.9f,
                        Draw.alpha(tint, 0.3f));
            }
            return;
        }
        Draw.shadow(g, left, top, W, H, 10, 8, 14);
        Draw.round(g, left, top, W, H, 10, Draw.mix(0xFF0D0F12, tint, 0.22f), 0xFF0B0D10);
        Draw.outline(g, left, top, W, H, 10, 1, 0x1FFFFFFF);
        Draw.glow(g, pvX + pvW / 2f, pvY + pvH / 2f,
                Math.max(pvW, pvH) * 0.85f, Draw.alpha(tint, 0.2f));
    }

    /**
     * Start and end colors of the panel tint fade; tintT runs from 0 to 1 between them.
     */
    private int tintFrom = 0xFF1A1D23, tintTo = 0xFF1A1D23;
    private final Anim tintT = new Anim(3f, 1f);

    private void drawHeader(GuiGraphics g) {
        // Drawn left to right: block icon, name, source chip and source buttons; then from the
        // right edge close, power, settings and the resize or zone pill.
        int y = top + 6;
        g.m_280480_(new ItemStack(CBRegistry.block(type)), left + 8, y);
        // drawName returns the X after the name, where the chip starts.
        int x = drawName(g, left + 28, y);

        // Source chip.
        UiTheme.Icon icon;
        String label;
        switch (be.source()) {
            case CHANNEL -> {
                Channel c = channel();
                icon = UiTheme.Icon.CHANNEL;
                label = c == null ? Component.m_237115_("braberix.gui.source.channel_missing").getString()
                        : c.name;
            }
            case TAPE -> {
                String t = TapeItem.title(be.tape());
                icon = be.hasPendrive() ? UiTheme.Icon.USB : UiTheme.Icon.TAPE;
                // With a USB stick the chip shows the stick's menu name; an untitled tape shows a
                // placeholder text.
                label = be.hasPendrive() ? UsbMenu.nameOf(be)
                        : t.isBlank() ? Component.m_237115_("braberix.gui.source.tape_untitled").getString() : t;
            }
            default -> {
                icon = UiTheme.Icon.QUEUE;
                label = Component.m_237115_("braberix.player.source_self").getString();
            }
        }
        // The chip gets the width left over by the pill on the right.
        int maxChip = left + W - 96 - x
                - (resizable() ? resizePillW() + 6 : !mp3 ? zonePillW() + 6 : 0);
        // The label gets at least 30 px and otherwise 60 px less than the free width, leaving room
        // for the source buttons. Example: maxChip 200 allows 140 px of text, and cw adds 22 px
        // for the icon and padding.
        String shown = Draw.ellipsize(f_96547_, label, Math.max(30, maxChip - 60));
        int cw = f_96547_.m_92895_(shown) + 22;
        Draw.round(g, x, y + 1, cw, 14, 7, 0x22FFFFFF);
        UiTheme.icon(g, icon, x + 4, y + 3, 10, UiTheme.accent);
        g.m_280056_(f_96547_, shown, x + 17, y + 4, 0xFFA3A9B2, false);
        // With a USB stick, the chip opens the USB screen.
        if (pendrive() && be.type().hasScreen()) {
            zone("usb_view", x, y + 1, cw, 14,
                    () -> f_96541_.m_91152_(
                            UsbScreen.nova(be, permissions, viaRemote)),
                    Component.m_237115_("braberix.usb.open_usb"), true);
        }
        x += cw + 4;

        // Source buttons: zapping for channels, eject for tapes and tablets.
        if (be.source() == ScreenBlockEntity.Source.CHANNEL) {
            // Zapping needs only the plain control bit, not channel rights.
            boolean zapOk = canControl;
            iconButton(g, "zap_prev", x, y + 1, 14, 14, UiTheme.Icon.PREV, 9,
                    () -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), -1)),
                    Component.m_237115_("braberix.gui.zap_prev"), zapOk, false);
            iconButton(g, "zap_next", x + 16, y + 1, 14, 14, UiTheme.Icon.NEXT, 9,
                    () -> CBNetwork.sendToServer(C2SChannelOp.zap(be.m_58899_(), 1)),
                    Component.m_237115_("braberix.gui.zap_next"), zapOk, false);
        } else if (tape() || be.hasTablet()) {
            // With a tablet present the button is labelled as taking the tablet; it needs the edit
            // bit either way.
            iconButton(g, "eject", x, y + 1, 14, 14, UiTheme.Icon.EJECT, 9,
                    () -> CBNetwork.sendToServer(new C2STapeOp(be.m_58899_())),
                    Component.m_237115_(be.hasTablet() ? "braberix.stand.take"
                            : "braberix.gui.eject"),
                    canEdit, false);
            if (pendrive() && be.type().hasScreen()) {
                // Disabled and drawn active while the USB menu is already open.
                iconButton(g, "usb_menu", x + 16, y + 1, 14, 14,
                        UiTheme.Icon.PLAYLIST, 9,
                        () -> CBNetwork.sendToServer(
                                new C2STapeOp(be.m_58899_(), C2STapeOp.USB_MENU, 0)),
                        Component.m_237115_("braberix.buttons.usb_menu"),
                        canControl && !be.usbMenu(), be.usbMenu());
            }
        }
        // USB stick inserted but another source is active: back to USB / eject.
        if (be.hasPendrive() && !pendrive()) {
            // Next to the two zap buttons, which end 30 px after x, the USB buttons start at x +
            // 34; otherwise at x.
            float ux = be.source() == ScreenBlockEntity.Source.CHANNEL ? x + 34 : x;
            // Same behavior as voltarAoUsb, written out inline.
            iconButton(g, "usb_voltar", ux, y + 1, 14, 14, UiTheme.Icon.USB, 9, () -> {
                if (be.type().hasScreen()) {
                    irParaUsb = true;
                    CBNetwork.sendToServer(new C2STapeOp(be.m_58899_(),
                            C2STapeOp.USB_MENU, 0));
                } else CBNetwork.sendToServer(new C2STapeOp(be.m_58899_(),
                        C2STapeOp.USB_RESUME, 0));
            }, Component.m_237115_("braberix.usb.back_to_usb"), canControl, false);
            iconButton(g, "usb_ejetar", ux + 16, y + 1, 14, 14, UiTheme.Icon.EJECT, 9,
                    () -> CBNetwork.sendToServer(new C2STapeOp(be.m_58899_())),
                    Component.m_237115_("braberix.gui.eject"), canEdit, false);
        }

        // Right side: close, power, settings and resize/zone pill.
        int rx = left + W - 24;
        iconButton(g, "close", rx, y - 1, 18, 18, UiTheme.Icon.CLOSE, 11,
                this::m_7379_, Component.m_237115_("braberix.gui.close"), true, false);
        // Power is drawn active while the block is off.
        boolean on = be.isOn();
        iconButton(g, "power", rx - 22, y - 1, 18, 18, UiTheme.Icon.POWER, 11,
                () -> send(ControlAction.POWER, 0),
                Component.m_237115_(on ? "braberix.player.power_off" : "braberix.player.power_on"),
                canControl, !on);
        iconButton(g, "settings", rx - 44, y - 1, 18, 18, UiTheme.Icon.GEAR, 11,
                this::openSettings,
                Component.m_237115_("braberix.player.settings"), true, false);
        if (resizable()) {
            drawResizePill(g, rx - 50, y - 1);
        } else {
            drawZonePill(g, rx - 50, y - 1);
        }
    }

    private int zonePillW() {
        // Label width plus 30 px for the icon and padding; drawHeader subtracts it when sizing the
        // chip.
        return f_96547_.m_92852_(Component.m_237115_("braberix.zone.title")) + 30;
    }

    private void drawZonePill(GuiGraphics g, int right, int y) {
        Component label = Component.m_237115_("braberix.zone.title");
        int w = zonePillW();
        int x = right - w;
        boolean hv = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
        float a = hover("zone").to(hv ? 1f : 0f);
        Draw.round(g, x, y, w, 18, 9, Draw.alpha(UiTheme.accent, 0.22f + 0.16f * a));
        Draw.outline(g, x, y, w, 18, 9, 1, Draw.alpha(UiTheme.accent, 0.55f + 0.30f * a));
        UiTheme.icon(g, UiTheme.Icon.SOUND_AREA, x + 8, y + 3, 12,
                Draw.mix(UiTheme.accent, 0xFFFFFFFF, 0.25f * a));
        g.m_280614_(f_96547_, label, x + 24, y + 5, 0xFFF1F3F5, false);
        // A click opens the zone editor.
        zone("zone", x, y, w, 18, this::openZone,
                Component.m_237115_("braberix.player.zone_tip"), true);
    }

    void openZone() {
        // The MP3 has no zone. Pending edits are sent first, and the editor's close callback
        // reopens this same screen object, so its local state survives.
        if (mp3) return;
        flushQueue();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new ZoneEditorScreen(be, be.settings(), canEdit,
                // On close, come back to this player.
                (dev, latest) -> mc.m_91152_(this)));
    }

    /** Device name in the header; clickable to rename when editable. */
    private int drawName(GuiGraphics g, int x, int y) {
        // While renaming, the field is moved onto the name's spot every frame and drawn here, and
        // the X after it is returned.
        if (renaming && nameField != null) {
            int fw = nameField.m_5711_();
            Draw.round(g, x - 5, y - 1, fw + 10, 18, 9, 0xFF1D2128);
            Draw.outline(g, x - 5, y - 1, fw + 10, 18, 9, 1, Draw.alpha(UiTheme.accent, 0.8f));
            nameField.m_252865_(x);
            nameField.m_253211_(y + 4);
            nameField.m_88315_(g, mouseX, mouseY, 0f);
            return x + fw + 12;
        }
        // The name is cut at 170 px or a third of the panel, the same width as the rename field.
        String name = Draw.ellipsize(f_96547_, be.displayName().getString(), Math.min(170, W / 3));
        int nw = f_96547_.m_92895_(name);
        // Without edit rights the name is plain text with no pencil and no click zone.
        if (!canEdit) {
            Draw.text(g, f_96547_, name, x, y + 4, 0xFFF1F3F5, 1f, false);
            return x + nw + 8;
        }
        // The hover box covers the name plus the pencil icon, matching the zone below.
        boolean hv = mouseX >= x - 5 && mouseX < x + nw + 18 && mouseY >= y - 1 && mouseY < y + 17;
        float a = hover("rename").to(hv ? 1f : 0f);
        if (a > 0.01f) Draw.round(g, x - 5, y - 1, nw + 23, 18, 9, Draw.alpha(0x1FFFFFFF, a));
        Draw.text(g, f_96547_, name, x, y + 4, 0xFFF1F3F5, 1f, false);
        UiTheme.icon(g, UiTheme.Icon.PENCIL, x + nw + 4, y + 3, 10,
                Draw.alpha(Draw.mix(0xFF646B75, 0xFFF1F3F5, a), 0.6f + 0.4f * a));
        zone("rename", x - 5, y - 1, nw + 23, 18, this::startRename,
                Component.m_237115_("braberix.player.rename"), true);
        return x + nw + 22;
    }

    void startRename() {
        // Loads the current name into nameField and focuses it, and removes focus from the main
        // field and the screen; from then on the key handler routes every key to nameField.
        if (mp3 || nameField == null || !canEdit) return;
        renaming = true;
        nameField.m_94144_(be.displayName().getString());
        nameField.m_94201_();
        nameField.m_94208_(0);
        nameField.m_93692_(true);
        field.m_93692_(false);
        m_7522_(null);
    }

    private void commitRename() {
        // Does nothing unless a rename is in progress, so several exit paths can call it.
        if (!renaming || nameField == null) return;
        renaming = false;
        nameField.m_93692_(false);
        String n = ScreenSettings.cleanName(nameField.m_94155_());
        // Typing the default block name resets to no custom name.
        if (n.equals(be.m_58900_().m_60734_().m_49954_().getString())) n = "";
        // Settings are edited on the controller when there is one, otherwise on this block.
        ScreenBlockEntity c = be.controller() != null ? be.controller() : be;
        if (n.equals(c.settings().name)) return;      // unchanged
        // A copy of the settings carries the new name, and the whole copy is sent to the server.
        ScreenSettings s = c.settings().copy();
        s.name = n;
        CBNetwork.sendToServer(new C2SEditScreen(c.m_58899_(), s));
        showToast(true, n.isEmpty()
                ? Component.m_237115_("braberix.player.rename_reset")
                : Component.m_237110_("braberix.player.renamed", n));
    }

    private void cancelRename() {
        // Leaves the name untouched; nameField keeps its text until the next startRename
        // overwrites it.
        renaming = false;
        if (nameField != null) nameField.m_93692_(false);
    }

    /* ---------- Resize pill ---------- */

    /** Resizable types and the TV, unless built into a wall. Never in MP3 mode. */
    private boolean resizable() {
        // Also false for blocks built into a wall; when false the zone pill is shown in its place.
        return !mp3 && (type.resizable() || type == ScreenType.TV) && !be.inWall();
    }

    private Component resizeLabel() {
        return Component.m_237115_(type == ScreenType.TV ? "braberix.tv.tam.pill" : "braberix.player.resize");
    }

    private int resizePillW() {
        return f_96547_.m_92852_(resizeLabel()) + 30;
    }

    private void drawResizePill(GuiGraphics g, int right, int y) {
        Component label = resizeLabel();
        int w = resizePillW();
        int x = right - w;
        // Without edit rights the pill is drawn grey, never shows hover and its zone is disabled,
        // so a click is refused with the message from denyKey.
        boolean hv = canEdit && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
        float a = hover("resize").to(hv ? 1f : 0f);
        Draw.round(g, x, y, w, 18, 9, canEdit ? Draw.alpha(UiTheme.accent, 0.22f + 0.16f * a) : 0x14FFFFFF);
        if (canEdit) Draw.outline(g, x, y, w, 18, 9, 1, Draw.alpha(UiTheme.accent, 0.55f + 0.30f * a));
        UiTheme.icon(g, type == ScreenType.TV ? UiTheme.Icon.TV : UiTheme.Icon.RATIO, x + 8, y + 3, 12,
                canEdit ? Draw.mix(UiTheme.accent, 0xFFFFFFFF, 0.25f * a) : 0xFF646B75);
        g.m_280614_(f_96547_, label, x + 24, y + 5, canEdit ? 0xFFF1F3F5 : 0xFF646B75, false);
        zone("resize", x, y, w, 18, this::openResize,
                Component.m_237115_(type == ScreenType.TV
                        ? "braberix.tv.tam.pill_tip" : "braberix.player.resize_tip"), canEdit);
    }

    /** Opens the size editor: the TV has its own screen, others use settings in resize mode. */
    void openResize() {
        // The checks are repeated here because autotest calls this directly.
        if (!resizable() || !canEdit) return;
        flushQueue();
        if (type == ScreenType.TV) {
            Minecraft.m_91087_().m_91152_(
                    new TvTamanhoScreen(be, permissions, viaRemote, () -> this));
            return;
        }
        // Every other type reuses SettingsScreen limited to its resize part.
        SettingsScreen s = new SettingsScreen(be, permissions, viaRemote, this);
        s.resizeOnly();
        Minecraft.m_91087_().m_91152_(s);
    }

    /** MP3 header: output mode chip, close and cover/list toggle. */
    private void drawMp3Header(GuiGraphics g) {
        int y = top + 7;
        g.m_280480_(new ItemStack(CBRegistry.MP3.get()), left + 10, y);

        // Output mode chip; click opens the mode menu.
        boolean speaker = mp3Speaker();
        String label = Component.m_237115_(
                speaker ? "braberix.mp3.chip_speaker" : "braberix.mp3.chip_phones").getString();
        int x = left + 30;
        int cw = f_96547_.m_92895_(label) + 32;
        // The chip stays highlighted while the menu is open, and its tooltip is dropped then so it
        // does not cover the menu.
        boolean hv = mouseX >= x && mouseX < x + cw && mouseY >= y && mouseY < y + 16;
        Draw.round(g, x, y, cw, 16, 8,
                hv || modeMenu ? 0x3DFFFFFF : 0x22FFFFFF);
        UiTheme.icon(g, speaker ? UiTheme.Icon.SPEAKER : UiTheme.Icon.HEADPHONES,
                x + 5, y + 3, 10, speaker ? UiTheme.accent : 0xFFF1F3F5);
        g.m_280056_(f_96547_, label, x + 18, y + 4, hv || modeMenu ? 0xFFF1F3F5 : 0xFFA3A9B2, false);
        UiTheme.icon(g, modeMenu ? UiTheme.Icon.UP : UiTheme.Icon.DOWN,
                x + cw - 13, y + 4, 8, 0xFFA3A9B2);
        zone("mp3_mode", x, y, cw, 16, () -> modeMenu = !modeMenu,
                modeMenu ? null : Component.m_237115_("braberix.mp3.tip_mode"), true);

        int rx = left + W - 28;
        iconButton(g, "close", rx, y - 1, 18, 18, UiTheme.Icon.CLOSE, 11,
                this::m_7379_, Component.m_237115_("braberix.gui.close"), true, false);
        // The list toggle is drawn active while the list view is on.
        iconButton(g, "mp3_list", rx - 20, y - 1, 18, 18, UiTheme.Icon.QUEUE, 12,
                this::toggleMp3List,
                Component.m_237115_(mp3ListView ? "braberix.mp3.show_cover"
                        : "braberix.mp3.show_queue"), true, mp3ListView);
    }

    /** MP3 output mode menu: headphones/speaker and speaker range. */
    private void drawModeMenu(GuiGraphics g) {
        // Closing snaps the animation to 0 so the next opening slides in again.
        if (!modeMenu) { modeMenuA.snap(0); return; }
        float a = Draw.ease(modeMenuA.to(1f));
        boolean speaker = mp3Speaker();
        int range = mp3Range();

        float x = left + 10;
        float w = W - 20;
        // The menu slides down 5 px into place as it fades in.
        float y = top + 27 - 5f * (1f - a);
        // Two 26 px option rows plus padding; the speaker range row adds 23 px.
        float h = 56 + (speaker ? 23 : 0) + 4;
        ui = a;
        // A zone over the whole menu with an empty action catches clicks on its background, and
        // its "mm_" id also keeps the click handler from closing the menu.
        zone("mm_bg", x, y, w, h, () -> {}, null, true);
        Draw.shadow(g, x, y, w, h, 9, 6, Math.round(22f * a));
        Draw.round(g, x, y, w, h, 9, col(0xFA1A1E24));
        Draw.outline(g, x, y, w, h, 9, 1, col(0x1FFFFFFF));

        // Each option resends the current range, so switching mode keeps it.
        modeOption(g, "mm_phones", x + 3, y + 4, w - 6, UiTheme.Icon.HEADPHONES,
                "braberix.mp3.chip_phones", "braberix.mp3.phones_desc",
                !speaker, () -> setMp3Mode(false, range));
        modeOption(g, "mm_speaker", x + 3, y + 30, w - 6, UiTheme.Icon.SPEAKER,
                "braberix.mp3.chip_speaker", "braberix.mp3.speaker_desc",
                speaker, () -> setMp3Mode(true, range));

        if (speaker) {         // range only applies to the speaker
            float ry = y + 59;
            Draw.round(g, x + 8, ry, w - 16, 1, 0, col(0x22FFFFFF));
            UiTheme.icon(g, UiTheme.Icon.RANGE, x + 9, ry + 6, 11, col(0xFFA3A9B2));
            text(g, Component.m_237115_("braberix.mp3.range_label").getString(),
                    x + 24, ry + 8, 0xFFA3A9B2);
            String r = Component.m_237110_("braberix.mp3.range", range).getString();
            float px = x + w - 22;
            // The range moves in steps of 4; the buttons are disabled at 32 and 4, and denyKey
            // explains why when a disabled one is clicked.
            iconButton(g, "mm_range_up", px, ry + 4, 16, 16, UiTheme.Icon.PLUS, 9,
                    () -> setMp3Mode(true, range + 4),
                    Component.m_237115_("braberix.mp3.range_up"), range < 32, false);
            // The range text is right-aligned against the + button and the - button sits left of
            // it, so that button follows the text's width.
            float tx = px - 3 - f_96547_.m_92895_(r);
            text(g, r, tx, ry + 8, 0xFFF1F3F5);
            iconButton(g, "mm_range_down", tx - 19, ry + 4, 16, 16, UiTheme.Icon.MINUS, 9,
                    () -> setMp3Mode(true, range - 4),
                    Component.m_237115_("braberix.mp3.range_down"), range > 4, false);
        }
        ui = 1f;
    }

    /** Menu option: icon, label and short description; the active one is highlighted. */
    private void modeOption(GuiGraphics g, String id, float x, float y, float w,
                            UiTheme.Icon icon, String labelKey, String descKey, boolean active, Runnable action) {
        // Rows are 24 px high; the active option is tinted with the accent and gets a check mark,
        // the others only tint on hover.
        boolean hv = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 24;
        float h = hover(id).to(hv ? 1f : 0f);
        if (active) {
            Draw.round(g, x, y, w, 24, 6, col(Draw.alpha(UiTheme.accent, 0.18f)));
        } else if (h > 0.01f) {
            Draw.round(g, x, y, w, 24, 6, col(Draw.alpha(0x14FFFFFF, h)));
        }
        UiTheme.icon(g, icon, x + 6, y + 6, 12,
                col(active ? UiTheme.accent : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, h)));
        text(g, Component.m_237115_(labelKey).getString(), x + 24, y + 3,
                active ? 0xFFF1F3F5 : Draw.mix(0xFFA3A9B2, 0xFFF1F3F5, h));
        text(g, Draw.ellipsize(f_96547_, Component.m_237115_(descKey).getString(), (int) w - 42),
                x + 24, y + 13, active ? 0xFFA3A9B2 : 0xFF646B75);
        if (active) {
            UiTheme.icon(g, UiTheme.Icon.CHECK, x + w - 17, y + 7, 10, col(UiTheme.accent));
        }
        zone(id, x, y, w, 24, action, null, true);
    }

    private void drawPreview(GuiGraphics g) {
        float x = pvX, y = pvY, w = pvW, h = pvH;
        float r = 8;
        Draw.shadow(g, x, y, w, h, r, 5, 16);
        Draw.round(g, x, y, w, h, r, 0xFF050607);

        // The status chooses the overlay drawn over the video or cover below.
        ScreenRuntime.Status st = rt.status();
        // Types without a screen always show cover art instead of video.
        boolean screen = type != null && type.hasScreen();
        ScreenRuntime.Content content = screen ? rt.content() : null;
        MediaItem cur = currentItem();

        // No video texture: show the cover art instead.
        boolean audioOnly = !screen || content == null;
        // Smoothed spectrum: fast attack, slow release.
        boolean hasSpectrum = rt.spectrum(spectrum);
        for (int i = 0; i < spectrum.length; i++) {
            float target = hasSpectrum ? spectrum[i] : 0f;
            // Rising values move 55% of the way to the target per frame, falling ones 12%.
            // Example: shown 0.2 with target 1.0 becomes 0.64; with target 0 it becomes 0.176.
            float k = target > spectrumShown[i] ? 0.55f : 0.12f;
            spectrumShown[i] += (target - spectrumShown[i]) * k;
        }
        if (!audioOnly) {
            // Fit the video inside the preview, keeping its aspect ratio.
            float ta = (float) content.width() / Math.max(1, content.height());
            // Example: a 4:3 video in a 368x207 box gives bh = 368 / 1.333 = 276, more than 207,
            // so it becomes 207 tall and 276 wide, centered.
            float bw = w, bh = w / ta;
            if (bh > h) { bh = h; bw = h * ta; }
            // The corner radius never exceeds half the shorter side of the fitted video.
            Draw.texRound(g, content.texture(), x + (w - bw) / 2f, y + (h - bh) / 2f,
                    bw, bh, Math.min(r, Math.min(bw, bh) / 2f), 0, 0, 1, 1, 0xFFFFFFFF);
        } else if (cur != null) {
            drawNowPlayingArt(g, cur, x, y, w, h, r);
        }

        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float cx = x + w / 2f, cy = y + h / 2f;

        switch (st) {
            case LOADING -> {
                Draw.round(g, x, y, w, h, r,
                        audioOnly ? 0x55000000 : 0x88000000);
                Draw.spinner(g, cx, cy - 6, 13, 3, UiTheme.accent);
                String lab = loadingText(cur, rt);
                g.m_280056_(f_96547_, lab, (int) (cx - f_96547_.m_92895_(lab) / 2f), (int) (cy + 14),
                        0xFFA3A9B2, false);
            }
            case ERROR, BLOCKED, NO_VLC -> {
                Draw.round(g, x, y, w, h, r, 0xAA000000);
                UiTheme.icon(g, UiTheme.Icon.WARNING, cx - 10, cy - 26, 20, 0xFFFFB547);
                // NO_VLC shows the engine's hint, BLOCKED a fixed text, and ERROR the runtime's
                // own message.
                String msg = st == ScreenRuntime.Status.NO_VLC
                        ? Component.m_237115_(VlcEngine.hintKey()).getString()
                        : st == ScreenRuntime.Status.BLOCKED
                                ? Component.m_237115_("braberix.status.blocked").getString()
                                : rt.message();
                int ly = (int) cy;
                for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(msg), (int) w - 24)) {
                    // Lines are 10 px apart and stop before running past the preview's bottom
                    // edge.
                    if (ly > y + h - 12) break;
                    g.m_280649_(f_96547_, line, (int) (cx - f_96547_.m_92724_(line) / 2f), ly, 0xFFF1F3F5, false);
                    ly += 10;
                }
            }
            case OFF -> {
                Draw.round(g, x, y, w, h, r, 0xD0000000);
                // Power button in the middle of the preview.
                float pr = 16;
                // Hover is a circle test against the 16 px radius, matching the drawn disc.
                boolean hv = Math.hypot(mouseX - cx, mouseY - (cy - 6)) < pr;
                Draw.disc(g, cx, cy - 6, pr, hv ? 0x33FFFFFF : 0x1FFFFFFF);
                UiTheme.icon(g, UiTheme.Icon.POWER, cx - 9, cy - 15, 18,
                        hv ? 0xFFF1F3F5 : 0xFFA3A9B2);
                // The power zone is the square around the disc and needs the plain control bit.
                zone("pv_power", cx - pr, cy - 6 - pr, pr * 2, pr * 2,
                        () -> send(ControlAction.POWER, 0),
                        Component.m_237115_("braberix.player.power_on"), canControl);
                String lab = Component.m_237115_("braberix.status.off").getString();
                g.m_280056_(f_96547_, lab, (int) (cx - f_96547_.m_92895_(lab) / 2f), (int) (cy + 16),
                        0xFFA3A9B2, false);
            }
            case IDLE, OFF_AIR -> {
                // IDLE with an item loaded draws nothing extra; OFF_AIR and an empty IDLE show the
                // empty state.
                if (cur != null && st != ScreenRuntime.Status.OFF_AIR) break;
                drawEmpty(g, x, y, w, h, st == ScreenRuntime.Status.OFF_AIR);
            }
            case PAUSED -> {
                Draw.round(g, x, y, w, h, r, 0x66000000);
                bigPlayButton(g, cx, cy, false, true);
            }
            default -> {}
        }

        if (st == ScreenRuntime.Status.PLAYING || st == ScreenRuntime.Status.PAUSED
                || st == ScreenRuntime.Status.STANDBY) {
            // Play/pause button appears on hover.
            float a = hovers.computeIfAbsent("pv_hover", k -> new Anim(10f)).to(hover ? 1f : 0f);
            // In PAUSED the big button is already drawn, so hovering only adds the volume hint.
            if (a > 0.01f && st != ScreenRuntime.Status.PAUSED) {
                Draw.round(g, x, y, w, h, r, Draw.alpha(0x55000000, a));
                g.m_280168_().m_85836_();
                float s = 0.9f + 0.1f * a;
                g.m_280168_().m_252880_(cx, cy, 0);
                g.m_280168_().m_85841_(s, s, 1f);
                g.m_280168_().m_252880_(-cx, -cy, 0);
                bigPlayButton(g, cx, cy, playing(), a > 0.5f);
                g.m_280168_().m_85849_();
            }
            if (a > 0.01f) {
                String hint = Component.m_237115_("braberix.player.wheel_volume").getString();
                g.m_280056_(f_96547_, hint,
                        (int) (x + w - 8 - f_96547_.m_92895_(hint)), (int) (y + h - 13),
                        Draw.alpha(0xCCFFFFFF, a), false);
            }
            // The whole preview toggles playback, but only in the PLAYING, PAUSED and STANDBY
            // states.
            zone("pv_toggle", x, y, w, h, this::togglePlay, null,
                    canControlPlayback() || canControl);
        }

        // LIVE pill for streams without duration.
        if (rt.durationMs() == 0 && st == ScreenRuntime.Status.PLAYING) {
            String live = Component.m_237115_("braberix.player.live").getString();
            int lw = f_96547_.m_92895_(live) + 16;
            Draw.round(g, x + 8, y + 8, lw, 13, 6.5f, LIVE);
            // The dot pulses between 0.6 and 1.0 alpha; |sin(t / 400)| repeats every π * 400 ms,
            // about 1.26 s.
            float pulse = 0.6f + 0.4f * (float) Math.abs(Math.sin(System.currentTimeMillis() / 400.0));
            Draw.disc(g, x + 14, y + 14.5f, 2.5f, Draw.alpha(0xFFFFFFFF, pulse));
            g.m_280056_(f_96547_, live, (int) x + 20, (int) y + 11, 0xFFFFFFFF, false);
        }

        // Drawn last so the overlay sits above every status.
        drawVolumeOsd(g, x, y, w, h);
    }

    /** MP3 cover square with play/pause, loading, error and live states. */
    private void drawMp3Cover(GuiGraphics g) {
        float x = pvX, y = pvY, s = pvW, r = 9;
        // Same smoothing as drawPreview, on the same arrays; only one of the two runs per frame,
        // since the MP3 never draws the preview.
        boolean hasSpectrum = rt.spectrum(spectrum);
        for (int i = 0; i < spectrum.length; i++) {
            float target = hasSpectrum ? spectrum[i] : 0f;
            spectrumShown[i] += (target - spectrumShown[i]) * (target > spectrumShown[i] ? 0.55f : 0.12f);
        }
        MediaItem cur = currentItem();
        Draw.shadow(g, x, y, s, s, r, 7, 22);
        // Without an item the empty cover returns early, so it has no toggle zone.
        if (cur == null) {
            // Empty state: gradient with a floating music icon.
            Draw.round(g, x, y, s, s, r, Draw.mix(0xFF1A1D23, UiTheme.accent, 0.22f),
                    0xFF111317);
            Draw.outline(g, x, y, s, s, r, 1, 0x14FFFFFF);
            float is = Math.min(40f, s * 0.36f);
            float bob = (float) Math.sin(System.currentTimeMillis() / 700.0) * 1.5f;
            Draw.glow(g, x + s / 2f, y + s / 2f, is * 1.3f, Draw.alpha(UiTheme.accent, 0.28f));
            UiTheme.icon(g, UiTheme.Icon.MUSIC, x + (s - is) / 2f,
                    y + (s - is) / 2f + bob, is, 0xD9FFFFFF);
            drawVolumeOsd(g, x, y, s, s);
            return;
        }
        covers.draw(g, Covers.thumbOf(cur), x, y, s, s, r, 320, 255,
                UiTheme.Icon.MUSIC, Draw.mix(0xFF1A1D23, UiTheme.accent, 0.2f));

        ScreenRuntime.Status st = rt.status();
        boolean pl = playing();
        boolean hover = mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s;
        float cx = x + s / 2f, cy = y + s / 2f;
        float hA = hovers.computeIfAbsent("pv_hover", k -> new Anim(10f))
                .to(hover ? 1f : 0f);

        // The loading veil shows only while playback is also on.
        if (st == ScreenRuntime.Status.LOADING && pl) {
            Draw.round(g, x, y, s, s, r, 0x8C000000);
            // Covers under 80 px show only the spinner, centered.
            boolean label = s >= 80;
            Draw.spinner(g, cx, cy - (label ? 6 : 0), Math.min(13f, s / 6f), 3, UiTheme.accent);
            if (label) {
                String lab = Draw.ellipsize(f_96547_, loadingText(cur, rt), (int) s - 10);
                g.m_280056_(f_96547_, lab, (int) (cx - f_96547_.m_92895_(lab) / 2f),
                        (int) (cy + 14), 0xFFA3A9B2, false);
            }
        } else if (st == ScreenRuntime.Status.ERROR || st == ScreenRuntime.Status.BLOCKED
                || st == ScreenRuntime.Status.NO_VLC) {
            Draw.round(g, x, y, s, s, r, 0xB4000000);
            String msg = st == ScreenRuntime.Status.NO_VLC
                    ? Component.m_237115_(VlcEngine.hintKey()).getString()
                    : st == ScreenRuntime.Status.BLOCKED
                            ? Component.m_237115_("braberix.status.blocked").getString()
                            : rt.message();
            // Warning icon plus as many message lines as fit.
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(msg), (int) s - 12);
            // Each line takes 10 px and 30 px go to the icon and margins. Example: s = 120 fits 9
            // lines, and the icon with the text block is centered vertically.
            int shown = Math.max(0, Math.min(lines.size(), (int) ((s - 30) / 10f)));
            float ly = cy - (shown * 10 + 18) / 2f;
            UiTheme.icon(g, UiTheme.Icon.WARNING, cx - 7, ly, 14, 0xFFFFB547);
            for (int i = 0; i < shown; i++) {
                FormattedCharSequence line = lines.get(i);
                g.m_280649_(f_96547_, line, (int) (cx - f_96547_.m_92724_(line) / 2f),
                        (int) ly + 18 + i * 10, 0xFFF1F3F5, false);
            }
        } else {
            // Veil and play button: always when not playing, on hover while playing.
            float veil = pl ? hA : 1f;
            if (veil > 0.01f) {
                Draw.round(g, x, y, s, s, r, Draw.alpha(0x66000000, veil));
                // The button shrinks with the cover below 110 px and, while playing, grows from
                // 90% with the hover.
                float sc = Math.min(1f, s / 110f) * (pl ? 0.9f + 0.1f * hA : 1f);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(cx, cy, 0);
                g.m_280168_().m_85841_(sc, sc, 1f);
                g.m_280168_().m_252880_(-cx, -cy, 0);
                bigPlayButton(g, cx, cy, pl, hA > 0.5f || !pl);
                g.m_280168_().m_85849_();
            }
            // The spectrum chip shows only while playing and not hovered; with no smoothed value
            // above 0.01 the bars get null instead of the array.
            if (pl && hA < 0.5f) {
                // Small spectrum chip in the corner while playing.
                float bw = 24, bh = 15;
                float bx = x + s - bw - 5, by = y + s - bh - 5;
                Draw.round(g, bx, by, bw, bh, 7.5f, 0xB3000000);
                Draw.bars(g, bx + 6, by + bh - 4, bw - 12, 8, 4, 1.2f, 0xFFFFFFFF,
                        anyAbove(spectrumShown, 0.01f) ? spectrumShown : null, true);
            }
            if (hA > 0.01f && s >= 110) {
                String hint = Component.m_237115_("braberix.player.wheel_volume").getString();
                g.m_280056_(f_96547_, hint,
                        (int) (cx - f_96547_.m_92895_(hint) / 2f), (int) (y + s - 13),
                        Draw.alpha(0xCCFFFFFF, hA), false);
            }
        }
        if (rt.durationMs() == 0 && pl) {
            String live = Component.m_237115_("braberix.player.live").getString();
            int lw = f_96547_.m_92895_(live) + 16;
            Draw.round(g, x + 6, y + 6, lw, 13, 6.5f, LIVE);
            float pulse = 0.6f + 0.4f * (float) Math.abs(Math.sin(System.currentTimeMillis() / 400.0));
            Draw.disc(g, x + 12, y + 12.5f, 2.5f, Draw.alpha(0xFFFFFFFF, pulse));
            g.m_280056_(f_96547_, live, (int) x + 18, (int) y + 9, 0xFFFFFFFF, false);
        }
        // The whole cover toggles playback with no permission check, since the MP3 always grants
        // control.
        zone("pv_toggle", x, y, s, s, this::togglePlay, null, true);
        drawVolumeOsd(g, x, y, s, s);
    }

    /** Loading label: download percentage when known, otherwise by kind of URL. */
    private String loadingText(@Nullable MediaItem cur, MediaDevice rt) {
        // A negative progress means unknown. Example: 0.427 is shown as "43%".
        float dl = rt.downloadProgress();
        if (dl >= 0) {
            return Component.m_237110_("braberix.player.loading_file",
                    Math.round(dl * 100) + "%").getString();
        }
        return Component.m_237115_(loadingKey(cur)).getString();
    }

    private String loadingKey(@Nullable MediaItem cur) {
        if (cur == null) return "braberix.player.loading";
        if (YtDlp.isSearch(cur.url())) return "braberix.player.loading_search";
        if (YtDlp.needsResolver(cur.url())) return "braberix.player.loading_site";
        return "braberix.player.loading";
    }

    /** Audio-only preview: darkened cover background, centered cover and spectrum bars. */
    private void drawNowPlayingArt(GuiGraphics g, MediaItem cur, float x, float y,
                                   float w, float h, float r) {
        String thumb = Covers.thumbOf(cur);
        ImageCache.Entry e = covers.get(thumb, 320);
        ResourceLocation tex = e != null && e.status() == ImageCache.Status.READY
                ? e.texture() : null;

        if (tex != null) {
            // Background: cover cropped to its central part, darkened.
            float[] uv = Draw.coverUv(e.width(), e.height(), w, h);
            // Trims 18% of the cover's UV span from each side, zooming into its center. Example: a
            // full 0-1 span becomes 0.18-0.82.
            float du = (uv[2] - uv[0]) * 0.18f, dv = (uv[3] - uv[1]) * 0.18f;
            Draw.texRound(g, tex, x, y, w, h, r,
                    uv[0] + du, uv[1] + dv, uv[2] - du, uv[3] - dv, 0xFF6A6A6A);
            Draw.round(g, x, y, w, h, r, 0x99000000, 0xDD000000);
        } else {
            // Until the cover is ready, a gradient from its color, or the accent, fills the area.
            int c = e != null && e.color() != 0 ? e.color() : UiTheme.accent;
            Draw.round(g, x, y, w, h, r, Draw.mix(0xFF0B0D10, c, 0.35f), 0xFF07080A);
        }

        // The cover is 42% of the width but always leaves 34 px below it for the bars.
        float side = Math.min(h - 34f, w * 0.42f);
        float ax = x + (w - side) / 2f, ay = y + 10f;
        Draw.shadow(g, ax, ay, side, side, 6f, 6, 24);
        covers.draw(g, thumb, ax, ay, side, side, 6f, 320, 255, UiTheme.Icon.MUSIC, 0xFF23272E);

        int n = 16;
        // The bars span up to 1.6 times the cover side, with at least 20 px of margin on each
        // side.
        float bw = Math.min(w - 40f, side * 1.6f);
        Draw.bars(g, x + (w - bw) / 2f, y + h - 8f, bw, 16f, n, 2f,
                Draw.alpha(0xFFFFFFFF, 0.85f), anyAbove(spectrumShown, 0.01f) ? spectrumShown : null,
                playing());
    }

    // Raw and smoothed spectrum.
    private final float[] spectrum = new float[16];
    /**
     * Both arrays must keep the same length, since the smoothing loops index the shown array with
     * the raw array's length.
     */
    private final float[] spectrumShown = new float[16];

    private static boolean anyAbove(float[] a, float v) {
        // Lets the bar drawer get null when the smoothed spectrum has nothing above the threshold.
        for (float f : a) if (f > v) return true;
        return false;
    }

    /** Empty or off-air preview; shows recommendations when possible. */
    private void drawEmpty(GuiGraphics g, float x, float y, float w, float h, boolean offAir) {
        // Recommendations are tried only when not off-air, outside MP3 and with edit rights, since
        // their cards edit the queue.
        if (!offAir && !mp3 && canEditQueue() && drawRecommendations(g, x, y, w, h)) return;
        float cx = x + w / 2f, cy = y + h / 2f;
        Draw.glow(g, cx, cy - 10, 46, Draw.alpha(UiTheme.accent, 0.25f));
        float bob = (float) Math.sin(System.currentTimeMillis() / 700.0) * 2f;
        UiTheme.icon(g, offAir ? UiTheme.Icon.CHANNEL : UiTheme.Icon.SPARKLE,
                cx - 14, cy - 30 + bob, 28, offAir ? 0xFFA3A9B2 : UiTheme.accent);
        String a = Component.m_237115_(offAir ? "braberix.status.off_air" : "braberix.player.empty_title").getString();
        String b = Component.m_237115_(offAir ? "braberix.player.offair_hint"
                : canEditQueue() ? "braberix.player.empty_hint"
                : "braberix.player.empty_ro").getString();
        // The title is drawn at titleScale, so its centering offset is scaled the same way.
        Draw.text(g, f_96547_, a, cx - f_96547_.m_92895_(a) * 0.5f * Draw.titleScale(),
                cy + 4, 0xFFF1F3F5, Draw.titleScale(), false);
        int ly = (int) (cy + 20);
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(b), (int) w - 30)) {
            g.m_280649_(f_96547_, line, (int) (cx - f_96547_.m_92724_(line) / 2f), ly, 0xFFA3A9B2, false);
            ly += 10;
        }
    }

    /**
     * Grid of recommendations in the empty preview, with placeholders while
     * loading. False if there is nothing to show.
     */
    private boolean drawRecommendations(GuiGraphics g, float x, float y, float w, float h) {
        List<Recommendations.Rec> recs = Recommendations.get();
        boolean loading = Recommendations.loading();
        // Nothing is drawn when there are no results and either loading has stopped or there are
        // no seeds to load from; drawEmpty then shows its plain message.
        if (recs.isEmpty() && (!loading || !Recommendations.hasSeeds())) return false;

        float pad = 10, top = y + 8;
        UiTheme.icon(g, UiTheme.Icon.SPARKLE, x + pad, top, 10, UiTheme.accent);
        // The title leaves room for its icon, the refresh button and, while loading, the spinner.
        String title = Draw.ellipsize(f_96547_,
                Component.m_237115_("braberix.player.recs_title").getString(),
                (int) (w - 2 * pad - 14 - 24 - (loading ? 16 : 0)));
        g.m_280056_(f_96547_, title, (int) (x + pad + 14), (int) top + 1, 0xFFF1F3F5, false);
        if (loading) Draw.spinner(g, x + pad + 14 + f_96547_.m_92895_(title) + 9, top + 5, 4.5f, 1.5f, UiTheme.accent);
        iconButton(g, "recs_refresh", x + w - pad - 18, top - 3, 18, 15, UiTheme.Icon.LOOP, 10,
                Recommendations::refresh, Component.m_237115_("braberix.player.recs_refresh"),
                !loading, false);

        float gy = top + 17, gap = 8;
        // 2 to 4 columns of about 112 px.
        int cols = Math.max(2, Math.min(4, (int) ((w - 2 * pad + gap) / 112)));
        // Example: w = 368 gives (348 + 8) / 112 = 3 columns of (348 - 16) / 3, about 110.7 px,
        // with thumbs about 62.2 px and cards about 86.2 px tall.
        float cw = (w - 2 * pad - gap * (cols - 1)) / cols;
        float th = cw * 9f / 16f, ch = th + 24;       // 16:9 thumb + title + channel
        // Rows that fit below the title, at least one even if it overflows.
        int rows = Math.max(1, (int) ((y + h - 4 - gy + gap) / (ch + gap)));
        // While loading with no results the whole grid is placeholders; otherwise only as many
        // cards as results.
        int n = Math.min(cols * rows, recs.isEmpty() ? cols * rows : recs.size());
        for (int i = 0; i < n; i++) {
            float cx = x + pad + (i % cols) * (cw + gap);
            float cy = gy + (i / cols) * (ch + gap);
            if (i < recs.size()) recCard(g, recs.get(i), i, cx, cy, cw, th);
            else {                                                 // placeholder while loading
                covers.draw(g, "", cx, cy, cw, th, 6, 1, 255, UiTheme.Icon.FILM, 0xFF16191E);
                Draw.round(g, cx, cy + th + 5, cw * 0.85f, 6, 3, 0xFF1B1E23);
                Draw.round(g, cx, cy + th + 15, cw * 0.5f, 5, 2.5f, 0xFF16191E);
            }
        }
        return true;
    }

    private void recCard(GuiGraphics g, Recommendations.Rec rec, int i, float x, float y, float w, float th) {
        // Zone ids carry the card position, so hover state is kept per position.
        String id = "rec_" + i;
        boolean hv = mouseX >= x - 2 && mouseX < x + w + 2 && mouseY >= y - 2 && mouseY < y + th + 22;
        float a = hover(id).to(hv ? 1f : 0f);
        if (a > 0.01f) Draw.round(g, x - 3, y - 3, w + 6, th + 26, 7, Draw.alpha(0x14FFFFFF, a));
        covers.draw(g, rec.thumb(), x, y, w, th, 6, 320, 255, UiTheme.Icon.FILM, 0xFF1B1E23);
        // The duration badge is drawn at 75% scale, so its width uses the scaled text width.
        if (rec.durationMs() > 0) {
            String d = fmt(rec.durationMs());
            float dw = f_96547_.m_92895_(d) * 0.75f + 6;
            Draw.round(g, x + w - dw - 3, y + th - 11, dw, 9, 3, 0xD9000000);
            Draw.text(g, f_96547_, d, x + w - dw, y + th - 9.5f, 0xFFFFFFFF, 0.75f, false);
        }
        if (a > 0.01f) {               // hover: play button over the thumb
            Draw.round(g, x, y, w, th, 6, Draw.alpha(0x59000000, a));
            Draw.disc(g, x + w / 2f, y + th / 2f, 11, Draw.alpha(0xE6FFFFFF, a));
            UiTheme.icon(g, UiTheme.Icon.PLAY, x + w / 2f - 5, y + th / 2f - 6, 12, Draw.alpha(0xFF101215, a));
        }
        g.m_280056_(f_96547_, Draw.ellipsize(f_96547_, rec.title(), (int) w), (int) x, (int) (y + th + 4),
                0xFFF1F3F5, false);
        // The channel line is shortened to w / 0.75 because it is drawn at 0.75 scale.
        if (!rec.channel().isEmpty()) Draw.text(g, f_96547_,
                Draw.ellipsize(f_96547_, rec.channel(), (int) (w / 0.75f)), x, y + th + 14,
                0xFFA3A9B2, 0.75f, false);
        // A card click inserts the item after the current one and plays it; both this zone and the
        // add button need edit rights.
        zone(id, x - 2, y - 2, w + 4, th + 24,
                () -> playNow(List.of(rec.toItem()), false),
                Component.m_237110_("braberix.player.recs_play", rec.title()), canEditQueue());
        // Add-to-queue button in the corner on hover.
        if (a > 0.01f) {
            float bx = x + w - 17, by = y + 3;
            boolean ph = mouseX >= bx && mouseX < bx + 14 && mouseY >= by && mouseY < by + 14;
            Draw.disc(g, bx + 7, by + 7, 7.5f, Draw.alpha(ph ? UiTheme.accent : 0xE6101215, a));
            UiTheme.icon(g, UiTheme.Icon.PLUS, bx + 2.5f, by + 2.5f, 9, Draw.alpha(0xFFFFFFFF, a));
            zone(id + "_add", bx, by, 14, 14, () -> enqueue(List.of(rec.toItem())),
                    Component.m_237115_("braberix.player.recs_add"), canEditQueue());
        }
    }

    /** Recommendation state as text, for automated tests. */
    public static String autotestRecs() {
        // Reports the count, the loading state, whether seeds exist, and the first title and
        // channel.
        List<Recommendations.Rec> r = Recommendations.get();
        return "n=" + r.size() + " buscando=" + Recommendations.loading()
                + " sementes=" + Recommendations.hasSeeds()
                + (r.isEmpty() ? "" : " 1ª=\"" + r.get(0).title()
                + "\" (" + r.get(0).channel() + ")");
    }

    private void bigPlayButton(GuiGraphics g, float cx, float cy, boolean playingNow, boolean strong) {
        // `strong` picks a more opaque disc; the play icon is moved 1 px right so it looks
        // centered.
        Draw.disc(g, cx, cy, 20, strong ? 0xE6FFFFFF : 0xB3FFFFFF);
        UiTheme.icon(g, playingNow ? UiTheme.Icon.PAUSE : UiTheme.Icon.PLAY,
                cx - 10 + (playingNow ? 0 : 1), cy - 10, 20, 0xFF0D0F12);
    }

    /** Volume overlay after a change; fades out after 1.1 s. */
    private void drawVolumeOsd(GuiGraphics g, float x, float y, float w, float h) {
        // Fully visible for 1.1 s, then fades linearly over 0.3 s. Example: 1250 ms after a change
        // the alpha is 0.5.
        long since = System.currentTimeMillis() - volumeOsdAt;
        if (since > 1400) return;
        float a = since < 1100 ? 1f : 1f - (since - 1100) / 300f;
        int v = volume();
        float ow = 120, oh = 22;
        float ox = x + (w - ow) / 2f, oy = y + h - oh - 10;
        Draw.round(g, ox, oy, ow, oh, 11, Draw.alpha(0xE0101215, a));
        UiTheme.Icon ic = v == 0 || deviceMuted() ? UiTheme.Icon.MUTE
                : v < 50 ? UiTheme.Icon.VOL_LOW : UiTheme.Icon.VOL_HIGH;
        UiTheme.icon(g, ic, ox + 7, oy + 4, 14, Draw.alpha(0xFFF1F3F5, a));
        float bx = ox + 26, bw = ow - 58;
        Draw.round(g, bx, oy + 9.5f, bw, 3, 1.5f, Draw.alpha(0x33FFFFFF, a));
        Draw.round(g, bx, oy + 9.5f, bw * v / 100f, 3, 1.5f, Draw.alpha(0xFFFFFFFF, a));
        String t = v + "%";
        g.m_280056_(f_96547_, t, (int) (ox + ow - 8 - f_96547_.m_92895_(t)), (int) oy + 7,
                Draw.alpha(0xFFF1F3F5, a), false);
    }

    private void drawInfo(GuiGraphics g) {
        // Seek and transport stack under the title block, using the Y it returns.
        int belowTitle = drawTitleBlock(g, colX, infoY, colW);

        drawSeek(g, colX, belowTitle, colW);
        drawTransport(g, colX, belowTitle + 14, colW);
    }

    /**
     * Title (marquee), favorite heart and a subtitle line with source icon and
     * queue position. Returns the Y below the block.
     */
    private int drawTitleBlock(GuiGraphics g, int x, int y, int w) {
        MediaItem cur = currentItem();
        float ts = Draw.titleScale();
        String[] parts = splitTitle(cur);
        String main = parts[0].isEmpty()
                ? Component.m_237115_("braberix.player.nothing").getString() : parts[0];
        Draw.marquee(g, f_96547_, main, x, y + 2, w - 24,
                cur == null ? 0xFF646B75 : 0xFFF1F3F5, ts);

        // No heart is drawn for a plain tape.
        if (cur != null && !fita()) {
            boolean fav = MediaLibrary.isFavorite(cur.url());
            float pop = heartPop.to(1f);
            // heartPop eases from 0.4 to 1, and easeOutBack lets the icon overshoot slightly past
            // 16 px before settling.
            float s = 16 * (0.7f + 0.3f * Draw.easeOutBack(pop));
            boolean hv = mouseX >= x + w - 18 && mouseX < x + w
                    && mouseY >= y && mouseY < y + 16;
            UiTheme.icon(g, fav ? UiTheme.Icon.HEART_FULL : UiTheme.Icon.HEART,
                    x + w - 9 - s / 2f, y + 8 - s / 2f, s, fav ? 0xFFFF4D6D
                            : hv ? 0xFFF1F3F5 : 0xFFA3A9B2);
            zone("fav_cur", x + w - 18, y, 18, 16, () -> toggleFavorite(cur),
                    Component.m_237115_(fav ? "braberix.player.unfav"
                            : "braberix.player.fav"), true);
        }

        // The subtitle line sits 5 px below the scaled title height.
        int y2 = y + (int) Math.ceil(9f * ts) + 5;
        int sx = x;
        if (cur != null) {
            // Source brand icon.
            MusicSource src = cur.source().isEmpty() ? MusicSource.detect(cur.url())
                    : MusicSource.byId(cur.source());
            UiTheme.icon(g, UiTheme.brand(src), sx, y2 - 1, 10, 0xFFFFFFFF);
            sx += 13;
        }
        String sub = parts[1];
        MediaProgram live = rt.program();
        // The position only shows for programs with more than one item. Example: index 2 of 5
        // reads as item 3 of 5.
        if (live != null && live.size() > 1 && !fita()) {
            String pos = Component.m_237110_("braberix.player.position",
                    live.index() + 1, live.size()).getString();
            sub = sub.isEmpty() ? pos : sub + (mp3 ? " · " : "  ·  ") + pos;
        }
        // An empty MP3 shows a hint in place of the subtitle.
        if (cur == null && mp3) {
            sub = Component.m_237115_("braberix.mp3.empty_hint").getString();
        }
        g.m_280056_(f_96547_, Draw.ellipsize(f_96547_, sub, x + w - sx),
                sx, y2, 0xFFA3A9B2, false);
        return y2 + 14;
    }

    /**
     * Splits an item's title into main text and subtitle at " — ". Without a
     * title, uses the known or runtime title, or the URL's file name and host.
     */
    String[] splitTitle(@Nullable MediaItem it) {
        // Title fallbacks in order: the item's own title, the one yt-dlp knows for its URL, then
        // the runtime's title when it is the playing item.
        if (it == null) return new String[]{"", ""};
        String t = it.title();
        if (t.isEmpty()) t = YtDlp.knownTitle(it.url());
        if (t.isEmpty() && it == currentItem()) t = rt.title();
        // Splits at the last " — ". Example: "Song — Artist — Live" gives "Song — Artist" and
        // "Live".
        int dash = t.lastIndexOf(" — ");
        if (dash > 0) return new String[]{t.substring(0, dash), t.substring(dash + 3)};
        // Without any title, the URL's file name becomes the main text and its host the subtitle.
        if (t.isEmpty()) t = pretty(it.url());
        return new String[]{t, host(it.url())};
    }

    static String host(String url) {
        try {
            String h = URI.create(url).getHost();
            return h == null ? "" : h.replaceFirst("^(www|m|music)\\.", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Readable name for a link: the decoded last path segment, or the host. */
    static String pretty(String url) {
        try {
            URI u = URI.create(url);
            String path = u.getPath() == null ? "" : u.getPath();
            String tail = path.substring(path.lastIndexOf('/') + 1);
            tail = URLDecoder.decode(tail, StandardCharsets.UTF_8);
            return tail.isEmpty() ? host(url) : tail;
        } catch (Exception e) {
            return url;
        }
    }

    private void drawSeek(GuiGraphics g, int x, int y, int w) {
        long dur = rt.durationMs();
        // The position is computed against the server clock.
        long pos = rt.positionMs(ClientClock.serverNow());
        boolean ctl = canControlPlayback();

        // A zero duration means a live stream: a LIVE tag replaces the bar and nothing can be
        // seeked.
        if (dur == 0) {
            String live = Component.m_237115_("braberix.player.live").getString();
            Draw.round(g, x, y + 1, f_96547_.m_92895_(live) + 14, 11, 5.5f, 0x33FF3B5C);
            Draw.disc(g, x + 6, y + 6.5f, 2, LIVE);
            g.m_280056_(f_96547_, live, x + 11, y + 3, LIVE, false);
            return;
        }

        // A negative duration means unknown: the left shows 0:00 and the right "--:--". While
        // dragging, the left time previews the target instead of the position.
        String a = dur < 0 ? fmt(0)
                : fmt(dragSeek && seekPreview >= 0 ? (long) (seekPreview * Math.max(0, dur)) : pos);
        String b = dur > 0 ? fmt(dur) : "--:--";
        int bwid = f_96547_.m_92895_(b);
        // The track leaves 30 px on each side for the times; seekFrac uses the same bounds, so
        // both must change together.
        int x0 = x + 30, x1 = x + w - 30;
        g.m_280056_(f_96547_, a, x, y + 2, 0xFFA3A9B2, false);
        g.m_280056_(f_96547_, b, x + w - bwid, y + 2, 0xFFA3A9B2, false);

        // Seeking is done by dragging; the mouse handlers track the drag.
        boolean hv = mouseX >= x0 - 2 && mouseX < x1 + 2
                && mouseY >= y - 2 && mouseY < y + 12 && dur > 0;
        float hA = hovers.computeIfAbsent("seek", k -> new Anim(12f)).to(hv || dragSeek ? 1f : 0f);
        // The track thickens from 3 to 5 px on hover or while dragging.
        float th = 3 + hA * 2;
        float ty = y + 5.5f - th / 2;

        Draw.round(g, x0, ty, x1 - x0, th, th / 2, 0x2EFFFFFF);

        // Example: 90 s into a 360 s item fills a quarter of the track.
        float frac = dur > 0 ? Math.max(0, Math.min(1, (float) pos / dur)) : 0;
        if (dragSeek && seekPreview >= 0) frac = seekPreview;
        else if (hv) {
            float hf = (float) (mouseX - x0) / (x1 - x0);
            Draw.round(g, x0, ty, (x1 - x0) * Math.max(0, Math.min(1, hf)), th, th / 2, 0x1FFFFFFF);
        }
        Draw.round(g, x0, ty, (x1 - x0) * frac, th, th / 2,
                hv || dragSeek ? UiTheme.accent : 0xFFE8EAED);
        if (hA > 0.01f) Draw.disc(g, x0 + (x1 - x0) * frac, y + 5.5f, 4.5f * hA, 0xFFFFFFFF);

        // The seek zone has an empty action; the mouse handlers read its id to start a drag
        // instead.
        zone("seekbar", x0 - 2, y - 2, x1 - x0 + 4, 14, () -> {}, null, ctl && dur > 0);
    }

    /** Formats milliseconds as m:ss or h:mm:ss. */
    static String fmt(long ms) {
        // Example: 3725000 ms gives "1:02:05", 65000 ms gives "1:05", and negative values give
        // "0:00".
        long s = Math.max(0, ms) / 1000;
        long hh = s / 3600, mm = s / 60 % 60, ss = s % 60;
        return hh > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hh, mm, ss)
                : String.format(Locale.ROOT, "%d:%02d", mm, ss);
    }

    private void drawTransport(GuiGraphics g, int x, int y, int w) {
        // Transport centered in the space left of the volume control.
        int volW = 84;
        // The buttons are centered in the width left of the 84 px volume area.
        drawTransportButtons(g, x + (w - volW) / 2, y);

        int vx = x + w - volW;
        int v = volume();
        boolean muted = deviceMuted();
        UiTheme.Icon vi = muted || v == 0 ? UiTheme.Icon.MUTE
                : v < 50 ? UiTheme.Icon.VOL_LOW : UiTheme.Icon.VOL_HIGH;
        iconButton(g, "mute", vx, y + 5, 16, 16, vi, 12,
                () -> send(ControlAction.MUTE, 0),
                Component.m_237115_(muted ? "braberix.player.unmute" : "braberix.player.mute"),
                canControl, muted);
        drawVolumeSlider(g, vx + 20, x + w - 4, y + 13, muted);
    }

    /** Shuffle, previous, play/pause, next and repeat, centered on `cx`. */
    private void drawTransportButtons(GuiGraphics g, int cx, int y) {
        // Buttons sit at fixed offsets from cx: shuffle -74, previous -48, the play disc at cx,
        // next +28 and repeat +56.
        boolean ctl = canControlPlayback();
        boolean edit = canEditQueue();
        MediaProgram p = rt.program();
        boolean shuffle = p != null && p.shuffle();
        RepeatMode rep = p != null ? p.repeat() : RepeatMode.TODOS;
        // Shuffle needs more than one item and never applies to a plain tape.
        boolean many = !fita() && queue.size() > 1;
        // Shuffle and repeat work with queue edit rights, or on a USB stick with the edit bit even
        // though the tape program is the one shown.
        boolean modes = edit || (pendrive() && canEdit);

        float pr = 13;                                          // play circle radius
        iconButton(g, "shuffle", cx - 74, y + 4, 18, 18, UiTheme.Icon.SHUFFLE, 12,
                () -> send(ControlAction.SHUFFLE, 0),
                Component.m_237115_(shuffle ? "braberix.player.shuffle_on" : "braberix.player.shuffle_off"),
                modes && many, shuffle);
        iconButton(g, "prev", cx - 48, y + 3, 20, 20, UiTheme.Icon.PREV, 14,
                () -> send(ControlAction.PREV, 0), Component.m_237115_("braberix.gui.prev"), ctl, false);

        boolean hv = Math.hypot(mouseX - cx, mouseY - (y + 13)) <= pr;
        float hA = hovers.computeIfAbsent("play", k -> new Anim(12f)).to(hv ? 1f : 0f);
        // The disc turns grey only when neither right allows toggling.
        Draw.disc(g, cx, y + 13, pr + hA, !ctl && !canControl ? 0xFF3A3F47
                : Draw.mix(0xFFF1F3F5, 0xFFFFFFFF, hA));
        boolean pl = playing();
        // The icon swaps when playMorph passes 0.5.
        float m = playMorph.to(pl ? 1f : 0f);
        float s = 14;
        UiTheme.icon(g, m > 0.5f ? UiTheme.Icon.PAUSE : UiTheme.Icon.PLAY,
                cx - s / 2f + (m > 0.5f ? 0 : 1), y + 13 - s / 2f, s, 0xFF0D0F12);
        zone("toggle", cx - pr, y + 13 - pr, pr * 2, pr * 2, this::togglePlay,
                Component.m_237115_(pl ? "braberix.player.pause" : "braberix.player.play"),
                ctl || canControl);

        iconButton(g, "next", cx + 28, y + 3, 20, 20, UiTheme.Icon.NEXT, 14,
                () -> send(ControlAction.NEXT, 0), Component.m_237115_("braberix.gui.next"), ctl, false);
        // UM shows the single-track icon; the button is drawn active unless the mode is NENHUM,
        // and its tooltip key is built from the lowercase mode name.
        UiTheme.Icon repIcon = rep == RepeatMode.UM ? UiTheme.Icon.REPEAT_ONE : UiTheme.Icon.REPEAT;
        iconButton(g, "repeat", cx + 56, y + 4, 18, 18, repIcon, 12,
                () -> send(ControlAction.REPEAT, 0),
                Component.m_237115_("braberix.player.repeat_" + rep.name().toLowerCase(Locale.ROOT)),
                modes && !fita(), rep != RepeatMode.NENHUM);
    }

    /** Volume slider; remembers its extent for dragging. */
    private void drawVolumeSlider(GuiGraphics g, float sx0, float sx1, float cy, boolean muted) {
        int v = volume();
        boolean vh = mouseX >= sx0 - 3 && mouseX < sx1 + 3 && mouseY >= cy - 7 && mouseY < cy + 7;
        float vA = hovers.computeIfAbsent("vol", k -> new Anim(12f)).to(vh || dragVolume ? 1f : 0f);
        float th = 3 + vA;
        float ty = cy - th / 2;
        Draw.round(g, sx0, ty, sx1 - sx0, th, th / 2, 0x2EFFFFFF);
        Draw.round(g, sx0, ty, (sx1 - sx0) * v / 100f, th, th / 2,
                muted ? 0xFF646B75 : vh || dragVolume ? UiTheme.accent : 0xFFE8EAED);
        Draw.disc(g, sx0 + (sx1 - sx0) * v / 100f, cy, 3 + 1.5f * vA, 0xFFFFFFFF);
        // Saved every frame so a drag maps against where the slider was last drawn; the MP3 and
        // wide layouts place it differently.
        volX0 = sx0;
        volX1 = sx1;
        zone("volbar", sx0 - 3, cy - 7, sx1 - sx0 + 6, 14, () -> {}, null, canControl);
    }

    /** MP3 volume row: mute button, slider and percentage. */
    private void drawMp3Volume(GuiGraphics g, int x, int y, int w) {
        int v = volume();
        boolean muted = deviceMuted();
        UiTheme.Icon vi = muted || v == 0 ? UiTheme.Icon.MUTE
                : v < 50 ? UiTheme.Icon.VOL_LOW : UiTheme.Icon.VOL_HIGH;
        iconButton(g, "mute", x - 3, y - 2, 16, 16, vi, 11,
                () -> send(ControlAction.MUTE, 0),
                Component.m_237115_(muted ? "braberix.player.unmute" : "braberix.player.mute"),
                canControl, muted);
        String pct = muted ? "—" : v + "%";
        // The slider ends where a "100%" label would start, so the track length does not change
        // with the value.
        float sx1 = x + w - f_96547_.m_92895_("100%") - 7;
        drawVolumeSlider(g, x + 19, sx1, y + 6, muted);
        g.m_280056_(f_96547_, pct, x + w - f_96547_.m_92895_(pct), y + 2, 0xFFA3A9B2, false);
    }

    /** MP3 "up next" rows below the volume, with a toggle to the full list. */
    private void drawUpNext(GuiGraphics g) {
        // Nothing is drawn when layoutMp3 left no room for rows.
        if (upRows <= 0) return;
        int x = colX, w = colW, y = upY;
        MediaProgram p = rt.program();
        boolean shuffle = p != null && p.shuffle();
        UiTheme.icon(g, UiTheme.Icon.QUEUE, x, y + 1, 10, 0xFFA3A9B2);
        String head = Component.m_237110_("braberix.mp3.up_next",
                remaining(shuffle)).getString();
        g.m_280056_(f_96547_, head, x + 14, y + 2, 0xFFA3A9B2, false);
        if (shuffle) UiTheme.icon(g, UiTheme.Icon.SHUFFLE,
                x + 18 + f_96547_.m_92895_(head), y + 1, 10, UiTheme.accent);

        String more = Component.m_237115_(mp3ListView
                ? "braberix.mp3.show_cover" : "braberix.mp3.show_queue").getString();
        int mw = f_96547_.m_92895_(more);
        boolean mh = mouseX >= x + w - mw - 4 && mouseX < x + w + 4
                && mouseY >= y - 2 && mouseY < y + 12;
        g.m_280056_(f_96547_, more, x + w - mw, y + 2,
                mh ? 0xFFF1F3F5 : 0xFF646B75, false);
        zone("up_more", x + w - mw - 4, y - 2, mw + 8, 14, this::toggleMp3List, null, true);

        List<Integer> next = upcoming(upRows, shuffle);
        if (next.isEmpty()) {
            // The hint tells an empty queue apart from a queue with nothing left after the current
            // item.
            String hint = Component.m_237115_(queue.isEmpty()
                    ? "braberix.mp3.empty_hint" : "braberix.mp3.up_next_end").getString();
            g.m_280056_(f_96547_, Draw.ellipsize(f_96547_, hint, w),
                    x, y + 20, 0xFF646B75, false);
            return;
        }
        for (int k = 0; k < next.size(); k++) {
            int i = next.get(k);
            MediaItem it = queue.get(i);
            // Rows start 15 px under the header and are 22 px apart, matching upH in layoutMp3.
            float ry = y + 15 + k * 22;
            boolean hv = mouseX >= x - 4 && mouseX < x + w + 4
                    && mouseY >= ry && mouseY < ry + 21;
            float a = hover("up_" + k).to(hv ? 1f : 0f);
            if (a > 0.01f) Draw.round(g, x - 4, ry, w + 8, 21, 6, Draw.alpha(0x14FFFFFF, a));
            covers.draw(g, Covers.thumbOf(it), x, ry + 2, 17, 17, 3, 96, 255,
                    UiTheme.Icon.MUSIC, 0xFF23272E);
            String[] parts = splitTitle(it);
            String dur = it.hintMs() > 0 ? fmt(it.hintMs()) : "";
            int tx = x + 23;
            // The title width leaves room for the duration when one is known.
            int tw = x + w - tx - (dur.isEmpty() ? 0 : f_96547_.m_92895_(dur) + 6);
            g.m_280056_(f_96547_, Draw.ellipsize(f_96547_, parts[0], tw),
                    tx, (int) ry + 2, Draw.mix(0xFFD9DCE0, 0xFFF1F3F5, a), false);
            g.m_280056_(f_96547_, Draw.ellipsize(f_96547_, parts[1], tw),
                    tx, (int) ry + 12, 0xFFA3A9B2, false);
            if (!dur.isEmpty()) {
                g.m_280056_(f_96547_, dur, x + w - f_96547_.m_92895_(dur),
                        (int) ry + 7, 0xFF646B75, false);
            }
            zone("up_" + k, x - 4, ry, w + 8, 21, () -> playAt(i),
                    Component.m_237115_("braberix.mp3.up_next_play"), true);
        }
    }

    /** Items still to play: all others when shuffling or repeating all, else those after the current one. */
    private int remaining(boolean shuffle) {
        // Example: 10 items with index 3 playing gives 6 with repeat off or one, and 9 with
        // shuffle or repeat all; nothing playing gives all 10.
        int size = queue.size();
        int cur = currentIndex();
        if (cur < 0) return size;
        MediaProgram p = rt.program();
        boolean all = shuffle || p == null || p.repeat() == RepeatMode.TODOS;
        return all ? size - 1 : size - 1 - cur;
    }

    /**
     * Up to `n` upcoming queue indices in play order. With shuffle only the
     * program's known next item is returned.
     */
    private List<Integer> upcoming(int n, boolean shuffle) {
        List<Integer> out = new ArrayList<>();
        int size = queue.size();
        if (size == 0) return out;
        MediaProgram p = rt.program();
        int cur = currentIndex();
        if (shuffle) {
            // The program's own next item is trusted only without local edits, and dropped if it
            // is the current item.
            int up = p != null && !queueDirty() ? p.upNext() : -1;
            if (up >= 0 && up < size && up != cur) out.add(up);
            return out;
        }
        // Wraps to the start only with repeat all, or with no program, and only when a current
        // item exists.
        boolean wrap = p == null || p.repeat() == RepeatMode.TODOS;
        // Example: 5 items, current 3, n = 3 with repeat all gives 4, 0, 1; without wrapping only
        // 4 is listed. With no current item the list starts at 0. The loop also stops before
        // reaching the current item again.
        for (int k = 1; out.size() < n && k < size + 1; k++) {
            int i = cur + k;
            if (i >= size) {
                if (!wrap || cur < 0) break;
                i -= size;
            }
            if (i == cur) break;
            out.add(i);
        }
        return out;
    }

    /** Input bar: badge, text field, hint, paste, play now and add to queue. */
    private void drawBar(GuiGraphics g) {
        int x = left + 10, w = W - 20, y = barY, h = 22;
        boolean focus = field.m_93696_();
        float fA = hovers.computeIfAbsent("bar", k -> new Anim(10f)).to(focus ? 1f : 0f);
        Draw.round(g, x, y, w, h, 11, Draw.mix(0xFF15181D, 0xFF1D2128, fA));
        if (fA > 0.01f) Draw.outline(g, x, y, w, h, 11, 1, Draw.alpha(UiTheme.accent, 0.7f * fA));

        String text = field.m_94155_().strip();
        int badgeColor = 0xFFFFFFFF;
        UiTheme.Icon badge;
        // A spinner replaces the badge while an import or search runs; otherwise the badge shows a
        // link, the source brand or a search icon.
        if (importing == null && searching == null) {
            if (text.isEmpty()) {
                badge = UiTheme.Icon.LINK;
                badgeColor = 0xFF646B75;
            } else if (looksLikeUrl(text)) {
                badge = UiTheme.brand(MusicSource.detect(normalizedUrl(text)));
            } else {
                badge = UiTheme.Icon.SEARCH;
                badgeColor = 0xFFA3A9B2;
            }
        } else {
            Draw.spinner(g, x + 13, y + 11, 6, 2, UiTheme.accent);
            badge = null;
        }
        if (badge != null) UiTheme.icon(g, badge, x + 6, y + 4, 14, badgeColor);

        boolean edit = canEditQueue();
        // Buttons are laid out from 140 px before the right edge: paste, play now (58 px) and add
        // (52 px).
        int bx = x + w - 140;
        String hint = "";
        if (!text.isEmpty() && focus) {
            hint = looksLikeUrl(text) ? Component.m_237115_("braberix.player.enter_play").getString()
                    : Component.m_237115_("braberix.player.enter_search").getString();
        }
        // Enter hint only when it doesn't overlap the typed text.
        if (!hint.isEmpty() && f_96547_.m_92895_(text) < field.m_5711_() - f_96547_.m_92895_(hint) - 12) {
            g.m_280056_(f_96547_, hint, bx - 6 - f_96547_.m_92895_(hint), y + 7, 0xFF646B75, false);
        }
        iconButton(g, "paste", bx, y + 2, 18, 18, UiTheme.Icon.PASTE, 12, this::pasteClipboard,
                Component.m_237115_("braberix.gui.paste"), !fita(), false);
        // Play now is also enabled without edit rights when the text is a search, since that only
        // fills the list.
        pillButton(g, "bar_play", bx + 22, y + 2, 58, 18, UiTheme.Icon.PLAY,
                Component.m_237115_("braberix.player.play_now"), true, () -> submit(1),
                !fita() && (edit || !text.isEmpty() && !looksLikeUrl(text)));
        pillButton(g, "bar_queue", bx + 84, y + 2, 52, 18, UiTheme.Icon.PLUS,
                Component.m_237115_("braberix.player.queue_add"), false, () -> submit(2), edit);
    }

    /** Fills the field with the clipboard text without submitting it. */
    void pasteClipboard() {
        String clip = Minecraft.m_91087_().f_91068_.m_90876_().strip();
        // Blank clipboard text leaves the field untouched.
        if (clip.isEmpty()) return;
        field.m_94144_(clip);
        m_7522_(field);
        field.m_93692_(true);
        onTyped(clip);
        typedAt = 0;                    // skip the import debounce
    }

    /** MP3 input bar: paste/badge, field, play disc and add button. */
    private void drawMp3Bar(GuiGraphics g) {
        int x = left + 10, w = W - 20, y = barY, h = 22;
        boolean focus = field.m_93696_();
        float fA = hovers.computeIfAbsent("bar", k -> new Anim(10f)).to(focus ? 1f : 0f);
        Draw.round(g, x, y, w, h, 11, Draw.mix(0x55000000, 0x80000000, fA));
        Draw.outline(g, x, y, w, h, 11, 1, fA > 0.01f
                ? Draw.alpha(UiTheme.accent, 0.7f * fA) : 0x14FFFFFF);

        String text = field.m_94155_().strip();
        if (importing == null && searching == null) {
            // Empty: paste button; otherwise a source or search badge.
            if (text.isEmpty()) {
                iconButton(g, "paste", x + 3, y + 2, 18, 18,
                        UiTheme.Icon.PASTE, 12, this::pasteClipboard,
                        Component.m_237115_("braberix.gui.paste"), true, false);
            } else if (looksLikeUrl(text)) {
                UiTheme.icon(g, UiTheme.brand(MusicSource.detect(normalizedUrl(text))),
                        x + 5, y + 4, 14, 0xFFFFFFFF);
            } else {
                UiTheme.icon(g, UiTheme.Icon.SEARCH, x + 5, y + 4, 14, 0xFFA3A9B2);
            }
        } else {
            Draw.spinner(g, x + 13, y + 11, 6, 2, UiTheme.accent);
        }

        boolean edit = canEditQueue();
        // The play disc and the add button sit at the bar's right end, 21 px apart.
        playDisc(g, "bar_play", x + w - 42, y + 2, 18, () -> submit(1),
                Component.m_237115_("braberix.player.play_now"),
                edit || !text.isEmpty() && !looksLikeUrl(text));
        iconButton(g, "bar_queue", x + w - 21, y + 2, 18, 18, UiTheme.Icon.PLUS, 12,
                () -> submit(2), Component.m_237115_("braberix.player.queue_add_tip"), edit, false);
    }

    /** Round accent-colored play button. */
    void playDisc(GuiGraphics g, String id, float x, float y, float size, Runnable action,
                  @Nullable Component tip, boolean enabled) {
        // A disabled disc neither hovers nor reacts; its zone is still registered but disabled, so
        // the click handler swallows the click without running the action.
        boolean hv = enabled && mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        float a = hover(id).to(hv ? 1f : 0f);
        float r = size / 2f;
        float is = size * 0.6f;
        Draw.disc(g, x + r, y + r, r, !enabled ? 0xFF2A2E35
                : Draw.mix(UiTheme.accent, 0xFFFFFFFF, 0.15f * a));
        // Play triangle nudged right to look centered.
        UiTheme.icon(g, UiTheme.Icon.PLAY, x + r - is / 2f + 0.5f, y + r - is / 2f,
                is, enabled ? 0xFFFFFFFF : 0xFF646B75);
        zone(id, x, y, size, size, action, tip, enabled);
    }

    /** Toast at the top of the panel; fades out after 2.8 s. */
    private void drawToast(GuiGraphics g) {
        if (toast == null) return;
        // Slides in over 220 ms with a slight overshoot, holds, fades over 400 ms from 2.8 s and
        // is dropped after 3.2 s. Example: at 3000 ms the alpha is 0.5.
        long since = System.currentTimeMillis() - toastAt;
        if (since > 3200) { toast = null; return; }
        float in = Draw.easeOutBack(Math.min(1f, since / 220f));
        float out = since > 2800 ? 1f - (since - 2800) / 400f : 1f;
        String s = toast.getString();
        int tw = f_96547_.m_92895_(s) + 30;
        float x = left + (W - tw) / 2f;
        float y = top + 30 - 10 * (1f - in);
        Draw.shadow(g, x, y, tw, 18, 9, 4, (int) (20 * out));
        Draw.round(g, x, y, tw, 18, 9, Draw.alpha(0xF21B1F25, out));
        UiTheme.icon(g, toastOk ? UiTheme.Icon.CHECK : UiTheme.Icon.WARNING,
                x + 6, y + 3, 12, Draw.alpha(toastOk ? 0xFF3DDC84 : 0xFFFFB547, out));
        g.m_280056_(f_96547_, s, (int) x + 22, (int) y + 5,
                Draw.alpha(0xFFF1F3F5, out), false);
    }

    /* ------------------------ Events ------------------------ */

    /** Message key shown when a disabled control is clicked. */
    @Override
    protected String denyKey(String id) {
        // Queue rows (ids starting with "q_"), the bar buttons, shuffle and repeat report missing
        // edit rights; the range buttons report their limits; resize reports missing edit rights
        // too; anything else reports missing control.
        if (id.startsWith("q_") || id.equals("bar_play") || id.equals("bar_queue")
                || id.equals("shuffle") || id.equals("repeat")) {
            return "braberix.player.no_edit";
        }
        if (id.equals("mm_range_up")) return "braberix.mp3.range_max";
        if (id.equals("mm_range_down")) return "braberix.mp3.range_min";
        if (id.equals("resize")) return "braberix.gui.no_edit";
        return "braberix.gui.no_control";
    }

    /** Whether the list receives input. */
    private boolean listShown() {
        // The MP3 list only takes input while its list view is on, and a skin can hide the list.
        return (!mp3 || mp3ListView) && (pele == null || pele.listaVisivel());
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Map the mouse into skin coordinates.
        if (pele != null) {
            mx = pele.mx(mx);
            my = pele.my(my);
        }
        // Open mode menu: a click outside it only closes it.
        if (modeMenu) {
            // Clicks on menu options or on the mode chip pass through; any other click only closes
            // the menu and is consumed.
            CbScreen.Zone z = zoneAt(mx, my);
            if (z == null || (!z.id().startsWith("mm_") && !z.id().equals("mp3_mode"))) {
                modeMenu = false;
                return true;
            }
        }
        // Renaming: a click on the field stays in it, anywhere else commits.
        if (renaming && nameField != null) {
            // The vertical hit range follows the field when a skin places it, otherwise the header
            // row.
            int ny0 = pele != null ? nameField.m_252907_() - 3 : top + 5;
            int ny1 = pele != null ? nameField.m_252907_() + 11 : top + 23;
            if (mx >= nameField.m_252754_() - 5
                    && mx < nameField.m_252754_() + nameField.m_5711_() + 5
                    && my >= ny0 && my < ny1) {
                nameField.m_6375_(mx, my, button);
                return true;
            }
            // A click elsewhere commits the name and then continues as a normal click.
            commitRename();
        }
        // Click outside the panel closes the screen.
        if (mx < left || mx >= left + W || my < top || my >= top + H) {
            m_7379_();
            return true;
        }
        // The skin gets the click first, then the list, then the zones.
        if (pele != null && pele.mouseClicked(mx, my, button)) return true;
        if (listShown() && list.mouseClicked(mx, my, button)) return true;

        CbScreen.Zone z = zoneAt(mx, my);
        if (button == 0 && z != null) {
            // Clicking a control outside the field drops its focus.
            if (field.m_93696_() && !(mx >= field.m_252754_() && mx < field.m_252754_() + field.m_5711_())) {
                field.m_93692_(false);
                m_7522_(null);
            }
            // A disabled zone consumes the click without running its action.
            if (!z.enabled()) return true;
            if (z.id().equals("seekbar")) {         // seeking works by dragging
                dragSeek = true;
                // Only the preview moves here; the seek is sent on release.
                seekPreview = seekFrac(mx);
                return true;
            }
            if (z.id().equals("volbar")) {
                dragVolume = true;
                // The volume jumps to the clicked spot at once and then follows the drag.
                setVolume(volFrac(mx));
                return true;
            }
            // Click feedback goes to the skin with the zone id, otherwise to the base screen, and
            // then the zone's action runs.
            if (pele != null) pele.clique(z.id());
            else click();
            z.action().run();
            return true;
        }
        // Click in the input bar focuses the field.
        int fieldEnd = mp3 ? field.m_252754_() + field.m_5711_() + 4 : left + W - 150;
        // Outside MP3 the field area ends 150 px before the panel's right edge, exactly where the
        // bar buttons start.
        boolean inField = pele != null ? pele.noCampo(mx, my)
                : mx >= left + 10 && mx < fieldEnd && my >= barY && my < barY + 22;
        if (inField && !fita()) {
            m_7522_(field);
            field.m_93692_(true);
            // The click is passed on at the field's own row, with X clamped to its left edge; the
            // result is not used.
            if (!field.m_6375_(Math.max(mx, field.m_252754_()),
                    field.m_252907_() + 2, button)) { }
            return true;
        }
        // A click on empty space drops the field's focus.
        if (field.m_93696_()) {
            field.m_93692_(false);
            m_7522_(null);
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // The skin may take the drag first; then seek and volume drags; then the list.
        if (pele != null) {
            mx = pele.mx(mx);
            my = pele.my(my);
            if (pele.mouseDragged(mx, my, button)) return true;
        }
        if (dragSeek) { seekPreview = seekFrac(mx); return true; }
        if (dragVolume) { setVolume(volFrac(mx)); return true; }
        if (listShown() && list.mouseDragged(mx, my, button)) return true;
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (pele != null) {
            mx = pele.mx(mx);
            my = pele.my(my);
            if (pele.mouseReleased(mx, my, button)) return true;
        }
        if (dragSeek) {
            dragSeek = false;
            long dur = rt.durationMs();
            // The seek uses the release position, not the last preview. Example: releasing at 0.25
            // of a 200 s item sends 50000 ms.
            if (dur > 0) send(ControlAction.SEEK, (long) (seekFrac(mx) * dur));
            seekPreview = -1f;
            return true;
        }
        if (dragVolume) {
            dragVolume = false;
            return true;
        }
        if (listShown() && list.mouseReleased(mx, my, button)) return true;
        return super.m_6348_(mx, my, button);
    }

    /** Seek fraction (0-1) for a mouse X. */
    private float seekFrac(double mx) {
        // With a skin, the skin maps X to a fraction itself.
        if (pele != null) return pele.parteDoTempo(mx);
        int x0 = colX + 30, x1 = colX + colW - 30;
        // Example: colX = 100 and colW = 260 make the track 130-330, so mx = 180 gives 0.25.
        return (float) Math.max(0, Math.min(1, (mx - x0) / (x1 - x0)));
    }

    private int volFrac(double mx) {
        // Before the slider has been drawn its extent is empty, so the current volume is kept.
        if (volX1 <= volX0) return volume();
        // Example: a slider from 200 to 280 and mx = 260 gives 75.
        return (int) Math.round(Math.max(0, Math.min(1, (mx - volX0) / (volX1 - volX0))) * 100);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (pele != null) {
            mx = pele.mx(mx);
            my = pele.my(my);
            return pele.mouseScrolled(mx, my, delta)
                    || (listShown() && list.mouseScrolled(mx, my, delta))
                    || super.m_6050_(mx, my, delta);
        }
        if (listShown() && list.mouseScrolled(mx, my, delta)) return true;

        // Wheel over the preview or the volume area changes the volume.
        boolean overPreview = (!mp3 || !mp3ListView)
                && mx >= pvX && mx < pvX + pvW && my >= pvY && my < pvY + pvH;
        // In the wide layout the volume area is the last 90 px of the left column, from 30 px
        // below infoY down.
        boolean overVol = mp3
                ? mx >= colX - 4 && mx < colX + colW + 4 && my >= volY - 4 && my < volY + 16
                : mx >= colX + colW - 90 && mx < colX + colW && my >= infoY + 30;
        if (overPreview || overVol) {
            // Each wheel notch moves the volume by 5 points; setVolume clamps it.
            setVolume(volume() + (delta > 0 ? 5 : -5));
            return true;
        }

        // Wheel over the seek bar skips 5 s.
        CbScreen.Zone z = zoneAt(mx, my);
        // Over the seek bar the wheel skips 5 s forward or back instead.
        if (z != null && z.id().equals("seekbar") && rt.durationMs() > 0) {
            send(ControlAction.SKIP, delta > 0 ? 5000 : -5000);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    /** Keyboard shortcuts. */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Renaming takes all keys: ESC cancels, Enter commits.
        if (renaming && nameField != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) cancelRename();
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitRename();
            else nameField.m_7933_(key, scan, mods);
            return true;
        }
        boolean typing = field.m_93696_();
        if (pele != null) {
            // Deletions and Enter in the field are passed to pele.digitou; typed characters reach
            // it from the character handler.
            if (typing && (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_ENTER)) pele.digitou();
            // Outside the field the skin may take the key first.
            if (!typing && pele.tecla(key, mods)) return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (modeMenu) { modeMenu = false; return true; }
            // ESC: clear the field first, then unfocus it, then close.
            if (typing && !field.m_94155_().isEmpty()) {
                field.m_94144_("");
                onTyped("");
                return true;
            }
            if (typing) {
                field.m_93692_(false);
                m_7522_(null);
                return true;
            }
            m_7379_();
            return true;
        }
        if (typing) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {            // Enter plays now, Shift+Enter queues
                submit(m_96638_() ? 2 : 1);
                return true;
            }
            return super.m_7933_(key, scan, mods);
        }
        // Ctrl+V: paste into the field.
        if (m_96637_() && key == GLFW.GLFW_KEY_V && !fita()) {
            String clip = Minecraft.m_91087_().f_91068_.m_90876_().strip();
            m_7522_(field);
            field.m_93692_(true);
            // The field gets focus even when the clipboard is empty.
            if (!clip.isEmpty()) {
                field.m_94144_(clip);
                onTyped(clip);
                typedAt = 0;
            }
            return true;
        }
        if ((m_96637_() && (key == GLFW.GLFW_KEY_F || key == GLFW.GLFW_KEY_L)) || key == GLFW.GLFW_KEY_SLASH) {  // Ctrl+F/L or /
            m_7522_(field);
            field.m_93692_(true);
            return true;
        }
        switch (key) {
            // Outside the field, Space and K toggle playback.
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_K -> { togglePlay(); return true; }
            case GLFW.GLFW_KEY_TAB -> {                   // Tab: next list tab, or open the MP3 list
                if (!listShown()) toggleMp3List();
                else list.nextTab(m_96638_() ? -1 : 1);
                return true;
            }
            // Right skips 10 s ahead; with Shift it sends NEXT, still carrying the 10000 value.
            case GLFW.GLFW_KEY_RIGHT -> { send(m_96638_() ? ControlAction.NEXT : ControlAction.SKIP, 10000); return true; }
            case GLFW.GLFW_KEY_LEFT -> {                   // Shift: previous track; otherwise back 10 s
                if (m_96638_()) send(ControlAction.PREV, 0);
                else send(ControlAction.SKIP, -10000);
                return true;
            }
            // Up and Down step the volume by 5.
            case GLFW.GLFW_KEY_DOWN -> { setVolume(volume() - 5); return true; }
            case GLFW.GLFW_KEY_UP -> { setVolume(volume() + 5); return true; }
        }
        // Keys not handled above go to the list, then to the base screen.
        if (listShown() && list.keyPressed(key)) return true;
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // The skin is told about typed characters, except for a plain tape outside renaming.
        if (pele != null && (renaming || !fita())) pele.digitou();
        if (renaming && nameField != null) return nameField.m_5534_(c, mods);
        // Typing a printable character (except '/') focuses the field.
        if (!field.m_93696_() && !fita() && c > 32 && c != '/') {
            m_7522_(field);
            field.m_93692_(true);
            field.m_94201_();
        }
        return super.m_5534_(c, mods);
    }
}
