package dev.braberix.client.media;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.braberix.BrabeRix;
import dev.braberix.client.ClientClock;
import dev.braberix.config.CBConfig;
import dev.braberix.item.PhoneItem;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.MediaItem;
import dev.braberix.screen.MediaProgram;
import dev.braberix.screen.RepeatMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.Vec3;

/**
 * The singleton that owns the phone's program, queue, and persistence.
 *
 * <p>It is a {@link MediaDevice} whose program is the player's own instead of
 * a received snapshot; its queue is saved locally to {@code celular.json}.
 */
public final class PhoneRuntime extends MediaDevice {

    /**
     * Queue cap applied by add, addNext, playList and load. Past it, add and addNext drop items
     * from the front of the queue.
     */
    public static final int MAX_ITEMS = 100;

    private static final PhoneRuntime INSTANCE = new PhoneRuntime();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final MediaProgram program = new MediaProgram();
    private float volume = 0.8f;
    private boolean muted;
    private boolean autoPaused;
    /** Pocket mode: keeps playing while the phone is anywhere in the inventory. */
    private boolean bolso;
    /** Set while the player is looking at the phone's screen; makes the video visible. */
    private static boolean watching;
    private boolean loaded;
    private boolean dirty;
    private long dirtyAt;
    /** Autoplay hook: given the current item and whether a next one is wanted
     *  now, returns the item to play next (or null). */
    @Nullable
    public static BiFunction<MediaItem, Boolean, MediaItem> automatico;
    private boolean tocavaAntes;

    private PhoneRuntime() {
        program.setRepeat(dev.braberix.screen.RepeatMode.NENHUM); // nasce em "nenhum"
    }

    public static PhoneRuntime get() {
        // Only the first call reads celular.json. Later calls return at once because load sets its
        // flag first, so a failed read is not retried.
        INSTANCE.load();
        return INSTANCE;
    }

    /** True while the phone's screen is being watched. */
    public static void setWatching(boolean on) {
        watching = on;
    }

    public static boolean watching() {
        return watching;
    }

    @Override
    public MediaProgram program() {
        return program;
    }

    public float volume() {
        return volume;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean playing() {
        return program.hasMedia() && program.clock().playing();
    }

    public List<MediaItem> items() {
        return program.items();
    }

    private static long now() {
        return ClientClock.serverNow();
    }

    /** Appends a single item, dropping the oldest past MAX_ITEMS. A URL already
     *  queued is reused instead of duplicated; play jumps to it and starts. */
    public void add(MediaItem it, boolean play) {
        List<MediaItem> list = new ArrayList<>(program.items());
        int at = -1;
        for (int i = 0; i < list.size(); i++) {
            // No break, so if a URL appears more than once the last match wins. A match leaves the
            // list untouched and only moves the target index.
            if (list.get(i).url().equals(it.url())) at = i;
        }
        if (at < 0) {
            // With 100 queued, adding a new URL drops index 0, and the new item lands at index 99.
            if (list.size() >= MAX_ITEMS) list.remove(0);
            list.add(it);
            at = list.size() - 1;
        }
        boolean empty = !program.hasMedia();
        long n = now();
        program.setItems(list, n);
        if (play || empty) program.jump(at, n);
        // On an empty phone the new item becomes current but stays paused unless play was asked.
        if (empty && !play) program.pause(n);
        if (play) program.control(ControlAction.PLAY, 0, n);
        autoPaused = false;
        changed();
    }

    /** Reproduzir depois: a música entra logo após a que está tocando,
     *  removendo a duplicata de outro lugar da fila. Se já é a atual, a fila
     *  fica como está e só retoma quando play. */
    public void addNext(MediaItem it, boolean play) {
        List<MediaItem> list = new ArrayList<>(program.items());
        long n = now();
        int cur = program.hasMedia() ? program.index() : -1;
        MediaItem atual = cur >= 0 && cur < list.size() ? list.get(cur) : null;
        if (atual != null && atual.url().equals(it.url())) {
            if (play) program.control(ControlAction.PLAY, 0, n);
            autoPaused = false;
            changed();
            return;
        }
        // Compared by identity, so the current entry always stays in place.
        list.removeIf(x -> x != atual && x.url().equals(it.url()));
        // With no current item the new one goes to the end; otherwise it goes right after the
        // current one.
        int at = atual == null ? list.size() : list.indexOf(atual) + 1;
        list.add(at, it);
        // estourou o teto: cai a parte que ficou pra trás, não a do caminho
        while (list.size() > MAX_ITEMS) {
            int j = 0;
            while (list.get(j) == atual || list.get(j) == it) j++;
            list.remove(j);
            // Keeps at pointing at the inserted item after each front removal.
            if (j < at) at--;
        }
        boolean empty = !program.hasMedia();
        program.setItems(list, n);
        if (play || empty) program.jump(Math.max(0, at), n);
        if (empty && !play) program.pause(n);
        if (play) program.control(ControlAction.PLAY, 0, n);
        autoPaused = false;
        changed();
    }

    /** Replaces the queue with the list (capped) and starts at inicio, or at a
     *  random item when shuffling without a start. */
    public void playList(List<MediaItem> lista, int inicio, boolean aleatorio) {
        List<MediaItem> l = new ArrayList<>(lista.subList(0, Math.min(MAX_ITEMS, lista.size())));
        // An empty list leaves the queue and the shuffle flag unchanged.
        if (l.isEmpty()) return;
        long n = now();
        program.setShuffle(aleatorio);
        program.setItems(l, n);
        // inicio is clamped into range: 150 on 100 items gives 99, and -1 without shuffle gives 0.
        int i = aleatorio && inicio < 0 ? new Random().nextInt(l.size()) : Math.max(0, Math.min(inicio, l.size() - 1));
        program.jump(i, n);
        program.control(ControlAction.PLAY, 0, n);
        autoPaused = false;
        changed();
    }

    /** Modo bolso: o celular continua tocando enquanto estiver no inventário.
     *  Não mexe no play. Fica salvo. */
    public void setPocket(boolean on) {
        // Marks the state dirty only on a real change, so repeated calls don't trigger a save.
        if (bolso != on) {
            bolso = on;
            changed();
        }
    }

    public boolean pocket() {
        return bolso;
    }

    // Repetir = repetir a música atual (loop).
    public boolean repeating() {
        return program.repeat() == dev.braberix.screen.RepeatMode.UM;
    }

    public void setRepeating(boolean on) {
        program.setRepeat(on ? dev.braberix.screen.RepeatMode.UM : dev.braberix.screen.RepeatMode.NENHUM);
        changed();
    }

    public void remove(int i) {
        List<MediaItem> list = new ArrayList<>(program.items());
        if (i < 0 || i >= list.size()) return;
        boolean wasCurrent = i == program.index();
        boolean wasPlaying = playing();
        list.remove(i);
        long n = now();
        program.setItems(list, n);
        if (wasCurrent && !list.isEmpty()) {
            // The next item slides into the removed slot. If the last one was removed, the new
            // last item is used instead.
            program.jump(Math.min(i, list.size() - 1), n);
            // A paused phone stays paused after losing its current item.
            if (!wasPlaying) program.pause(n);
        }
        changed();
    }

    /** Transport for the phone's own player; volume and mute stay local, and an
     *  explicit action cancels the automatic resume. */
    public void control(ControlAction action, long value) {
        long n = now();
        switch (action) {
            case VOLUME:
                // value is a percentage: 150 becomes 1.0, and -5 becomes 0.0. Setting a volume
                // also clears mute.
                volume = Math.max(0f, Math.min(1f, value / 100f));
                muted = false;
                break;
            case MUTE:
                muted = !muted;
                break;
            default:
                // Only transport actions reach the program and clear autoPaused. Volume and mute
                // do neither.
                autoPaused = false;
                program.control(action, value, n);
                break;
        }
        changed();
    }

    // Autoplay: quando a fila acaba sozinha, abre uma janela de 30s em que o
    // automatico pode escolher a próxima música.
    private int serialAntes = -1;
    private long automaticoAte;

    /** Client tick: drives the program clock and autoplay, pauses when the phone
     *  leaves the hand (or the inventory, in pocket mode) and saves debounced. */
    void tickLocal(Minecraft mc) {
        long n = now();
        if (program.tick(n)) changed();

        if (automatico != null) {
            MediaItem cur = program.hasMedia() ? program.currentItem() : null;
            boolean fim = cur != null && !playing() && program.finished(n);
            // fila terminou sem ninguém mexer → começa a contagem dos 30s.
            if (fim && tocavaAntes && program.serial() == serialAntes) {
                automaticoAte = System.currentTimeMillis() + 30_000L;
            }
            boolean quer = fim && System.currentTimeMillis() < automaticoAte;
            if (!fim) automaticoAte = 0L;  // não está no fim: fecha a janela
            // The hook runs on every tick, with false outside the window.
            MediaItem prox = automatico.apply(cur, quer);
            if (quer && prox != null) {
                automaticoAte = 0L;
                addNext(prox, true);
            }
        }
        // Recorded after autoplay so the next tick compares against this tick's state.
        tocavaAntes = playing();
        serialAntes = program.serial();

        boolean inHand = mc.f_91074_ != null
                && (PhoneItem.is(mc.f_91074_.m_21120_(InteractionHand.MAIN_HAND))
                || PhoneItem.is(mc.f_91074_.m_21120_(InteractionHand.OFF_HAND))
                // modo bolso: basta estar em qualquer lugar do inventário
                || (bolso && noInventario(mc)));
        if (!inHand && playing()) {
            program.pause(n);
            // autoPaused marks this pause as automatic, so it resumes when the phone comes back.
            autoPaused = true;
            changed();
        } else if (inHand && autoPaused && program.hasMedia()) {
            autoPaused = false;
            program.control(ControlAction.PLAY, 0, n);
            changed();
        }
        // Debounced save, 1.5 s after the last change.
        if (dirty && System.currentTimeMillis() - dirtyAt > 1500L) save();
    }

    private static boolean noInventario(Minecraft mc) {
        Inventory inv = mc.f_91074_.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (PhoneItem.is(inv.m_8020_(i))) return true;
        }
        return false;
    }

    private void changed() {
        dirty = true;
        dirtyAt = System.currentTimeMillis();
    }

    /** Disconnect: pause, release the sources and save. */
    public void onLogout() {
        if (playing()) {
            program.pause(now());
            // Cleared so playback does not auto-resume after logout.
            autoPaused = false;
        }
        dispose();
        // Runs after the pause, so the saved position is where playback stopped.
        save();
    }

    // === persistence ===

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("braberix").resolve("celular.json");
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        try {
            Path f = file();
            if (!Files.isRegularFile(f)) return;
            // On any exception, fields already applied stay applied and the rest keep their
            // defaults.
            JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            List<MediaItem> list = new ArrayList<>();
            JsonArray arr = o.has("itens") ? o.getAsJsonArray("itens") : new JsonArray();
            for (JsonElement e : arr) {
                JsonObject it = e.getAsJsonObject();
                list.add(new MediaItem(str(it, "url"), str(it, "titulo"),
                        it.has("ms") ? it.get("ms").getAsLong() : 0L,
                        str(it, "capa"), str(it, "fonte")));
                if (list.size() >= MAX_ITEMS) break;
            }
            long n = now();
            program.setItems(list, n);
            int idx = o.has("indice") ? o.get("indice").getAsInt() : 0;
            // Index 0 and out-of-range values cause no jump.
            if (idx > 0 && idx < list.size()) program.jump(idx, n);
            // Pausing before the seek puts the restored position on a stopped clock.
            program.pause(n); // the phone never starts playing by itself after loading
            long pos = o.has("pos") ? o.get("pos").getAsLong() : 0L;
            if (pos > 0) program.control(ControlAction.SEEK, pos, n);
            // Clamped to 0..1. When the field is missing, the constructor default of 0.8 is used.
            volume = o.has("volume") ? Math.max(0f, Math.min(1f, o.get("volume").getAsFloat())) : 0.8f;
            // Formato antigo guardava o repeat como true/false: true vira UM.
            if (o.has("repetir")) {
                JsonPrimitive r = o.get("repetir").getAsJsonPrimitive();
                if (r.isBoolean()) {
                    program.setRepeat(r.getAsBoolean() ? dev.braberix.screen.RepeatMode.UM : dev.braberix.screen.RepeatMode.NENHUM);
                } else {
                    // Stored as an ordinal, so reordering RepeatMode changes what existing files
                    // mean.
                    program.setRepeat(dev.braberix.screen.RepeatMode.byIndex(r.getAsInt()));
                }
            }
            if (o.has("aleatorio")) program.setShuffle(o.get("aleatorio").getAsBoolean());
            bolso = o.has("bolso") && o.get("bolso").getAsBoolean();
        } catch (Exception e) {
            BrabeRix.LOG.warn("[BrabeRix/celular] não deu para ler a fila do celular: {}", e.toString());
        }
    }

    private static String str(JsonObject o, String k) {
        // A missing key or a JSON null reads as "".
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private void save() {
        dirty = false;
        try {
            JsonObject o = new JsonObject();
            JsonArray arr = new JsonArray();
            for (MediaItem it : program.items()) {
                JsonObject j = new JsonObject();
                j.addProperty("url", it.url());
                // Empty optional fields are left out. load reads them back as "", and a missing ms
                // reads back as 0.
                if (!it.title().isEmpty()) j.addProperty("titulo", it.title());
                if (it.hintMs() > 0) j.addProperty("ms", it.hintMs());
                if (!it.thumb().isEmpty()) j.addProperty("capa", it.thumb());
                if (!it.source().isEmpty()) j.addProperty("fonte", it.source());
                arr.add(j);
            }
            o.add("itens", arr);
            o.addProperty("indice", program.index());
            o.addProperty("pos", program.hasMedia() ? program.position(now()) : 0L);
            o.addProperty("volume", volume);
            // Só grava quando não é NENHUM; arquivo sem o campo lê como NENHUM.
            if (program.repeat() != RepeatMode.NENHUM) o.addProperty("repetir", program.repeat().ordinal());
            if (program.shuffle()) o.addProperty("aleatorio", true);
            if (bolso) o.addProperty("bolso", true);
            Path f = file();
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BrabeRix.LOG.warn("[BrabeRix/celular] não deu para gravar a fila do celular: {}", e.toString());
        }
    }

    // === MediaDevice ===

    @Override
    boolean alive() {
        return true; // the phone never goes away on its own
    }

    @Override
    void measure(Vec3 camera) {
        distance = 0;
        // Video shows only while the screen is watched, but audio follows playback alone.
        visible = watching;
        audible = playing(); // audio-only: plays without being seen
        inRange = true;
    }

    @Override
    double score() {
        // Higher while the phone's screen is being watched.
        return watching ? 9_500 : 9_000;
    }

    @Override
    int wantedHeight() {
        return 480;
    }

    @Override
    @Nullable
    SourceRef resolveSource() {
        if (!program.hasMedia()) {
            ownStatus = ScreenRuntime.Status.IDLE;
            return null;
        }
        return new SourceRef("phone|", "phone", program,
                (serial, ms, image) -> {
                    // Marks the state dirty only when the program accepted the report, so the
                    // duration is saved.
                    if (program.reportDuration(serial, ms, image)) changed();
                }, null);
    }

    @Override
    boolean hasScreen() {
        return true;
    }

    @Override
    boolean muted() {
        return muted;
    }

    @Override
    boolean spatialSound() {
        return false; // flat stereo: the phone is one's own, not an emitter
    }

    @Override
    int audioRange() {
        return 16;
    }

    @Override
    Vec3 soundPosition() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? Vec3.f_82478_ : mc.f_91074_.m_146892_();
    }

    @Override
    float soundVolume(VideoSession owner) {
        if (muted) return 0f;
        // Segue o volume pessoal da config; sem foco na janela, silencia se a
        // config pedir.
        float base = volume * (CBConfig.safe(CBConfig.PERSONAL_VOLUME, 100) / 100f);
        boolean mute = CBConfig.safe(CBConfig.MUTE_UNFOCUSED, true);
        // A window without focus gives silence when the config asks for it, even if the phone is
        // not muted.
        if (mute && !Minecraft.m_91087_().m_91302_()) base = 0f;
        return base * owner.fade();
    }

    @Override
    String debugName() {
        return "celular";
    }
}
