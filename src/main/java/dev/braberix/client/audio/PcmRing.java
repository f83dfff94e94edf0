package dev.braberix.client.audio;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Buffer circular de PCM entre o libvlc e o SoundEngine do Minecraft.
 *
 * Cada bloco gravado carimba o instante (relógio de parede) em que sua primeira amostra deve ser ouvida.
 */
public final class PcmRing {
    public static final long UNKNOWN = Long.MIN_VALUE;

    private final byte[] data;
    private final int bytesPerSecond;
    private int r, w, size;
    /**
     * Lifetime byte counters that never wrap with the ring. Mark offsets are in this same space.
     */
    private long writtenTotal, readTotal;
    /**
     * Marks stay ordered by offset because commit only appends.
     */
    private final ArrayDeque<long[]> marks = new ArrayDeque<>(); // {offsetInicial, dueOfInicio}
    /**
     * 0 means not paused.
     */
    private long pausedAt;

    public PcmRing(int capacityBytes, int bytesPerSecond) {
        this.data = new byte[capacityBytes];
        this.bytesPerSecond = bytesPerSecond;
    }

    /** Grava bytes cuja amostra inicial será ouvida em {@code dueWallMs}. Se vier mais que a
     * capacidade, descarta o começo e avança dueWallMs pelos bytes descartados. */
    public synchronized void write(Pointer src, int bytes, long dueWallMs) {
        if (bytes <= 0) return;
        int cap = data.length;
        long offset = 0;
        if (bytes > cap) {
            offset = bytes - cap;
            // Example: at 192000 bytes/s, dropping 19200 bytes pushes the due time 100 ms later.
            dueWallMs += offset * 1000 / bytesPerSecond;
            bytes = cap;
        }
        // When full, the oldest unread bytes are dropped. A write never blocks or fails.
        makeRoom(bytes);
        int first = Math.min(bytes, cap - w);
        src.read(offset, data, w, first);
        if (bytes > first) src.read(offset + first, data, 0, bytes - first);
        commit(bytes, dueWallMs);
    }

    /** Variante a partir de um array. */
    public synchronized void write(byte[] src, int off, int bytes, long dueWallMs) {
        if (bytes <= 0) return;
        int cap = data.length;
        if (bytes > cap) {
            int skip = bytes - cap;
            off += skip;
            dueWallMs += skip * 1000L / bytesPerSecond;
            bytes = cap;
        }
        makeRoom(bytes);
        int first = Math.min(bytes, cap - w);
        System.arraycopy(src, off, data, w, first);
        if (bytes > first) System.arraycopy(src, off + first, data, 0, bytes - first);
        commit(bytes, dueWallMs);
    }

    private void makeRoom(int bytes) {
        int overflow = size + bytes - data.length;
        if (overflow > 0) {
            r = (r + overflow) % data.length;
            size -= overflow;
            // Advances readTotal along with r, so headDueMs treats the dropped bytes as already
            // played.
            readTotal += overflow;
        }
    }

    private void commit(int bytes, long dueWallMs) {
        w = (w + bytes) % data.length;
        size += bytes;
        // The mark holds the offset of this block's first byte, taken before writtenTotal grows.
        marks.addLast(new long[]{writtenTotal, dueWallMs});
        writtenTotal += bytes;
        trimMarks();
    }

    /** Copia para {@code dst} todo o som ainda não lido cuja audição prevista vai além de
     * {@code fromDueMs}, a partir desse instante — leitura, não consumo. */
    public synchronized void copyPendingTo(PcmRing dst, long fromDueMs) {
        if (size == 0 || marks.isEmpty()) return;
        // instantâneo dos marcos: a leitura não pode consumir nada neste buffer
        long[][] ms = marks.toArray(new long[0][]);
        final int frame = 4; // estéreo 16 bits
        for (int i = 0; i < ms.length; i++) {
            // A segment runs until the next mark starts. Bytes below readTotal were already
            // consumed and are not copied.
            long segStart = Math.max(ms[i][0], readTotal);
            long segEnd = i + 1 < ms.length ? ms[i + 1][0] : writtenTotal;
            if (segEnd <= segStart) continue;
            // Due time of segStart, extrapolated from the mark at the byte rate.
            long due = ms[i][1] + (segStart - ms[i][0]) * 1000 / bytesPerSecond;
            long segDueEnd = due + (segEnd - segStart) * 1000 / bytesPerSecond;
            if (segDueEnd <= fromDueMs) continue;
            if (due < fromDueMs) {
                // Rounds down to whole 4-byte frames, so the copy starts on a sample boundary.
                long skip = (fromDueMs - due) * bytesPerSecond / 1000 / frame * frame;
                segStart += skip;
                due += skip * 1000 / bytesPerSecond;
                if (segEnd <= segStart) continue;
            }
            int len = (int) (segEnd - segStart);
            byte[] tmp = new byte[len];
            // Converts the lifetime offset into a ring index relative to the read position r.
            int pos = (int) ((r + (segStart - readTotal)) % data.length);
            int first = Math.min(len, data.length - pos);
            System.arraycopy(data, pos, tmp, 0, first);
            if (len > first) System.arraycopy(data, 0, tmp, first, len - first);
            dst.write(tmp, 0, len, due);
        }
    }

    /** Instante em que a amostra que virá agora deve ser ouvida, ou UNKNOWN se o buffer está vazio. */
    public synchronized long headDueMs() {
        if (size == 0 || marks.isEmpty()) return UNKNOWN;
        long[] best = null;
        for (long[] m : marks) {
            // Picks the last mark at or before the read position. If none remains, the fallback
            // below extrapolates backward from the first mark.
            if (m[0] > readTotal) break;
            best = m;
        }
        if (best == null) best = marks.peekFirst();
        // Example: mark {1000, T} with readTotal 20200 at 192000 bytes/s gives T + 100.
        return best[1] + (readTotal - best[0]) * 1000 / bytesPerSecond;
    }

    public synchronized int read(ByteBuffer out, int max) {
        int n = Math.min(size, Math.min(max, out.remaining()));
        int cap = data.length;
        int first = Math.min(n, cap - r);
        out.put(data, r, first);
        if (n > first) out.put(data, 0, n - first);
        r = (r + n) % cap;
        size -= n;
        readTotal += n;
        trimMarks();
        return n;
    }

    public synchronized int read(byte[] dst, int off, int len) {
        int n = Math.min(size, Math.min(len, dst.length - off));
        int cap = data.length;
        int first = Math.min(n, cap - r);
        System.arraycopy(data, r, dst, off, first);
        if (n > first) System.arraycopy(data, 0, dst, off + first, n - first);
        r = (r + n) % cap;
        size -= n;
        readTotal += n;
        trimMarks();
        return n;
    }

    /** Descarta até {@code bytes} do início. */
    public synchronized int skip(int bytes) {
        int n = Math.min(size, Math.max(0, bytes));
        r = (r + n) % data.length;
        size -= n;
        readTotal += n;
        trimMarks();
        return n;
    }

    /**
     * Only the first call counts until resume.
     */
    public synchronized void pause(long nowMs) { if (pausedAt == 0) pausedAt = nowMs; }

    /** Religa empurrando todas as datas-alvo pelo tempo em pausa. */
    public synchronized void resume(long nowMs) {
        if (pausedAt != 0) {
            long shift = nowMs - pausedAt;
            // Shifts every pending due time by the paused duration, so audio held back is not
            // treated as late.
            for (long[] m : marks) m[1] += shift;
            pausedAt = 0;
        }
    }

    public synchronized void clear() {
        // Setting readTotal to writtenTotal keeps both counters equal, so new marks line up with
        // the next read.
        size = 0; w = 0; r = 0; readTotal = writtenTotal;
        marks.clear();
        pausedAt = 0;
    }

    public synchronized int available() { return size; }
    public int bytesPerSecond() { return bytesPerSecond; }

    private void trimMarks() {
        while (marks.size() > 1) {
            long[] second = null;
            int i = 0;
            for (long[] m : marks) { if (i++ == 1) { second = m; break; } }
            // The head mark is dropped only once the next mark already starts at or before
            // readTotal. The mark covering the read position is kept.
            if (second == null || second[0] > readTotal) break;
            marks.pollFirst();
        }
        while (marks.size() > 512) marks.pollFirst();
    }
}
