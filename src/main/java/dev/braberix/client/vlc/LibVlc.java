/*
 * Binds, through JNA, the libVLC C functions the engine uses, each method mapping to the native
 * function of the same name and every handle kept as an opaque Pointer. VlcEngine creates one
 * instance with libvlc_new and frees it with libvlc_release; media and players made from it are
 * freed by their own release calls. The nested callback types carry Java code that libVLC calls
 * back into, and VideoFrames supplies the format, lock and display logic.
 */
package dev.braberix.client.vlc;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Espelho Java das funções do libVLC usadas aqui. Ponteiros são opacos, então Pointer.
 * Constantes de estado batem com {@code libvlc_state_t}.
 */
public interface LibVlc extends Library {

	// libvlc_state_t
	int STATE_NOTHING = 0;
	int STATE_OPENING = 1;
	int STATE_BUFFERING = 2;
	int STATE_PLAYING = 3;
	int STATE_PAUSED = 4;
	int STATE_STOPPED = 5;
	int STATE_ENDED = 6;
	/**
	 * These ints are what libvlc_media_player_get_state returns, so its result is compared against
	 * them directly.
	 */
	int STATE_ERROR = 7;

	// instância / erros
	Pointer libvlc_new(int argc, String[] argv);

	void libvlc_release(Pointer instance);

	String libvlc_get_version();

	/**
	 * VlcEngine reads this right after libvlc_new returns null, to build its failure message.
	 */
	String libvlc_errmsg();

	long libvlc_clock();

	// mídia / player
	Pointer libvlc_media_new_location(Pointer instance, String mrl);

	void libvlc_media_add_option(Pointer media, String options);

	void libvlc_media_release(Pointer media);

	Pointer libvlc_media_player_new_from_media(Pointer media);

	void libvlc_media_player_release(Pointer player);

	/**
	 * Returns 0 when playback starts and -1 on error.
	 */
	int libvlc_media_player_play(Pointer player);

	void libvlc_media_player_set_pause(Pointer player, int paused);

	void libvlc_media_player_stop(Pointer player);

	long libvlc_media_player_get_length(Pointer player);

	long libvlc_media_player_get_time(Pointer player);

	void libvlc_media_player_set_time(Pointer player, long tempoMS);

	int libvlc_media_player_set_rate(Pointer player, float taxa);

	int libvlc_media_player_get_state(Pointer player);

	/**
	 * Nonzero means the media can be seeked; zero means it cannot.
	 */
	int libvlc_media_player_is_seekable(Pointer player);

	int libvlc_video_get_track(Pointer player);

	int libvlc_video_set_track(Pointer player, int faixa);

	// vídeo callbacks
	void libvlc_video_set_callbacks(Pointer player, LockCb bloquear, UnlockCb desbloquear, DisplayCb desenhar,
									Pointer opcional);

	void libvlc_video_set_format_callbacks(Pointer player, FormatCb config, CleanupCb limpar);

	// áudio callbacks
	void libvlc_audio_set_callbacks(Pointer player, AudioPlayCb tocar, AudioPauseCb pausar, AudioResumeCb retomar,
									AudioFlushCb descartar, AudioDrainCb esgotar, Pointer opcional);

	void libvlc_audio_set_format(Pointer player, String formato, int taxa, int canais);

	// callbacks, chamados pelas threads do próprio libVLC
	interface LockCb extends Callback {
		/**
		 * VideoFrames.lock writes the buffer address into planes[0] and returns its index plus one
		 * as the picture handle, which libVLC passes back to unlock and display.
		 */
		Pointer invoke(Pointer opaque, Pointer planes);
	}

	interface UnlockCb extends Callback {
		void invoke(Pointer opaque, Pointer picture, Pointer planes);
	}

	interface DisplayCb extends Callback {
		void invoke(Pointer opaque, Pointer picture);
	}

	interface FormatCb extends Callback {
		/**
		 * Returning 0 refuses the format, as VideoFrames.format does for a zero or negative size;
		 * otherwise it writes RGBA chroma and its own even width and height.
		 */
		int invoke(PointerByReference chroma, Pointer opaque,
				   IntByReference largura, IntByReference altura,
				   Pointer pitches, Pointer linhas);
	}

	interface CleanupCb extends Callback {
		void invoke(Pointer opaque);
	}

	interface AudioPlayCb extends Callback {
		/**
		 * contagem counts sample frames laid out in the format set by libvlc_audio_set_format.
		 */
		void invoke(Pointer data, Pointer samples, int contagem, long pts);
	}

	interface AudioPauseCb extends Callback {
		void invoke(Pointer data, long pts);
	}

	interface AudioResumeCb extends Callback {
		void invoke(Pointer data, long pts);
	}

	interface AudioFlushCb extends Callback {
		void invoke(Pointer data, long pts);
	}

	interface AudioDrainCb extends Callback {
		void invoke(Pointer data);
	}
}
