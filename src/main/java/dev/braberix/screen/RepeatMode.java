package dev.braberix.screen;

/**
 * Repetição da playlist: {@code NENHUM} para no fim, {@code UM} repete o item atual e
 * {@code TODOS} volta ao início da lista. Gravado pelo ordinal e lido sempre por
 * {@link #byIndex}: um índice fora da faixa cai no padrão.
 */
public enum RepeatMode {
	NENHUM,
	UM,
	TODOS;

	/** Tolerante a índice desconhecido: cai em {@link #TODOS}. */
	public static RepeatMode byIndex(int i) {
		RepeatMode[] v = values();
		return i >= 0 && i < v.length ? v[i] : TODOS;
	}

	/** O ciclo do botão: os três modos rodam. */
	public RepeatMode next() {
		return values()[(ordinal() + 1) % values().length];
	}
}
