package dev.braberix.client.files;

import dev.braberix.client.ClientPolicy;
import dev.braberix.files.FileRef;
import dev.braberix.files.FlowWindow;
import dev.braberix.net.C2SFileChunk;
import dev.braberix.net.C2SFileOffer;
import dev.braberix.net.C2SFileRequest;
import dev.braberix.net.S2CFileStatus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Envio de UM arquivo: hashear (fora da thread de render), oferecer, aguardar
 * a resposta e — só se pedido — transmitir no ritmo que o servidor marca.
 *
 * <p>Singleton de cliente — escolher outro arquivo cancela o anterior. Os
 * estados são voláteis porque a thread de render desenha a barra enquanto a
 * rede e o disco mudam a transferência.
 */
public final class FileUpload {
    /**
     * Only HASHING, OFFERED and SENDING count as active. The other three phases are terminal, and
     * cancel, statusIo and onFinish all rely on that split.
     */
    public enum Phase {
        /** Lendo o arquivo e calculando o hash (na thread {@code HASH}). */
        HASHING,
        /** Oferta enviada; esperando o servidor decidir. */
        OFFERED,
        /** Transferindo conforme o fluxo. */
        SENDING,
        /** Concluído: o servidor confirmou ou já tinha o conteúdo. */
        DONE,
        /**
         * When the phase is FAILED, failKey and failValue hold the message key and its argument
         * for errorText.
         */
        FAILED,
        /**
         * Set only by cancel, which never calls fire, so listeners queued in onFinish are not
         * called for a cancelled upload.
         */
        CANCELLED;

        public boolean active() {
            return this == HASHING || this == OFFERED || this == SENDING;
        }
    }

    // Uma thread só: hashes de arquivos grandes correm um após o outro em vez
    // de disputar o disco; o tráfego depois é limitado pela janela de fluxo.
    private static final ExecutorService HASH =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "BrabeRix-arquivos-hash");
                // A daemon thread, so a hash still running does not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });

    /**
     * This is the single live upload. cancel clears it only while it still points at that
     * instance, so an older upload never clears a newer one.
     */
    @Nullable private static volatile FileUpload current;

    // ── identidade ──
    public final Path source;
    public final String name;
    public final String ext;
    @Nullable public final FileRef.Kind kind;
    /** Tamanho em bytes, 0 enquanto ainda não foi lido. */
    private volatile long size;
    /** mtime do arquivo lido no início do envio. */
    private volatile long modified;

    // ── estado compartilhado (ver classe) ──
    private volatile Phase phase = Phase.HASHING;
    private volatile long hashed;
    private volatile long acked;
    private volatile double rate;
    @Nullable private volatile FileRef ref;
    private volatile boolean already;
    private volatile String failKey = "";
    private volatile long failValue;

    private final List<Consumer<FileUpload>> listeners = new ArrayList<>();

    // ── envio (thread de IO) e HUD ──
    private FileChannel ch;
    /**
     * ch, sent and flow are written by statusIo and pump, which onStatus hands to ClientFiles.IO.
     */
    private long sent;
    private FlowWindow flow;
    private long hudAt;

    private FileUpload(Path source) {
        this.source = source;
        // getFileName is null for a root path, so the whole path string serves as the name.
        this.name = source.getFileName() == null ? source.toString() : source.getFileName().toString();
        this.ext = FileRef.extOf(name);
        this.kind = FileRef.kindOf(ext);
    }

    /** Começa um envio, cancelando qualquer outro em curso. */
    public static FileUpload start(Path source) {
        // The previous upload is cancelled before current is replaced, because cancel clears
        // current only while it still points at that upload.
        cancelCurrent();
        FileUpload up = new FileUpload(source);
        current = up;
        up.begin();
        return up;
    }

    @Nullable public static FileUpload current() {
        return current;
    }

    public static void cancelCurrent() {
        FileUpload c = current;
        if (c != null) c.cancel();
    }

    private void begin() {
        if (kind == null) { fail("braberix.files.bad_type", 0); return; }
        try {
            size = Files.size(source);
            modified = Files.getLastModifiedTime(source).toMillis();
        } catch (IOException e) {
            fail("braberix.files.unreadable", 0);
            return;
        }
        // Empty files are rejected too, since a size of 0 also means "not read yet" to progress.
        if (size <= 0) { fail("braberix.files.unreadable", 0); return; }
        // O cliente só antecipa a recusa; quem decide é o servidor.
        if (!ClientPolicy.canSendFiles()) {
            fail(ClientPolicy.filesBlockedKey(), 0);
            return;
        }
        long max = ClientPolicy.maxFileBytes();
        // A max of zero or less means no client-side limit. failValue carries max so the too_big
        // message can show it.
        if (max > 0 && size > max) { fail("braberix.files.too_big", max); return; }
        HASH.execute(this::hash);
    }

    // ── threads de trabalho ──

    private void hash() {
        MessageDigest md = ClientFiles.sha256();
        // Reads go in blocks of 1,048,576 bytes (1 << 20).
        byte[] buf = new byte[1 << 20];
        try (InputStream in = Files.newInputStream(source)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked once per block, so a cancel stops the hash within one read.
                if (phase == Phase.CANCELLED) return;   // cancelado no meio
                md.update(buf, 0, n);
                hashed += n;
            }
        } catch (IOException e) {
            fail("braberix.files.unreadable", 0);
            return;
        }
        // A cancel or a failure may have changed the phase during the read. Only an upload still
        // in HASHING goes on to make the offer.
        if (phase != Phase.HASHING) return;
        if (hashed != size) {
            // O arquivo mudou enquanto lia: a oferta seria um hash fantasma.
            fail("braberix.files.unreadable", 0);
            return;
        }
        FileRef r = FileRef.of(md.digest(), ext);
        ref = r;
        // Lembra de onde veio o conteúdo deste hash.
        ClientFiles.rememberSource(r, source, size, modified);
        // ref and the phase are set before the offer goes out, so onStatus can match a fast reply
        // by hash and statusIo finds the upload active.
        synchronized (this) {
            if (phase != Phase.HASHING) return;
            phase = Phase.OFFERED;
            ClientFiles.send(new C2SFileOffer(r.hashBytes(), ext, size, name));
        }
    }

    static void onStatus(S2CFileStatus m) {
        FileUpload u = current;
        FileRef r = u == null ? null : u.ref;
        // Replies for any other hash, or replies arriving before ref exists, are dropped.
        if (r == null || !Arrays.equals(r.hashBytes(), m.hash())) return;
        ClientFiles.IO.execute(() -> u.statusIo(m));
    }

    private void statusIo(S2CFileStatus m) {
        // Messages arriving after DONE, FAILED or CANCELLED are ignored.
        if (!phase.active()) return;
        switch (m.kind()) {
            // HAVE means the server already holds this hash. Nothing is sent, and progress shows
            // as complete.
            case HAVE -> { already = true; acked = size; finish(); }
            case SEND -> {
                try {
                    ch = FileChannel.open(source, StandardOpenOption.READ);
                } catch (IOException e) {
                    // Avisa o servidor para descartar o envio.
                    fail("braberix.files.unreadable", 0);
                    ClientFiles.send(new C2SFileRequest(m.hash(),
                            ext, C2SFileRequest.CANCEL_UPLOAD));
                    return;
                }
                synchronized (this) {
                    if (!phase.active()) {
                        ClientFiles.closeQuietly(ch);
                        ch = null;
                        return;
                    }
                    flow = new FlowWindow();
                    sent = 0;
                    phase = Phase.SENDING;
                }
                pump();
            }
            case ACK -> {
                if (flow == null) return;   // ACK sem SEND: ignora
                flow.ack(m.value());
                // acked is the byte count the server reports, and progress divides it by size.
                acked = m.value();
                rate = flow.rate();
                pump();
            }
            case DONE -> { acked = size; finish(); }
            case FAILED -> fail(m.key(), m.value());
            default -> { }
        }
    }

    /** Manda chunks enquanto a janela couber, relendo pelo canal posicional. */
    private void pump() {
        FileRef r = ref;
        if (r == null) return;
        try {
            while (phase == Phase.SENDING && flow.canSend() && sent < size) {
                // Each chunk is at most 30,720 bytes. A 100,000-byte file goes out as three full
                // chunks and a final one of 7,840.
                int n = (int) Math.min(30720L, size - sent);
                ByteBuffer buf = ByteBuffer.allocate(n);
                // A positional read may fill only part of the buffer, so the loop reads at sent
                // plus what is already in the buffer. A result of -1 means the file is now shorter
                // than size.
                while (buf.hasRemaining()) {
                    if (ch.read(buf, sent + buf.position()) < 0)
                        throw new IOException("o arquivo encurtou");
                }
                ClientFiles.send(new C2SFileChunk(r.hashBytes(), sent, buf.array()));
                sent += n;
                // flow gets the total offset, not the length of this chunk.
                flow.sent(sent);
            }
        } catch (IOException e) {
            fail("braberix.files.unreadable", 0);
            ClientFiles.send(new C2SFileRequest(r.hashBytes(), ext, C2SFileRequest.CANCEL_UPLOAD));
        }
    }

    private void finish() {
        ClientFiles.closeQuietly(ch);
        ch = null;
        phase = Phase.DONE;
        fire();
    }

    private void fail(String key, long value) {
        ClientFiles.closeQuietly(ch);
        ch = null;
        // A null or empty key from the server falls back to server_error, so errorText always has
        // a key.
        failKey = key == null || key.isEmpty() ? "braberix.files.server_error" : key;
        failValue = value;
        phase = Phase.FAILED;
        fire();
    }

    /** Chamável de qualquer thread; idempotente. */
    public synchronized void cancel() {
        Phase was = phase;
        // Only an active upload can be cancelled, so repeated calls do nothing.
        if (!was.active()) return;
        phase = Phase.CANCELLED;
        if (current == this) current = null;
        // The channel is closed on ClientFiles.IO, where pump reads from it, rather than on the
        // calling thread.
        ClientFiles.IO.execute(() -> {
            ClientFiles.closeQuietly(ch);
            ch = null;
        });
        // Avisa o servidor para descartar o que já recebeu; durante o hash
        // ainda não houve oferta.
        FileRef r = ref;
        if (r != null && was != Phase.HASHING) {
            ClientFiles.send(new C2SFileRequest(r.hashBytes(),
                    ext, C2SFileRequest.CANCEL_UPLOAD));
        }
    }

    // ── interface de consumo (thread de render) ──

    private void fire() {
        Minecraft.m_91087_().execute(() -> {
            // The list is copied and cleared before the callbacks run, so each listener runs at
            // most once.
            List<Consumer<FileUpload>> l = new ArrayList<>(listeners);
            listeners.clear();
            for (Consumer<FileUpload> c : l) c.accept(this);
        });
    }

    public void onFinish(Consumer<FileUpload> listener) {
        Phase p = phase;
        // If the upload has already ended, the listener runs immediately on the caller's thread.
        if (p == Phase.DONE || p == Phase.FAILED) listener.accept(this);
        else if (p.active()) listeners.add(listener);
        // cancelado: o ouvinte é descartado.
    }

    public Phase phase() { return phase; }

    /** Progresso 0-1 do estágio atual (hash ou transferência). */
    public float progress() {
        long s = size;
        // A size of 0 means the file is not read yet, and returning here avoids dividing by zero.
        if (s <= 0) return 0;
        return switch (phase) {
            // Capped at 1 in case acked exceeds size.
            case SENDING -> Math.min(1f, (float) acked / s);
            case HASHING -> Math.min(1f, (float) hashed / s);
            case DONE -> 1f;
            default -> 0f;
        };
    }

    /** Taxa de envio medida pela janela de fluxo. */
    public double rate() {
        return rate;
    }

    public long size() { return size; }

    @Nullable public FileRef ref() { return ref; }

    /** Verdade quando o servidor já tinha o conteúdo. */
    public boolean already() { return already; }

    /** Mensagem de erro já traduzida. */
    public String errorText() {
        // Estas chaves levam o tamanho como argumento.
        if (failKey.equals("braberix.files.too_big") || failKey.equals("braberix.files.full"))
            return Component.m_237110_(failKey, FileRef.size(failValue)).getString();
        return Component.m_237115_(failKey).getString();
    }

    // ── indicador na barra de ação ──

    static void tickHud() {
        FileUpload u = current;
        if (u == null || !u.phase.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Só em jogo, sem tela aberta, e no máximo a cada 500 ms.
        if (mc.f_91080_ != null || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        // hudAt is only touched here, which limits the action bar to one update every 500 ms per
        // upload.
        if (now - u.hudAt < 500) return;
        u.hudAt = now;
        // A progress of 0.42 is shown as 42%.
        int pct = Math.round(u.progress() * 100);
        String key = u.phase == Phase.HASHING
                ? "braberix.files.hud_preparing" : "braberix.files.hud_sending";
        mc.f_91065_.m_93063_(
                Component.m_237110_(key, u.name, pct + "%"), false);
    }
}
