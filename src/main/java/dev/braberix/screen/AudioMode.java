package dev.braberix.screen;

/** Como o som da tela é reproduzido. */
public enum AudioMode {
	/** Som vem do bloco, ficando mais fraco conforme você se afasta. */
	ESPACIAL,
	/** Volume parelho, onde quer que você esteja. */
	ESTEREO;

	/**
	 * An unknown index falls back to ESPACIAL rather than throwing.
	 */
	public static AudioMode byIndex(int i) {
		AudioMode[] v = values();
		return i >= 0 && i < v.length ? v[i] : ESPACIAL;
	}
}
