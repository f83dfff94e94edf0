package dev.braberix.screen;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Uma mídia da playlist da Tela: a URL, um TÍTULO curto, uma DICA de duração e, opcionalmente,
 * a MINIATURA e a ORIGEM.
 *
 * <ul>
 *   <li>{@code hintMs}: duração aproximada em milissegundos; 0 = desconhecida. Nunca negativa,
 *       nunca maior que 48 horas.</li>
 *   <li>{@code thumb}: URL de miniatura HTTPS ou vazio; qualquer outra coisa é descartada.</li>
 *   <li>{@code source}: tag curta restrita a {@code [a-z0-9]}, ou vazia.</li>
 * </ul>
 */
public record MediaItem(String url, String title, long hintMs, String thumb, String source) {

	public static final int MAX_TITLE = 80;
	public static final int MAX_THUMB = 512;
	public static final int MAX_SOURCE = 16;

	/**
	 * Every constructor path passes through here, so an item never holds a null URL, a hint
	 * outside [0, 48 h], or an unchecked thumb or source.
	 */
	public MediaItem {
		url = url == null ? "" : url.strip();
		title = cleanTitle(title);
		/* Duração vinda de fora (NBT ou rede) fica limitada a [0, 48 h]. */
		hintMs = Math.max(0L, Math.min(MediaProgram.MAX_DURATION_MS, hintMs));
		thumb = cleanThumb(thumb);
		source = cleanSource(source);
	}

	/** Item sem miniatura nem origem. */
	public MediaItem(String url, String title, long hintMs) {
		this(url, title, hintMs, "", "");
	}

	/** Item com uma URL e nada além. */
	public static MediaItem of(String url) {
		return new MediaItem(url, "", 0L, "", "");
	}

	/** Mesmo item com a URL trocada; os demais campos continuam intactos. */
	public MediaItem withUrl(String newUrl) {
		return new MediaItem(newUrl, title, hintMs, thumb, source);
	}

	/** Mesmo item com o título trocado; os demais campos continuam intactos. */
	public MediaItem withTitle(String newTitle) {
		return new MediaItem(url, newTitle, hintMs, thumb, source);
	}

	/** O título limpo: sem códigos de formatação nem de controle, com no máximo {@link #MAX_TITLE} caracteres. */
	public static String cleanTitle(String raw) {
		if (raw == null || raw.isEmpty()) return "";
		StringBuilder b = new StringBuilder(Math.min(raw.length(), MAX_TITLE));
		// The limit counts kept characters only; skipped ones don't use it, and the final strip
		// can shorten the result further.
		for (int i = 0; i < raw.length() && b.length() < MAX_TITLE; i++) {
			char ch = raw.charAt(i);
			if (ch == '§' || Character.isISOControl(ch)) continue;
			// A no-break space is turned into a plain space so that strip() can remove it at the
			// ends.
			b.append(ch == '\u00a0' ? ' ' : ch);
		}
		return b.toString().strip();
	}

	/** Miniatura: só HTTPS, sem espaços nem caracteres de controle, e com tamanho limitado. */
	private static String cleanThumb(String raw) {
		if (raw == null) return "";
		String t = raw.strip();
		// The length check runs before the scan, so the loop never reads more than MAX_THUMB
		// characters.
		if (t.length() > MAX_THUMB || !t.startsWith("https://")) return "";
		for (int i = 0; i < t.length(); i++) {
			char ch = t.charAt(i);
			if (ch <= 0x20 || ch == '\\' || ch == 0x7f) return "";
		}
		return t;
	}

	/** Origem: minúsculas alfanuméricas curtas; qualquer outra coisa cai para vazio. */
	private static String cleanSource(String raw) {
		if (raw == null) return "";
		// Lowercasing with Locale.ROOT happens before the check, so "YT" is kept as "yt" whatever
		// the default locale is.
		String s = raw.strip().toLowerCase(Locale.ROOT);
		if (s.length() > MAX_SOURCE) return "";
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))) return "";
		}
		return s;
	}

	public void write(FriendlyByteBuf b) {
		// The field order and limits here must match read().
		b.m_130072_(url, ScreenSettings.MAX_URL_LENGTH);
		b.m_130072_(title, 320);
		b.m_130103_(hintMs);
		b.m_130072_(thumb, MAX_THUMB);
		b.m_130072_(source, MAX_SOURCE);
	}

	public static MediaItem read(FriendlyByteBuf b) {
		return new MediaItem(b.m_130136_(ScreenSettings.MAX_URL_LENGTH),
				b.m_130136_(320),
				b.m_130258_(), b.m_130136_(MAX_THUMB), b.m_130136_(MAX_SOURCE));
	}

	/** Tamanho aproximado no pacote. */
	public int wireSize() {
		// URL and title count three bytes per character. A 100-character URL, a 20-character
		// title, no thumb and a 2-character source give 300 + 60 + 0 + 2 + 24 = 386.
		return url.length() * 3 + title.length() * 3 + thumb.length() + source.length() + 24;
	}
}
