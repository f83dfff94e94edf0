package dev.braberix.client.files;

import dev.braberix.files.FileRef;
import dev.braberix.net.C2SFileAck;
import dev.braberix.net.C2SFileRequest;
import dev.braberix.net.CBNetwork;
import dev.braberix.net.S2CFileChunk;
import dev.braberix.net.S2CFileStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * A metade do cliente na troca de arquivos: baixa do servidor as cópias dos arquivos do PC dos
 * jogadores para {@code braberix/arquivos}, confirma cada pedaço e confere o SHA-256 no fim; e
 * empresta ao {@link FileUpload} a rede, o disco e o hash.
 *
 * <p>Status e pedaços chegam na thread de rede; o disco anda só na thread {@link #IO}. O
 * servidor manda uma cópia por vez, por ordem de pedido, e só segue depois de cada ACK.
 */
public final class ClientFiles {
    private ClientFiles() {}

    /**
     * Sem novidade de uma cópia por este tempo, o pedido é refeito: o servidor ignora um pedido
     * com a fila cheia e larga a fila que ficou parada; um pedido repetido que ainda está na fila
     * não muda nada lá.
     */
    private static final long RETRY_MS = 20_000L;

    /** IDLE só existe antes do primeiro {@link #ensure}. */
    public enum Phase { IDLE, DOWNLOADING, READY, FAILED }

    /** Uma cópia de arquivo do servidor. A thread de render lê; a IO escreve. */
    public static final class State {
        final FileRef ref;
        private volatile Phase phase = Phase.IDLE;
        private volatile Path path;
        private volatile long received;
        private volatile long total;
        private volatile String error = "";
        /** Hora do pedido ou do último pedaço. */
        private volatile long lastAt;
        // ── só na thread de IO ──
        private FileChannel ch;
        private MessageDigest md;

        State(FileRef ref) {
            this.ref = ref;
            this.path = dir().resolve(ref.fileName());
        }

        public Phase phase() { return phase; }

        /** Onde o arquivo está; vale quando READY. */
        public Path path() { return path; }

        /** 0-1; 0 enquanto o primeiro pedaço não chegou. */
        public float progress() {
            long t = total;
            return t <= 0 ? 0f : Math.min(1f, (float) received / t);
        }

        /** Texto já legível, mostrado como veio. */
        public String error() { return error; }
    }

    /** O original do PC de quem enviou, válido enquanto tamanho e mtime baterem. */
    private record Source(Path path, long size, long mtimeMs) {}

    /** Disco da troca de arquivos, uma thread só: escritas em ordem, sem travar a rede. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BrabeRix-arquivos-io");
        // A daemon thread, so pending writes do not keep the JVM alive at exit.
        t.setDaemon(true);
        return t;
    });

    /** Chaveados pelo hash em hex: status e pedaços só trazem o hash. */
    private static final Map<String, State> FILES = new ConcurrentHashMap<>();
    private static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();

    private static Path dir() {
        return FMLPaths.GAMEDIR.get().resolve("braberix").resolve("arquivos");
    }

    private static String key(byte[] hash) {
        return HexFormat.of().formatHex(hash);
    }

    // ── tique e saída ──

    public static void tick() {
        FileUpload.tickHud();
        long now = System.currentTimeMillis();
        for (State s : FILES.values()) {
            if (s.phase == Phase.DOWNLOADING && now - s.lastAt > RETRY_MS) request(s);
        }
    }

    /** Saiu do servidor: larga o envio e as cópias pela metade. */
    public static void reset() {
        FileUpload.cancelCurrent();
        List<State> old = new ArrayList<>(FILES.values());
        FILES.clear();
        // Cleared first, so pieces still queued on IO no longer find their download.
        IO.execute(() -> {
            for (State s : old) {
                if (s.phase == Phase.READY) continue;
                closeQuietly(s.ch);
                s.ch = null;
                deleteQuietly(part(s));
            }
        });
    }

    // ── rede (thread de rede) ──

    public static void onStatus(S2CFileStatus m) {
        // MISSING é a única resposta a um pedido de cópia; o resto é do envio.
        if (m.kind() != S2CFileStatus.Kind.MISSING) {
            FileUpload.onStatus(m);
            return;
        }
        IO.execute(() -> {
            State s = FILES.get(key(m.hash()));
            if (s != null && s.phase == Phase.DOWNLOADING) fail(s, Component.m_237115_(m.key()).getString(), false);
        });
    }

    public static void onChunk(S2CFileChunk m) {
        IO.execute(() -> chunkIo(m));
    }

    private static void chunkIo(S2CFileChunk m) {
        State s = FILES.get(key(m.hash()));
        // Pieces of a download that ended, failed or was dropped are no longer wanted.
        if (s == null || s.phase != Phase.DOWNLOADING) return;
        try {
            // O primeiro pedaço (ou o servidor recomeçando) abre o parcial do zero.
            if (m.offset() == 0 || s.ch == null) {
                closeQuietly(s.ch);
                Files.createDirectories(dir());
                s.ch = FileChannel.open(part(s), StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                s.md = sha256();
            }
            ByteBuffer buf = ByteBuffer.wrap(m.data());
            while (buf.hasRemaining()) s.ch.write(buf, m.offset() + buf.position());
            // The digest follows the pieces in arrival order; one out of order fails the check at
            // the end.
            s.md.update(m.data());
            s.total = m.total();
            s.received = m.offset() + m.data().length;
            s.lastAt = System.currentTimeMillis();
            // The server sends more only after this ACK, and closes the download once it reaches
            // the size.
            send(new C2SFileAck(m.hash(), s.received));
            if (s.received >= s.total) finish(s);
        } catch (IOException e) {
            fail(s, "não deu para gravar o arquivo: " + e.getMessage(), true);
        }
    }

    private static void finish(State s) throws IOException {
        closeQuietly(s.ch);
        s.ch = null;
        if (!Arrays.equals(s.md.digest(), s.ref.hashBytes())) {
            fail(s, "o arquivo chegou corrompido", false);
            return;
        }
        Files.move(part(s), s.path, StandardCopyOption.REPLACE_EXISTING);
        s.phase = Phase.READY;
    }

    /** Na IO. {@code stop}: avisa o servidor, que senão esperaria o ACK até largar a fila toda. */
    private static void fail(State s, String why, boolean stop) {
        closeQuietly(s.ch);
        s.ch = null;
        deleteQuietly(part(s));
        s.error = why;
        s.phase = Phase.FAILED;
        if (stop) send(new C2SFileRequest(s.ref.hashBytes(), s.ref.ext(), C2SFileRequest.STOP));
    }

    private static void request(State s) {
        s.lastAt = System.currentTimeMillis();
        send(new C2SFileRequest(s.ref.hashBytes(), s.ref.ext(), C2SFileRequest.GET));
    }

    // ── consumo (thread do jogo) ──

    /** A cópia deste arquivo: pronta, baixando ou falha. Começa a baixar se ainda não há cópia. */
    public static State ensure(FileRef ref) {
        State s = FILES.computeIfAbsent(key(ref.hashBytes()), k -> new State(ref));
        if (s.phase == Phase.IDLE) {
            Path p = local(ref);
            if (p != null) {
                s.path = p;
                s.phase = Phase.READY;
            } else {
                s.phase = Phase.DOWNLOADING;
                request(s);
            }
        }
        return s;
    }

    /** Baixa antes de precisar. */
    public static void prefetch(FileRef ref) {
        ensure(ref);
    }

    /** Uma cópia inteira no disco (ou o original de quem enviou), ou null. */
    @Nullable
    public static Path local(FileRef ref) {
        String k = key(ref.hashBytes());
        State s = FILES.get(k);
        if (s != null && s.phase == Phase.READY) return s.path;
        Path p = dir().resolve(ref.fileName());
        if (Files.isRegularFile(p)) return p;
        Source o = SOURCES.get(k);
        try {
            if (o != null && Files.size(o.path) == o.size
                    && Files.getLastModifiedTime(o.path).toMillis() == o.mtimeMs) return o.path;
        } catch (IOException ignored) {
        }
        return null;
    }

    /** MRL {@code file:} para o VLC (UTF-8 em percent-encoding). */
    public static String mrl(Path p) {
        return p.toAbsolutePath().toUri().toASCIIString();
    }

    // ── para o FileUpload ──

    /** Quem enviou não baixa de volta: o próprio arquivo serve enquanto não mudar. */
    static void rememberSource(FileRef ref, Path src, long size, long mtimeMs) {
        SOURCES.put(key(ref.hashBytes()), new Source(src, size, mtimeMs));
    }

    static void send(Object msg) {
        CBNetwork.sendToServer(msg);
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void closeQuietly(@Nullable FileChannel ch) {
        if (ch == null) return;
        try {
            ch.close();
        } catch (IOException ignored) {
        }
    }

    private static void deleteQuietly(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }

    private static Path part(State s) {
        return dir().resolve(s.ref.fileName() + ".part");
    }
}
