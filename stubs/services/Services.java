// Stands in for the outside services the mod's client reaches (the web sites of Sites, yt-dlp's media): a proxy on 127.0.0.1 that ends their TLS itself, and the media and yt-dlp answers over plain HTTP.
package services;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Started by the launcher before the mod loads: the JVM's HTTPS goes through this proxy ({@code https.proxyHost}) and trusts its
 * certificate (made by the JDK's keytool, the hosts of {@link Sites#HOSTS} its names) beside the JDK's own; a CONNECT to another
 * host is refused, so nothing outside 127.0.0.1 is reached. The yt-dlp stand-in finds the port in a file named after the game's
 * process id.
 */
public final class Services {
	private Services() {
	}

	private static final Path HOME = Path.of("stubs", "services");
	private static final Pattern MEDIA = Pattern.compile("/media/(\\w+)\\.(mp4|mp3)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "services");
		t.setDaemon(true);
		return t;
	});
	private static final Map<String, CompletableFuture<byte[]>> MADE = new ConcurrentHashMap<>();
	private static Catalogue catalogue;
	private static Sites sites;
	private static SSLContext tls;
	private static String media;

	/** Starts the services once in a process; the port file goes with the process. */
	public static synchronized void start() throws Exception {
		if (sites != null) return;
		catalogue = Catalogue.load(HOME.resolve("catalogue.txt"));
		sites = new Sites(catalogue, Files.readAllBytes(HOME.resolve("yt-dlp")));
		Path work = Files.createTempDirectory("braberix-services");
		tls = certificate(work.resolve("services.p12"));
		Files.delete(work.resolve("services.p12"));
		Files.delete(work);
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String port = String.valueOf(server.getLocalPort());
		media = "http://127.0.0.1:" + port + "/media/";
		Path portFile = Path.of(System.getProperty("java.io.tmpdir"), "braberix-services-" + ProcessHandle.current().pid());
		Files.writeString(portFile, port);
		portFile.toFile().deleteOnExit();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		POOL.execute(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					POOL.execute(() -> serve(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/**
	 * The server's key and certificate made by keytool; the default SSL context (what the JVM's HTTP clients are built with)
	 * trusts it beside the JDK's own authorities. Returns the server's context.
	 */
	private static SSLContext certificate(Path store) throws Exception {
		String pass = UUID.randomUUID().toString();
		String names = String.join(",", Sites.HOSTS.stream().map(h -> "dns:" + h).toList());
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "services", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30", "-dname", "CN=BrabeRix services stand-in",
				"-ext", "SAN=" + names, "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
				.redirectErrorStream(true).start();
		String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool: " + said);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, pass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass.toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);

		TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		jdk.init((KeyStore) null);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		int i = 0;
		for (X509Certificate c : ((X509TrustManager) jdk.getTrustManagers()[0]).getAcceptedIssuers()) trusted.setCertificateEntry("jdk" + i++, c);
		trusted.setCertificateEntry("services", keys.getCertificate("services"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(client);
		return server;
	}

	/** One connection, one request: a CONNECT tunnel ended here, else a request to this server itself. */
	private static void serve(Socket s) {
		try (s) {
			Sites.Request r = read(new BufferedInputStream(s.getInputStream()), "127.0.0.1");
			if (r == null) return;
			OutputStream out = s.getOutputStream();
			if (!r.method().equals("CONNECT")) {
				write(out, local(r), r.headers().get("range"));
				return;
			}
			String host = r.uri().getHost();
			if (!Sites.HOSTS.contains(host)) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try (SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(s, null, true)) {
				Sites.Request q = read(new BufferedInputStream(t.getInputStream()), host);
				if (q != null) write(t.getOutputStream(), sites.answer(q), null);
			}
		} catch (IOException e) {
			// The other end went away (a media player that has read enough closes its connection).
		} catch (Exception e) {
			System.err.println("services: " + e);
		}
	}

	/** This server's own paths: the media of a video, made on first asking, and the yt-dlp stand-in's command lines. */
	private static Sites.Response local(Sites.Request r) throws Exception {
		Matcher m = MEDIA.matcher(r.uri().getPath());
		Catalogue.Video v = m.matches() ? catalogue.videos.get(m.group(1)) : null;
		if (v != null && m.group(2).equals(v.clip() ? "mp4" : "mp3")) {
			byte[] data = MADE.computeIfAbsent(v.id(), id -> CompletableFuture.supplyAsync(() -> make(v), POOL)).join();
			return new Sites.Response(200, v.clip() ? "video/mp4" : "audio/mpeg", data, null);
		}
		if (r.uri().getPath().equals("/yt-dlp") && r.method().equals("POST")) {
			List<String> args = Arrays.asList(new String(r.body(), StandardCharsets.UTF_8).split("\n", -1));
			YtDlpAnswer.Result a = YtDlpAnswer.answer(catalogue, media, args);
			return new Sites.Response(a.ok() ? 200 : 500, "text/plain; charset=utf-8", a.text().getBytes(StandardCharsets.UTF_8), null);
		}
		return Sites.NOT_FOUND;
	}

	/** The video's media by Debian's ffmpeg, as long as the catalogue says: a tone of its own, and for a clip a test picture. */
	private static byte[] make(Catalogue.Video v) {
		String d = ":duration=" + v.seconds();
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"sine=sample_rate=22050:frequency=" + (220 + Math.floorMod(v.id().hashCode(), 440)) + d));
		if (v.clip()) cmd.addAll(List.of("-f", "lavfi", "-i", "testsrc=size=160x90:rate=5" + d, "-c:v", "mpeg4", "-q:v", "10"));
		cmd.addAll(List.of("-c:a", "libmp3lame", "-b:a", "32k"));
		// Written to a pipe, so an MP4 comes in fragments, its index first.
		cmd.addAll(v.clip() ? List.of("-f", "mp4", "-movflags", "frag_keyframe+empty_moov", "pipe:1") : List.of("-f", "mp3", "pipe:1"));
		try {
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			byte[] data = p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) throw new IOException("ffmpeg failed for " + v.id());
			return data;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A request's line, headers (names in lower case) and body; the host is the tunnel's when the line has none. */
	private static Sites.Request read(InputStream in, String host) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty()) return null;
		String[] first = line.split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
			int colon = h.indexOf(':');
			if (colon > 0) headers.put(h.substring(0, colon).strip().toLowerCase(Locale.ROOT), h.substring(colon + 1).strip());
		}
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		URI uri = first[0].equals("CONNECT") ? URI.create("https://" + first[1]) : URI.create("https://" + host + first[1]);
		return new Sites.Request(first[0], uri, headers, body);
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	/** The answer, a part of it for a range of bytes asked. */
	private static void write(OutputStream out, Sites.Response a, String range) throws IOException {
		byte[] body = a.body();
		int status = a.status();
		String head = "";
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches() && status == 200 && Long.parseLong(m.group(1)) < body.length) {
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
			head = "Content-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n";
			body = Arrays.copyOfRange(body, from, to + 1);
			status = 206;
		}
		if (a.location() != null) head += "Location: " + a.location() + "\r\n";
		out.write(("HTTP/1.1 " + status + (status < 300 ? " OK" : status < 400 ? " Found" : " Error") + "\r\nContent-Type: " + a.type()
				+ "\r\nContent-Length: " + body.length + "\r\nAccept-Ranges: bytes\r\n" + head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
