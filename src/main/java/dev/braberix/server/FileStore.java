/*
 * Receives files that players upload in sequential chunks, checks each against its announced
 * SHA-256, and stores it under its hash-and-extension name in a folder of the world. It also
 * streams stored files back to players through a per-player download queue. The public entry
 * points (offer, chunk, cancelUpload, request, ack, stop, forget) do quick checks on the caller's
 * thread and hand the rest to the single IO thread. After construction, that thread alone touches
 * uploads, downloads, used and closed. An index of origins, saved as indice.json and reconciled
 * with the disk by load, maps stored file names to Entry records. Callers reach the live instance
 * through get, and stopped or a server change closes it by queueing cleanup on IO.
 */
package dev.braberix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.braberix.BrabeRix;
import dev.braberix.config.CBConfig;
import dev.braberix.files.FileRef;
import dev.braberix.files.FlowWindow;
import dev.braberix.net.C2SFileOffer;
import dev.braberix.net.CBNetwork;
import dev.braberix.net.S2CFileChunk;
import dev.braberix.net.S2CFileStatus;
import dev.braberix.security.Permissions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Arquivos vindos dos PCs dos jogadores: recebe os envios em pedaços, guarda cada um pelo hash
 * na pasta do mundo e entrega cópias por uma fila de downloads por jogador.
 *
 * <p><b>Uma instância viva por servidor.</b> O estado de envios, cópias e o placar de bytes é
 * mexido na thread única {@code IO}; as verificações feitas fora dela só decidem a resposta.
 */
public final class FileStore {

    /**
     * An upload whose last accepted chunk is older than this is cancelled by sweep, which runs
     * every 10 s, so a stalled upload survives between about 60 and 70 s.
     */
    private static final long UPLOAD_IDLE_MS = 60_000L;
    /** 1 min sem novidade de uma cópia e ela some da fila — cliente caído não trava ninguém. */
    private static final long DOWNLOAD_IDLE_MS = 60_000L;
    /** Cópias que um jogador pode ter na fila ao mesmo tempo (a ponta de cima anda de cada vez). */
    private static final int MAX_QUEUE = 16;
    /** Teto do backlog de chunks aguardando a thread de I/O. */
    private static final long MAX_PENDING = 64L * 1024 * 1024;

    /**
     * Per stored file: extension, size in bytes, cleaned display name, uploader UUID string and
     * name, and store time in ms. Files adopted by load get the file name as name and empty
     * uploader fields.
     */
    public record Entry(String ext, long size, String name, String by, String byName, long at) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared by every instance and static, so it outlives close. Being single-threaded, queued
     * tasks run one at a time in submission order, which is what lets the plain HashMaps and
     * counters below go without locks.
     */
    private static final ScheduledExecutorService IO =
            Executors.newSingleThreadScheduledExecutor(
                    r -> {
                        Thread t = new Thread(r, "BrabeRix-arquivos");
                        t.setDaemon(true);
                        return t;
                    });

    /**
     * Volatile so the lock-free reads in get and peek see a fully built store.
     */
    @Nullable private static volatile FileStore instance;

    /**
     * One in-progress upload per player UUID: part is the temporary file, ch writes to it, and md
     * hashes the same bytes in the same order so the final digest can be compared with hash.
     */
    private static final class Upload {
        final UUID who;
        final String whoName;
        final byte[] hash;
        final long size;
        final String name;
        final Path part;
        final FileChannel ch;
        final MessageDigest md;
        final FileRef ref;
        /**
         * Bytes written so far; it is also the only offset chunkIo accepts for the next chunk.
         */
        long received;
        /** Hora do último pedaço aceito; o sweep derruba o envio parado. */
        long lastAt = System.currentTimeMillis();

        Upload(
                UUID who,
                String whoName,
                FileRef ref,
                long size,
                String name,
                Path part,
                FileChannel ch,
                MessageDigest md) {
            this.who = who;
            this.whoName = whoName;
            this.ref = ref;
            this.hash = ref.hashBytes();
            this.size = size;
            this.name = name;
            this.part = part;
            this.ch = ch;
            this.md = md;
        }
    }

    /**
     * One requested file in a player's queue. Only the head of the queue has ch and flow set.
     */
    private static final class Download {
        /** Quem recebe os pedaços; trocado a cada novo pedido ou ACK do mesmo jogador. */
        ServerPlayer player;

        final FileRef ref;
        final byte[] hash;
        final Path path;
        /**
         * Taken from the open channel in startDownload, not from the Entry, so it matches the file
         * actually being read.
         */
        long size;
        /**
         * Next offset pump reads from, advanced after each chunk is handed to CBNetwork.
         */
        long sent;
        long lastAt = System.currentTimeMillis();
        // Nasce fechado: aberto no topo da fila, por startDownload
        FileChannel ch;
        /**
         * pump stops while canSend() is false; ack feeds the client's received count into it
         * before pumping again.
         */
        FlowWindow flow;

        Download(ServerPlayer player, FileRef ref, Path path) {
            this.player = player;
            this.ref = ref;
            this.hash = ref.hashBytes();
            this.path = path;
        }
    }

    private final MinecraftServer server;
    private final Path dir;
    /** {@code <hash>.<ext>} → origem. */
    private final Map<String, Entry> index = new ConcurrentHashMap<>();

    /**
     * Bytes of chunks accepted by chunk but not yet picked up by IO: raised on the caller's thread
     * and lowered when the IO task starts.
     */
    private final AtomicLong pending = new AtomicLong();
    private final Map<UUID, Upload> uploads = new HashMap<>();
    private final Map<UUID, ArrayDeque<Download>> downloads = new HashMap<>();
    /**
     * Sum of index sizes kept incrementally; offerIo compares it with the quota, and load and
     * autotestWipe reset it.
     */
    private long used; // bytes guardados
    /**
     * Set only by close's IO task; each IO path checks it so work queued after shutdown does
     * nothing.
     */
    private boolean closed;
    private final ScheduledFuture<?> sweeper;

    /**
     * The folder is braberix/arquivos under the path returned by
     * server.m_129843_(LevelResource.f_78182_). load runs synchronously before the first sweep is
     * scheduled, 10 s out and then every 10 s.
     */
    private FileStore(MinecraftServer server) {
        this.server = server;
        this.dir =
                server.m_129843_(LevelResource.f_78182_)
                        .resolve("braberix")
                        .resolve("arquivos")
                        .normalize();
        load(); // o índice nasce aqui, pronto antes da primeira oferta
        this.sweeper =
                IO.scheduleWithFixedDelay(this::sweep, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Double-checked locking: the fast path reads the volatile field; under the lock, an instance
     * bound to a different server is closed and replaced, so at most one store is live at a time.
     */
    public static FileStore get(MinecraftServer server) {
        FileStore s = instance;
        if (s != null && s.server == server) return s;
        synchronized (FileStore.class) {
            s = instance;
            if (s == null || s.server != server) {
                if (s != null) s.close();
                s = new FileStore(server);
                instance = s;
            }
            return s;
        }
    }

    /**
     * Clears the instance only for the matching server, so a late call for an older server leaves
     * the current store alone.
     */
    public static void stopped(MinecraftServer server) {
        synchronized (FileStore.class) {
            FileStore s = instance;
            if (s != null && s.server == server) {
                s.close();
                instance = null;
            }
        }
    }

    /** O arquivo do PC dos jogadores, se o bloco o tiver guardado. */
    @Nullable
    public static Path peek(@Nullable MinecraftServer server, FileRef ref) {
        // Unlike has, this ignores the index and answers from the disk alone; it returns null when
        // no store is live or it belongs to another server.
        FileStore s = instance;
        if (s == null || server == null || s.server != server) return null;
        Path p = s.dir.resolve(ref.fileName());
        return Files.isRegularFile(p) ? p : null;
    }

    /**
     * Needs both an index entry and the file on disk, so a file removed from the folder counts as
     * absent and can be uploaded again.
     */
    public boolean has(FileRef ref) {
        return index.containsKey(ref.fileName()) && Files.isRegularFile(dir.resolve(ref.fileName()));
    }

    public @Nullable Entry entry(FileRef ref) {
        return index.get(ref.fileName());
    }

    public int count() {
        return index.size();
    }

    /**
     * Recomputed from the index on each call, unlike the used field, which is tracked
     * incrementally.
     */
    public long usedBytes() {
        long u = 0;
        for (Entry e : index.values()) u += e.size();
        return u;
    }

    public static long maxFileBytes() {
        // Multiplying by 1024L keeps the product in long, e.g. 50 MB gives 52,428,800 bytes.
        return CBConfig.FILES_MAX_MB.get() * 1024L * 1024L;
    }

    public static long quotaBytes() {
        return CBConfig.FILES_TOTAL_MB.get() * 1024L * 1024L;
    }

    /** Quem pode mandar arquivos, conforme a configuração (espectador não manda). */
    public static boolean canSend(ServerPlayer p) {
        return switch (CBConfig.FILES_WHO.get()) {
            case TODOS -> !p.m_5833_();
            case OPS -> Permissions.isAdmin(p);
            case NINGUEM -> false;
        };
    }

    /**
     * Um jogador anuncia um arquivo ({@code hash.ext}). Recusas imediatas voltam como
     * {@code FAILED}; o resto é decidido na {@code IO} ({@code HAVE}, {@code SEND} ou {@code FAILED}).
     */
    public void offer(ServerPlayer p, byte[] hash, String rawExt, long size, String rawName) {
        // Checks run in order: bad hash length is dropped silently, then disabled sending,
        // permission, extension and size. NINGUEM is tested before canSend so the client gets the
        // "off" key rather than the ops-only one.
        String ext = rawExt.toLowerCase(Locale.ROOT);
        if (hash.length != 32) return;
        if (CBConfig.FILES_WHO.get() == CBConfig.FileSenders.NINGUEM) {
            reply(p, hash, S2CFileStatus.Kind.FAILED, 0, "braberix.files.off");
            return;
        }
        if (!canSend(p)) {
            reply(p, hash, S2CFileStatus.Kind.FAILED, 0, "braberix.files.ops_only");
            return;
        }
        if (FileRef.kindOf(ext) == null) {
            reply(p, hash, S2CFileStatus.Kind.FAILED, 0, "braberix.files.bad_type");
            return;
        }
        long max = maxFileBytes();
        // Zero or negative sizes are refused too; the reply carries max so the client can show the
        // limit.
        if (size <= 0 || size > max) {
            reply(p, hash, S2CFileStatus.Kind.FAILED, max, "braberix.files.too_big");
            return;
        }
        FileRef ref = FileRef.of(hash, ext);
        // Name, UUID, player name and quota are captured here, so the IO task works on values
        // fixed at offer time.
        String name = cleanName(rawName);
        UUID who = p.m_20148_();
        String whoName = p.m_36316_().getName();
        long quota = quotaBytes();
        IO.execute(() -> offerIo(p, ref, size, name, who, whoName, quota));
    }

    /** Na IO: já tem, vai receber ou recusa por falta de espaço (contando os envios em curso). */
    private void offerIo(
            ServerPlayer p,
            FileRef ref,
            long size,
            String name,
            UUID who,
            String whoName,
            long quota) {
        if (closed) return;
        // Runs before any answer, so even a HAVE or FAILED reply ends the player's previous upload
        // and deletes its part file.
        abortUpload(who); // quem oferece de novo já não quer o anterior

        if (has(ref)) { // já tem, seja de quem for
            reply(p, ref.hashBytes(), S2CFileStatus.Kind.HAVE, size, "");
            return;
        }
        // In-progress uploads count at their full announced size. Example: used 900 MB, another
        // upload of 80 MB running, new offer of 50 MB, quota 1000 MB: 900 + 80 + 50 = 1030 > 1000,
        // so the offer is refused with full.
        long reserved = 0;
        for (Upload u : uploads.values()) reserved += u.size;
        if (used + reserved + size > quota) {
            reply(p, ref.hashBytes(), S2CFileStatus.Kind.FAILED, quota, "braberix.files.full");
            return;
        }
        try {
            Files.createDirectories(dir);
            // Um parcial por quem manda: dois jogadores com o mesmo arquivo não se atropelam
            Path part = dir.resolve(ref.fileName() + "." + who + ".part");
            // TRUNCATE_EXISTING throws away any leftover part from an earlier attempt by the same
            // player; the .part suffix lets load delete leftovers at startup.
            FileChannel ch =
                    FileChannel.open(
                            part,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE);
            uploads.put(who, new Upload(who, whoName, ref, size, name, part, ch, sha256()));
            reply(p, ref.hashBytes(), S2CFileStatus.Kind.SEND, 0, "");
        } catch (IOException e) {
            BrabeRix.LOG.warn("[BrabeRix/arquivos] não deu para receber {}: {}", name, e.toString());
            reply(p, ref.hashBytes(), S2CFileStatus.Kind.FAILED, 0, "braberix.files.server_error");
        }
    }

    // ============================ RECEBER ===============================

    /**
     * Um pedaço do envio chegou. Só passa para a thread de I/O se o backlog couber em
     * {@link #MAX_PENDING} bytes; estourou, o pedaço é descartado sem resposta.
     */
    public void chunk(ServerPlayer p, byte[] hash, long offset, byte[] data) {
        // Reserve first, then check, so concurrent callers cannot both slip under the cap. A
        // dropped chunk leaves the upload stuck at its offset; a later chunk then fails the offset
        // check, or sweep cancels it.
        if (pending.addAndGet(data.length) > MAX_PENDING) {
            pending.addAndGet(-data.length);
            return;
        }
        UUID who = p.m_20148_();
        IO.execute(
                () -> {
                    // Released before chunkIo runs, so chunks that chunkIo ignores or rejects
                    // still free their share of the backlog.
                    pending.addAndGet(-data.length); // saiu do backlog (a cópia certa é conferida lá)
                    chunkIo(p, who, hash, offset, data);
                });
    }

    private void chunkIo(ServerPlayer p, UUID who, byte[] hash, long offset, byte[] data) {
        Upload u = uploads.get(who);
        // Chunks with no matching upload, such as leftovers after a new offer, are ignored without
        // a reply.
        if (closed || u == null || !Arrays.equals(u.hash, hash)) return;
        // Only strictly sequential chunks pass. Example: size 100, received 60: a 40-byte chunk at
        // offset 60 is accepted; a 50-byte one would reach 110 and fails the upload.
        if (offset != u.received
                || data.length == 0
                || u.received + data.length > u.size) {
            // Fora de ordem, vazio ou passou do tamanho: derruba o envio
            failUpload(p, u, "braberix.files.broken");
            return;
        }
        try {
            ByteBuffer buf = ByteBuffer.wrap(data);
            while (buf.hasRemaining()) u.ch.write(buf);
        } catch (IOException e) {
            BrabeRix.LOG.warn("[BrabeRix/arquivos] erro gravando {}: {}", u.name, e.toString());
            failUpload(p, u, "braberix.files.server_error");
            return;
        }
        // The digest is fed only after the write succeeds, so it covers exactly the bytes on disk.
        u.md.update(data);
        u.received += data.length;
        u.lastAt = System.currentTimeMillis();
        // Every chunk, the last included, gets an ACK before any final DONE or FAILED.
        reply(p, hash, S2CFileStatus.Kind.ACK, u.received, "");
        if (u.received < u.size) return;

        // Removed from uploads and its channel closed before the final checks and the move into
        // place.
        uploads.remove(who);
        closeQuietly(u.ch);

        if (!Arrays.equals(u.md.digest(), u.hash)) {
            deleteQuietly(u.part);
            BrabeRix.LOG.warn(
                    "[BrabeRix/arquivos] {} de {} chegou diferente do anunciado: descartado", u.name, u.whoName);
            reply(p, hash, S2CFileStatus.Kind.FAILED, 0, "braberix.files.corrupt");
            return;
        }

        Path fin = dir.resolve(u.ref.fileName());
        try {
            // Same name means same hash and extension, so an existing stored file is kept and the
            // duplicate part is deleted.
            if (Files.isRegularFile(fin)) {
                deleteQuietly(u.part); // outro jogador já mandou a mesma cópia
            } else {
                try {
                    Files.move(u.part, fin, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(u.part, fin, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            deleteQuietly(u.part);
            BrabeRix.LOG.warn("[BrabeRix/arquivos] não deu para guardar {}: {}", u.name, e.toString());
            reply(p, hash, S2CFileStatus.Kind.FAILED, 0, "braberix.files.server_error");
            return;
        }
        // index and used grow only for a new name, so re-uploading a file whose entry survived is
        // not counted twice.
        if (!index.containsKey(u.ref.fileName())) {
            index.put(
                    u.ref.fileName(),
                    new Entry(
                            u.ref.ext(),
                            u.size,
                            u.name,
                            u.who.toString(),
                            u.whoName,
                            System.currentTimeMillis()));
            used += u.size;
            saveIndex();
        }
        BrabeRix.LOG.info(
                "[BrabeRix/arquivos] \"{}\" ({}) de {} guardado ({})",
                u.name,
                FileRef.size(u.size),
                u.whoName,
                u.ref.shortHash());
        reply(p, hash, S2CFileStatus.Kind.DONE, u.size, "");
    }

    /**
     * The hash check keeps a stale cancel from ending a newer upload of a different file.
     */
    public void cancelUpload(ServerPlayer p, byte[] hash) {
        UUID who = p.m_20148_();
        IO.execute(
                () -> {
                    Upload u = uploads.get(who);
                    if (u != null && Arrays.equals(u.hash, hash)) abortUpload(who);
                });
    }

    private void failUpload(ServerPlayer p, Upload u, String key) {
        abortUpload(u.who);
        reply(p, u.hash, S2CFileStatus.Kind.FAILED, 0, key);
    }

    /**
     * Closes and deletes the part without replying; does nothing when the player has no upload.
     */
    private void abortUpload(UUID who) {
        Upload u = uploads.remove(who);
        if (u == null) return;
        closeQuietly(u.ch);
        deleteQuietly(u.part);
    }

    // =========================== ENTREGAR ===============================

    /** Um jogador pede uma cópia de um arquivo guardado no servidor. */
    public void request(ServerPlayer p, byte[] hash, String ext) {
        // Malformed requests are dropped without a reply.
        if (hash.length != 32 || FileRef.kindOf(ext) == null) return;
        FileRef ref = FileRef.of(hash, ext);
        UUID who = p.m_20148_();
        IO.execute(() -> requestIo(p, who, ref));
    }

    private void requestIo(ServerPlayer p, UUID who, FileRef ref) {
        if (closed) return;
        Path path = dir.resolve(ref.fileName());
        if (!has(ref)) {
            reply(p, ref.hashBytes(), S2CFileStatus.Kind.MISSING, 0, "braberix.files.missing");
            return;
        }
        // A repeated request for a file already queued only updates the recipient. A full queue
        // ignores the request. Only a request that makes the queue non-empty starts sending; later
        // ones wait for finishDownload.
        ArrayDeque<Download> q = downloads.computeIfAbsent(who, k -> new ArrayDeque<>());
        for (Download d : q) {
            if (d.ref.equals(ref)) {
                d.player = p; // reconexão
                return;
            }
        }
        if (q.size() >= MAX_QUEUE) return;
        q.add(new Download(p, ref, path));
        if (q.size() == 1) startDownload(who, q);
    }

    /** Abre o arquivo do topo e empurra o primeiro bloco. Cópia que não abre não trava a vez. */
    private void startDownload(UUID who, ArrayDeque<Download> q) {
        // Entries whose file fails to open are answered MISSING and skipped, so one bad file does
        // not block the rest; if none opens, the queue is removed.
        while (!q.isEmpty()) {
            Download d = q.peekFirst();
            try {
                d.ch = FileChannel.open(d.path, StandardOpenOption.READ);
                d.size = d.ch.size();
                d.flow = new FlowWindow();
                d.lastAt = System.currentTimeMillis();
                BrabeRix.LOG.debug(
                        "[BrabeRix/arquivos] mandando {} ({}) para {}",
                        d.ref.shortHash(),
                        FileRef.size(d.size),
                        d.player.m_36316_().getName());
                pump(who, d);
                return;
            } catch (IOException e) {
                q.pollFirst(); // não abriu: sai da fila
                reply(d.player, d.hash, S2CFileStatus.Kind.MISSING, 0, "braberix.files.missing");
            }
        }
        downloads.remove(who);
    }

    /** Lê e envia do {@code sent} até a janela trancar. */
    private void pump(UUID who, Download d) {
        // When d.player.m_9232_() is true, the player's whole queue is dropped instead of sending.
        if (d.player.m_9232_()) {
            dropDownloads(who);
            return;
        }
        try {
            while (d.flow.canSend() && d.sent < d.size) {
                // Chunks are at most 30720 bytes, so the int cast fits. Example: size 70000 sends
                // 30720, 30720 and 8560 bytes at offsets 0, 30720 and 61440.
                int n = (int) Math.min(30720L, d.size - d.sent);
                ByteBuffer buf = ByteBuffer.allocate(n);
                while (buf.hasRemaining()) {
                    // Positional reads leave the channel position untouched; hitting the end
                    // before the buffer fills means the file shrank, which ends this copy as
                    // MISSING and moves on.
                    if (d.ch.read(buf, d.sent + buf.position()) < 0) throw new IOException("arquivo encurtou");
                }
                CBNetwork.sendTo(d.player, new S2CFileChunk(d.hash, d.sent, d.size, buf.array()));
                d.sent += n;
                d.flow.sent(d.sent);
            }
        } catch (Exception e) {
            BrabeRix.LOG.warn("[BrabeRix/arquivos] cópia de {} parou: {}", d.ref.shortHash(), e.toString());
            reply(d.player, d.hash, S2CFileStatus.Kind.MISSING, 0, "braberix.files.missing");
            finishDownload(who, d);
        }
    }

    /** O cliente confirmou bytes: paga a janela e empurra o próximo (ou fecha a cópia). */
    public void ack(ServerPlayer p, byte[] hash, long received) {
        UUID who = p.m_20148_();
        IO.execute(
                () -> {
                    ArrayDeque<Download> q = downloads.get(who);
                    Download d = q == null ? null : q.peekFirst();
                    // ch is null before startDownload and after finishDownload, so acks for copies
                    // not being sent are ignored.
                    if (closed || d == null || d.ch == null || !Arrays.equals(d.hash, hash)) return;
                    d.player = p;
                    d.lastAt = System.currentTimeMillis();
                    d.flow.ack(received);
                    // Once the client reports the whole size, the copy ends and the next in the
                    // queue starts.
                    if (received >= d.size) finishDownload(who, d);
                    else pump(who, d);
                });
    }

    /** Para a cópia pedida: se for a do topo, fecha e a próxima anda; senão só sai da fila. */
    public void stop(ServerPlayer p, byte[] hash) {
        UUID who = p.m_20148_();
        IO.execute(
                () -> {
                    ArrayDeque<Download> q = downloads.get(who);
                    if (q == null) return;
                    Download first = q.peekFirst();
                    // Only the head has an open channel, so other entries are simply removed.
                    if (first != null && Arrays.equals(first.hash, hash)) finishDownload(who, first);
                    else q.removeIf(d -> Arrays.equals(d.hash, hash));
                });
    }

    /** Fecha o arquivo da cópia e começa a próxima da fila. */
    private void finishDownload(UUID who, Download d) {
        closeQuietly(d.ch);
        d.ch = null;
        ArrayDeque<Download> q = downloads.get(who);
        if (q == null) return;
        q.remove(d);
        if (q.isEmpty()) downloads.remove(who);
        else startDownload(who, q);
    }

    private void dropDownloads(UUID who) {
        ArrayDeque<Download> q = downloads.remove(who);
        // closeQuietly ignores null, so entries never started are skipped.
        if (q != null) for (Download d : q) closeQuietly(d.ch);
    }

    /** Saiu do servidor: some com as cópias dele. */
    public void forget(ServerPlayer p) {
        UUID who = p.m_20148_();
        IO.execute(
                () -> {
                    abortUpload(who);
                    dropDownloads(who);
                });
    }

    /** Confere quem parou no meio (cliente dormiu, caiu). Roda a cada 10 s. */
    private void sweep() {
        if (closed) return;
        long now = System.currentTimeMillis();
        var it = uploads.values().iterator();
        while (it.hasNext()) {
            Upload u = it.next();
            if (now - u.lastAt > UPLOAD_IDLE_MS) {
                it.remove();
                closeQuietly(u.ch);
                deleteQuietly(u.part);
                BrabeRix.LOG.info("[BrabeRix/arquivos] envio de \"{}\" ({}) parado: cancelado", u.name, u.whoName);
            }
        }
        var queues = downloads.entrySet().iterator();
        while (queues.hasNext()) {
            ArrayDeque<Download> q = queues.next().getValue();
            Download d = q.peekFirst();
            if (d != null && !d.player.m_9232_() && now - d.lastAt <= DOWNLOAD_IDLE_MS) continue;
            // Jogador saiu ou a cópia do topo parou: a fila inteira cai
            for (Download x : q) closeQuietly(x.ch);
            queues.remove();
        }
    }

    /**
     * Cleanup is queued, so tasks already ahead of it on IO still run with closed false.
     */
    private void close() {
        sweeper.cancel(false);
        IO.execute(
                () -> {
                    closed = true;
                    for (UUID who : uploads.keySet().toArray(new UUID[0])) abortUpload(who);
                    for (UUID who : downloads.keySet().toArray(new UUID[0])) dropDownloads(who);
                });
    }

    // ============================ ÍNDICE ================================

    private void load() {
        try {
            Files.createDirectories(dir);
            Path idx = dir.resolve("indice.json");
            if (Files.isRegularFile(idx)) {
                try {
                    Map<String, Entry> m =
                            GSON.fromJson(
                                    Files.readString(idx, StandardCharsets.UTF_8),
                                    new TypeToken<Map<String, Entry>>() {}.getType());
                    if (m != null) index.putAll(m);
                } catch (RuntimeException e) {
                    BrabeRix.LOG.warn("[BrabeRix/arquivos] índice ilegível {}: {}", idx, e.toString());
                }
            }
            boolean changed = false;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path f : ds) {
                    String n = f.getFileName().toString();
                    if (n.endsWith(".part")) { // restos de envio interrompido
                        deleteQuietly(f);
                        continue;
                    }
                    FileRef ref = FileRef.parse("braberix://arquivo/" + n);
                    if (ref == null || index.containsKey(n) || !Files.isRegularFile(f)) continue;
                    index.put(
                            n, new Entry(ref.ext(), Files.size(f), n, "", "", Files.getLastModifiedTime(f).toMillis()));
                    changed = true;
                }
            }
            // Entrada sem arquivo do lado não existe: o índice segue o disco
            changed |= index.keySet().removeIf(n -> !Files.isRegularFile(dir.resolve(n)));
            used = usedBytes();
            if (changed) saveIndex();
            if (!index.isEmpty())
                BrabeRix.LOG.info(
                        "[BrabeRix/arquivos] {} arquivos do PC dos jogadores ({})",
                        index.size(),
                        FileRef.size(used));
        } catch (Exception e) {
            BrabeRix.LOG.warn("[BrabeRix/arquivos] não deu para ler {}: {}", dir, e.toString());
        }
    }

    /**
     * Writes a temporary file and moves it over indice.json, so an interrupted write leaves the
     * previous index intact; the non-atomic fallback still replaces it.
     */
    private void saveIndex() {
        try {
            Path tmp = dir.resolve("indice.json.tmp");
            Files.writeString(tmp, GSON.toJson(index), StandardCharsets.UTF_8);
            try {
                Files.move(
                        tmp,
                        dir.resolve("indice.json"),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, dir.resolve("indice.json"), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            BrabeRix.LOG.warn("[BrabeRix/arquivos] não deu para salvar o índice: {}", e.toString());
        }
    }

    /** Autoteste: apaga todos os arquivos guardados e zera o índice, na thread de IO. */
    public void autotestWipe() {
        // Only indexed files are deleted; other files in the folder stay and are adopted again by
        // the next load.
        IO.execute(
                () -> {
                    for (String n : index.keySet()) deleteQuietly(dir.resolve(n));
                    index.clear();
                    used = 0;
                    saveIndex();
                });
    }

    // ============================ UTIL ==================================

    private static void reply(
            ServerPlayer p, byte[] hash, S2CFileStatus.Kind kind, long value, String key) {
        try {
            if (!p.m_9232_()) CBNetwork.sendTo(p, new S2CFileStatus(hash, kind, value, key));
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes slashes, backslashes, § and control characters, strips spaces, then truncates.
     * Example: " a/b§c.txt " becomes "abc.txt"; null gives an empty string.
     */
    private static String cleanName(String raw) {
        StringBuilder b = new StringBuilder();
        for (char ch : (raw == null ? "" : raw).toCharArray()) {
            if (ch == '/' || ch == '\\' || ch == '§' || Character.isISOControl(ch)) continue;
            b.append(ch);
        }
        String s = b.toString().strip();
        return s.length() > C2SFileOffer.MAX_NAME ? s.substring(0, C2SFileOffer.MAX_NAME) : s;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Close and delete errors are ignored so cleanup paths carry on.
     */
    private static void closeQuietly(@Nullable FileChannel ch) {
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

}
