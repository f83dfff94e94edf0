package dev.braberix.client.media.imports;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** HTTP dos importadores: páginas e APIs públicas dos serviços, seguindo redirecionamentos. */
final class ImportHttp {
	private ImportHttp() {}

	private static final String USER_AGENT = "BrabeRix/1.0 (Minecraft)";

	private static final HttpClient CLIENT = HttpClient.newBuilder()
			.followRedirects(HttpClient.Redirect.NORMAL)
			.connectTimeout(Duration.ofSeconds(8))
			.build();

	/** O corpo da página como texto. */
	static String get(String url) throws IOException {
		return send(request(url).GET().build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** GET com o token da API ({@code Authorization: Bearer}). */
	static String get(String url, String bearer) throws IOException {
		return send(request(url).header("Authorization", "Bearer " + bearer).GET().build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/** POST de formulário com {@code Authorization: Basic} (as credenciais já em Base64). */
	static String postForm(String url, String body, String basicB64) throws IOException {
		return send(request(url)
				.header("Authorization", "Basic " + basicB64)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Aonde o link leva depois de todos os redirecionamentos (encurtadores). */
	static String finalUrl(String url) throws IOException {
		return send(request(url).GET().build(), HttpResponse.BodyHandlers.discarding()).uri().toString();
	}

	private static HttpRequest.Builder request(String url) {
		return HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(20))
				.header("User-Agent", USER_AGENT);
	}

	private static <T> HttpResponse<T> send(HttpRequest req, HttpResponse.BodyHandler<T> corpo) throws IOException {
		HttpResponse<T> res;
		try {
			res = CLIENT.send(req, corpo);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the catch cleared.
			Thread.currentThread().interrupt();
			throw new IOException("interrompido");
		}
		if (res.statusCode() >= 400) throw new IOException("HTTP " + res.statusCode());
		return res;
	}
}
