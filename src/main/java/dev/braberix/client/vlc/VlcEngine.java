package dev.braberix.client.vlc;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import dev.braberix.BrabeRix;
import dev.braberix.config.CBConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * A fachada do libVLC compartilhado: carrega a biblioteca nativa uma vez, cria a
 * instância e a guarda. A subida não trava o jogo; uma falha vira estado FAILED com
 * mensagem e dica, sem derrubar ninguém.
 */
public final class VlcEngine {

	private VlcEngine() {}

	public enum State { NOT_STARTED, STARTING, READY, FAILED }

	/**
	 * lib and instance are written before state becomes READY, so a reader that sees READY also
	 * sees them.
	 */
	private static volatile State state = State.NOT_STARTED;
	private static volatile String failure = "";
	private static volatile String hint = "";
	private static volatile String version = "";
	private static volatile String source = "";

	private static LibVlc lib;
	private static Pointer instance;
	private static volatile boolean closing;

	/** Pool de threads daemon do VLC, seis no máximo. */
	private static final AtomicInteger THREADS = new AtomicInteger();
	static final ExecutorService POOL = createPool();

	private static ExecutorService createPool() {
		// With an unbounded queue the pool never grows past the 6 core threads. Idle threads exit
		// after 30 seconds.
		ThreadPoolExecutor ex = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), r -> {
					Thread t = new Thread(r, "BrabeRix-VLC-" + THREADS.incrementAndGet());
					// Daemon threads do not keep the JVM alive at exit.
					t.setDaemon(true);
					return t;
				});
		ex.allowCoreThreadTimeOut(true);
		return ex;
	}

	/** Fila serial das operações da instância: início e encerramento. */
	private static final SerialExecutor ENGINE_QUEUE = new SerialExecutor(POOL);

	/** Devolve o estado atual da engine. */
	public static State state() { return state; }

	public static boolean ready() { return state == State.READY; }
	public static String failure() { return failure; }

	/** Chave de tradução do aviso da tela apagada, com a dica da falha quando houver. */
	public static String hintKey() {
		String h = hint;
		// An empty hint selects the base key without a suffix.
		return h.isEmpty() ? "braberix.screen.no_vlc" : "braberix.screen.no_vlc." + h;
	}
	public static String version() { return version; }
	public static String source() { return source; }

	@Nullable
	static LibVlc lib() { return lib; }

	@Nullable
	static Pointer instance() { return instance; }

	/** Sobe a engine sem travar a entrada no mundo. Idempotente e fail-soft. */
	public static synchronized void startAsync(Path gameDir) {
		// só sobe a partir de NOT_STARTED; FAILED não tenta de novo
		if (state != State.NOT_STARTED || closing) return;
		state = State.STARTING;
		ENGINE_QUEUE.execute(() -> {
			try {
				VlcNatives.Loaded loaded = VlcNatives.load(gameDir);
				LibVlc l = loaded.lib();
				String[] args = buildArgs(loaded.fresh());
				Pointer inst = l.libvlc_new(args.length, args);
				// A null instance is thrown as an exception so the catch below records FAILED.
				if (inst == null) throw new IllegalStateException("libvlc_new falhou: " + l.libvlc_errmsg());
				lib = l;
				instance = inst;
				version = l.libvlc_get_version();
				source = loaded.source();
				state = State.READY;
				BrabeRix.LOG.info("[BrabeRix] VLC {} pronto ({})", version, source);
			} catch (Throwable t) {
				failure = VlcNatives.readable(t);
				hint = t instanceof VlcNatives.Missing m ? m.reason : "";
				state = State.FAILED;
				BrabeRix.LOG.error("[BrabeRix] Não foi possível iniciar o VLC: {}", failure);
			}
		});
	}

	private static String[] buildArgs(boolean freshPlugins) {
		List<String> args = new ArrayList<>(List.of(
				"--intf=dummy", "--ignore-config", "--no-video-title-show", "--no-snapshot-preview",
				"--no-osd", "--no-stats", "--no-spu", "--no-sub-autodetect-file", "--no-media-library",
				"--quiet",
				"--http-reconnect",
				"--network-caching=1200"
		));
		if (freshPlugins) args.add("--reset-plugins-cache");
		if (Platform.isLinux()) args.add("--no-xlib");
		String extra = CBConfig.safe(CBConfig.VLC_EXTRA_ARGS, "");
		// Extra arguments are split on whitespace with no quoting, so one argument cannot contain
		// spaces.
		if (!extra.isBlank()) for (String s : extra.strip().split("\\s+")) if (!s.isBlank()) args.add(s);
		return args.toArray(String[]::new);
	}

	/** Uma fila serial nova sobre a pool compartilhada. */
	static SerialExecutor newQueue() { return new SerialExecutor(POOL); }

	/** Encerramento: libera a instância na fila da engine. */
	public static synchronized void shutdown() {
		closing = true;
		// closing is already set, so startAsync refuses from here on.
		if (state == State.NOT_STARTED || state == State.FAILED) return;
		ENGINE_QUEUE.execute(() -> {
			try {
				if (instance != null) lib.libvlc_release(instance);
			} catch (Throwable ignored) {
			}
			instance = null;
			// Only READY goes back to NOT_STARTED. closing stays true, so the engine is not
			// started again.
			if (state == State.READY) state = State.NOT_STARTED;
		});
	}
}
