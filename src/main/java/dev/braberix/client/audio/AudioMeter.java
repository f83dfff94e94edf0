package dev.braberix.client.audio;

import com.sun.jna.Pointer;

import java.util.Arrays;

/**
 * Medidor de espectro do som do aparelho: cada chunk decodificado vira 16 barras log-espaçadas.
 * A amostra é carimbada com o instante (relógio de parede) em que aquele chunk será ouvido, e a
 * barra só é mostrada quando esse instante é alcançado, para bater com o que o jogador ouve.
 */
public final class AudioMeter {
    public static final int BANDS = 16;
    private static final int N = 512;
    private static final int FRAMES = 96;
    private static final float[] WINDOW = new float[N];
    private static final int[] EDGES = new int[BANDS + 1];

    static {
        // Hann window over the 512 points, so the abrupt chunk edges do not smear energy across
        // bins. WINDOW[0] is 0 and the middle of the window is about 1.
        for (int i = 0; i < N; i++) WINDOW[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1)));
        double lo = Math.log(45), hi = Math.log(16000);
        for (int b = 0; b <= BANDS; b++) {
            double hz = Math.exp(lo + (hi - lo) * b / BANDS);
            // Converts a frequency to an FFT bin index, assuming 48 kHz. For example, 45 Hz gives
            // 45*512/48000 ≈ 0.48, which rounds to 0 and is clamped to 1. 16000 Hz gives 170.67,
            // which rounds to 171.
            EDGES[b] = (int) Math.max(1, Math.round(hz * N / 48000.0));
        }
        // The lowest edges round to the same bin. Forcing the edges to be strictly increasing
        // gives every band at least one bin.
        for (int b = 1; b <= BANDS; b++) if (EDGES[b] <= EDGES[b - 1]) EDGES[b] = EDGES[b - 1] + 1;
    }

    /**
     * A value of 0 marks an empty slot, and read skips it. That is why clear only resets due.
     */
    private final long[] due = new long[FRAMES]; // 0 = vago
    private final float[][] bands = new float[FRAMES][BANDS];
    private int head;
    private final short[] pcm = new short[2 * N];
    private final float[] re = new float[N];
    private final float[] im = new float[N];

    /** Calcula as bandas de um buffer estéreo e o guarda com o instante em que ele será ouvido. */
    public void analyze(Pointer samples, int frames, long dueMs) {
        int n = Math.min(N, frames);
        // Chunks under 64 frames are ignored. Longer chunks use only their first 512 frames, and
        // shorter ones are zero-padded.
        if (n < 64) return;
        samples.read(0, pcm, 0, n * 2);
        for (int i = 0; i < N; i++) {
            // Averages left and right. A sum of two shorts divided by 65536 falls roughly within
            // -1..1.
            float v = i < n ? (pcm[i * 2] + pcm[i * 2 + 1]) / 65536f : 0f;
            re[i] = v * WINDOW[i];
            im[i] = 0f;
        }
        fft(re, im);
        float[] out = new float[BANDS];
        for (int b = 0; b < BANDS; b++) {
            float peak = 0;
            for (int k = EDGES[b]; k < EDGES[b + 1] && k < N / 2; k++) {
                float m = re[k] * re[k] + im[k] * im[k];
                if (m > peak) peak = m;
            }
            // Subtracts the peak gain of a full-scale tone under a Hann window (N/4). It also adds
            // 0.9 dB per band so the upper bands are not always lower.
            double db = 10 * Math.log10(peak + 1e-12) - 20 * Math.log10(N / 4.0) + b * 0.9;
            // Maps -62..-8 dB linearly onto 0..1 and clamps.
            out[b] = (float) Math.max(0, Math.min(1, (db + 62) / 54));
        }
        // out is a fresh array, so the reader never sees one half-filled. Advancing head first
        // means the slot overwritten is always the oldest.
        synchronized (this) {
            head = (head + 1) % FRAMES;
            due[head] = dueMs;
            bands[head] = out;
        }
    }

    /** Bandas do som já audível no instante dado, ou falso se não houve som recente. */
    public synchronized boolean read(long nowMs, float[] outBands) {
        int best = -1;
        long bestDue = Long.MIN_VALUE;
        for (int i = 0; i < FRAMES; i++) {
            long d = due[i];
            if (d != 0 && d <= nowMs && d > bestDue) { best = i; bestDue = d; }
        }
        // The latest audible sample counts only if it is at most 400 ms old. Anything older is
        // reported as no sound.
        if (best < 0 || nowMs - bestDue > 400) return false;
        System.arraycopy(bands[best], 0, outBands, 0, Math.min(BANDS, outBands.length));
        return true;
    }

    public synchronized void clear() { Arrays.fill(due, 0L); }

    /**
     * In-place radix-2 FFT. The length must be a power of two, which here is always 512.
     */
    private static void fft(float[] re, float[] im) {
        int n = re.length;
        // Bit-reversal reordering, required before the butterflies below.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            float wr = (float) Math.cos(ang), wi = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    float tr = re[b] * cr - im[b] * ci, ti = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - tr; im[b] = im[a] - ti;
                    re[a] += tr; im[a] += ti;
                    // Advances the twiddle factor by complex multiplication instead of calling cos
                    // and sin for every k.
                    float ncr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = ncr;
                }
            }
        }
    }
}
