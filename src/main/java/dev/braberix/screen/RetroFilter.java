package dev.braberix.screen;

import javax.annotation.Nullable;

/** Clima de filme antigo via cadeia {@code video-filter} do VLC. {@code NENHUM} desliga. */
public enum RetroFilter {
	NENHUM(null),
	VHS("vhs"),
	FILME_ANTIGO("oldmovie");

	/** Nome do filtro VLC, ou {@code null} para sem filtro. */
	@Nullable public final String vlcFilter;

	RetroFilter(@Nullable String vlcFilter) {
		this.vlcFilter = vlcFilter;
	}

	/**
	 * An unknown index turns the filter off.
	 */
	public static RetroFilter byIndex(int i) {
		RetroFilter[] v = values();
		return i >= 0 && i < v.length ? v[i] : NENHUM;
	}
}
