package dev.braberix.security;

import com.google.common.net.InetAddresses;

import dev.braberix.files.FileRef;

import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Validação e normalização de mídia. A whitelist é uma lista de "entradas":
 * uma URL é liberada se o host casar com QUALQUER entrada. Cada entrada é
 * detectada pelo formato:
 *
 * <ul>
 *   <li>{@code host}   — domínio e subdomínios (ex.: {@code imgur.com} libera {@code i.imgur.com});</li>
 *   <li>{@code =host}  — host exato (sem subdomínios);</li>
 *   <li>{@code 203.0.113.4} — IP fixo;</li>
 *   <li>{@code 203.0.113.0/24} — faixa CIDR.</li>
 * </ul>
 *
 * Referências a arquivos ({@link FileRef}) não passam pela checagem de host.
 */
public final class UrlPolicy {

	private UrlPolicy() {
	}

	/** Resultado da validação, com chave de tradução para mensagens ao jogador. */
	public enum Status {
		OK("braberix.url.ok"),
		EMPTY("braberix.url.empty"),
		INVALID("braberix.url.invalid"),
		TOO_LONG("braberix.url.too_long"),
		SCHEME("braberix.url.scheme"),
		NOT_ALLOWED("braberix.url.not_allowed"),
		FILE_MISSING("braberix.url.file_missing");

		public final String key;

		Status(String key) {
			this.key = key;
		}

		/** Vazio é uso legítimo (limpar a mídia); o restante bloqueia. */
		public boolean usable() {
			return this == OK || this == EMPTY;
		}
	}

	/**
	 * @param url URL normalizada (vazia quando a entrada é vazia ou rejeitada na sintaxe);
	 *            para arquivos, a URL da {@link FileRef}
	 * @param host host extraído para o teste de whitelist ("" em arquivo/vazio)
	 */
	public record Check(Status status, String url, String host) {
		static Check of(Status status) {
			return new Check(status, "", "");
		}
	}

	/** Somente sintaxe/esquema — usado por quem normaliza sem aplicar a whitelist. */
	public static Check checkSyntax(@Nullable String raw) {
		if (raw == null) {
			return Check.of(Status.EMPTY);
		}
		String s = raw.strip();
		if (s.isEmpty()) {
			return Check.of(Status.EMPTY);
		}
		// The length limit applies after stripping.
		if (s.length() > 2048) {
			return Check.of(Status.TOO_LONG);
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Control characters, DEL and backslash are rejected outright.
			if (c < 0x20 || c == 0x7F || c == '\\') {
				return Check.of(Status.INVALID);
			}
		}
		if (s.startsWith("//")) { // protocol-relative: host injetado implícito
			return Check.of(Status.INVALID);
		}
		// File references skip URI parsing and leave host empty.
		if (FileRef.is(s)) {
			FileRef ref = FileRef.parse(s);
			return ref == null ? Check.of(Status.INVALID) : new Check(Status.OK, ref.url(), "");
		}
		URI uri = parseLenient(s);
		if (uri == null) {
			return Check.of(Status.INVALID);
		}
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (scheme.isEmpty() && !s.contains("://")) {
			uri = parseLenient("https://" + s); // sem esquema: assume https
			if (uri == null) {
				return Check.of(Status.INVALID);
			}
			scheme = "https";
		}
		if (!scheme.equals("http") && !scheme.equals("https")) {
			return Check.of(Status.SCHEME);
		}
		if (uri.getRawUserInfo() != null) { // truque clássico de host malicioso
			return Check.of(Status.INVALID);
		}
		String host = normalizeHost(uri.getHost());
		if (host.isEmpty()) {
			return Check.of(Status.INVALID);
		}
		return new Check(Status.OK, uri.toASCIIString(), host);
	}

	/** Normaliza e aplica a whitelist. */
	public static Check check(@Nullable String raw, boolean whitelistEnabled, List<? extends String> entries,
			boolean bypass) {
		Check c = checkSyntax(raw);
		// Non-OK results come back unchanged, and file URLs are never host-checked.
		if (c.status() != Status.OK || FileRef.is(c.url())) {
			return c; // arquivos não são checados pelo host
		}
		// NOT_ALLOWED keeps the url and host so the message can show them.
		if (whitelistEnabled && !bypass && !hostAllowed(c.host(), entries)) {
			return new Check(Status.NOT_ALLOWED, c.url(), c.host());
		}
		return c;
	}

	/** Host casa com QUALQUER uma das entradas da lista? */
	public static boolean hostAllowed(String host, List<? extends String> entries) {
		String h = normalizeHost(host);
		if (h.isEmpty()) {
			return false;
		}
		InetAddress ip = parseIp(h);
		for (String raw : entries) {
			String e = raw.strip().toLowerCase(Locale.ROOT);
			if (e.isEmpty()) {
				continue;
			}
			// Entry kinds are tried in this order: exact "=", CIDR, IP literal, then domain.
			if (e.startsWith("=")) { // host exato, sem subdomínios
				if (h.equals(normalizeHost(e.substring(1)))) {
					return true;
				}
				continue;
			}
			if (e.contains("/")) { // CIDR — host precisa ser IP
				if (ip != null && inCidr(ip, e)) {
					return true;
				}
				continue;
			}
			if (parseIp(e) != null) { // IP fixo
				if (ip != null && ip.equals(parseIp(e))) {
					return true;
				}
				continue;
			}
			// Domínio: o host ou um subdomínio dele.
			String d = normalizeHost(e);
			// Suffix matching requires a dot, so "evilimgur.com" does not match "imgur.com".
			if (!d.isEmpty() && (h.equals(d) || h.endsWith("." + d))) {
				return true;
			}
		}
		return false;
	}

	/** Valida uma entrada da lista. */
	public static boolean isValidEntry(@Nullable String raw) {
		if (raw == null) {
			return false;
		}
		String e = raw.strip().toLowerCase(Locale.ROOT);
		if (e.isEmpty() || e.length() > 253) {
			return false;
		}
		if (e.startsWith("=")) {
			e = e.substring(1);
		}
		if (e.contains("/")) { // CIDR
			String[] parts = e.split("/", 2);
			if (parseIp(parts[0]) == null) {
				return false;
			}
			try {
				int bits = Integer.parseInt(parts[1]);
				// The prefix is at most 32 for IPv4 and 128 for IPv6.
				return bits >= 0 && bits <= parseIp(parts[0]).getAddress().length * 8;
			} catch (NumberFormatException ex) {
				return false;
			}
		}
		if (parseIp(e) != null) {
			return true;
		}
		String h = normalizeHost(e);
		// Labels are 1–63 characters with letters or digits at both ends and hyphens only inside;
		// underscores fail.
		return !h.isEmpty()
				&& h.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*");
	}

	/** {@link URI} tolerante a espaços/caracteres crus comuns em URLs coladas. */
	static @Nullable URI parseLenient(String s) {
		try {
			return new URI(s);
		} catch (Exception e) {
			try {
				URL u = new URL(s);
				return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(),
						u.getQuery(), u.getRef());
			} catch (Exception ignored) {
				return null;
			}
		}
	}

	/** Host normalizado: ASCII minúsculo (punycode), sem colchetes/ponto final. */
	static String normalizeHost(@Nullable String host) {
		if (host == null) {
			return "";
		}
		String h = host.strip();
		// Brackets are removed so IPv6 literals compare and parse as bare addresses.
		if (h.startsWith("[") && h.endsWith("]")) {
			h = h.substring(1, h.length() - 1);
		}
		// Trailing dots are dropped so "example.com." equals "example.com".
		while (h.endsWith(".")) {
			h = h.substring(0, h.length() - 1);
		}
		if (h.isEmpty()) {
			return "";
		}
		try {
			h = IDN.toASCII(h, IDN.ALLOW_UNASSIGNED);
		} catch (Exception e) {
			// An empty return means invalid to every caller.
			return "";
		}
		return h.toLowerCase(Locale.ROOT);
	}

	/** Endereço literal (sem resolução DNS) ou {@code null} — que é um domínio. */
	static @Nullable InetAddress parseIp(String s) {
		String t = s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
		// Only literal text is accepted, so no DNS lookup takes place.
		if (!InetAddresses.isInetAddress(t)) {
			return null;
		}
		try {
			return InetAddresses.forString(t);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static boolean inCidr(InetAddress ip, String cidr) {
		String[] parts = cidr.split("/", 2);
		InetAddress net = parseIp(parts[0]);
		if (net == null) {
			return false;
		}
		byte[] addr = ip.getAddress();
		byte[] netAddr = net.getAddress();
		// IPv4 never matches an IPv6 range or the other way round.
		if (addr.length != netAddr.length) {
			return false;
		}
		int bits;
		try {
			bits = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			return false;
		}
		if (bits < 0 || bits > addr.length * 8) {
			return false;
		}
		int full = bits / 8;
		int rest = bits % 8;
		for (int i = 0; i < full; i++) {
			if (addr[i] != netAddr[i]) {
				return false;
			}
		}
		// This return is required when bits is 32 or 128, because full then equals the array
		// length and addr[full] would be out of bounds.
		if (rest == 0) {
			return true;
		}
		int mask = (0xFF << (8 - rest)) & 0xFF;
		return (addr[full] & mask) == (netAddr[full] & mask);
	}
}
