package dev.braberix.screen;

/** O que um botão, uma hotkey ou um bloco de controle mandam acontecer. */
public enum ControlAction {
	/** Força o play. */
	PLAY,
	/** Força o pause. */
	PAUSE,
	/** Play/pause. */
	TOGGLE,
	STOP,
	RESTART,
	/** Pula para o tempo indicado, em ms. */
	SEEK,
	/** Avança/volta o tempo (negativo volta), em ms. */
	SKIP,
	NEXT,
	PREV,
	/** Vai para a posição indicada da playlist. */
	JUMP,
	VOLUME,
	MUTE,
	POWER,
	REPEAT,
	SHUFFLE,
	/** Reposiciona a barra de progresso. */
	POSICAO;

	/**
	 * An index outside the range becomes TOGGLE, never an exception.
	 */
	public static ControlAction byIndex(int i) {
		ControlAction[] v = values();
		return i >= 0 && i < v.length ? v[i] : TOGGLE;
	}

	/** Repetição e aleatório editam o modo de reprodução da playlist. */
	public boolean isEdit() {
		return this == REPEAT || this == SHUFFLE;
	}

	/** Volume, mudo e POWER mexem no aparelho, não no programa. */
	public boolean isDevice() {
		return this == VOLUME || this == MUTE || this == POWER;
	}
}
