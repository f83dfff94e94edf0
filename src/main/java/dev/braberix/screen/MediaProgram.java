package dev.braberix.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A playlist de uma Tela junto com o relógio de reprodução do item atual.
 *
 * <p>Play/pause, seek e troca de item reancoram o {@link PlaybackClock}; cada troca de item
 * incrementa o {@link #serial()}.
 */
public final class MediaProgram {

	/**
	 * setItems, load and Edit's write and read all enforce this cap.
	 */
	public static final int MAX_ITEMS = 500;
	/** 48 horas. */
	public static final long MAX_DURATION_MS = 172800000L;
	public static final int MIN_SLIDE = 2;
	public static final int MAX_SLIDE = 600;

	/**
	 * setItems and load never add a null item or one with a blank URL.
	 */
	private final List<MediaItem> items = new ArrayList<>();
	/**
	 * This can be 0 with an empty list; currentItem() is then null.
	 */
	private int index;
	/**
	 * The next pick is stored ahead of time, so a shuffled successor stays fixed until the list or
	 * mode changes. It is saved in NBT.
	 */
	private int upNext = -1;
	private boolean shuffle;
	private RepeatMode repeat = RepeatMode.TODOS;
	private int slideSeconds = 10;

	private PlaybackClock clock = new PlaybackClock();
	/**
	 * newItem raises this on every item change, and reportDuration drops reports carrying any
	 * other value.
	 */
	private int serial;
	/** Duração do item atual em ms; 0 = ainda desconhecida. */
	private long durationMs;
	/** {@code durationMs} veio da dica do item, não de {@code reportDuration}. Uma dica não
	 *  bloqueia a duração que o player reportar. */
	private boolean durationIsHint;
	private boolean image;

	/**
	 * This is not saved, so copy() and load() start a new random sequence.
	 */
	private final RandomSource rng = RandomSource.m_216327_();

	// ------------------------------------------------------------------ consulta

	@Nullable
	public MediaItem currentItem() {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public String currentUrl() {
		MediaItem it = currentItem();
		return it == null ? "" : it.url();
	}

	public String currentTitle() {
		MediaItem it = currentItem();
		return it == null ? "" : it.title();
	}

	public boolean hasMedia() {
		return !currentUrl().isEmpty();
	}

	public List<MediaItem> items() {
		return Collections.unmodifiableList(items);
	}

	/** As URLs, na ordem. */
	public List<String> playlist() {
		List<String> out = new ArrayList<>(items.size());
		for (MediaItem it : items) out.add(it.url());
		return out;
	}

	public String urlAt(int i) {
		return i >= 0 && i < items.size() ? items.get(i).url() : "";
	}

	public int index() {
		return index;
	}

	/** O próximo item já decidido, ou -1 se não há. */
	public int upNext() {
		return upNext;
	}

	public int size() {
		return items.size();
	}

	public boolean shuffle() {
		return shuffle;
	}

	public RepeatMode repeat() {
		return repeat;
	}

	public int slideSeconds() {
		return slideSeconds;
	}

	public PlaybackClock clock() {
		return clock;
	}

	public int serial() {
		return serial;
	}

	public long durationMs() {
		return durationMs;
	}

	public boolean isImage() {
		return image;
	}

	/** Repete o item atual em vez de avançar: repetir um, ou repetir todos com um item só. */
	public boolean loopsCurrent() {
		// Repeat-all with zero or one item also loops instead of advancing.
		return repeat == RepeatMode.UM || (repeat == RepeatMode.TODOS && items.size() <= 1);
	}

	/** Duração que conta para a transição: a conhecida, ou o tempo de slide de uma imagem numa
	 *  lista, ou nenhuma (0). */
	public long effectiveDuration() {
		if (durationMs > 0L) return durationMs;
		// The long multiply gives 10 s → 10000 ms. A single image has no duration and never
		// advances.
		if (image && items.size() > 1) return slideSeconds * 1000L;
		return 0L;
	}

	/** A posição atual no tempo do servidor, já enrolada se o item repete. */
	public long position(long nowMs) {
		return clock.positionAt(nowMs, effectiveDuration(), loopsCurrent());
	}

	// ------------------------------------------------------ comandos do produtor

	public void pause(long nowMs) {
		clock.pause(nowMs);
	}

	/**
	 * Troca a playlist. Se o item tocando continua na lista, ele segue sem reiniciar o relógio.
	 */
	public void setItems(List<MediaItem> list, long nowMs) {
		// Read the current URL before clearing, because currentUrl() looks in items.
		String current = currentUrl();
		// Copy first: the caller may pass the items() view, which clear() would empty.
		List<MediaItem> incoming = new ArrayList<>(list);
		items.clear();
		for (MediaItem it : incoming) {
			if (it != null && !it.url().isBlank() && items.size() < MAX_ITEMS) items.add(it);
		}
		int keep = -1;
		// Matching is by URL, and the first duplicate wins.
		for (int i = 0; i < items.size() && !current.isEmpty(); i++) {
			if (items.get(i).url().equals(current)) { keep = i; break; }
		}
		// Only the index moves; serial and clock are untouched, so playback continues without a
		// restart.
		if (keep >= 0) {
			index = keep;
			pickUpNext();
		} else {
			// a tocando caiu da lista (ou nunca havia uma): recomeça na primeira
			index = 0;
			// This runs for an empty list too: serial still rises and the duration resets to 0.
			newItem(nowMs);
		}
	}

	/** Troca a playlist a partir de URLs cruas, sem metadados. */
	public void setPlaylist(List<String> urls, long nowMs) {
		List<MediaItem> list = new ArrayList<>(urls.size());
		for (String u : urls) list.add(MediaItem.of(u));
		setItems(list, nowMs);
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
		pickUpNext();
	}

	public void setRepeat(RepeatMode repeat) {
		this.repeat = repeat == null ? RepeatMode.TODOS : repeat;
		pickUpNext();
	}

	public void setSlideSeconds(int s) {
		slideSeconds = Mth.m_14045_(s, MIN_SLIDE, MAX_SLIDE);
	}

	/**
	 * Aplica uma edição já aceita: substitui a playlist inteira e o modo de reprodução.
	 */
	public void apply(List<MediaItem> validItems, Edit edit, long nowMs) {
		// Set the fields directly, before setItems, so that its pickUpNext and newItem see the new
		// modes.
		shuffle = edit.shuffle();
		repeat = edit.repeat() == null ? RepeatMode.TODOS : edit.repeat();
		setSlideSeconds(edit.slideSeconds());
		setItems(validItems, nowMs);
		// Um playIndex válido pula para esse item.
		int play = edit.playIndex();
		// Jumping to the item already playing would restart it, so it is skipped and the position
		// is kept.
		if (play >= 0 && play < items.size() && play != index) jump(play, nowMs);
		// ... e garante que o relógio esteja tocando.
		if (play >= 0 && play < items.size() && !clock.playing()) clock.play(nowMs);
	}

	/** Reinicia o relógio tocando a partir de {@code positionMs}. */
	public void startAt(long nowMs, long positionMs) {
		// The clock is replaced without raising serial, so pending duration reports stay valid.
		clock = PlaybackClock.of(nowMs, positionMs, true);
	}

	/**
	 * Um tick por server tick. Avança para o próximo item quando o atual termina.
	 *
	 * @return true se o programa mudou (fim da lista ou troca de item).
	 */
	public boolean tick(long nowMs) {
		if (!hasMedia()) return false;
		long dur = effectiveDuration();
		// Without a duration or a hint, the item plays on and never advances.
		if (dur <= 0L) return false; // duração ainda desconhecida
		if (loopsCurrent()) {
			// o item repete: mantém a âncora perto da volta atual
			clock.normalize(nowMs, dur, true);
			return false;
		}
		// There is a 150 ms grace past the end: with a 60000 ms item, advancing happens at 60150.
		if (clock.playing() && clock.positionAt(nowMs) >= dur + 150L) {
			// With shuffle on, no item counts as last.
			boolean last = !shuffle && index >= items.size() - 1;
			if (repeat == RepeatMode.NENHUM && last) {
				// a lista acabou: para no fim do último item
				clock.pause(nowMs);
				// Seeking to exactly dur makes atEnd() and finished() true.
				clock.seek(nowMs, dur);
				return true;
			}
			next(nowMs);
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------- navegação

	public void next(long nowMs) {
		if (items.isEmpty()) return;
		// Use the precomputed pick when it is valid and differs from the current item; otherwise
		// draw a new one.
		index = (upNext >= 0 && upNext < items.size() && upNext != index) ? upNext : computeNext();
		newItem(nowMs);
	}

	public void prev(long nowMs) {
		if (items.isEmpty()) return;
		// depois de 3 segundos, ou com uma mídia só, "anterior" volta ao início do item atual
		if (items.size() == 1 || clock.positionAt(nowMs) > 3000L) {
			clock.restart(nowMs);
			clock.play(nowMs);
		} else {
			// This wraps around: from index 0 it goes to the last item.
			index = (index - 1 + items.size()) % items.size();
			newItem(nowMs);
		}
	}

	public void jump(int i, long nowMs) {
		// An out-of-range index is ignored. The current index still restarts through newItem.
		if (i >= 0 && i < items.size()) {
			index = i;
			newItem(nowMs);
		}
	}

	/**
	 * Executa uma ação de controle sobre o relógio ou a playlist.
	 */
	public void control(ControlAction action, long value, long nowMs) {
		// Both are taken before the switch, so SKIP works from the position before the action.
		long dur = effectiveDuration();
		long pos = position(nowMs);
		switch (action) {
			case PLAY -> {
				// no fim de um item que não repete, play recomeça do início
				if (atEnd(nowMs)) clock.restart(nowMs);
				clock.play(nowMs);
			}
			case PAUSE -> clock.pause(nowMs);
			case TOGGLE -> {
				if (clock.playing()) clock.pause(nowMs);
				else control(ControlAction.PLAY, 0L, nowMs);
			}
			case STOP -> {
				clock.pause(nowMs);
				clock.seek(nowMs, 0L);
			}
			case RESTART -> {
				clock.restart(nowMs);
				clock.play(nowMs);
			}
			case SEEK -> clock.seek(nowMs, clampPos(value, dur));
			// From 5000 ms, a value of -10000 clamps to 0.
			case SKIP -> clock.seek(nowMs, clampPos(pos + value, dur));
			case NEXT -> next(nowMs);
			case PREV -> prev(nowMs);
			// The cast truncates the long; jump ignores any index out of range.
			case JUMP -> jump((int) value, nowMs);
			case REPEAT -> setRepeat(repeat.next());
			case SHUFFLE -> setShuffle(!shuffle);
			// as demais ações não mexem no programa
			default -> {}
		}
	}

	/**
	 * Registra a duração descoberta pelo player para o item do {@code serial} dado.
	 *
	 * @return true se o programa mudou.
	 */
	public boolean reportDuration(int serial, long ms, boolean isImage) {
		// Once the item is marked as an image, later reports are refused until the next item.
		if (serial != this.serial || image) return false; // reporte atrasado de uma mídia passada
		// uma duração já reportada não é sobrescrita; uma dica sim
		if (durationMs > 0L && !durationIsHint) return false;
		if (isImage) {
			image = true;
			durationMs = 0L;
			durationIsHint = false;
			return true;
		}
		// An out-of-range duration is rejected, not clamped.
		if (ms > 0L && ms <= MAX_DURATION_MS) {
			durationMs = ms;
			durationIsHint = false;
			return true;
		}
		return false;
	}

	/**
	 * O último item da lista terminou e o relógio está parado no fim.
	 */
	public boolean finished(long nowMs) {
		return hasMedia() && !shuffle && index >= items.size() - 1 && !clock.playing()
				&& atEnd(nowMs);
	}

	private boolean atEnd(long nowMs) {
		long d = effectiveDuration();
		return !loopsCurrent() && d > 0L && clock.positionAt(nowMs) >= d;
	}

	// ----------------------------------------------------------------- internos

	private static long clampPos(long p, long dur) {
		/* Teto da duração conhecida; sem ela, um teto grande que não estoura a âncora. */
		long max = dur > 0L ? dur : Long.MAX_VALUE / 4;
		return Math.max(0L, Math.min(max, p));
	}

	private int computeNext() {
		if (items.isEmpty()) return 0;
		if (shuffle && items.size() > 1) {
			// Draw from size-1 and shift past the current item so it never repeats. With size 4
			// and index 2, n is in 0..2, and 2 maps to 3, giving 0, 1 or 3.
			int n = rng.m_188503_(items.size() - 1);
			return n >= index ? n + 1 : n; // pula o item atual
		}
		// After the last item this wraps to 0.
		return (index + 1) % items.size();
	}

	private void pickUpNext() {
		if (items.size() <= 1 || repeat == RepeatMode.UM || (repeat == RepeatMode.NENHUM && !shuffle && index >= items.size() - 1)) {
			upNext = -1; // repetir um fica no mesmo; o fim da fila não tem próximo
		} else {
			upNext = computeNext();
		}
	}

	private void newItem(long nowMs) {
		// Raising serial invalidates any reportDuration still pending for the previous item.
		serial++;
		MediaItem it = currentItem();
		// a dica de duração do item vale até o player reportar a real
		durationMs = it == null ? 0L : it.hintMs();
		durationIsHint = durationMs > 0L;
		image = false;
		// A new clock starts playing.
		clock = new PlaybackClock();
		clock.restart(nowMs);
		pickUpNext();
	}

	// --------------------------------------------------------------------- NBT

	/**
	 * Grava a playlist, o modo de reprodução e o relógio.
	 */
	public CompoundTag save(CompoundTag t) {
		// The columns are parallel lists indexed by item position.
		ListTag urls = new ListTag();
		ListTag titles = new ListTag();
		ListTag thumbs = new ListTag();
		ListTag sources = new ListTag();
		long[] hints = new long[items.size()];
		boolean anyTitle = false, anyHint = false, anyThumb = false, anySource = false;
		for (int i = 0; i < items.size(); i++) {
			MediaItem it = items.get(i);
			urls.add(StringTag.m_129297_(it.url()));
			titles.add(StringTag.m_129297_(it.title()));
			thumbs.add(StringTag.m_129297_(it.thumb()));
			sources.add(StringTag.m_129297_(it.source()));
			hints[i] = it.hintMs();
			anyTitle |= !it.title().isEmpty();
			anyHint |= it.hintMs() > 0L;
			anyThumb |= !it.thumb().isEmpty();
			anySource |= !it.source().isEmpty();
		}
		t.m_128365_("list", urls);
		/* As colunas opcionais só são gravadas se algum item as usa. */
		if (anyTitle) t.m_128365_("titles", titles);
		if (anyHint) t.m_128388_("hints", hints);
		if (anyThumb) t.m_128365_("thumbs", thumbs);
		if (anySource) t.m_128365_("sources", sources);
		t.m_128405_("idx", index);
		t.m_128405_("next", upNext);
		t.m_128379_("shuffle", shuffle);
		// Stored as an ordinal and read back through RepeatMode.byIndex.
		t.m_128344_("repeat", (byte) repeat.ordinal());
		t.m_128405_("slide", slideSeconds);
		t.m_128365_("clock", clock.save(new CompoundTag()));
		t.m_128405_("serial", serial);
		t.m_128356_("duration", durationMs);
		// Written only when true; a missing key loads as false.
		if (durationIsHint) t.m_128379_("hint", true);
		t.m_128379_("image", image);
		return t;
	}

	/**
	 * Carrega o estado gravado por {@link #save}.
	 */
	public MediaProgram load(CompoundTag t) {
		items.clear();
		ListTag urls = t.m_128437_("list", 8);
		ListTag titles = t.m_128437_("titles", 8);
		ListTag thumbs = t.m_128437_("thumbs", 8);
		ListTag sources = t.m_128437_("sources", 8);
		long[] hints = t.m_128467_("hints");
		for (int i = 0; i < urls.size() && items.size() < MAX_ITEMS; i++) {
			String u = urls.m_128778_(i);
			// The columns are read by i, so they stay aligned even when a blank URL is skipped.
			if (!u.isBlank()) items.add(new MediaItem(u,
					i < titles.size() ? titles.m_128778_(i) : "",
					i < hints.length ? hints[i] : 0L,
					i < thumbs.size() ? thumbs.m_128778_(i) : "",
					i < sources.size() ? sources.m_128778_(i) : ""));
		}
		// The index is clamped to [0, size-1]; it is 0 for an empty list.
		index = Mth.m_14045_(t.m_128451_("idx"), 0, Math.max(0, items.size() - 1));
		upNext = t.m_128441_("next") ? t.m_128451_("next") : -1;
		if (upNext >= items.size()) upNext = -1;
		shuffle = t.m_128471_("shuffle");
		repeat = t.m_128441_("repeat") ? RepeatMode.byIndex(t.m_128445_("repeat")) : RepeatMode.TODOS;
		slideSeconds = t.m_128441_("slide") ? Mth.m_14045_(t.m_128451_("slide"), MIN_SLIDE, MAX_SLIDE) : 10;
		clock = t.m_128441_("clock") ? new PlaybackClock().load(t.m_128469_("clock")) : new PlaybackClock();
		serial = t.m_128451_("serial");
		// Clamped to the same [0, 48 h] range that reportDuration accepts.
		durationMs = Math.max(0L, Math.min(MAX_DURATION_MS, t.m_128454_("duration")));
		durationIsHint = t.m_128471_("hint");
		image = t.m_128471_("image");
		return this;
	}

	// ----------------------------------------------------------- instantâneo

	/** Cria uma cópia independente deste programa, via NBT. */
	public MediaProgram copy() {
		// Round-trips through NBT; upNext carries over, but the random source is new.
		return new MediaProgram().load(save(new CompoundTag()));
	}

	/** Programa com uma única mídia (ou vazio, se ela não tem URL). */
	public static MediaProgram single(MediaItem item, RepeatMode repeat, long nowMs) {
		MediaProgram p = new MediaProgram();
		// Assigned before setItems so that the first upNext pick uses this mode.
		p.repeat = repeat;
		p.setItems(item == null || item.url().isBlank() ? List.of() : List.of(item), nowMs);
		return p;
	}

	/** Reconstrói um programa a partir de URLs, índice, relógio e serial já conhecidos. */
	public static MediaProgram restored(List<String> urls, int index, RepeatMode repeat, PlaybackClock clock, int serial, long durationMs, long nowMs) {
		MediaProgram p = new MediaProgram();
		p.repeat = repeat == null ? RepeatMode.TODOS : repeat;
		// setPlaylist starts at item 0 and raises serial; the lines below overwrite index, clock
		// and serial with the given values.
		p.setPlaylist(urls, nowMs);
		p.index = Mth.m_14045_(index, 0, Math.max(0, p.items.size() - 1));
		p.clock = clock;
		p.serial = serial;
		p.durationMs = Math.max(0L, Math.min(MAX_DURATION_MS, durationMs));
		// Treating the given duration as real stops reportDuration from replacing it.
		p.durationIsHint = false;
		// Recomputed because the index changed after setPlaylist picked.
		p.pickUpNext();
		return p;
	}

	/**
	 * Uma edição: a playlist inteira e o modo de reprodução, com um item opcional para tocar.
	 */
	public record Edit(List<MediaItem> items, boolean shuffle, RepeatMode repeat, int slideSeconds, int playIndex) {

		public Edit(List<MediaItem> items, boolean shuffle, RepeatMode repeat, int slideSeconds) {
			this(items, shuffle, repeat, slideSeconds, -1);
		}

		public void write(FriendlyByteBuf b) {
			int n = Math.min(MAX_ITEMS, items.size());
			b.m_130130_(n);
			for (int i = 0; i < n; i++) items.get(i).write(b);
			b.writeBoolean(shuffle);
			b.writeByte(repeat.ordinal());
			b.m_130130_(slideSeconds);
			// Shifted by one so it is never negative; read() subtracts 1.
			b.m_130130_(playIndex + 1); // -1 (nenhum) vira 0
		}

		public static Edit read(FriendlyByteBuf b) {
			// The same cap as write().
			int n = Math.min(MAX_ITEMS, b.m_130242_());
			List<MediaItem> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) list.add(MediaItem.read(b));
			return new Edit(list, b.readBoolean(), RepeatMode.byIndex(b.readByte()),
					b.m_130242_(), b.m_130242_() - 1);
		}

		/** Edição com o estado atual do programa, incluindo os metadados dos itens. */
		public static Edit of(MediaProgram p) {
			// The list is copied so the edit doesn't change when the program does.
			return new Edit(new ArrayList<>(p.items), p.shuffle, p.repeat, p.slideSeconds);
		}
	}
}
