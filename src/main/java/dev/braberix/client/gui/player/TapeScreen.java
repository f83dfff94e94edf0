/*
 * Runs the client screen that records one source onto the tape item held in a given hand, with a
 * VHS or cassette look. The source can be a link, a search term, a pasted text, a picked or
 * dropped local file, or a recent history entry. Each tick, text left unchanged for a short delay
 * becomes an import (link) or a search (term), and the tick polls those futures. `target()`
 * derives what would be recorded and whether it is ready. `record()` either sends a record packet
 * at once or marks it pending until the tick or the upload's finish callback finds it ready.
 * Drawing and hit zones live in a fixed 428×254 design space that `escala` maps to the window, and
 * zones registered while drawing are what mouse clicks act on.
 */
package dev.braberix.client.gui.player;

import dev.braberix.CBSons;
import dev.braberix.BrabeRix;
import dev.braberix.client.ClientPolicy;
import dev.braberix.client.files.FilePicker;
import dev.braberix.client.files.FileUpload;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.library.MediaLibrary;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.MediaUrls;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.files.FileRef;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2STapeRecord;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.MediaItem;
import dev.braberix.security.UrlPolicy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public class TapeScreen extends CbScreen {

    /**
     * Design width and height of the screen; drawing coordinates and mouse hits are in this space,
     * and a click outside it closes the screen.
     */
    private static final int DW = 428;
    private static final int DH = 254;

    private static final ResourceLocation FUNDO_VHS = BrabeRix.id("textures/gui/retro/fita_vhs.png");
    private static final ResourceLocation FUNDO_K7 = BrabeRix.id("textures/gui/retro/fita_k7.png");
    /**
     * Rectangle of the top link field; the edit box sits inset 5 across and 4 down inside it, and
     * the paste and pick buttons start just right of CX1.
     */
    private static final int CX0 = 96;
    private static final int CY0 = 8;
    private static final int CX1 = 368;
    private static final int CY1 = 24;

    /**
     * Cover/preview rectangle; covers are cropped to FW×FH, and the status lines are drawn below
     * it from FY0 + 103.
     */
    private static final int FX0 = 234;
    private static final int FY0 = 46;
    private static final int FW = 174;
    private static final int FH = 98;
    /**
     * Left edge and width of the text column under the preview; names are cut to INFO_W.
     */
    private static final int INFO_X = 237;
    private static final int INFO_W = 168;

    /** A cor do que já está pronto para gravar. */
    private static final int VERDE_TINTA = 0xFF2E6B3A;

    /**
     * Typed text must stay unchanged this long before the tick interprets it; setting typedAt to 0
     * skips the wait, since the current time minus zero always exceeds it.
     */
    private static final long TYPE_DELAY_MS = 350;

    /** Quantos itens do histórico aparecem embaixo do campo vazio. */
    private static final int RECENTS = 4;


    /**
     * Hand the tape is read from; the tick and finishUpload both look it up again, because the
     * item can leave it.
     */
    private final InteractionHand hand;
    /**
     * Chosen once in the constructor; it picks textures, layout, sounds, file filter and the lower
     * panel style.
     */
    private final boolean vhs;
    /**
     * Snapshot of the tape at opening; sourceChanged compares the typed text against this to avoid
     * renaming an unchanged recording.
     */
    private final String initialUrl;
    private final String initialTitle;
    private final boolean recorded;
    /**
     * Maps between window pixels and the DW×DH design space; it is re-measured on every init.
     */
    private final Escala escala = new Escala(DW, DH);

    private EditBox urlField;
    private EditBox titleField;

    /** A última tecla apertada e quando, para o botão afundar por um instante. */
    private String teclaApertada = "";
    /** De que zona a dica está aparecendo, e desde quando. */
    private String dicaDe = "";
    /**
     * Timestamps for the 160 ms key-press sink and the 450 ms tooltip delay.
     */
    private long teclaApertadaEm;
    private long dicaDesde;

    /** A agulha do medidor, animada para ela não pular. */
    private float vu;

    /**
     * Cover images, ticked every tick and released when the screen is removed.
     */
    final Covers covers = new Covers();

    /* ---------- url digitada ---------- */
    /** O que foi digitado; depois de uma folga curta, é isso que dispara a interpretação. */
    private String typed = "";
    /**
     * When typed last changed; 0 means "act on the next tick".
     */
    private long typedAt;

    /* ---------- link: importer ---------- */
    @Nullable private CompletableFuture<ImportResult> importing;
    /**
     * Normalized link passed to the last startImport; card and cardError only count for the text
     * on screen while its normalized form equals this.
     */
    private String importingUrl = "";
    /**
     * Import result with at least one item; an empty result is stored as null, with a message in
     * cardError.
     */
    @Nullable private ImportResult card;
    @Nullable private String cardError;

    /* ---------- termo: os vídeos que a busca acha ---------- */
    @Nullable private CompletableFuture<List<YtDlp.SearchHit>> searching;
    /**
     * Term passed to the last startSearch; hits only count while typed still equals it.
     */
    private String searchQuery = "";
    @Nullable private List<YtDlp.SearchHit> hits;
    /** Qual dos achados está na caixinha; a fita guarda um item só. */
    private int hit;
    /**
     * True when the last search threw or found nothing; target then returns null for that term.
     */
    private boolean searchFailed;

    /* ---------- arquivo local ---------- */
    @Nullable private FileUpload upload;
    /** Arquivo local que a fita já tinha antes de abrir esta tela. */
    @Nullable private FileRef keptFile;
    /**
     * Drop or pick rejection message, cleared by the tick 5 seconds after dropErrorAt.
     */
    @Nullable private String dropError;
    private long dropErrorAt;
    /**
     * Cache entry for the uploaded image's preview, acquired lazily while drawing; it must go back
     * through releasePreview.
     */
    @Nullable private ImageCache.Entry filePreview;
    @Nullable private FileRef filePreviewRef;

    /* ---------- nome: automático até o jogador mexer ---------- */
    private boolean titleTouched;
    /** O {@code setValue} do campo também dispara o responder; isto impede que o nome
     *  automático seja tomado por edição do jogador. */
    private boolean settingTitle;

    /* ---------- gravar ---------- */
    private boolean pending;
    /**
     * Time of the first erase click; a second click within 3 seconds erases.
     */
    private long eraseArmedAt;
    /**
     * Set once a record packet is sent; the next tick closes the screen.
     */
    private boolean finished;
    /** O campo recebeu foco por clique, então o histórico pode abrir. */
    private boolean recentsArmed;

    /** Alvo da gravação; {@code ready} falso enquanto a fonte ainda está sendo resolvida. */
    private record Target(String url, String title, boolean ready) {}

    /** A tela aberta agora; o autoteste a acha por aqui. */
    @Nullable private static TapeScreen autotestLast;
    /** Upload que continua depois de a tela fechar: reabrir retoma. */
    @Nullable private static FileUpload pendingUpload;

    /**
     * Reads the held stack once; a stack that is not a TapeItem is treated as VHS, and the tick
     * closes the screen in that case anyway.
     */
    public TapeScreen(InteractionHand hand) {
        super(Component.m_237115_("braberix.gui.tape.title"));
        this.hand = hand;
        ItemStack s = held();
        this.vhs = !(s.m_41720_() instanceof TapeItem t) || t.isVhs();
        this.initialUrl = TapeItem.url(s);
        this.initialTitle = TapeItem.title(s);
        this.recorded = TapeItem.isRecorded(s);
        // Fita com arquivo local: a fonte já está definida e o campo de link fica escondido.
        this.keptFile = FileRef.parse(initialUrl);
        // The theme accent is static UI state, so opening this screen changes it for whatever
        // draws next.
        UiTheme.accent = vhs ? UiTheme.ACCENT_MODERN : UiTheme.ACCENT_RETRO;
        // Reabrir a tela no meio de um envio pendente retoma o mesmo upload.
        FileUpload cur = FileUpload.current();
        // Resume only when the global current upload is the same object left pending by an earlier
        // instance and is still active; otherwise the new screen starts without an upload.
        if (cur != null && cur == pendingUpload && cur.phase().active()) {
            this.upload = cur;
            this.pending = true;
        }
        autotestLast = this;
    }

    /**
     * Falls back to the empty stack when there is no player, which makes the tick's TapeItem check
     * close the screen.
     */
    private ItemStack held() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? ItemStack.f_41583_ : mc.f_91074_.m_21120_(hand);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ---------- Layout ----------

    @Override
    protected void m_7856_() {
        // Rebuilds both edit boxes on every init (first open, resize, scale change), so text,
        // visibility and focus are carried over from the old boxes.
        escala.medir(f_96543_, f_96544_);

        // O que foi digitado e o foco sobrevivem a qualquer init (redimensionar, trocar escala).
        String url = urlField != null ? urlField.m_94155_()
                : keptFile != null ? "" : initialUrl;
        String title = titleField != null ? titleField.m_94155_() : initialTitle;
        // On first init the link field takes focus only when no file occupies its place.
        boolean urlFocus = urlField == null ? (keptFile == null && upload == null)
                : urlField.m_93696_();
        boolean titleFocus = titleField != null && titleField.m_93696_();

        // Sem borda: o campo é desenhado pela própria tela, por cima do fundo.
        urlField = new EditBox(f_96547_, CX0 + 5, CY0 + 4, CX1 - CX0 - 10, 10,
                Component.m_237115_("braberix.gui.url"));
        // Maximum link length accepted by the field, in characters.
        urlField.m_94199_(2048);
        urlField.m_94182_(false);
        urlField.m_94144_(url);
        urlField.m_94151_(this::onTyped);
        // The field is hidden while a file (uploading or kept) stands in for the link; clearFile
        // shows it again.
        urlField.f_93624_ = upload == null && keptFile == null; // o arquivo substitui o campo
        m_7787_(urlField);

        titleField = new EditBox(f_96547_, 42, 111, INFO_W - 30, 10,
                Component.m_237115_("braberix.gui.tape.name"));
        titleField.m_94199_(TapeItem.MAX_TITLE);
        titleField.m_94182_(false);
        // Set around the value change so the responder below does not mark the name as edited by
        // the player.
        settingTitle = true;
        titleField.m_94144_(title);
        settingTitle = false;
        titleField.m_94151_(s -> { if (!settingTitle) titleTouched = true; });
        m_7787_(titleField);

        // O que já estava no campo vale como digitado, sem esperar a folga.
        if (typed.isEmpty() && !url.isBlank()) {
            typed = url.strip();
            typedAt = 0;
        }
        // The title field wins focus; the link field only gets it when visible.
        if (titleFocus) m_7522_(titleField);
        else if (urlFocus && urlField.f_93624_) m_7522_(urlField);
    }

    /** Digitou: começa a folga antes de interpretar. */
    private void onTyped(String s) {
        // Text whose stripped form is unchanged (e.g. an added trailing space) does not restart
        // the delay.
        String t = s.strip();
        if (t.equals(typed)) return;
        typed = t;
        typedAt = System.currentTimeMillis();
        // A pending record belonged to the previous text, so it is dropped.
        pending = false;
    }

    private static boolean looksLikeUrl(String s) {
        return PlayerScreen.looksLikeUrl(s);

    }

    /** Completa com {@code https://} o que foi digitado sem esquema. */
    private static String normalizedUrl(String s) {
        String t = s.strip();
        if (t.startsWith("www.") || (!t.contains("://") && !t.startsWith("spotify:"))) {
            t = "https://" + t;
        }
        return t;
    }

    // ---------- Importação (link) ----------

    private void startImport(String url) {
        // Clears the old outcome; dropping the previous future means its result is simply never
        // read.
        importingUrl = url;
        card = null;
        cardError = null;
        importing = null;
        // Links de streaming vão sempre ao importador; os demais só se a política
        // de domínios aceitar o endereço (ou só o recusar por não estar liberado).
        UrlPolicy.Check c = ClientPolicy.check(url);
        MusicSource src = MusicSource.detect(url);
        boolean importer = src == MusicSource.SPOTIFY || src == MusicSource.APPLE
                || src == MusicSource.DEEZER;
        // Streaming links always import; other links stop here unless the policy finds them
        // usable, except NOT_ALLOWED, which still imports so link() can show its warning.
        if (!importer && !c.status().usable() && c.status() != UrlPolicy.Status.NOT_ALLOWED) {
            cardError = ClientPolicy.erro(c.status(), "fita");
            return;
        }
        importing = MediaImporter.load(url);
    }

    // ---------- Busca (termo) ----------

    private void startSearch(String q) {
        // Asks for up to 6 hits; the shown hit goes back to the first.
        searchQuery = q;
        hits = null;
        hit = 0;
        searchFailed = false;
        searching = YtDlp.search(q, 6);
    }

    // ---------- Arquivo ----------

    /** Escolheu ou soltou um arquivo: cancela o envio anterior, se ninguém espera por ele. */
    void chooseFile(Path p) {
        // Rejects anything that is not a regular file or whose extension maps to no file kind,
        // leaving the current source untouched.
        if (!Files.isRegularFile(p) || FileRef.kindOf(FileRef.extOf(p.getFileName().toString())) == null) {
            dropError = Component.m_237115_("braberix.gui.tape.bad_drop").getString();
            dropErrorAt = System.currentTimeMillis();
            return;
        }
        // The previous upload is cancelled unless a record is waiting on it; if one is, it keeps
        // running, but clearing pendingUpload makes finishUpload ignore it.
        if (upload != null && upload.phase().active() && upload != pendingUpload) upload.cancel();
        pendingUpload = null;
        dropError = null;
        keptFile = null;
        pending = false;
        upload = FileUpload.start(p);
        // The file takes the link field's place; focus leaves the now hidden field.
        urlField.f_93624_ = false;
        if (m_7222_() == urlField) m_7522_(null);
    }

    private void clearFile() {
        // Discards the file source and returns to typing a link; clearing pendingUpload keeps an
        // abandoned upload from recording later.
        if (upload != null && upload.phase().active()) upload.cancel();
        if (upload == pendingUpload) pendingUpload = null;
        upload = null;
        keptFile = null;
        pending = false;
        releasePreview();
        urlField.f_93624_ = true;
        m_7522_(urlField);
    }

    private void pickFile() {
        // Only one picker dialog at a time; the callback applies the file only if this screen is
        // still the one shown when the dialog returns.
        if (FilePicker.isOpen()) return;
        String title = Component.m_237115_(vhs
                ? "braberix.gui.tape.pick_title" : "braberix.gui.tape.pick_title_cassete").getString();
        String filter = Component.m_237115_(vhs
                ? "braberix.gui.tape.pick_filter" : "braberix.gui.tape.pick_filter_cassete").getString();
        FilePicker.open(title, filter, vhs, p -> {
            if (Minecraft.m_91087_().f_91080_ == this) chooseFile(p);
        });
    }

    @Override
    public void m_7400_(List<Path> paths) {
        // Vale o primeiro arquivo de tipo aceito entre os soltos.
        for (Path p : paths) {
            if (Files.isRegularFile(p)
                    && FileRef.kindOf(FileRef.extOf(p.getFileName().toString())) != null) {
                chooseFile(p);
                return;
            }
        }
        dropError = Component.m_237115_("braberix.gui.tape.bad_drop").getString();
        dropErrorAt = System.currentTimeMillis();
    }

    // ---------- Ações ----------

    private void paste() {
        // An empty clipboard does nothing.
        String clip = Minecraft.m_91087_().f_91068_.m_90876_().strip();
        if (clip.isEmpty()) return;
        if (upload != null || keptFile != null) clearFile(); // colar um link larga o arquivo
        urlField.m_94144_(clip);
        m_7522_(urlField);
        // Setting the field fires onTyped, which stamps typedAt with the current time; zeroing it
        // afterwards makes the next tick act at once, so this order matters.
        typedAt = 0; // colado, não precisa esperar a folga
    }

    /** O que gravar agora. A fita guarda um item só: de uma coleção, vale o primeiro. */
    @Nullable
    private Target target() {
        String title = titleValue();
        if (upload != null) {
            FileRef r = upload.ref();
            return switch (upload.phase()) {
                // A finished upload without a reference cannot be recorded.
                case DONE -> r == null ? null : new Target(r.url(), title, true);
                // Uploads still in progress give a not-ready target, so record() sets pending and
                // waits for the finish callback.
                case HASHING, OFFERED, SENDING -> new Target("", title, false);
                default -> null; // falhou: o aviso continua, a gravação não
            };
        }
        if (keptFile != null) return new Target(keptFile.url(), title, true);
        if (typed.isEmpty()) return null;
        if (FileRef.is(typed)) {
            FileRef r = FileRef.parse(typed);
            return r == null ? null : new Target(r.url(), title, true);
        }
        if (looksLikeUrl(typed)) {
            String url = normalizedUrl(typed);
            UrlPolicy.Check c = ClientPolicy.check(url);
            MusicSource src = MusicSource.detect(url);
            boolean importer = src == MusicSource.SPOTIFY || src == MusicSource.APPLE
                    || src == MusicSource.DEEZER;
            // The import for this very link produced items, so the first one is what gets
            // recorded.
            if (card != null && url.equals(importingUrl) && !card.items().isEmpty()) {
                return new Target(card.items().get(0).url(), title, true);
            }
            // Link direto de um item: grava já, sem esperar o importador.
            if (!importer && !MediaUrls.isPlaylist(url)) {
                if (!c.status().usable() && c.status() != UrlPolicy.Status.NOT_ALLOWED) return null;
                return new Target(c.url().isEmpty() ? url : c.url(), title, true);
            }
            // The import for this link failed, so there is nothing to record.
            if (cardError != null && url.equals(importingUrl)) return null;
            return new Target("", title, false);
        }
        // hit is taken modulo the list size, so a stale index still lands on a valid hit.
        if (hits != null && !hits.isEmpty() && typed.equals(searchQuery)) {
            return new Target(hits.get(hit % hits.size()).url(), title, true);
        }
        if (searchFailed && typed.equals(searchQuery)) return null;
        // A term shorter than 2 characters is never searched, so it cannot become a target.
        return typed.length() >= 2 ? new Target("", title, false) : null;
    }

    /** O nome provável do que foi escolhido, limpo; vazio se não há o que sugerir. */
    private String suggestedTitle() {
        // Upload name without its extension; dot > 0 keeps a name like ".mp3" whole rather than
        // emptying it.
        if (upload != null) {
            String n = upload.name;
            int dot = n.lastIndexOf('.');
            return clean(dot > 0 ? n.substring(0, dot) : n);
        }
        if (typed.isEmpty()) return "";
        // A card only counts when it belongs to the link currently typed.
        if (looksLikeUrl(typed) && card != null && normalizedUrl(typed).equals(importingUrl)) {
            // Coleção: a etiqueta leva o nome do primeiro item, que é o que será gravado.
            return card.collection() && !card.items().isEmpty()
                    ? clean(card.items().get(0).title()) : clean(card.title());
        }
        if (hits != null && !hits.isEmpty() && typed.equals(searchQuery)) {
            return clean(hits.get(hit % hits.size()).title());
        }
        return "";
    }

    /** Penduricalhos comuns em títulos de vídeo, entre parênteses ou colchetes. */
    private static final java.util.regex.Pattern NOISE = java.util.regex.Pattern.compile(
            "\\s*[(\\[][^)\\]]*(official|oficial|video|vídeo|clipe|lyric|letra|audio|áudio"
                    + "|visuali[sz]er|hd|4k|1080p|remaster)[^)\\]]*[)\\]]", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Limpa e encurta para o limite da etiqueta (32), cortando num separador ou espaço. */
    public static String clean(String s) {
        // Example: "My_Song (Official Video)" becomes "My Song". If the limit is 32, "Some Artist
        // - A Very Long Song Title Here" is cut at its last space to "Some Artist - A Very Long
        // Song", because its " - " sits before the limit's midpoint.
        String t = NOISE.matcher(s.replace('_', ' ')).replaceAll("")
                .replaceAll("\\s+", " ").strip();
        int max = TapeItem.MAX_TITLE;
        if (t.length() <= max) return t;
        // One extra character is kept, so a break right after the limit is still found.
        String cut = t.substring(0, max + 1);
        int sep = Math.max(cut.lastIndexOf(" - "), cut.lastIndexOf(" | "));
        // A " - " or " | " separator is used only in the second half; otherwise the last space is
        // used, and a break before position 8 falls back to a hard cut at the limit.
        int at = sep >= max / 2 ? sep : cut.lastIndexOf(' ');
        String out = (at >= 8 ? t.substring(0, at) : t.substring(0, max)).strip();
        // Trailing separators and an open parenthesis are stripped repeatedly, so "Artist -" ends
        // as "Artist".
        while (!out.isEmpty() && "-|:,(".indexOf(out.charAt(out.length() - 1)) >= 0)
            out = out.substring(0, out.length() - 1).strip();
        return out;
    }

    private String titleValue() {
        // Before init has built the field, the tape's stored title is used.
        return titleField == null ? initialTitle : titleField.m_94155_().strip();
    }

    /**
     * Programmatic change that leaves titleTouched untouched.
     */
    private void setTitle(String s) {
        settingTitle = true;
        titleField.m_94144_(s);
        settingTitle = false;
    }

    void record() {
        // While a record is pending, repeated clicks or Enter are ignored.
        if (pending) return;
        Target t = target();
        if (t == null) return;
        if (t.ready()) {
            send(t.url(), t.title());
            return;
        }
        // Not ready yet: for a link or search the tick sends once target() becomes ready; for an
        // upload, the finish callback does.
        pending = true;
        if (upload != null) {
            FileUpload u = upload;
            // Marking the upload as pending keeps it alive past the screen closing and makes it
            // resumable on reopening.
            pendingUpload = u;
            // O nome de agora: a tela pode fechar antes do envio acabar.
            String titleNow = t.title();
            u.onFinish(done -> finishUpload(done, titleNow));
        }
    }

    /**
     * Runs when the upload ends, possibly after this screen has closed. An upload that is no
     * longer pendingUpload was abandoned and records nothing.
     */
    private void finishUpload(FileUpload done, String titleAtClick) {
        // An upload cleared from pendingUpload (by choosing another file or clearing it) records
        // nothing.
        if (pendingUpload != done) return;
        pendingUpload = null;
        Minecraft mc = Minecraft.m_91087_();
        boolean open = mc.f_91080_ == this;
        // Com a tela aberta vale o nome atual do campo; fechada, o do clique.
        String title = open ? titleValue() : titleAtClick;
        if (done.phase() != FileUpload.Phase.DONE || done.ref() == null) {
            // With the screen open, failure just releases pending and the preview shows the error;
            // closed, the player is told in chat.
            if (open) pending = false;
            else if (mc.f_91074_ != null) mc.f_91074_.m_5661_(
                    Component.m_237110_("braberix.gui.tape.record_failed", done.errorText())
                            .m_130940_(ChatFormatting.RED), false);
            return;
        }
        // A fita pode ter saído da mão durante o envio.
        if (mc.f_91074_ != null && mc.f_91074_.m_21120_(hand).m_41720_() instanceof TapeItem) {
            CBNetwork.sendToServer(new C2STapeRecord(hand, title, done.ref().url()));
            finished = true;
            if (open) m_7379_();
            else if (mc.f_91080_ instanceof TapeScreen other) other.finished = true;
        } else {
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237115_("braberix.gui.tape.left_hand")
                        .m_130940_(ChatFormatting.YELLOW), false);
            }
            if (open) m_7379_();
        }
    }

    /**
     * Empty url erases the tape; file references skip the domain check.
     */
    private void send(String url, String title) {
        // Link barrado pela política de domínios não é gravado.
        if (!url.isEmpty() && !FileRef.is(url)) {
            UrlPolicy.Check c = ClientPolicy.check(url);
            // A blocked link returns without sending or closing, leaving the screen as it was.
            if (!c.status().usable() && c.status() != UrlPolicy.Status.NOT_ALLOWED) return;
        }
        CBNetwork.sendToServer(new C2STapeRecord(hand, title, url));
        finished = true;
        m_7379_();
    }

    private void erase() {
        // Two-click confirmation: a click more than 3000 ms after the arming click arms again.
        // Example: clicks at 1000 ms and 2500 ms erase; clicks at 1000 ms and 5000 ms only re-arm.
        long now = System.currentTimeMillis();
        if (now - eraseArmedAt > 3000) {
            eraseArmedAt = now; // primeiro clique arma, o segundo apaga
            return;
        }
        send("", "");
    }

    // ---------- Tick ----------

    @Override
    public void m_86600_() {
        // Edit boxes and cover loads advance before the early returns, so they keep running even
        // on the closing tick.
        urlField.m_94120_();
        titleField.m_94120_();
        covers.tick();

        if (finished) { m_7379_(); return; }
        // The screen closes as soon as the hand no longer holds a tape.
        if (!(held().m_41720_() instanceof TapeItem)) { m_7379_(); return; }

        long now = System.currentTimeMillis();

        // Depois da folga, o digitado vira importação (link) ou busca (termo).
        if (upload == null && keptFile == null && !typed.isEmpty()
                && now - typedAt >= TYPE_DELAY_MS && !FileRef.is(typed)) {
            if (looksLikeUrl(typed)) {
                String url = normalizedUrl(typed);
                // Comparing with importingUrl stops the same link from importing again each tick;
                // a failed link is retried only after the text changes.
                if (!url.equals(importingUrl)) startImport(url);
            } else if (typed.length() >= 2 && !typed.equals(searchQuery)) {
                startSearch(typed);
            }
        }
        // join cannot block here since the future is done; an exception's cause is unwrapped, and
        // its class description is shown when it has no message.
        if (importing != null && importing.isDone()) {
            try {
                ImportResult r = importing.join();
                card = r.items().isEmpty() ? null : r;
                cardError = card == null
                        ? Component.m_237115_("braberix.gui.tape.nothing").getString() : null;
            } catch (Exception e) {
                Throwable root = e.getCause() != null ? e.getCause() : e;
                card = null;
                cardError = root.getMessage() == null ? root.toString() : root.getMessage();
            }
            importing = null;
        }
        // An empty hit list counts as a failed search, so target returns null for that term.
        if (searching != null && searching.isDone()) {
            try {
                hits = searching.join();
                searchFailed = hits.isEmpty();
            } catch (Exception e) {
                hits = null;
                searchFailed = true;
            }
            searching = null;
        }
        // Nome automático só enquanto o jogador não mexeu no campo.
        if (!titleTouched && sourceChanged()) {
            String s = suggestedTitle();
            if (!s.isEmpty() && !s.equals(titleField.m_94155_())) setTitle(s);
        }
        // Gravar apertado antes de a fonte estar pronta: grava assim que ficar.
        if (pending && upload == null) {
            Target t = target();
            // The source resolved to nothing (failed import or search, or blocked link), so the
            // pending press is dropped.
            if (t == null) pending = false; // a fonte não se resolveu
            else if (t.ready()) send(t.url(), t.title());
        }
        if (dropError != null && now - dropErrorAt > 5000) dropError = null;
    }

    /** A fonte é outra que a já gravada na fita; só então vale sugerir um nome. */
    private boolean sourceChanged() {
        if (upload != null) return true;
        if (keptFile != null) return false;
        return !typed.equals(initialUrl.strip())
                && (!looksLikeUrl(typed) || !normalizedUrl(typed).equals(initialUrl.strip()));
    }

    @Override
    public void m_7861_() {
        // Runs when the screen goes away: releases textures and cancels an active upload, unless a
        // record is waiting on it.
        covers.releaseAll();
        releasePreview();
        // Um envio com gravação pendente continua depois de a tela fechar.
        if (upload != null && upload.phase().active() && upload != pendingUpload) upload.cancel();
        if (autotestLast == this) autotestLast = null;
        super.m_7861_();
    }

    private void releasePreview() {
        if (filePreview != null) {
            ImageCache.release(filePreview);
            filePreview = null;
            filePreviewRef = null;
        }
    }

    // ---------- Render ----------

    private static String tf(String chave, Object... args) {
        // All keys looked up here share the "braberix.fita." prefix.
        return Component.m_237110_("braberix.fita." + chave, args).getString();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Mouse coordinates go into design space once per frame, so hover checks and zones use the
        // same units as drawing.
        beginFrame((int) Math.floor(escala.x(mx)), (int) Math.floor(escala.y(my)));
        m_280273_(g);
        g.m_280168_().m_85836_();
        // Everything below is drawn in the scaled design space inside this pushed pose.
        escala.aplicar(g);
        Font f = f_96547_;
        long agora = System.currentTimeMillis();

        g.m_280509_(4, 6, DW + 4, DH + 6, 0x66000000); // sombra
        g.m_280163_(vhs ? FUNDO_VHS : FUNDO_K7, 0, 0, 0.0F, 0.0F, DW, DH, DW, DH);

        campo(g, f, agora);
        fita(g, f, agora);
        previa(g, f, agora);
        painel(g, f, agora);
        // Por último, para ficar por cima da prévia e dos botões.
        if (recentsOpen()) recentes(g, f);
        dica(g, f, agora);

        g.m_280168_().m_85849_();
    }

    /** Cria a zona e devolve a animação de hover dela (0 a 1). */
    private float zona(String id, int x0, int y0, int x1, int y1, Runnable acao,
                       @Nullable Component dica, boolean pode) {
        // The hover animation only rises when the zone can act, but the zone is registered either
        // way.
        boolean em = pode && mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
        float a = hover(id).to(em ? 1f : 0f);
        zone(id, x0, y0, x1 - x0, y1 - y0, acao, dica, pode);
        return a;
    }

    /** Se essa tecla foi apertada há pouco e ainda está afundada. */
    private boolean apertada(String id, long agora) {
        // A pressed key stays sunk for 160 ms after its click.
        return id.equals(teclaApertada) && agora - teclaApertadaEm < 160;
    }

    // ---------- Topo: o que gravar ----------

    private void campo(GuiGraphics g, Font f, long agora) {
        Retro.texto(g, f, tf("o_que"), 16, 12, 0xFF342212);
        if (urlField.f_93624_) {
            boolean foco = urlField.m_93696_();
            if (foco) Retro.relevo(g, CX0 - 1, CY0 - 1, CX1 + 1, CY1 + 1, 0xFFD6463C, 0xFFD6463C);
            escrito(g, f, urlField, CX0 + 5, CY0 + 4, CX1 - CX0 - 10, tf("campo"));
            // A linha inteira do campo dá foco.
            zone("url_box", CX0, CY0, CX1 - CX0, CY1 - CY0, () -> {
                recentsArmed = true;
                m_7522_(urlField);
            }, null, true);
        } else {
            // Arquivo no lugar do campo: ícone do tipo, nome, tamanho e o botão de descartar.
            FileRef.Kind k = upload != null ? upload.kind : (keptFile != null ? keptFile.kind() : null);
            Mesa.glifo(g, glifoDe(k), CX0 + 4, CY0 + 3, 0xFF961E1A);
            String nome = upload != null ? upload.name : Component.m_237115_("braberix.gui.tape.kept_file").getString();
            String tamanho = upload != null && upload.size() > 0 ? "  " + FileRef.size(upload.size()) : "";
            // The name's width budget leaves room for the icon, the clear button and the size
            // text.
            String n = Retro.cortar(f, nome, CX1 - CX0 - 34 - f.m_92895_(tamanho));
            Retro.texto(g, f, n, CX0 + 17, CY0 + 4, 0xFF28366F);
            Retro.texto(g, f, tamanho, CX0 + 17 + f.m_92895_(n), CY0 + 4, 0xFF6E685C);
            float a = zona("file_clear", CX1 - 14, CY0 + 2, CX1 - 2, CY1 - 2, this::clearFile,
                    Component.m_237115_("braberix.gui.tape.file_clear"), true);
            Retro.simbolo(g, 'x', CX1 - 11, CY0 + 5, Draw.mix(0xFF6E685C, 0xFF961E1A, a));
        }

        teclinha(g, "paste", CX1 + 5, Glifo.COLAR, this::paste,
                Component.m_237115_("braberix.gui.paste"), true, agora);
        // Servidor sem envio de arquivos: o botão fica visível, apagado, com o motivo na dica.
        boolean arquivos = ClientPolicy.canSendFiles();
        teclinha(g, "pick", CX1 + 25, Glifo.PASTA, this::pickFile,
                Component.m_237115_(arquivos ? "braberix.gui.tape.pick"
                        : ClientPolicy.filesBlockedKey()), arquivos, agora);
    }

    private void escrito(GuiGraphics g, Font f, EditBox campo, int x, int y, int w, String dica) {
        // Unfocused with text: the box is still positioned so forwarded clicks land right, but
        // only a shortened copy of its text is drawn.
        if (!campo.m_93696_() && !campo.m_94155_().isEmpty()) {
            // Sem foco: só o texto, encurtado para caber.
            campo.m_252865_(x);
            campo.m_253211_(y);
            campo.m_93674_(w);
            Retro.texto(g, f, Retro.cortar(f, campo.m_94155_(), w), x, y, 0xFF28366F);
            return;
        }
        Mesa.campoDeTexto(g, f, campo, x, y, w, dica, 0xFF28366F, 0xFF9A9486);
    }

    /** Texto que não cabe corre de um lado ao outro, com pausa nas pontas. */
    private void corrido(GuiGraphics g, Font f, String texto, int x, int y, int w, int cor) {
        // Scrolls text wider than w back and forth, holding 1300 ms at each end. Example: 20 units
        // too wide gives sobra 24 and periodo 2600 + 24×45 = 3680 ms; it holds until 1300, scrolls
        // until 3680, holds until 4980, then scrolls back by 7360.
        int tw = f.m_92895_(texto);
        if (tw <= w) {
            Retro.texto(g, f, texto, x, y, cor);
            return;
        }
        float sobra = tw - w + 4;
        long periodo = (long) (2600 + sobra * 45);
        long tt = System.currentTimeMillis() % (periodo * 2);
        float pp = tt < 1300 ? 0 : tt < periodo ? (tt - 1300) / (float) (periodo - 1300)
                : tt < periodo + 1300 ? 1 : 1 - (tt - periodo - 1300) / (float) (periodo - 1300);
        int dx = -Math.round(Draw.ease(Math.max(0, Math.min(1, pp))) * sobra);
        // The scrolling text is clipped to its box.
        escala.recortar(g, x, y - 1, x + w, y + 10);
        Retro.texto(g, f, texto, x + dx, y, cor);
        g.m_280618_();
    }

    /** Botãozinho de ícone ao lado do campo. */
    private void teclinha(GuiGraphics g, String id, int x, Glifo gl, Runnable acao,
                          Component dica, boolean pode, long agora) {
        boolean baixa = apertada(id, agora);
        // The zone is always enabled so a disabled button still shows its tooltip; its action then
        // does nothing.
        float a = zona(id, x, CY0 - 1, x + 17, CY1, pode ? acao : () -> {}, dica, true);
        if (baixa) g.m_280509_(x, CY0 - 1, x + 17, CY1 - 2, 0x38000000);
        else if (a > 0.01f && pode) {
            g.m_280509_(x + 2, CY0 + 1, x + 15, CY1 - 4, Draw.alpha(0xFFFFFFFF, 0.30f * a));
        }
        Mesa.glifo(g, gl, x + 4, baixa ? CY0 + 3 : CY0 + 2, pode ? 0xFF282A30 : 0xFF928C7C);
    }

    private static Glifo glifoDe(@Nullable FileRef.Kind k) {
        // Any kind other than audio or image, including null, shows the play glyph.
        return k == FileRef.Kind.AUDIO ? Glifo.MUSICA : k == FileRef.Kind.IMAGE ? Glifo.FOTO : Glifo.PLAY;
    }

    private String kindName(@Nullable FileRef.Kind k) {
        String key = k == FileRef.Kind.AUDIO ? "braberix.gui.tape.kind_audio"
                : k == FileRef.Kind.IMAGE ? "braberix.gui.tape.kind_image"
                : "braberix.gui.tape.kind_video";

        return Component.m_237115_(key).getString();
    }

    // ---------- Meio: a fita e a etiqueta ----------


    private void fita(GuiGraphics g, Font f, long agora) {
        // Carretéis parados, girando devagar enquanto espera e rápido enquanto envia;
        // o enviado passa de um carretel para o outro.
        float giro = 0;
        float passou = 0;
        boolean naGravar = hovers.containsKey("record") && hover("record").get() > 0.5f;
        if (upload != null && upload.phase().active()) {
            giro = 1.1f;
            passou = upload.phase() == FileUpload.Phase.SENDING ? upload.progress() : 0;
        } else if (pending || naGravar) {
            giro = 0.45f;
        }
        // A finished upload shows the tape fully wound onto the right reel.
        if (upload != null && upload.phase() == FileUpload.Phase.DONE) passou = 1f; // fita cheia
        // Angle = seconds × turns per second × 2π, with time taken modulo 100 s; stopped reels
        // rest at 0.3 rad.
        float angulo = giro == 0 ? 0.3f : (agora % 100000 / 1000f) * giro * 6.2831855f;

        int tx, ty, tw; // onde fica o nome na etiqueta
        if (vhs) {
            // Arguments: clip box, the two reel centres and their shared y, hub radius, full reel
            // radius, then angle, progress and tape colour.
            carreteis(g, 56, 60, 172, 96, 81, 147, 80, 5, 16, angulo, passou, 0xFF2C221D);
            g.m_280509_(56, 60, 172, 70, 0x12FFFFFF);
            tx = 42; ty = 111; tw = 150;
            Retro.texto(g, f, "VHS", 42, 127, 0xFF961E1A);
        } else {
            carreteis(g, 74, 94, 156, 116, 94, 136, 105, 4, 11, angulo, passou, 0xFF5B3A26);
            tx = 42; ty = 72; tw = 146;
            Retro.texto(g, f, "A", 41, 57, 0xFFFFFFFF);          // o lado da fita
        }

        // Faint highlight behind the label while the name is being edited.
        if (titleField.m_93696_()) g.m_280509_(tx - 2, ty - 2, tx + tw + 2, ty + 10, 0x18D6463C);
        escrito(g, f, titleField, tx, ty, tw - 12, Component.m_237115_("braberix.gui.tape.no_title").getString());
        zone("title_box", tx - 4, ty - 4, tw + 8, 16, () -> m_7522_(titleField),
                Component.m_237115_("braberix.gui.tape.name_label"), true);
        // Character counter against the title limit.
        String conta = titleField.m_94155_().length() + "/" + TapeItem.MAX_TITLE;
        if (vhs) Retro.direita(g, f, conta, 192, 127, 0xFF9A9486);
        else Retro.direita(g, f, conta, 189, 57, 0xFF342212);

        // O estado do nome num ícone só: automático mostra um visto; desvinculado mostra
        // a seta, e um clique volta ao nome sugerido.
        boolean auto = !titleTouched && sourceChanged() && !suggestedTitle().isEmpty();
        boolean volta = !auto && !suggestedTitle().isEmpty()
                && !suggestedTitle().equals(titleValue());
        int ax = tx + tw - 9;
        if (auto) {
            Mesa.glifo(g, Glifo.CHECK, ax, ty - 1, 0xFF961E1A);
            zone("title_auto", ax - 2, ty - 3, 13, 13, () -> {},
                    Component.m_237115_("braberix.gui.tape.auto"), true);
        } else if (volta) {
            float a = zona("title_reset", ax - 2, ty - 3, ax + 11, ty + 10, () -> {
                // Restoring also clears titleTouched, so the name follows the source again.
                titleTouched = false;
                setTitle(suggestedTitle());
            }, Component.m_237110_("braberix.gui.tape.auto_back", suggestedTitle()), true);
            Mesa.glifo(g, Glifo.VIRAR, ax, ty - 1, Draw.mix(0xFF6E685C, 0xFF961E1A, a));
        }

        String toca = Component.m_237115_(vhs ? "braberix.gui.tape.plays_vhs"
                : "braberix.gui.tape.plays_cassete").getString();
        String estado = Component.m_237115_(recorded
                ? "braberix.gui.tape.state_recorded" : "braberix.gui.tape.state_blank").getString();
        if (!vhs) {
            // Na K7 o texto quebra em linhas na largura da etiqueta de baixo, com o LED depois.
            int ly = 211;
            for (FormattedCharSequence linha
                    : f.m_92923_(Component.m_237113_(toca), 98)) {
                if (ly > 223) break;
                g.m_280649_(f, linha, 112, ly, 0xFF342212, false);
                ly += 9;
            }
            Retro.peca(g, 112, ly + 3, recorded ? Retro.LUZ_VERMELHA : Retro.LUZ_APAGADA);
            Retro.texto(g, f, estado, 122, ly + 3, recorded ? 0xFF342212 : 0xFF6E685C);
            return;
        }
        Retro.centro(g, f, Retro.cortar(f, toca, 200), 114, 158, 0xFFCEC2A8);
        // LED e estado centralizados juntos.
        int ew = f.m_92895_(estado) + 10;
        Retro.peca(g, 114 - ew / 2, 169, recorded ? Retro.LUZ_VERMELHA : Retro.LUZ_APAGADA);
        Retro.texto(g, f, estado, 114 - ew / 2 + 10, 169, recorded ? 0xFFCEC2A8 : 0xFFA4987E);
    }

    /**
     * Os dois carretéis: a fita enrolada (recortada na janela da caixa), que passa de um
     * para o outro conforme {@code passou}, e os miolos com três raios girando.
     */
    private void carreteis(GuiGraphics g, int x0, int y0, int x1, int y1, float c1, float c2, float cy,
                           float miolo, float cheio, float angulo, float passou, int corFita) {
        // Área conservada: o que sai de um carretel entra no outro.
        float r1 = (float) Math.sqrt(miolo * miolo * 1.1f + (cheio * cheio - miolo * miolo * 1.1f) * (1 - passou));
        float r2 = (float) Math.sqrt(miolo * miolo * 1.1f + (cheio * cheio - miolo * miolo * 1.1f) * passou);

        // Clipped to the cassette window so large reels do not spill over the shell drawing.
        escala.recortar(g, x0, y0, x1, y1);
        Draw.disc(g, c1, cy, r1, corFita);
        Draw.disc(g, c2, cy, r2, corFita);
        g.m_280618_();

        for (float c : new float[]{c1, c2}) {
            Draw.disc(g, c, cy, miolo, 0xFFE9E5DC);
            Draw.disc(g, c, cy, miolo * 0.55f, 0xFF16171A);
            // Three spokes 120° apart, drawn from 0.2 to 0.6 of the hub radius.
            for (int k = 0; k < 3; k++) {
                float a = angulo + k * 6.2831855f / 3;
                Draw.line(g, c + (float) Math.cos(a) * miolo * 0.2f, cy + (float) Math.sin(a) * miolo * 0.2f,
                        c + (float) Math.cos(a) * miolo * 0.6f, cy + (float) Math.sin(a) * miolo * 0.6f,
                        1, 0xFFE9E5DC);
            }
        }
    }

    // ---------- Prévia: o que vai ser gravado ----------

    private void previa(GuiGraphics g, Font f, long agora) {
        // Preview precedence: uploading file, kept file, drop area for empty or file-reference
        // text, then link card or search hit.
        if (upload != null) { arquivoSubindo(g, f); return; }
        if (keptFile != null) {
            semFoto(g, glifoDe(keptFile.kind()));
            linhas(g, f, initialTitle.isEmpty() ? Component.m_237115_("braberix.gui.tape.kept_file").getString()
                            : initialTitle,
                    kindName(keptFile.kind()) + " · " + keptFile.ext().toUpperCase(java.util.Locale.ROOT),
                    Glifo.CHECK, VERDE_TINTA, tf("ja_gravado"));
            return;
        }
        if (typed.isEmpty() || FileRef.is(typed)) { soltar(g, f); return; }

        if (looksLikeUrl(typed)) link(g, f, agora);
        else busca(g, f, agora);
    }

    /** Desenha a capa, se já carregou; devolve se desenhou. */
    private boolean foto(GuiGraphics g, String url) {
        // Requests the cover at size 320; returns false while it is loading or failed, so callers
        // fall back to semFoto.
        ImageCache.Entry e = url.isEmpty() ? null : covers.get(url, 320);
        if (e != null && e.status() == ImageCache.Status.READY) {
            float[] uv = Draw.coverUv(e.width(), e.height(), FW, FH);
            Draw.texRound(g, e.texture(), FX0, FY0, FW, FH, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
            return true;
        }
        return false;
    }

    /**
     * Dark placeholder with the glyph scaled 3× in the cover area.
     */
    private void semFoto(GuiGraphics g, Glifo gl) {
        g.m_280509_(FX0, FY0, FX0 + FW, FY0 + FH, 0xFF17181C);
        g.m_280168_().m_85836_();
        // Glifo ampliado 3x, centrado na área da capa.
        g.m_280168_().m_252880_(FX0 + FW / 2f - 13.5f, FY0 + FH / 2f - 13.5f, 0);
        g.m_280168_().m_85841_(3, 3, 1);
        Mesa.glifo(g, gl, 0, 0, 0xFF5C5F6A);
        g.m_280168_().m_85849_();
    }

    /**
     * Nome, subtítulo e situação embaixo da capa. Situação longa demais corre de lado.
     */
    private void linhas(GuiGraphics g, Font f, String nome, String sub, @Nullable Glifo sinal, int cor, String situacao) {
        // Name and subtitle are cut to the column; the status line scrolls via corrido in the
        // width left after the optional icon.
        Retro.texto(g, f, Retro.cortar(f, nome, INFO_W), INFO_X, FY0 + 103, 0xFF28366F);
        Retro.texto(g, f, Retro.cortar(f, sub, INFO_W), INFO_X, FY0 + 112, 0xFF6E685C);

        int x = INFO_X;
        if (sinal != null) { Mesa.glifo(g, sinal, x, FY0 + 120, cor); x += 11; }
        corrido(g, f, situacao, x, FY0 + 121, (FX0 + FW - 3) - x, cor);
    }

    // ---------- Estados da prévia ----------

    private void selo(GuiGraphics g, Font f, String s) {
        // Small dark badge in the cover's lower right corner, used for durations.
        int w = f.m_92895_(s) + 5;
        g.m_280509_(FX0 + FW - w - 2, FY0 + 86, FX0 + FW - 2, FY0 + 96, 0xD9000000);
        Retro.texto(g, f, s, FX0 + FW - w + 1, FY0 + 88, 0xFFFFFFFF);
    }

    /** Área de soltar arquivo, quando ainda não há fonte escolhida. */
    private void soltar(GuiGraphics g, Font f) {
        boolean arquivos = ClientPolicy.canSendFiles();
        // Hover only lights up when files can be sent.
        boolean em = arquivos && mouseX >= FX0 && mouseX < FX0 + FW && mouseY >= FY0 && mouseY < FY0 + FH;
        float a = hover("drop").to(em ? 1f : 0f);
        g.m_280509_(FX0, FY0, FX0 + FW, FY0 + FH, Draw.mix(0xFF17181C, 0xFF26282E, a));
        Mesa.tracejado(g, FX0 + 5, FY0 + 5, FW - 10, FH - 10,
                arquivos ? Draw.mix(0xFF6A6C76, 0xFFCEC2A8, a) : 0xFF3A3C44);
        int cx = FX0 + FW / 2;
        int cy = FY0 + FH / 2;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - 9, cy - 30, 0);
        g.m_280168_().m_85841_(2, 2, 1);
        Mesa.glifo(g, Glifo.PASTA, 0, 0, arquivos ? 0xFFCEC2A8 : 0xFF5C5F6A);
        g.m_280168_().m_85849_();

        // A rejection message replaces the hint, wrapped and stopped past y 130.
        if (dropError != null) {
            int ly = cy - 4;

            for (FormattedCharSequence linha
                    : f.m_92923_(Component.m_237113_(dropError), FW - 20)) {
                if (ly > 130) break;
                g.m_280649_(f, linha, cx - f.m_92724_(linha) / 2, ly, 0xFFFF8A7A, false);
                ly += 9;
            }
        } else {
            Retro.centro(g, f, Retro.cortar(f, arquivos ? tf("solte")
                    : Component.m_237115_("braberix.gui.tape.links_only").getString(), FW - 16), cx, cy - 4, 0xFFCEC2A8);
            if (arquivos) Retro.centro(g, f, tf("solte_sub"), cx, cy + 8, 0xFF8A8C96);
        }

        Retro.texto(g, f, tf("vazio"), INFO_X, FY0 + 103, 0xFF28366F);
        // When files are blocked, the reason wraps over at most two lines (y FY0 + 112 and FY0 +
        // 121).
        if (!arquivos) {
            int ly = FY0 + 112;
            for (FormattedCharSequence linha
                    : f.m_92923_(Component.m_237115_(ClientPolicy.filesBlockedKey()), INFO_W)) {
                if (ly > FY0 + 121) break;
                g.m_280649_(f, linha, INFO_X, ly, 0xFF6E685C, false);
                ly += 9;
            }
        } else {
            Retro.texto(g, f, Retro.cortar(f, tf(vhs ? "tipos_vhs" : "tipos_k7"), INFO_W), INFO_X, FY0 + 112, 0xFF6E685C);
            if (ClientPolicy.maxFileBytes() > 0) {
                Retro.texto(g, f, tf("ate", FileRef.size(ClientPolicy.maxFileBytes())), INFO_X, FY0 + 121, 0xFF6E685C);
            }
        }
        // The area only becomes a click zone for the picker when files are allowed.
        if (arquivos) zone("drop", FX0, FY0, FW, FH, this::pickFile,
                Component.m_237115_("braberix.gui.tape.pick"), true);
    }

    private void link(GuiGraphics g, Font f, long agora) {
        String url = normalizedUrl(typed);
        // Still reading while an import runs, while the typed link differs from the one imported,
        // or before any outcome exists.
        boolean lendo = importing != null || !url.equals(importingUrl)
                || (card == null && cardError == null);

        if (lendo) {
            esperando(g, f, Component.m_237115_("braberix.gui.tape.reading").getString(), agora);
            return;
        }

        if (card == null) { erro(g, f, cardError == null ? "" : cardError); return; }

        MediaItem primeiro = card.items().isEmpty() ? null : card.items().get(0);
        // Cover priority: the card's own thumbnail, otherwise the first item's.
        String capa = !card.thumb().isEmpty() ? card.thumb()
                : (primeiro == null ? "" : Covers.thumbOf(primeiro));
        if (!foto(g, capa)) semFoto(g, card.collection() ? Glifo.FILA : Glifo.PLAY);
        long dur = primeiro == null ? 0 : primeiro.hintMs();
        // The duration badge is shown only for single items.
        if (dur > 0 && !card.collection()) selo(g, f, PlayerScreen.fmt(dur));

        // Coleção: o nome é o do primeiro item, que é o que será gravado; o da lista vai para o subtítulo.
        String nome = card.collection() && primeiro != null ? primeiro.title() : card.title();
        String sub = card.collection() ? card.title() : card.subtitle();

        // The first item's URL is what would be recorded, so that is what the policy check applies
        // to.
        UrlPolicy.Check c = ClientPolicy.check(primeiro == null ? url : primeiro.url());
        if (c.status() == UrlPolicy.Status.NOT_ALLOWED) {
            // Players with permission level 2 see a different not-allowed message than others.
            boolean op = Minecraft.m_91087_().f_91074_ != null
                    && Minecraft.m_91087_().f_91074_.m_20310_(2);
            linhas(g, f, nome, sub, Glifo.AVISO, 0xFF961E1A,
                    op ? Component.m_237115_("braberix.url.not_allowed_op").getString()
                            : ClientPolicy.erro(UrlPolicy.Status.NOT_ALLOWED, "fita"));
        } else if (card.collection()) {
            linhas(g, f, nome, sub, Glifo.FILA, 0xFFB0701E,
                    tf("playlist", Math.max(card.total(), card.items().size())));
        } else {
            linhas(g, f, nome, sub, Glifo.CHECK, VERDE_TINTA, Component.m_237115_("braberix.gui.tape.ready").getString());
        }
    }

    private void busca(GuiGraphics g, Font f, long agora) {
        // Searching while a search runs, or while the text differs from the last query (still
        // inside the typing delay).
        if (searching != null || !typed.equals(searchQuery)) {
            esperando(g, f, Component.m_237110_("braberix.gui.tape.searching", typed).getString(), agora);
            return;
        }

        if (hits == null || hits.isEmpty()) {
            erro(g, f, Component.m_237110_("braberix.gui.tape.search_none", searchQuery).getString());
            return;
        }

        // Só o achado que está na caixinha.
        YtDlp.SearchHit sh = hits.get(hit % hits.size());
        if (!foto(g, YtDlp.knownThumb(sh.url()))) semFoto(g, Glifo.PLAY);
        if (sh.durationMs() > 0) selo(g, f, PlayerScreen.fmt(sh.durationMs()));
        boolean outros = hits.size() > 1;
        Retro.texto(g, f, Retro.cortar(f, sh.title(), INFO_W), INFO_X, FY0 + 103, 0xFF28366F);
        Retro.texto(g, f, Retro.cortar(f, sh.channel(), INFO_W), INFO_X, FY0 + 112, 0xFF6E685C);

        Mesa.glifo(g, Glifo.BUSCA, INFO_X, FY0 + 120, 0xFF6E685C);
        Retro.texto(g, f, Component.m_237110_("braberix.gui.tape.search_hit",
                hit % hits.size() + 1, hits.size()).getString(), INFO_X + 11, FY0 + 121, 0xFF6E685C);
        if (outros) {
            // Passa para o próximo achado.
            float a = zona("next_hit", INFO_X + 156, FY0 + 118, INFO_X + 169, FY0 + 131,
                    () -> { hit = (hit + 1) % hits.size(); titleTouchedReset(); },
                    Component.m_237115_("braberix.gui.tape.search_other"), true);
            Mesa.glifo(g, Glifo.VIRAR, INFO_X + 158, FY0 + 120, Draw.mix(0xFF6E685C, 0xFF961E1A, a));
        }
    }

    /** Trocou o achado: se o jogador esvaziou o nome, volta ao automático. */
    private void titleTouchedReset() {
        // Changing the hit returns to the automatic name only if the player had emptied the name
        // field.
        if (!titleTouched) return;

        if (titleValue().isEmpty()) titleTouched = false;
    }

    private void esperando(GuiGraphics g, Font f, String texto, long agora) {
        g.m_280509_(FX0, FY0, FX0 + FW, FY0 + FH, 0xFF17181C);
        int cx = FX0 + FW / 2;
        int cy = FY0 + FH / 2;

        // Três pontinhos acendendo em sequência.
        int vez = (int) ((agora / 220) % 3);
        for (int i = 0; i < 3; i++)
            g.m_280509_(cx - 10 + i * 8, cy - 2, cx - 6 + i * 8, cy + 2, i == vez ? 0xFFCEC2A8 : 0xFF4A4C56);
        linhas(g, f, texto, "", null, 0xFF6E685C, "");
    }

    /** Prévia vazia com a mensagem de erro. */
    private void erro(GuiGraphics g, Font f, String msg) {
        semFoto(g, Glifo.AVISO);
        // The message wraps to at most three lines (FY0 + 103, 112, 121).
        int ly = FY0 + 103;
        for (FormattedCharSequence linha
                : f.m_92923_(Component.m_237113_(msg), INFO_W)) {
            if (ly > FY0 + 121) break;
            g.m_280649_(f, linha, INFO_X, ly, 0xFF961E1A, false);

            ly += 9;
        }
    }

    private void arquivoSubindo(GuiGraphics g, Font f) {
        FileUpload u = upload;
        FileRef ref = u.ref();
        boolean mostrou = false;
        // Imagem já no servidor: a própria imagem vira a prévia.
        if (u.kind == FileRef.Kind.IMAGE && ref != null) {
            if (filePreview == null || !ref.equals(filePreviewRef)) {
                releasePreview();
                filePreview = ImageCache.acquire(ref.url(), 320);
                filePreviewRef = ref;
            }
            if (filePreview.status() == ImageCache.Status.READY && filePreview.texture() != null) {
                float[] uv = Draw.coverUv(filePreview.width(), filePreview.height(), FW, FH);
                Draw.texRound(g, filePreview.texture(), FX0, FY0, FW, FH, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
                mostrou = true;
            }
        }
        if (!mostrou) semFoto(g, glifoDe(u.kind));

        String n = u.name;
        int ponto = n.lastIndexOf('.');
        // The name is shown without its extension, as in suggestedTitle.
        String nome = ponto > 0 ? n.substring(0, ponto) : n;
        String sub = (u.size() > 0 ? FileRef.size(u.size()) + " · " : "") + kindName(u.kind) + " · "
                + u.ext.toUpperCase(Locale.ROOT);
        // Progress as a percent, shared by the preparing and sending lines.
        int pct = Math.round(u.progress() * 100);
        switch (u.phase()) {
            case DONE -> linhas(g, f, nome, sub, Glifo.CHECK, VERDE_TINTA,
                    tf(u.already() ? "ja_tinha" : vhs ? "no_servidor_vhs" : "no_servidor_k7"));
            case HASHING -> linhas(g, f, nome, sub, null, 0xFF6E685C,
                    Component.m_237110_("braberix.gui.tape.preparing", pct + "%").getString());
            case OFFERED -> linhas(g, f, nome, sub, null, 0xFF6E685C,
                    Component.m_237115_("braberix.gui.tape.offering").getString());
            case SENDING -> {
                String taxa = u.rate() > 0 ? FileRef.size((long) u.rate()) : "";
                linhas(g, f, nome, sub, null, 0xFF961E1A, taxa.isEmpty()
                        ? Component.m_237110_("braberix.gui.tape.sending", pct + "%").getString()
                        : tf("enviando", pct + "%", taxa));
            }
            case FAILED -> linhas(g, f, nome, sub, Glifo.AVISO, 0xFF961E1A, u.errorText());
            default -> linhas(g, f, nome, sub, null, 0xFF6E685C, "");
        }
        // Barra de progresso: o preparo ocupa os primeiros 15%, o envio o resto.
        if (u.phase().active()) {
            float p = u.phase() == FileUpload.Phase.HASHING ? u.progress() * 0.15f
                    : u.phase() == FileUpload.Phase.SENDING ? 0.15f + 0.85f * u.progress() : 0.15f;
            g.m_280509_(FX0, FY0 + 95, FX0 + FW, FY0 + FH, 0xFF2A2C32);
            g.m_280509_(FX0, FY0 + 95, FX0 + Math.max(2, Math.round(FW * p)), FY0 + FH, 0xFFD6463C);
        }
    }

    // ---------- Painel de baixo: estado e botões ----------

    private String situacao(@Nullable Target t) {
        // Status precedence: active upload, pending press, nothing to record, not-ready target,
        // ready.
        if (upload != null && upload.phase().active()) {
            return upload.phase() == FileUpload.Phase.SENDING
                    ? tf("st.enviando", Math.round(upload.progress() * 100) + "%") : tf("st.preparando");
        }
        if (pending) return tf("st.lendo");
        if (t == null) {
            // "choose" appears only when no source exists at all; otherwise the source exists but
            // cannot be recorded.
            return tf(typed.isEmpty() && upload == null && keptFile == null ? "st.escolha" : "st.nao");
        }
        if (!t.ready()) return tf(looksLikeUrl(typed) ? "st.lendo" : "st.buscando");
        return tf("st.pronta");
    }

    private void painel(GuiGraphics g, Font f, long agora) {
        // target() is recomputed every frame, so the button's state follows the tick's resolution
        // without extra bookkeeping.
        Target t = target();
        boolean podeGravar = t != null;
        boolean gravando = pending || upload != null && upload.phase().active();
        String st = situacao(t);
        // Same 3000 ms window as erase(), so the label shows the confirm text exactly while a
        // second click would erase.
        boolean armado = agora - eraseArmedAt < 3000;
        Component dicaGravar = podeGravar ? null
                : Component.m_237115_(typed.isEmpty() && upload == null && keptFile == null
                ? "braberix.gui.tape.record_empty" : "braberix.gui.tape.record_cant");
        String gravar = pending ? tf("st.gravando") : tf("gravar");

        if (vhs) {
            // Visor do videocassete: estado e a hora do mundo.
            Retro.texto(g, f, Retro.cortar(f, st, 132), 21, 200,
                    gravando && agora / 400 % 2 == 0 ? 0xFFFFB040 : 0xFF78FFA0);
            ClientLevel mundo = Minecraft.m_91087_().f_91073_;
            // Day time modulo 24000 ticks, where tick 0 shows 06:00. Example: 13500 gives hour (13
            // + 6) % 24 = 19 and minute 500×60/1000 = 30, so "19:30"; with no world, 6000 shows
            // "12:00".
            long dia = mundo == null ? 6000 : mundo.m_46468_() % 24000;
            String hh = String.format(Locale.ROOT, "%02d", (dia / 1000 + 6) % 24);
            String mm = String.format(Locale.ROOT, "%02d", dia % 1000 * 60 / 1000);
            Retro.texto(g, f, hh, 21, 212, 0xFFFFB040);
            // The colon blinks every 500 ms.
            if (agora / 500 % 2 == 0) Retro.texto(g, f, ":", 21 + f.m_92895_(hh) + 1, 212, 0xFFFFB040);
            Retro.texto(g, f, mm, 21 + f.m_92895_(hh) + 4, 212, 0xFFFFB040);
            if (gravando) Retro.direita(g, f, "REC", 152, 212, agora / 400 % 2 == 0 ? 0xFFD6463C : 0xFF5A1E1A);

            float af = zona("close_btn", 166, 196, 240, 208, this::m_7379_, null, true);
            if (af > 0.01f) g.m_280509_(167, 197, 239, 207, Draw.alpha(0xFFFFFFFF, 0.25f * af));
            Retro.centro(g, f, tf("fechar"), 203, 198, 0xFF342212);

            // The erase zone exists only on a recorded tape; on a blank one the label is drawn
            // faded and cannot be clicked.
            float aa = recorded ? zona("erase", 166, 214, 240, 226, this::erase, null, true) : 0;
            if (aa > 0.01f) g.m_280509_(167, 215, 239, 225, Draw.alpha(0xFFFFFFFF, 0.25f * aa));
            Retro.centro(g, f, tf(armado ? "certeza" : "apagar"), 203, 216,
                    !recorded ? Draw.mix(0xFF342212, 0xFFC4A054, 0.6f) : armado ? 0xFF961E1A : 0xFF342212);

            // The record button stays sunk for as long as a press is pending.
            boolean baixa = apertada("record", agora) || pending;
            float ag = zona("record", 332, 196, 412, 237, this::record, dicaGravar, true);
            if (baixa) g.m_280509_(332, 196, 412, 234, 0x40000000);
            else if (ag > 0.01f && podeGravar) g.m_280509_(334, 198, 410, 232, Draw.alpha(0xFFFFFFFF, 0.14f * ag));
            if (!podeGravar) g.m_280509_(332, 196, 412, 234, 0x70202024);
            int gw = f.m_92895_(gravar) + 10;
            int gx = 372 - gw / 2;
            int gy = baixa ? 212 : 211;
            if (!pending) Draw.disc(g, gx + 3, gy + 3.5f, 3, podeGravar ? 0xFFFFFFFF : 0xFFB48A86);
            Retro.texto(g, f, gravar, gx + (pending ? 5 : 10), gy, podeGravar ? 0xFFFFFFFF : 0xFFB48A86);
            if (gravando && agora / 400 % 2 == 0) Retro.peca(g, 320, 213, Retro.LUZ_VERMELHA);
        } else {
            // Medidor de nível: a agulha segue o envio ou a espera.
            float alvo = upload != null && upload.phase().active()
                    ? 0.25f + 0.7f * upload.progress() + 0.05f * (float) Math.sin(agora / 90.0)
                    : pending ? 0.55f + 0.12f * (float) Math.sin(agora / 120.0)
                    : podeGravar && t.ready() ? 0.5f : 0.04f;
            // Moves 18% of the remaining distance each frame, so the needle eases instead of
            // jumping.
            vu += (alvo - vu) * 0.18f;
            // vu 0 points to −124° and vu 1 to −56°, a 68° sweep centred on straight up.
            double ang = Math.toRadians(-34f + 68f * vu - 90f);
            Draw.line(g, 60, 236, 60 + (float) Math.cos(ang) * 36, 236 + (float) Math.sin(ang) * 36,
                    1, 0xFF141416);
            Draw.disc(g, 60, 236, 1.5f, 0xFF141416);
            Retro.etiqueta(g, f, 112, 196, Retro.cortar(f, st, 92), gravando ? 0xFFAA2822 : 0xFF141416, 0);
            if (gravando && agora / 400 % 2 == 0) Retro.peca(g, 213, 213, Retro.LUZ_VERMELHA);

            tecla(g, f, "erase", 228, 58, tf(armado ? "certeza" : "apagar"), this::erase, null, recorded,
                    armado ? 0xFF961E1A : 0xFF342212, false, agora);
            tecla(g, f, "close_btn", 290, 58, tf("fechar"), this::m_7379_, null, true, 0xFF342212, false, agora);
            tecla(g, f, "record", 352, 60, gravar, this::record, dicaGravar, podeGravar, 0xFF961E1A, pending, agora);
        }
    }

    /** Tecla grande do painel da K7; {@code presa} a mantém afundada. */
    private void tecla(GuiGraphics g, Font f, String id, int x, int w, String nome, Runnable acao,
                       @Nullable Component dica, boolean pode, int cor, boolean presa, long agora) {
        // A disabled key without a tooltip gets a no-op action and a disabled zone; with a tooltip
        // it stays hoverable for the tip.
        boolean baixa = presa || apertada(id, agora);
        float a = zona(id, x, 196, x + w, 238, !pode && dica == null ? () -> {} : acao, dica, pode || dica != null);
        if (baixa) g.m_280509_(x, 196, x + w, 236, 0x30000000);
        else if (a > 0.01f && pode) g.m_280509_(x + 2, 198, x + w - 2, 234, Draw.alpha(0xFFFFFFFF, 0.22f * a));
        Retro.centro(g, f, Retro.cortar(f, nome, w - 6), x + w / 2, baixa ? 215 : 213, pode ? cor : 0xFF928C7C);
    }

    // ---------- Histórico ----------

    private boolean recentsOpen() {
        // The history opens only after a click armed it, while the visible link field is focused
        // and blank and there is history to show.
        return recentsArmed && urlField.f_93624_ && urlField.m_93696_() && urlField.m_94155_().isBlank()
                && !recents().isEmpty();
    }

    /** As últimas faixas tocadas que são links (arquivos locais ficam de fora). */
    private List<MediaLibrary.Entry> recents() {
        // History order is kept; non-track entries and local file references are skipped, stopping
        // at RECENTS entries.
        List<MediaLibrary.Entry> out = new ArrayList<>();
        for (MediaLibrary.Entry e : MediaLibrary.history()) {
            if (e.kind != MediaLibrary.Kind.TRACK || FileRef.is(e.url)) continue;
            out.add(e);
            if (out.size() >= RECENTS) break;
        }
        return out;
    }

    private void recentes(GuiGraphics g, Font f) {
        List<MediaLibrary.Entry> lista = recents();
        int x = CX0;
        int y = CY1 + 3;
        int w = CX1 - CX0;
        int linha = 20;
        // A 14-unit header plus 20 units per entry and 2 units of padding.
        int h = 14 + lista.size() * linha + 2;

        g.m_280168_().m_85836_();
        // Raised on z so the list draws over the preview.
        g.m_280168_().m_252880_(0, 0, 200);
        g.m_280509_(x + 2, y + 2, x + w + 2, y + h + 2, 0x60000000);
        Retro.caixa(g, x, y, x + w, y + h, 0xFFF0E8D0, 0xFFFFFAE8, 0xFFC6BA9C);
        Retro.texto(g, f, Component.m_237115_("braberix.gui.tape.recents").getString(), x + 5, y + 3, 0xFF6E685C);
        // O fundo da lista segura os cliques que caem entre os itens.
        zone("recents_bg", x, y, w, h, () -> {}, null, true);

        int ry = y + 13;
        for (int i = 0; i < lista.size(); i++) {
            MediaLibrary.Entry e = lista.get(i);
            boolean em = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + linha;
            if (em) g.m_280509_(x + 2, ry, x + w - 2, ry + linha - 1, 0x18342212);

            String capa = !e.thumb.isEmpty() ? e.thumb : YtDlp.knownThumb(e.url);
            ImageCache.Entry c = capa.isEmpty() ? null : covers.get(capa, 96);
            if (c != null && c.status() == ImageCache.Status.READY) {
                float[] uv = Draw.coverUv(c.width(), c.height(), 28, 16);
                Draw.texRound(g, c.texture(), x + 5, ry + 2, 28, 16, 0, uv[0], uv[1], uv[2], uv[3], 0xFFFFFFFF);
            } else {
                g.m_280509_(x + 5, ry + 2, x + 33, ry + 18, 0xFF2A2C32);
                Mesa.glifo(g, Glifo.MUSICA, x + 14, ry + 5, 0xFF8A8C96);
            }
            String sub = e.subtitle + (e.durationMs > 0
                    ? (e.subtitle.isEmpty() ? "" : " · ") + PlayerScreen.fmt(e.durationMs) : "");
            Retro.texto(g, f, Retro.cortar(f, e.title.isEmpty() ? e.url : e.title, w - 44), x + 38, ry + 2, 0xFF28366F);
            Retro.texto(g, f, Retro.cortar(f, sub, w - 44), x + 38, ry + 11, 0xFF6E685C);
            // Choosing an entry fills the field (firing onTyped), skips the typing delay and drops
            // focus, which closes the list.
            zone("recent_" + i, x + 2, ry, w - 4, linha, () -> {
                urlField.m_94144_(e.url);
                typedAt = 0;
                m_7522_(null);
            }, null, true);
            ry += linha;
        }
        g.m_280168_().m_85849_();
    }

    /** Dica da zona sob o mouse, depois de um instante parado nela. */
    private void dica(GuiGraphics g, Font f, long agora) {
        // The tooltip timer restarts whenever the zone under the mouse changes, and the tip
        // appears after 450 ms.
        CbScreen.Zone z = zoneAt(mouseX, mouseY);
        String id = z == null ? "" : z.id();
        if (!id.equals(dicaDe)) {
            dicaDe = id;
            dicaDesde = agora;
        }
        if (z == null || z.tip() == null || agora - dicaDesde < 450) return;
        String texto = z.tip().getString();
        int tw = f.m_92895_(texto) + 8;
        // Kept 2 units inside the screen horizontally, and placed above the cursor when below it
        // would pass y 240.
        int tx = Math.max(2, Math.min(DW - tw - 2, mouseX - tw / 2));
        int ty = mouseY + 14 > 240 ? mouseY - 15 : mouseY + 12;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        g.m_280509_(tx + 1, ty + 1, tx + tw + 1, ty + 13, 0x60000000);
        Retro.caixa(g, tx, ty, tx + tw, ty + 12, 0xFFF0E8D0, 0xFFFFFAE8, 0xFFC6BA9C);
        Retro.texto(g, f, texto, tx + 4, ty + 2, 0xFF342212);
        g.m_280168_().m_85849_();
    }

    /** Marca a tecla como apertada e toca o som dela. */
    private void som(String id) {
        // Recorded so apertada() can sink this key for 160 ms.
        teclaApertada = id;
        teclaApertadaEm = System.currentTimeMillis();
        if (vhs) {
            Retro.som(CBSons.VCR_TECLA.get(), id.equals("record") ? 0.6f : 0.4f);
            return;
        }
        // Cassette sounds depend on the key; VHS uses one key sound, louder for record.
        switch (id) {
            case "record" -> Retro.som(CBSons.RADIO_TOCAR.get(), 0.55f);
            case "erase" -> Retro.som(CBSons.RADIO_PARAR.get(), 0.5f);
            case "close_btn" -> Retro.som(CBSons.RADIO_EJETAR.get(), 0.45f);
            default -> Retro.som(CBSons.RADIO_VOLUME.get(), 0.45f);
        }
    }

    @Override
    public boolean m_6375_(double mxTela, double myTela, int button) {
        // Window coordinates are converted to design space before any hit test.
        double mx = escala.x(mxTela);
        double my = escala.y(myTela);

        // Histórico aberto: ele pega primeiro os cliques que caem sobre ele.
        if (recentsOpen()) {
            CbScreen.Zone z = zoneAt(mx, my);
            if (z != null && (z.id().startsWith("recent_") || z.id().equals("recents_bg"))) {
                if (z.id().startsWith("recent_")) { som(z.id()); z.action().run(); }
                return true;
            }
        }

        // Clique fora da tela fecha.
        if (mx < 0 || mx >= DW || my < 0 || my >= DH) { m_7379_(); return true; }
        CbScreen.Zone z = zoneAt(mx, my);
        if (button == 0 && z != null) {
            // Zones whose id ends in "_box" are the two text fields; clicking anything else clears
            // focus.
            boolean campo = z.id().endsWith("_box");
            EditBox f = !campo ? null : z.id().equals("title_box") ? titleField : urlField;
            boolean tinhaFoco = f != null && f.m_93696_();
            if (!campo) m_7522_(null);
            // Disabled zones still consume the click without acting.
            if (z.enabled()) {
                // Campos e o visto do nome automático não fazem som de tecla.
                if (!campo && !z.id().equals("title_auto")) som(z.id());
                z.action().run();
                // Repassa o clique ao campo para posicionar o cursor dentro do texto.
                if (f != null && f.f_93624_) {
                    if (!tinhaFoco) f.m_94198_();
                    f.m_6375_(Math.max(mx, f.m_252754_()), f.m_252907_() + 2, button);
                }
            }
            return true;
        }
        // A click inside the screen on no zone just clears focus.
        m_7522_(null);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Esc com o histórico aberto só fecha o histórico.
        if (key == GLFW.GLFW_KEY_ESCAPE && recentsOpen()) {
            m_7522_(null);
            return true;
        }

        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // The record key sound plays only when there is something to record; record() itself
            // still ignores a press while one is pending.
            if (target() != null) som("record");
            record();
            return true;
        }
        // The paste shortcut with no focused widget pastes into the link field; with a field
        // focused, the field handles the paste itself.
        if (Screen.m_96630_(key) && m_7222_() == null) {
            paste();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    // ---------- Autoteste ----------

    /** Comandos do autoteste sobre a tela aberta. */
    public static void autotest(String action, String arg) {
        // Acts only on the screen still being shown; commands mirror player actions (set link
        // skipping the delay, choose file, set name, record, focus with history armed).
        TapeScreen s = autotestLast;
        if (s == null || Minecraft.m_91087_().f_91080_ != s) return;
        switch (action) {
            case "link" -> { s.urlField.m_94144_(arg); s.typedAt = 0; }
            case "arquivo" -> s.chooseFile(Path.of(arg));
            case "titulo" -> s.titleField.m_94144_(arg);
            case "gravar" -> s.record();
            case "foco" -> { s.recentsArmed = true; s.m_7522_(s.urlField); }
            default -> {}
        }
    }

    /** O estado da tela em uma linha, para o autoteste. */
    public static String autotestState() {
        // Describes the source in the same precedence as the preview, then the name and whether
        // recording is impossible, ready or waiting, plus whether a press is pending.
        TapeScreen s = autotestLast;
        if (s == null) return "tela fechada";
        StringBuilder b = new StringBuilder();
        if (s.upload != null) {
            b.append("arquivo ").append(s.upload.name).append(' ').append(s.upload.phase())
                    .append(' ').append(Math.round(s.upload.progress() * 100)).append('%');
            if (s.upload.phase() == FileUpload.Phase.FAILED) b.append(" (").append(s.upload.errorText()).append(')');
            if (s.upload.already()) b.append(" (já estava no servidor)");
        } else if (s.keptFile != null) {
            b.append("arquivo já gravado ").append(s.keptFile.shortHash());
        } else if (s.card != null) {
            b.append("link: \"").append(s.card.title()).append('"');
        } else if (s.dropError != null) {
            b.append("arquivo recusado: ").append(s.dropError);
        } else if (s.cardError != null) {
            b.append("erro: ").append(s.cardError);
        } else if (s.hits != null && !s.hits.isEmpty()) {
            b.append("busca: \"").append(s.hits.get(s.hit % s.hits.size()).title()).append('"');
        } else {
            b.append(s.typed.isEmpty() ? "vazio" : "lendo");
        }
        Target t = s.target();
        b.append(" | nome=\"").append(s.titleValue()).append('"')
                .append(" | gravar=").append(t == null ? "não" : (t.ready() ? "pronto" : "esperando"))
                .append(s.pending ? " (apertado)" : "");
        return b.toString();
    }
}
