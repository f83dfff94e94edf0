package dev.braberix.screen;

import net.minecraft.nbt.CompoundTag;

/**
 * Relógio de reprodução: uma âncora (tempo do servidor, posição) mais o estado tocando/pausado.
 * A posição é sempre derivada dele, em ms inteiros.
 */
public final class PlaybackClock {

	/**
	 * A new clock plays from position 0 with server anchor 0.
	 */
	private boolean playing = true;
	private long anchorServerMs;
	private long anchorPositionMs;

	public boolean playing() {
		return playing;
	}

	/** Posição em {@code serverNowMs}. */
	public long positionAt(long serverNowMs) {
		if (!playing) return anchorPositionMs;
		// Elapsed time never goes below zero, so a now before the anchor reads the anchor
		// position. With the anchor at server 1000 and position 5000, time 3500 gives 7500.
		return anchorPositionMs + Math.max(0L, serverNowMs - anchorServerMs);
	}

	/** A posição contra a duração: em loop enrola no item; fora dele segura no fim.
	 *  Com {@code durationMs <= 0} (duração desconhecida) a posição cresce livre. */
	public long positionAt(long serverNowMs, long durationMs, boolean loop) {
		long p = positionAt(serverNowMs);
		if (durationMs > 0L) {
			// With duration 60000, a position of 130000 gives 10000 in a loop and 60000 otherwise.
			return loop ? Math.floorMod(p, durationMs) : Math.min(p, durationMs);
		}
		return p;
	}

	/** Retoma sem pular. */
	public void play(long nowMs) {
		// When already playing, nothing changes. Re-anchoring only the server time would drop the
		// elapsed time.
		if (!playing) {
			anchorServerMs = nowMs;
			playing = true;
		}
	}

	/** A posição congela exatamente onde estava. */
	public void pause(long nowMs) {
		if (playing) {
			anchorPositionMs = positionAt(nowMs);
			playing = false;
		}
	}

	/** Move a posição, tocando ou parado. */
	public void seek(long nowMs, long positionMs) {
		// Resetting the server anchor makes elapsed time count from now, whether playing or
		// paused.
		anchorPositionMs = Math.max(0L, positionMs);
		anchorServerMs = nowMs;
	}

	/** Volta ao início da mídia, tocando ou parado. */
	public void restart(long nowMs) {
		seek(nowMs, 0L);
	}

	/** Em loop, traz a âncora de volta para dentro da duração quando ela passou de quatro voltas. */
	public void normalize(long nowMs, long durationMs, boolean loop) {
		if (!playing || !loop || durationMs <= 0L) return;
		// With duration 60000, rebasing starts once the position passes 240000.
		if (positionAt(nowMs) <= durationMs * 4L) return;
		seek(nowMs, positionAt(nowMs, durationMs, true));
	}

	public CompoundTag save(CompoundTag t) {
		t.m_128379_("playing", playing);
		t.m_128356_("anchor", anchorServerMs);
		t.m_128356_("pos", anchorPositionMs);
		return t;
	}

	public PlaybackClock load(CompoundTag t) {
		// sem o campo "playing", o relógio carrega tocando
		playing = !t.m_128441_("playing") || t.m_128471_("playing");
		anchorServerMs = t.m_128454_("anchor");
		anchorPositionMs = Math.max(0L, t.m_128454_("pos"));
		return this;
	}

	/** Relógio com a âncora dada. */
	public static PlaybackClock of(long nowMs, long positionMs, boolean playing) {
		PlaybackClock c = new PlaybackClock();
		c.anchorServerMs = nowMs;
		c.anchorPositionMs = Math.max(0L, positionMs);
		c.playing = playing;
		return c;
	}
}
