/*
 * Client screen that edits the pendrive held in one hand: a list capped at PendriveItem.MAX_ITENS
 * media entries plus a name, sent to the server a short idle time after each change. Entries
 * arrive as Row objects from the constructor (items already on the stack), add (file references,
 * links or a text search) and addFiles or pickFiles (local files). Each tick turns finished
 * imports, searches and uploads into MediaItems or error text, and starts at most one queued
 * upload. Only rows that hold an item are sent by save. Each frame draws the side panel, add bar,
 * list, footer and tooltip in that order, and the mouse handlers convert screen coordinates
 * through escala before matching zones or row positions.
 */
package dev.braberix.client.gui.player;

import com.mojang.math.Axis;

import dev.braberix.client.ClientPolicy;
import dev.braberix.client.PlaylistUploader;
import dev.braberix.client.files.FilePicker;
import dev.braberix.client.files.FileUpload;
import dev.braberix.client.gui.Anim;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.gui.UiTheme;
import dev.braberix.client.media.ImageCache;
import dev.braberix.client.media.YtDlp;
import dev.braberix.client.media.imports.ImportResult;
import dev.braberix.client.media.imports.MediaImporter;
import dev.braberix.client.media.imports.MusicSource;
import dev.braberix.client.peraos.Glifo;
import dev.braberix.files.FileRef;
import dev.braberix.item.PendriveItem;
import dev.braberix.net.C2SPendriveName;
import dev.braberix.net.CBNetwork;
import dev.braberix.screen.MediaItem;
import dev.braberix.security.UrlPolicy;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Tela do pendrive: uma lista de até 32 itens, adicionados por link, busca por nome ou arquivo do PC,
 * reordenável arrastando. Nome e lista salvam sozinhos.
 */
public class PendriveScreen extends CbScreen {
    /**
     * Size of the virtual canvas given to Escala; every layout constant below is in this space,
     * and mouse input is converted into it through escala.x and escala.y.
     */
    private static final int W = 456, H = 268;
    /**
     * Window rectangle inside the canvas; m_6375_ closes the screen on any click outside it.
     */
    private static final int JX = 6, JY = 4, JW = 444, JH = 256;
    private static final int LATERAL = 110;                        // coluna esquerda: selo, nome, ocupação
    /**
     * Content column to the right of the side panel; rows are drawn LW - 6 wide so the scroll
     * thumb at LX + LW - 3 does not overlap them.
     */
    private static final int LX = 124, LW = 318;
    /**
     * The visible list runs from LISTA_Y to LISTA_FIM, 195 units tall, which is the 195 that
     * scrollToEnd subtracts; the add bar sits 20 units above LISTA_Y and the footer 5 below
     * LISTA_FIM.
     */
    private static final int CAMPO_W = 218, LISTA_Y = 41, LISTA_FIM = 236;
    /**
     * Row height, used both to place rows and to turn a y coordinate back into a row index in
     * rowAt and in the drag handler.
     */
    private static final int ROW = 22;
    /** Espera sem mudanças antes de salvar a lista e o nome. */
    private static final long SAVE_DELAY_MS = 400, NAME_DELAY_MS = 700;

    /** A última tela aberta, usada pelo autotest. */
    private static @Nullable PendriveScreen autotestLast;

    /**
     * Every read of the stack and every packet uses this hand, so the screen always works on
     * whatever currently sits in it.
     */
    private final InteractionHand hand;
    /**
     * Converts between real screen coordinates and the W by H canvas; m_7856_ measures it again
     * from the current screen size.
     */
    private final Escala escala = new Escala(W, H);
    private final Mesa m;

    /**
     * Both boxes are recreated on each m_7856_ call, which copies the text over from the previous
     * instances.
     */
    private EditBox field, nameField;
    final Covers covers = new Covers();

    /**
     * One list entry. It is ready once item is set; until then it is importing, searching, a local
     * file waiting for or running its upload, or failed with error set. A file row keeps file
     * after its upload finishes, so several fields can be set at once.
     */
    private static final class Row {
        @Nullable MediaItem item;
        /** O que foi digitado (ou o nome do arquivo), mostrado enquanto a linha não fica pronta. */
        String label = "";
        @Nullable CompletableFuture<ImportResult> importing;
        @Nullable CompletableFuture<List<YtDlp.SearchHit>> searching;
        /** Arquivo do PC ainda a enviar. */
        @Nullable Path file;
        @Nullable FileUpload upload;
        @Nullable String error;

        /**
         * Readiness depends only on item, so rows that are pending or failed are never part of
         * what save sends.
         */
        boolean ready() { return item != null; }
    }

    /**
     * The order here is the order saved to the item. roomFor counts every row against the limit,
     * pending and failed ones included.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Set by markDirty whenever the set or order of ready items may have changed, and cleared only
     * by save.
     */
    private boolean dirty;
    private long dirtyAt;
    /** Último nome enviado ao servidor. */
    private String sentName;
    /**
     * Time of the last keystroke in the name box; tick sends the name only after NAME_DELAY_MS has
     * passed since then.
     */
    private long nameAt;

    /**
     * scrollTarget is where the list should end up; scroll is the eased position that is actually
     * drawn and that rowAt and the drag handler read.
     */
    private final Anim scroll = new Anim(14f);
    private float scrollTarget;
    /** Linha sendo arrastada para reordenar, ou -1. */
    private int dragIndex = -1;
    /**
     * Distance from the top of the dragged row to the pointer at press time, so the row keeps its
     * grab point while it moves.
     */
    private double dragGrabY;

    /** Aviso temporário do rodapé. */
    private @Nullable String aviso;
    /**
     * Time the notice was set; tick clears it once it is older than 4500 ms.
     */
    private long avisoEm;

    /**
     * Zone id under the pointer on the last frame, and the time the pointer entered it; dica waits
     * 450 ms from that time before showing a tooltip.
     */
    private String dicaDe = "";
    private long dicaDesde;

    /**
     * Loads the items already on the stack as ready rows and records the stored name as already
     * sent, so no name packet goes out until the cleaned name differs from it.
     */
    public PendriveScreen(InteractionHand hand) {
        super(Component.m_237115_("item.braberix.pendrive"));
        this.hand = hand;
        ItemStack s = held();
        // The highlight color comes from the pendrive's dye, worked out once when the screen is
        // built.
        m = new Mesa(this, false, realceDo(s));
        for (var it : PendriveItem.items(s)) {
            Row r = new Row();
            r.item = it;
            rows.add(r);
        }
        sentName = PendriveItem.name(s);
        // Close clears this only while it still points to this instance, so closing an older
        // screen never clears a newer one.
        autotestLast = this;
    }

    /**
     * Cor de realce tirada do corante do pendrive: sem cor, ou cor escura demais, não há realce;
     * cores muito claras são escurecidas.
     */
    private static int realceDo(ItemStack s) {
        // Only a dyeable item that actually carries a color gets a highlight; otherwise the result
        // is 0, the same value as for a color that is too dark.
        if (s.m_41720_() instanceof DyeableLeatherItem d && d.m_41113_(s)) {
            int c = d.m_41121_(s);
            int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            // Perceived brightness from 0 to 1 using the 0.299, 0.587 and 0.114 weights. Pure red
            // gives 0.299 and is kept as it is; anything under 0.16 gives 0.
            float luz = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
            if (luz < 0.16f) return 0;
            // The dye value carries no alpha, so the color is forced to be opaque before it is
            // used or mixed.
            int cor = 0xFF000000 | (c & 0xFFFFFF);
            // Bright colors are mixed toward opaque black by (luz - 0.62) * 1.6 + 0.12. Pure white
            // has luz 1.0, so the factor is 0.38 * 1.6 + 0.12 = 0.728; a color right at 0.62 gets
            // only 0.12.
            return luz > 0.62f
                ? Draw.mix(cor, 0xFF000000, (luz - 0.62f) * 1.6f + 0.12f)
                : cor;
        }
        return 0;
    }

    private ItemStack held() {
        var mc = Minecraft.m_91087_();
        // With no local player this falls back to the empty stack, so callers always get a stack
        // rather than null.
        return mc.f_91074_ == null ? ItemStack.f_41583_ : mc.f_91074_.m_21120_(hand);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Builds a translated string from a key under the "braberix.pc.pen." prefix, with args filled
     * into the translation.
     */
    private static String t(String chave, Object... args) {
        return Component.m_237110_("braberix.pc.pen." + chave, args).getString();
    }

    // ======================================================= mostrar/mexer
    @Override
    protected void m_7856_() {
        // Measures the scale first, then rebuilds both boxes while keeping what was typed and
        // which box had focus.
        escala.medir(this.f_96543_, this.f_96544_);

        // On the first call neither box exists yet, so the link text starts empty and the name
        // starts from sentName.
        String text = field != null ? field.m_94155_() : "";
        String name = nameField != null ? nameField.m_94155_() : sentName;
        boolean noNome = nameField != null && nameField.m_93696_();

        field = new EditBox(this.f_96547_, 0, 0, 200, 10, Component.m_237115_("braberix.gui.url"));
        // The link box accepts up to 2048 characters, enough for long links.
        field.m_94199_(2048);
        field.m_94182_(false);
        field.m_94144_(text);
        field.m_94151_(s -> Mesa.somTecla());
        this.m_7787_(field);

        nameField = new EditBox(this.f_96547_, 0, 0, 86, 10,
            Component.m_237115_("braberix.pendrive.name"));
        // The name box takes at most 32 characters.
        nameField.m_94199_(32);
        nameField.m_94182_(false);
        nameField.m_94144_(name);
        // Each edit of the name restarts the NAME_DELAY_MS wait that tick checks before sending.
        nameField.m_94151_(s -> {
            nameAt = System.currentTimeMillis();
            Mesa.somTecla();
        });
        this.m_7787_(nameField);

        // Focus returns to the name box only if it had focus before the rebuild; otherwise the
        // link box gets it.
        focar(noNome ? nameField : field);
    }

    /** Só um campo com foco por vez; null tira o foco de todos. */
    private void focar(@Nullable EditBox qual) {
        // Passing null clears both box flags and also the screen's focused element, which m_7933_
        // then reads as nothing focused.
        field.m_93692_(qual == field);
        nameField.m_93692_(qual == nameField);
        this.m_7522_(qual);
    }

    // ============================================================= lista
    private int used() { return rows.size(); }

    /** Cabe mais {@code extra} itens? Se não, mostra o aviso de cheio. */
    private boolean roomFor(int extra) {
        // Every row counts against the limit, including rows still importing or uploading, so a
        // pending row already takes a slot.
        if (used() + extra <= PendriveItem.MAX_ITENS) return true;
        warnFull();
        return false;
    }

    private void warnFull() {
        aviso = Component
            .m_237110_("braberix.pendrive.full", PendriveItem.MAX_ITENS)
            .getString();
        avisoEm = System.currentTimeMillis();
    }

    // ============================================= adicionar
    void add() {
        // Surrounding whitespace is dropped. Blank input, or a full list, returns early and leaves
        // the box unchanged.
        String t = field.m_94155_().strip();
        if (t.isEmpty()) return;
        if (!roomFor(1)) return;
        Row r = new Row();
        r.label = t;
        // File references become ready items at once, link-like text starts an import, and any
        // other text starts a search for one hit.
        if (FileRef.is(t)) {
            FileRef ref = FileRef.parse(t);
            // A reference that does not parse returns without adding a row, so the text stays in
            // the box.
            if (ref == null) return;
            // Empty title and zero duration; the list then shows the row label in place of the
            // title.
            r.item = new MediaItem(ref.url(), "", 0L, "", MusicSource.DIRECT.id);
            markDirty();
        } else if (PlayerScreen.looksLikeUrl(t)) {
            String url = !t.startsWith("www.") && (t.contains("://") || t.startsWith("spotify:")) ? t : "https://" + t;
            UrlPolicy.Check c = ClientPolicy.check(url);
            var src = MusicSource.detect(url);
            boolean importer = src == MusicSource.SPOTIFY || src == MusicSource.APPLE || src == MusicSource.DEEZER;
            // Spotify, Apple and Deezer links import whatever the policy result is, and other
            // links import when the status is usable or NOT_ALLOWED. Any other status becomes an
            // error row with no future, which stays until it is removed.
            if (importer || c.status().usable() || c.status() == UrlPolicy.Status.NOT_ALLOWED) {
                r.importing = MediaImporter.load(url);
            } else {
                r.error = ClientPolicy.erro(c.status(), "pendrive");
            }
        } else {
            // Asks for one result; tick keeps only the first hit.
            r.searching = YtDlp.search(t, 1);
        }
        // The row is added even when it already holds an error, so the message shows in the list;
        // then the box is cleared and the view jumps to the end.
        rows.add(r);
        field.m_94144_("");
        scrollToEnd();
    }

    /** Arquivos do PC: ignora os de formato desconhecido (com aviso) e para quando enche. */
    void addFiles(List<Path> paths) {
        boolean bad = false;
        for (Path p : paths) {
            // Paths that are not regular files or whose extension has no known kind are skipped
            // with continue, so later good files in the same batch still go in.
            if (!Files.isRegularFile(p) || FileRef.kindOf(FileRef.extOf(p.getFileName().toString())) == null) { bad = true; continue; }
            // The first path that does not fit stops the loop and shows the full notice; the
            // remaining paths are dropped.
            if (!roomFor(1)) break;
            Row r = new Row();
            // The row only records the path here; tick starts the upload later, one file at a
            // time.
            r.file = p;
            r.label = p.getFileName().toString();
            rows.add(r);
        }
        // This notice is written after the loop, so it replaces a full notice raised during the
        // same batch.
        if (bad) {
            aviso = Component.m_237115_("braberix.gui.tape.bad_drop").getString();
            avisoEm = System.currentTimeMillis();
        }
        scrollToEnd();
    }

    /** Abre o seletor de arquivos do PC, se o envio de arquivos for permitido. */
    private void pickFiles() {
        // A picker already open makes this a no-op, so a second dialog is never started.
        if (FilePicker.isOpen()) return;
        if (!ClientPolicy.canSendFiles()) {
            aviso = Component.m_237115_(ClientPolicy.filesBlockedKey()).getString();
            avisoEm = System.currentTimeMillis();
            return;
        }
        FilePicker.openMany(
            Component.m_237115_("braberix.gui.tape.pick_title").getString(),
            Component.m_237115_("braberix.gui.tape.pick_filter").getString(), true, paths -> {
                // The picker answers later, so its paths are added only if this screen is still
                // the one showing.
                if (Minecraft.m_91087_().f_91080_ == this) addFiles(paths);
            }
        );
    }

    /**
     * Files dropped on the window take the same route as picked files.
     */
    @Override public void m_7400_(List<Path> paths) { addFiles(paths); }

    private void paste() {
        // Only fills the link box and focuses it; nothing is added until Enter or the add button.
        String clip = Minecraft.m_91087_().f_91068_.m_90876_().strip();
        if (clip.isEmpty()) return;
        field.m_94144_(clip);
        focar(field);
    }

    private void remove(int i) {
        // Indexes out of range are ignored, which covers stale indexes from the autotest.
        if (i < 0 || i >= rows.size()) return;
        Row r = rows.remove(i);
        // Stops a transfer that is still running, so a removed file does not keep uploading.
        if (r.upload != null && r.upload.phase().active()) r.upload.cancel();
        // Only ready rows are part of the saved list, so removing a pending or failed row triggers
        // no save.
        if (r.ready()) markDirty();
    }

    private void markDirty() {
        dirty = true;
        dirtyAt = System.currentTimeMillis();
    }

    private void scrollToEnd() {
        // Example: 12 rows take 12 * 22 = 264 units, so the target is 264 - 195 = 69. Eight rows
        // or fewer give 0. lista clamps the target again on the next frame.
        scrollTarget = Math.max(0, rows.size() * ROW - 195);
    }

    // ======================================================= tick
    @Override
    public void m_86600_() {
        field.m_94120_();
        nameField.m_94120_();
        covers.tick();
        // Closing here also runs the close handler, which flushes any pending save and the name.
        if (!PendriveItem.is(held())) {
            m_7379_(); // o pendrive saiu da mão
            return;
        }
        long now = System.currentTimeMillis();

        // importações e buscas concluídas viram itens ou erro na própria linha
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // join runs only once the future is done, so it does not block the tick; a failed
            // future throws and is caught below.
            if (r.importing != null && r.importing.isDone()) {
                try {
                    ImportResult res = r.importing.join();
                    r.importing = null;
                    List<MediaItem> got = res.items();
                    if (got.isEmpty()) {
                        r.error = Component.m_237115_("braberix.gui.tape.nothing").getString();
                    } else {
                        // Room counts the slot this row frees. With 30 rows and a limit of 32,
                        // room is 32 - 30 + 1 = 3, so a 5-track playlist puts its first 3 tracks
                        // where the row was and shows the full notice.
                        int room = PendriveItem.MAX_ITENS - rows.size() + 1; // esta linha é substituída
                        // The import row is replaced in place so the new items keep its position;
                        // the loop then passes over them as ready rows, which needs no work.
                        rows.remove(i);
                        for (int k = 0; k < Math.min(room, got.size()); k++) {
                            Row nr = new Row();
                            nr.item = got.get(k);
                            rows.add(i + k, nr);
                        }
                        if (got.size() > room) warnFull();
                        markDirty();
                    }
                } catch (Exception e) {
                    // Exceptions from a completed future usually wrap the real error, so the
                    // cause's message is shown, or its toString when it has no message.
                    var root = e.getCause() != null ? e.getCause() : e;
                    r.importing = null;
                    r.error = root.getMessage() == null ? root.toString() : root.getMessage();
                }
            }
            if (r.searching != null && r.searching.isDone()) {
                try {
                    List<YtDlp.SearchHit> hits = r.searching.join();
                    r.searching = null;
                    if (hits.isEmpty()) {
                        r.error = Component.m_237110_("braberix.gui.tape.search_none", r.label).getString();
                    } else {
                        YtDlp.SearchHit h = hits.get(0);
                        // The same row becomes ready with the hit's title, duration, known
                        // thumbnail and a "youtube" source id.
                        r.item = new MediaItem(h.url(), h.title(), h.durationMs(), YtDlp.knownThumb(h.url()), "youtube");
                        markDirty();
                    }
                } catch (Exception e) {
                    r.searching = null;
                    // A failed search shows the same "no results" text as an empty one.
                    r.error = Component.m_237110_("braberix.gui.tape.search_none", r.label).getString();
                }
            }
        }

        // arquivos do PC: envio concluído vira item com o nome sem extensão
        FileUpload cur = FileUpload.current();
        // Busy comes from FileUpload.current(), so an upload started anywhere, not only from this
        // list, holds back the queue.
        boolean busy = cur != null && cur.phase().active();
        for (Row r : rows) {
            // The !r.ready() check builds the item only once, even though the upload stays DONE on
            // later ticks.
            if (r.upload != null && r.upload.phase() == FileUpload.Phase.DONE && r.upload.ref() != null && !r.ready()) {
                String n = r.upload.name;
                // The extension is cut at the last dot: "Song.mp3" gives "Song". The dot > 0 test
                // keeps a name such as ".mp3" whole instead of making it empty.
                int dot = n.lastIndexOf('.');
                r.item = new MediaItem(r.upload.ref().url(),
                    TapeScreen.clean(dot > 0 ? n.substring(0, dot) : n), 0L, "", MusicSource.DIRECT.id);
                markDirty();
            } else if (r.upload != null && r.upload.phase() == FileUpload.Phase.FAILED && r.error == null) {
                r.error = r.upload.errorText();
            }
        }
        // um envio por vez: o próximo da fila só começa quando não há outro ativo
        if (!busy) {
            for (Row r : rows) {
                if (r.file != null && r.upload == null && r.error == null) {
                    r.upload = FileUpload.start(r.file);
                    break;
                }
            }
        }

        // No save while a drag is in progress, so orders in the middle of a drag are not sent;
        // releasing marks dirty again and restarts the wait.
        if (dirty && now - dirtyAt >= SAVE_DELAY_MS && dragIndex < 0) save();
        // The name is compared after cleaning, and sendName updates sentName, so each distinct
        // cleaned name goes out once.
        String n = PendriveItem.cleanName(nameField.m_94155_());
        if (!n.equals(sentName) && now - nameAt >= NAME_DELAY_MS) sendName(n);
        if (aviso != null && now - avisoEm > 4500L) aviso = null;
    }

    /** Envia a lista inteira dos itens prontos. */
    private void save() {
        // Sends the full list of ready items in display order each time, not only the change.
        dirty = false;
        List<MediaItem> items = new ArrayList<>();
        for (Row r : rows) if (r.ready()) items.add(r.item);
        PlaylistUploader.sendPendrive(hand, items);
    }

    private void sendName(String n) {
        // sentName is updated when the packet is sent, before anything comes back from the server.
        sentName = n;
        CBNetwork.sendToServer(new C2SPendriveName(hand, n));
    }

    @Override
    public void m_7861_() {
        // ao fechar, salva o que estiver pendente e cancela envios em andamento
        if (dirty) save();
        // On close the name goes out at once, without waiting for NAME_DELAY_MS.
        String n = PendriveItem.cleanName(nameField.m_94155_());
        if (!n.equals(sentName)) sendName(n);
        for (Row r : rows) if (r.upload != null && r.upload.phase().active()) r.upload.cancel();
        covers.releaseAll();
        // Only clears the reference if no newer screen has replaced it.
        if (autotestLast == this) autotestLast = null;
        super.m_7861_();
    }

    // ============================================================== desenho
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Mouse coordinates are converted to canvas units and floored before the frame starts, so
        // zones and hover checks work in the same space as the layout.
        beginFrame((int) Math.floor(escala.x(mx)), (int) Math.floor(escala.y(my)));
        this.m_280273_(g);
        // Everything drawn after this push is scaled by escala and is undone by the matching pop
        // at the end.
        g.m_280168_().m_85836_();
        escala.aplicar(g);
        var f = this.f_96547_;
        String nome = nameField.m_94155_().strip();
        // The window title uses the typed name when there is one, otherwise a default text.
        m.janela(g, f, JX, JY, JW, JH, nome.isEmpty() ? t("arquivos") : t("titulo", nome));
        m.semaforo(g, "j", JX + 5, JY + 3, this::m_7379_, null, null,
            Component.m_237115_("braberix.gui.close"), null);
        // A zone covering the whole window with no action; m_6375_ treats a click on it as a click
        // on empty space.
        zone("janela", JX, JY, JW, JH, () -> {}, null, true);
        lateral(g, f);
        barra(g, f);
        lista(g, f);
        rodape(g, f);
        // The tooltip is drawn last so it sits above every other part.
        dica(g, f);
        g.m_280168_().m_85849_();
    }

    // ------------------------------------------------------------ lateral
    private void lateral(GuiGraphics g, Font f) {
        int x = JX, y = JY + 12;
        Mesa.redondo(g, x, y, LATERAL, JY + JH - y, 4, m.lateral, false, true);
        g.m_280509_(x + LATERAL - 4, y, x + LATERAL, JH, m.lateral);
        g.m_280509_(x + LATERAL, y, x + LATERAL + 1, JY + JH, m.fio);

        // o pendrive girando de leve
        float tt = System.currentTimeMillis() % 6000 / 6000f * (float) (Math.PI * 2);
        Mesa.disco(g, x + 55, y + 40, 15, Draw.alpha(m.realce, .14f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 55f, y + 40, 120);
        // Tilts up to ±18 degrees on one axis and ±6 on another, then scales 3.6 times; drawing
        // the 16-unit item at -8, -8 centers it on the rotation point.
        g.m_280168_().m_252781_(Axis.f_252436_.m_252977_((float) Math.sin(tt) * 18));
        g.m_280168_().m_252781_(Axis.f_252529_.m_252977_((float) Math.cos(tt) * 6));
        g.m_280168_().m_85841_(3.6f, 3.6f, 3.6f);
        g.m_280168_().m_252880_(0, 0, -150);
        g.m_280480_(held(), -8, -8);
        g.m_280168_().m_85849_();

        int ny = y + 78;
        m.campo(g, x + 8, ny, 94, 13, nameField.m_93696_());
        Mesa.campoDeTexto(g, f, nameField, x + 12, ny + 3, 86,
            Component.m_237115_("braberix.pendrive.name_hint").getString(),
            m.texto, m.apagado);
        zone("nome_box", x + 8, ny, 94, 13, () -> focar(nameField),
            Component.m_237115_("braberix.pendrive.rename"), true);

        // ocupação
        int usado = used(), cabe = PendriveItem.MAX_ITENS;
        boolean cheio = usado >= cabe;
        Mesa.texto(g, f, t("usado", usado, cabe), x + 8, ny + 20, m.texto);
        Mesa.redondo(g, x + 8, ny + 31, 94, 5, 2, m.trilho);
        // Fill width for the 94-unit bar: 8 of 32 used gives round(23.5) = 24. The min caps it
        // when the count goes over the limit, and the max of 4 keeps a small fill visible.
        int larg = Math.round(94 * Math.min(1f, usado / (float) cabe));
        if (larg > 0) Mesa.redondo(g, x + 8, ny + 31, Math.max(4, larg), 5, 2, cheio ? m.perigo : m.realce);
        Mesa.texto(g, f, cheio ? t("cheio") : t("livres", cabe - usado), x + 8, ny + 39, cheio ? m.perigo : m.fraco);

        g.m_280509_(x + 8, ny + 52, x + LATERAL - 8, ny + 53, m.fio);

        int ly = ny + 58;
        for (FormattedCharSequence linha : f.m_92923_(Component.m_237113_(t("toca")), 94)) {
            g.m_280649_(f, linha, x + 8, ly, m.fraco, false);
            ly += 10;
        }

        // The dye hint is placed from the bottom of the window so it stays clear of the text above
        // it.
        ly = JY + JH - 26;
        for (FormattedCharSequence linha : f.m_92923_(Component.m_237115_("braberix.pendrive.dye"), 94)) {
            g.m_280649_(f, linha, x + 8, ly, m.apagado, false);
            ly += 10;
        }
    }

    // ------------------------------------------------------------- barra de adicionar
    private void barra(GuiGraphics g, Font f) {
        int y = LISTA_Y - 20;
        m.campo(g, LX, y, CAMPO_W, 13, field.m_93696_());
        // link: bolinha na cor da fonte detectada; texto: lupa de busca
        String texto = field.m_94155_().strip();
        // A link shows a dot in its detected source's brand color with alpha forced to opaque;
        // plain text shows the search glyph.
        if (!texto.isEmpty() && PlayerScreen.looksLikeUrl(texto)) {
            Mesa.disco(g, LX + 8, y + 6, 3, 0xFF000000 | UiTheme.brandColor(MusicSource.detect(texto)) & 0xFFFFFF);
        } else Mesa.glifo(g, Glifo.BUSCA, LX + 4, y + 2, m.fraco);
        Mesa.campoDeTexto(g, f, field, LX + 15, y + 3, CAMPO_W - 20, t("campo"), m.texto, m.apagado);
        zone("campo_box", LX, y, CAMPO_W, 13, () -> focar(field), null, true);

        int bx = LX + CAMPO_W + 6;
        m.botaoGlifo(g, "colar", Glifo.COLAR, bx, y + 2, this::paste,
            Component.m_237115_("braberix.gui.paste"), true, false, m.fraco);
        boolean arquivos = ClientPolicy.canSendFiles();
        m.botaoGlifo(g, "escolher", Glifo.PASTA, bx + 15, y + 2, this::pickFiles,
            Component.m_237115_(arquivos ? "braberix.pendrive.pick" : ClientPolicy.filesBlockedKey()),
            arquivos, false, m.fraco);
        // The remaining width is 318 - 224 = 94; the add button starts 32 units past the two glyph
        // buttons, so it is 62 wide, and it is enabled only while the box is not blank.
        int bw = LW - (CAMPO_W + 6);
        m.botao(g, f, "adicionar", bx + 32, y, bw - 32,
            Component.m_237115_("braberix.pendrive.add").getString(),
            1, this::add, null, !field.m_94155_().isBlank());
    }

    // ----------------------------------------------------------------- a lista
    private void lista(GuiGraphics g, Font f) {
        int h = LISTA_FIM - LISTA_Y;
        // An empty list shows the drop area instead of rows and no scroll bar.
        if (rows.isEmpty()) {
            soltar(g, f, LX, LISTA_Y, LW, h);
            return;
        }
        // Scroll range is the total row height minus the 195-unit view; with 12 rows that is 69.
        // The target is clamped every frame, which also covers removals and wheel overshoot.
        float maxScroll = Math.max(0, rows.size() * ROW - h);
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        float sc = scroll.to(scrollTarget);
        escala.recortar(g, JX + 116, LISTA_Y, JW, LISTA_FIM);
        for (int i = 0; i < rows.size(); i++) {
            int ry = Math.round(LISTA_Y + i * ROW - sc);
            // Rows that lie completely outside the visible band are skipped.
            if (ry + ROW < LISTA_Y || ry > LISTA_FIM) continue;
            linha(g, f, i, rows.get(i), LX, ry, LW - 6);
        }
        g.m_280618_();
        if (maxScroll > 0) {
            // Thumb size is the view's share of the total height: 195 * 195 / 264 ≈ 144 with 12
            // rows, never under 14. Its position follows sc / maxScroll.
            int alto = Math.max(14, Math.round(h * (float) h / (rows.size() * ROW)));
            Mesa.redondo(g, LX + LW - 3, LISTA_Y + Math.round((h - alto) * (sc / maxScroll)), 3, alto, 1, m.apagado);
        }
    }

    private void linha(GuiGraphics g, Font f, int i, Row r, int x, int y, int w) {
        String id = "row_" + i;
        // Hover counts only when no drag is active and the pointer is inside both the row and the
        // visible band of the list.
        boolean hv = dragIndex < 0 && mouseX >= x && mouseX < x + w
            && mouseY >= y && mouseY < y + ROW && mouseY >= LISTA_Y && mouseY < LISTA_FIM;
        float amount = hover(id).to(hv || dragIndex == i ? 1f : 0f);
        if (dragIndex == i) {
            Mesa.redondo(g, x, y, w, ROW - 1, 3, Draw.alpha(m.realce, .18f));
        } else if (amount > .01f) Mesa.redondo(g, x, y, w, ROW - 1, 3, m.linhaMouse);
        // puxador de arrastar
        for (int k = 0; k < 3; k++) {
            int cor = Draw.mix(m.apagado, m.fraco, amount);
            g.m_280509_(x + 3, y + 7 + k * 3, x + 4, y + 8 + k * 3, cor);
            g.m_280509_(x + 6, y + 7 + k * 3, x + 7, y + 8 + k * 3, cor);
        }
        // miniatura: a capa, ou um ícone do tipo/estado
        int tx = x + 11, ty = y + 3;
        // Items that are file references always show an icon; other items look up a cover, and the
        // icon is also used until that cover is READY.
        FileRef ref = r.item != null ? FileRef.parse(r.item.url()) : null;
        ImageCache.Entry e = r.item != null && ref == null ? covers.get(Covers.thumbOf(r.item), 96) : null;
        if (e != null && e.status() == ImageCache.Status.READY) {
            float[] uv = Draw.coverUv(e.width(), e.height(), 27, 15);
            Draw.texRound(g, e.texture(), tx, ty, 27, 15, 0,
                uv[0], uv[1], uv[2], uv[3], -1);
        } else {
            // The kind comes from the reference, or from the extension of a file that is still
            // local, and picks the icon.
            var k = ref != null ? ref.kind() : r.file != null
                ? FileRef.kindOf(FileRef.extOf(r.file.getFileName().toString())) : null;
            Mesa.redondo(g, tx, ty, 27, 15, 2,
                Draw.mix(m.realce, m.escuro ? 0xFF000000 : 0xFFFFFFFF, .25f));
            // Icon priority: search first, then import, then audio, image, and play for everything
            // else.
            Glifo gl = r.searching != null ? Glifo.BUSCA
                : r.importing != null ? Glifo.TRANSMITIR
                : k == FileRef.Kind.AUDIO ? Glifo.MUSICA
                : k == FileRef.Kind.IMAGE ? Glifo.FOTO : Glifo.PLAY;
            Mesa.glifo(g, gl, tx + 9, ty + 3, 0xFFFFFFFF);
        }
        // título e, abaixo, estado ou duração · origem
        int nx = tx + 32, direita = x + w - 20;
        // A ready item shows its title, then the typed label, then its URL; rows that are not
        // ready show the label.
        String titulo = r.item != null
            ? r.item.title().isEmpty() ? (r.label.isEmpty() ? r.item.url() : r.label) : r.item.title()
            : r.label;
        Mesa.texto(g, f, Mesa.cortar(f, titulo, direita - nx), nx, y + 2,
            r.error != null ? m.fraco : m.texto);
        int corSub = m.fraco;
        String sub;
        // Subline priority: error, import, search, local file status, and last the duration and
        // source of a ready item.
        if (r.error != null) { sub = r.error; corSub = m.perigo; }
        else if (r.importing != null) sub = Component.m_237115_("braberix.gui.tape.reading").getString();
        else if (r.searching != null) sub = Component.m_237110_("braberix.gui.tape.searching", r.label).getString();
        else if (r.file != null && !r.ready()) {
            var u = r.upload;
            sub = u == null ? Component.m_237115_("braberix.pendrive.waiting").getString()
                : u.phase() == FileUpload.Phase.HASHING
                ? Component.m_237110_("braberix.gui.tape.preparing", Math.round(u.progress() * 100) + "%").getString()
                : Component
                .m_237110_("braberix.gui.tape.sending", Math.round(u.progress() * 100) + "%")
                .getString();
            corSub = m.realce;
        } else {
            String dur = r.item.hintMs() > 0 ? PlayerScreen.fmt(r.item.hintMs()) : "";
            var ms = MusicSource.detect(r.item.url());
            String src = ref != null ? Component.m_237115_("braberix.pendrive.pc_file").getString()
                : ms != MusicSource.DIRECT && ms != MusicSource.OTHER ? ms.label : host(r.item.url());
            sub = dur.isEmpty() ? src : dur + " · " + src;
        }
        Mesa.texto(g, f, Mesa.cortar(f, sub, direita - nx), nx, y + 11, corSub);
        // The spinner shows only while an import or search is still running.
        if (!r.ready() && r.error == null && (r.importing != null || r.searching != null)) {
            Mesa.esperando(g, x + w - 10, y + 10, m.fraco);
        }
        // barra de progresso do envio
        if (r.upload != null && r.upload.phase().active()) {
            g.m_280509_(nx, y + ROW - 2, direita, y + ROW - 1, m.trilho);
            g.m_280509_(nx, y + ROW - 2, nx + Math.max(1, Math.round((direita - nx) * r.upload.progress())),
                y + ROW - 1, m.realce);
        }
        // a zona da linha fica só na parte visível da lista
        int zy0 = Math.max(y, LISTA_Y), zy1 = Math.min(y + ROW, LISTA_FIM);
        if (zy1 - zy0 < 4) return;
        // The zone stops 18 units short of the right edge, where the delete button sits.
        zone(id, x, zy0, w - 18, zy1 - zy0, () -> {}, null, true);
        // Delete shows only on a hovered row whose button fits fully in view, and only for rows
        // that are ready, failed or local files, so rows still importing or searching cannot be
        // removed.
        if (amount > .01f && y + 4 >= LISTA_Y && y + 17 <= LISTA_FIM) {
            if (r.ready() || r.error != null || r.file != null) {
                m.botaoGlifo(g, "del_" + i, Glifo.FECHAR, x + w - 14, y + 6, () -> remove(i),
                    Component.m_237115_("braberix.pendrive.remove"), true, false, m.fraco);
            }
        }
    }

    /** Lista vazia: área para soltar ou escolher arquivos (ou aviso de que só links são aceitos). */
    private void soltar(GuiGraphics g, Font f, int x, int y, int w, int h) {
        boolean arquivos = ClientPolicy.canSendFiles();
        // Hover only reacts when sending files is allowed, because only then can the area be
        // clicked.
        boolean em = arquivos && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        float amount = hover("soltar").to(em ? 1f : 0f);
        Mesa.redondo(g, x, y, w, h, 5, Draw.alpha(m.realce, .05f + .05f * amount));
        Mesa.tracejado(g, x, y, w, h, arquivos ? Draw.alpha(m.realce, .55f + .35f * amount) : m.apagado);
        int cx = x + w / 2, cy = y + h / 2;
        g.m_280168_().m_85836_();
        // The folder glyph is moved above the center and drawn three times its normal size.
        g.m_280168_().m_252880_(cx - 13, cy - 38, 0);
        g.m_280168_().m_85841_(3f, 3f, 1f);
        Mesa.glifo(g, Glifo.PASTA, 0, 0, arquivos ? m.realce : m.apagado);
        g.m_280168_().m_85849_();
        Mesa.centro(g, f, Component
            .m_237115_(arquivos ? "braberix.pendrive.empty_drop" : "braberix.gui.tape.links_only").getString(),
            cx, cy + 2, m.texto);
        Mesa.centro(g, f, Component.m_237110_("braberix.pendrive.empty_sub", PendriveItem.MAX_ITENS).getString(), cx, cy + 14, m.fraco);
        // The area becomes clickable to open the picker only when sending files is allowed.
        if (arquivos) zone("soltar", x, y, w, h, this::pickFiles, Component.m_237115_("braberix.pendrive.pick"), true);
    }

    // --------------------------------------------------------------- rodapé
    private void rodape(GuiGraphics g, Font f) {
        int y = LISTA_FIM + 5;
        g.m_280509_(JX + 111, y, JX + JW, y + 1, m.fio);
        // aviso temporário em vermelho, ou o texto padrão
        String texto = aviso != null ? aviso : Component.m_237115_("braberix.pendrive.footer").getString();
        Mesa.texto(g, f, Mesa.cortar(f, texto, JW - 192), LX, y + 6, aviso != null ? m.perigo : m.fraco);
        m.botao(g, f, "pronto", JX + JW - 64, y + 4, 56,
            Component.m_237115_("braberix.pendrive.done").getString(), 1,
            this::m_7379_, null, true);
    }

    private void dica(GuiGraphics g, Font f) {
        // The wait restarts whenever the zone under the pointer changes; a tooltip shows after 450
        // ms on the same zone, and never during a drag.
        Zone z = zoneAt(mouseX, mouseY);
        String id = z == null ? "" : z.id();
        long agora = System.currentTimeMillis();
        if (!id.equals(dicaDe)) { dicaDe = id; dicaDesde = agora; }
        if (z != null && z.tip() != null && agora - dicaDesde >= 450 && dragIndex < 0) {
            m.dica(g, f, z.tip().getString(), JX, JY, JX + JW, JY + JH);
        }
    }

    // -------------------------------------------------------------- clique
    private int rowAt(double my) {
        // Uses the eased scroll offset, as drawn. Example: my = 100 with scroll 30 gives (100 - 41
        // + 30) / 22 = 4, so row 4.
        if (my < LISTA_Y || my >= LISTA_FIM) return -1;
        int i = (int) ((my - LISTA_Y + scroll.get()) / ROW);
        return i >= 0 && i < rows.size() ? i : -1;
    }

    @Override
    public boolean m_6375_(double mxTela, double myTela, int button) {
        double mx = escala.x(mxTela), my = escala.y(myTela);
        // clique fora da janela fecha
        if (mx < JX || mx >= JX + JW || my < JY || my >= JY + JH) { m_7379_(); return true; }
        Zone z = zoneAt(mx, my);
        // Only the left button acts on zones; other buttons, and clicks on the window background,
        // just drop focus.
        if (button == 0 && z != null && !z.id().equals("janela")) {
            // segurar uma linha começa a arrastá-la
            if (z.id().startsWith("row_")) {
                // Pressing a row starts a drag and records where in the row it was grabbed; the
                // order then changes only in m_7979_.
                int i = rowAt(my);
                if (i >= 0) { dragIndex = i; dragGrabY = my - (LISTA_Y + i * ROW - scroll.get()); }
                focar(null);
                return true;
            }
            // Zone ids ending in "_box" are the text boxes; clicking one keeps focus there, while
            // any other zone drops it.
            boolean campo = z.id().endsWith("_box");
            if (!campo) focar(null);
            if (z.enabled()) {
                if (!campo) Mesa.somMouse();
                z.action().run();
                if (campo) {
                    // repassa o clique ao campo para posicionar o cursor
                    EditBox f = z.id().equals("nome_box") ? nameField : field;
                    // The click is passed on to the box, with x clamped to its left edge and y set
                    // just inside it, so the cursor lands where the user clicked.
                    f.m_6375_(Math.max(mx, f.m_252754_()), f.m_252907_() + 2, button);
                }
            }
            return true;
        }
        focar(null);
        return true;
    }

    @Override
    public boolean m_7979_(double mxTela, double myTela, int button, double dx, double dy) {
        if (dragIndex >= 0) {
            double my = escala.y(myTela);
            // The target index comes from the row's top (pointer minus grab offset), shifted by
            // half a row so the swap happens once the row is past the halfway point. Example: grab
            // offset 5, my = 80, scroll 0 gives (80 - 5 - 41 + 11) / 22 = 2.
            int to = Math.max(0, Math.min(rows.size() - 1,
                (int) ((my - dragGrabY - LISTA_Y + scroll.get() + ROW / 2f) / ROW)));
            if (to != dragIndex) {
                // Removing and then inserting moves the row in one step, and dragIndex follows it.
                Row r = rows.remove(dragIndex);
                rows.add(to, r);
                dragIndex = to;
            }
            return true;
        }
        return super.m_7979_(mxTela, myTela, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (dragIndex >= 0) {
            // Marks dirty on every release, even when the order did not change.
            dragIndex = -1;
            markDirty(); // a nova ordem segue pelo autosave
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mxTela, double myTela, double delta) {
        double mx = escala.x(mxTela), my = escala.y(myTela);
        if (mx >= LX && mx < LX + LW && my >= LISTA_Y && my < LISTA_FIM) {
            // Each wheel step moves one row; a positive delta scrolls up. lista clamps the target
            // on the next frame.
            scrollTarget -= (float) delta * ROW;
            return true;
        }
        return super.m_6050_(mxTela, myTela, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter no nome passa para o campo de link; nos demais lugares adiciona
            if (m_7222_() == nameField) {
                focar(field);
                return true;
            }
            add();
            return true;
        }
        // colar sem campo focado vai para o campo de link
        if (Screen.m_96630_(key) && m_7222_() == null) {
            paste();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    // ================================================================ autotest
    public static void autotest(String action, String arg) {
        PendriveScreen s = autotestLast;
        // Does nothing unless the last screen opened is still the one showing.
        if (s == null || Minecraft.m_91087_().f_91080_ != s) return;
        switch (action) {
            // Fills the link box and runs add, the same path as a user typing and pressing Enter.
            case "link" -> { s.field.m_94144_(arg); s.add(); }
            case "arquivo" -> s.addFiles(List.of(Path.of(arg)));
            case "nome" -> s.nameField.m_94144_(arg);
            // The index is parsed from the argument and passed to remove, which ignores indexes
            // out of range.
            case "tirar" -> s.remove(Integer.parseInt(arg));
            default -> { }
        }
    }

    /** Resumo do estado da tela para o autotest. */
    public static String autotestState() {
        PendriveScreen s = autotestLast;
        // Unlike autotest, this reports any remembered screen, even one that is not currently
        // showing.
        if (s == null) return "tela fechada";
        StringBuilder b = new StringBuilder()
            .append(s.rows.size()).append(" na lista").append(" | nome=\"")
            .append(s.nameField.m_94155_()).append('"');
        for (Row r : s.rows) {
            b.append(" | ");
            // Each row is described by its first state in this order: ready, failed, uploading,
            // and otherwise still arriving.
            if (r.ready()) b.append(r.item.title().isEmpty() ? r.item.url() : r.item.title());
            else if (r.error != null) b.append("ERRO ").append(r.error);
            else if (r.upload != null) b.append("subindo ").append(r.upload.phase())
                .append(' ').append(Math.round(r.upload.progress() * 100)).append('%');
            else b.append("chegando: ").append(r.label);
        }
        return b.toString();
    }

    /** Host da URL sem "www.", ou a própria URL se não der para extrair. */
    private static String host(String url) {
        try {
            String h = URI.create(url).getHost();
            return h == null ? url : (h.startsWith("www.") ? h.substring(4) : h);
        } catch (Exception e) {
            return url;
        }
    }

    /** Nome mostrado: o do campo em minúsculas, ou o nome padrão do item. */
    String shownName() {
        // A blank name gives the item's default translated name; otherwise the name is lowercased
        // with Locale.ROOT, so the result does not depend on the user's locale.
        String n = nameField.m_94155_().strip();
        return n.isEmpty() ? Component.m_237115_("item.braberix.pendrive").getString()
            : n.toLowerCase(Locale.ROOT);
    }
}
