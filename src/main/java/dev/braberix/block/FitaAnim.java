package dev.braberix.block;

/**
 * Os TEMPOS da animação da fita, em milissegundos — uma fonte só pra quem anima e pra quem toca o som.
 */
public final class FitaAnim {
	private FitaAnim() {
	}

	// ── VHS
	public static final int VHS_CHEGA = 380;
	public static final int VHS_EMPURRA = 700;
	public static final int VHS_PUXA0 = 760;
	public static final int VHS_CLUNK = 900;
	public static final int VHS_ENTRA = 1500;
	/**
	 * Exit times. Each one is at or below VHS_SAI, the total from sai().
	 */
	public static final int VHS_EMPURRA_FORA = 120;
	public static final int VHS_PUXADA = 420;
	public static final int VHS_SAI = 900;

	// ── K7
	public static final int K7_ABRE = 220;
	public static final int K7_CHEGA0 = 150;
	public static final int K7_CHEGA = 650;
	public static final int K7_ENCAIXA = 850;
	public static final int K7_FECHA0 = 950;
	public static final int K7_FECHA = 1150;
	public static final int K7_TECLA = 1300;
	public static final int K7_ENTRA = 1450;
	/**
	 * Exit times. Each one is at or below K7_SAI, the total from sai().
	 */
	public static final int K7_SAI_ABRE = 200;
	public static final int K7_SOBE0 = 250;
	public static final int K7_SOBE = 450;
	public static final int K7_VOA = 850;
	public static final int K7_SAI_FECHA0 = 700;
	public static final int K7_SAI = 1000;

	/** Duração total da entrada da fita. */
	public static int entra(boolean vhs) {
		return vhs ? VHS_ENTRA : K7_ENTRA;
	}

	/** Duração total da saída da fita. */
	public static int sai(boolean vhs) {
		return vhs ? VHS_SAI : K7_SAI;
	}
}
