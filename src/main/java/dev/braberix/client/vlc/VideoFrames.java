package dev.braberix.client.vlc;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Três tampões de quadro trocados entre as threads do libVLC e a de render.
 * Ciclo de cada tampão:
 * livre, escrito entre lock e display, pronto depois do display e
 * segurado pela leitura do render até endRead.
 */
public final class VideoFrames {

	/** Chroma RGBA: bytes na ordem R,G,B,A. */
	private static final byte[] CHROMA_RGBA = "RGBA".getBytes(StandardCharsets.US_ASCII);
	/** Largura máxima do quadro pedido ao libVLC. */
	private static final int MAX_WIDTH = 3840;

	/** Um quadro pronto, preso à leitura até endRead. */
	public record Frame(Memory memory, int width, int height, long seq) {}

	// todo o estado dos tampões é guardado por este monitor
	private final Object lock = new Object();
	private final int maxHeight;

	private Memory[] bufs;
	private int width;
	private int height;

	/** tampão de 0 a 2, ou -1 quando nenhum está na mão. */
	private int writing = -1;
	private int ready = -1;
	private int reading = -1;
	/** muda a cada formatação e a cada quadro pronto; a leitura ignora o que já viu. */
	private long seq;

	// contadores de diagnóstico das chamadas do libVLC
	public volatile int formatCalls;
	public volatile int lockCalls;
	public volatile int displayCalls;
	/** displays cuja imagem não é o tampão em escrita. */
	public volatile int displayMismatch;

	VideoFrames(int maxHeight) {
		// A floor of 144 keeps a zero or negative setting from producing a degenerate height.
		this.maxHeight = Math.max(144, maxHeight);
	}

	/* ---------------------------------------------------------------- */
	/*  Formatação: o tamanho do quadro é ditado por aqui               */
	/* ---------------------------------------------------------------- */

	int format(Pointer chroma, IntByReference w, IntByReference h, Pointer pitches, Pointer lines) {
		formatCalls++;
		int sw = w.getValue();
		int sh = h.getValue();
		// Returning 0 refuses the format, and no buffers are allocated.
		if (sw <= 0 || sh <= 0) return 0;

		// altura limitada a maxHeight, aspecto preservado, dimensões pares
		int th = Math.min(sh, maxHeight);
		// Example: 1920x1080 with maxHeight 720 gives 1280x720. With maxHeight 1080, 7680x1080
		// exceeds MAX_WIDTH and becomes 3840x540.
		int tw = Math.round(sw * ((float) th / sh));
		if (tw > MAX_WIDTH) { // quadro largo demais: limita pela largura
			th = Math.round(th * (MAX_WIDTH / (float) tw));
			tw = MAX_WIDTH;
		}
		// Odd sizes are rounded up: 853 becomes 854. The minimum is 2.
		tw = Math.max(2, tw + (tw & 1));
		th = Math.max(2, th + (th & 1));

		chroma.write(0, CHROMA_RGBA, 0, 4);
		w.setValue(tw);
		h.setValue(th);
		// One row holds tw RGBA pixels of 4 bytes each.
		pitches.setInt(0, tw * 4);
		lines.setInt(0, th);

		long size = (long) tw * th * 4L;
		synchronized (lock) {
			bufs = new Memory[] { new Memory(size), new Memory(size), new Memory(size) };
			width = tw;
			height = th;
			// Indices into the old trio are invalid once the buffers are replaced.
			reading = ready = writing = -1;
			seq++;
		}
		return 1;
	}

	void cleanup() {
		// Memory cuida da liberação sozinha; um desenho preso é cortado pelo guard no display
		synchronized (lock) {
			// reading is left alone, so a render thread mid-copy keeps its buffer until endRead.
			writing = ready = -1;
		}
	}

	/* ---------------------------------------------------------------- */
	/*  Escrita: chamada pelas threads do libVLC                          */
	/* ---------------------------------------------------------------- */

	/**
	 * Entrega o próximo tampão livre como plano único. Devolve como imagem um
	 * ponteiro constante com o índice do tampão mais um.
	 */
	@Nullable
	Pointer lock(Pointer planes) {
		lockCalls++;
		synchronized (lock) {
			if (bufs == null) return null;
			int idx = 0;
			while (idx == ready || idx == reading) idx++; // sempre há um livre no trio
			writing = idx;
			planes.setPointer(0, bufs[idx]);
			// Adding one keeps buffer 0 distinct from a null picture. display subtracts it back.
			return Pointer.createConstant(idx + 1);
		}
	}

	void display(Pointer picture) {
		displayCalls++;
		int idx = picture == null ? -1 : (int) Pointer.nativeValue(picture) - 1;
		synchronized (lock) {
			// A display for a buffer that format or cleanup has since reset is dropped.
			if (idx < 0 || idx != writing) {
				displayMismatch++; // desenho espúrio
				return;
			}
			ready = idx;
			writing = -1;
			// The bump lets the same buffer index shown again still read as a new frame.
			seq++;
		}
	}

	/* ---------------------------------------------------------------- */
	/*  Leitura: a thread de render copia um quadro coerente             */
	/* ---------------------------------------------------------------- */

	/**
	 * Se houver quadro pronto, trava-o para leitura, a menos que seja o mesmo já lido
	 * ({@code lastSeq}). Nunca devolve um tampão sendo escrito na hora.
	 */
	@Nullable
	Frame beginRead(long lastSeq) {
		synchronized (lock) {
			// Returns null when nothing is ready or this frame was already read.
			if (ready < 0 || bufs == null || seq == lastSeq) return null;
			reading = ready;
			return new Frame(bufs[reading], width, height, seq);
		}
	}

	void endRead() {
		synchronized (lock) {
			// Must follow every non-null beginRead. Otherwise that buffer stays off limits to
			// lock.
			reading = -1;
		}
	}

	int width() {
		synchronized (lock) {
			return width;
		}
	}

	int height() {
		synchronized (lock) {
			return height;
		}
	}
}
