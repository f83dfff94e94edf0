package dev.braberix.client.audio;

import dev.braberix.BrabeRix;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * Entrega PCM ao SoundEngine na cadência que ele pedir, alinhando cada fatia ao instante em que
 * deve ser ouvida:
 * <ul>
 *   <li>Cedo demais (mais de {@value #EARLY_TOLERANCE_MS} ms adiantada): entra silêncio até chegar a
 *       hora da amostra.</li>
 *   <li>Atrasada demais (mais de {@value #LATE_TOLERANCE_MS} ms): as amostras vencidas são descartadas.</li>
 * </ul>
 * Enquanto a fila inicial de QUEUE_MS ms não foi entregue, o instante de saída é contado a partir do
 * que já foi entregue; depois, a partir do relógio de parede.
 */
public final class ScreenAudioStream implements AudioStream {
    private static final int EARLY_TOLERANCE_MS = 30;
    private static final int LATE_TOLERANCE_MS = 80;
    private static final int QUEUE_MS = 200; // tamanho da fila inicial

    private final PcmRing ring;
    private final AudioFormat format;
    private final int rate;
    private final int inFrame;  // bytes de uma amostra no PCM do ring
    private final int outFrame; // bytes de uma amostra no PCM que o jogo pede
    /** Atraso, em ms, até o som entregue ser ouvido. */
    private final int latencyMs;
    private byte[] scratch = new byte[0];
    private volatile boolean closed;

    private final long createdAt = System.currentTimeMillis();
    private volatile long firstSoundAt;
    private long startedAt;
    private long framesOut;

    public ScreenAudioStream(PcmRing ring, int rate, int inChannels, int outChannels, int latencyMs) {
        this.ring = ring;
        this.rate = rate;
        this.format = new AudioFormat(rate, 16, outChannels, true, false);
        this.inFrame = inChannels * 2;
        this.outFrame = outChannels * 2;
        this.latencyMs = latencyMs;
    }

    @Override
    public AudioFormat m_6206_() { return format; }

    @Override
    public ByteBuffer m_7118_(int size) {
        // no máximo 50 ms de áudio por pedido
        int frames = Math.max(1, Math.min(size / outFrame, rate / 20));
        ByteBuffer out = BufferUtils.createByteBuffer(frames * outFrame);
        long now = System.currentTimeMillis();
        if (startedAt == 0) startedAt = now;
        // Durante a fila inicial, o instante de saída vem do que já foi entregue; depois, do relógio de parede.
        long queued = framesOut * 1000L / rate;
        // Early requests arrive in quick succession, so the wall clock would give them almost the
        // same instant. Counting the audio already delivered spaces them by their duration.
        long playAt = queued < QUEUE_MS
                ? startedAt + queued + (latencyMs - QUEUE_MS)
                : now + latencyMs;
        if (!closed) {
            int silence = 0;
            long due = ring.headDueMs();
            if (due != PcmRing.UNKNOWN) {
                long diff = due - playAt; // > 0 ⇒ a amostra ainda está no futuro
                if (diff > EARLY_TOLERANCE_MS) {
                    // Example: diff 40 ms at 48000 Hz gives 1920 frames of silence, capped at the
                    // request size.
                    silence = (int) Math.min(frames, diff * rate / 1000);
                } else if (diff < -LATE_TOLERANCE_MS) {
                    // Drops at most one second of frames per request.
                    long late = Math.min(rate, -diff * rate / 1000); // no máximo 1 s se desfaz
                    ring.skip((int) late * inFrame);
                }
            }
            for (int i = 0; i < silence * outFrame; i++) out.put((byte) 0);
            // The audio after the silence is due that much later.
            copy(out, frames - silence, playAt + silence * 1000L / rate);
        }
        // underrun: o restante fica em silêncio
        while (out.hasRemaining()) out.put((byte) 0);
        out.flip();
        // Counts the whole request, including silence and underrun padding.
        framesOut += frames;
        return out;
    }

    private void copy(ByteBuffer out, int frames, long playAt) {
        if (frames <= 0) return;
        int need = frames * inFrame;
        if (scratch.length < need) scratch = new byte[need];
        int got = ring.read(scratch, 0, need);
        got -= got % inFrame; // nunca meia amostra
        if (firstSoundAt == 0 && got > 0) {
            // The +1 keeps the value non-zero, because 0 means no sound has come out yet.
            firstSoundAt = Math.max(playAt, createdAt + 1);
            if (Boolean.getBoolean("braberix.debugvlc")) {
                BrabeRix.LOG.info("[BrabeRix/av] som saindo {} ms depois de criar o som do aparelho",
                        firstSoundAt - createdAt);
            }
        }
        // Equal frame sizes mean equal channel counts, so the bytes pass through unchanged.
        if (inFrame == outFrame) {
            out.put(scratch, 0, got);
        } else { // estéreo → mono
            for (int i = 0; i + 3 < got; i += 4) {
                // Little-endian 16-bit samples. Averaging in int keeps the result within short
                // range.
                int l = (short) (scratch[i] & 0xff | scratch[i + 1] << 8);
                int r = (short) (scratch[i + 2] & 0xff | scratch[i + 3] << 8);
                int m = (l + r) / 2;
                out.put((byte) m);
                out.put((byte) (m >> 8));
            }
        }
    }

    /** Instante (relógio de parede) em que a primeira amostra sai, ou 0 se ainda não saiu. */
    public long firstSoundAt() { return firstSoundAt; }

    @Override
    public void close() { closed = true; }
}
