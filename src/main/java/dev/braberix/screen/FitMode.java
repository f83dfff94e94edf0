package dev.braberix.screen;

/**
 * Como o vídeo se encaixa na área do bloco.
 */
public enum FitMode {
	/** Inteiro dentro da tela, com borda preta onde sobrar. Não corta nada. */
	AJUSTAR,
	/** Enche o retângulo de ponta a ponta sem deformar. Corta nos limites. */
	PREENCHER,
	/** Faz o frame preencher exatamente a face, sem manter a proporção. */
	ESTICAR;

	/**
	 * An unknown index falls back to AJUSTAR, the mode that never crops.
	 */
	public static FitMode byIndex(int i) {
		FitMode[] v = values();
		return i >= 0 && i < v.length ? v[i] : AJUSTAR;
	}
}
