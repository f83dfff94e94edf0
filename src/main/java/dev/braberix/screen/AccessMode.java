package dev.braberix.screen;

/**
 * Quem pode mexer numa Tela do BrabeRix. Um índice fora da faixa cai em {@link #SO_CONTROLE}.
 */
public enum AccessMode {
	PUBLICO,
	SO_CONTROLE,
	PRIVADO;

	/**
	 * Any index outside the constants, negative included, becomes SO_CONTROLE instead of throwing.
	 */
	public static AccessMode byIndex(int i) {
		AccessMode[] v = values();
		return i >= 0 && i < v.length ? v[i] : SO_CONTROLE;
	}
}
