package dev.braberix.files;

/**
 * Janela de envio dos arquivos em pedaços de 30 KB: quem manda só segue enquanto os bytes sem
 * confirmação cabem nela, e cada ACK abre espaço. Mede também a taxa confirmada.
 *
 * <p>Não é thread-safe: cada envio a usa numa thread só.
 */
public final class FlowWindow {
    /** Bytes em voo sem confirmação: 8 pedaços de 30720. */
    private static final long JANELA = 8L * 30720L;
    /** Intervalo mínimo entre duas medidas da taxa. */
    private static final long MEDIDA_NS = 250_000_000L;

    private long sent;
    private long acked;
    private long medidoEm = System.nanoTime();
    private long medidoBytes;
    private double rate;

    public boolean canSend() { return sent - acked < JANELA; }

    /** Total de bytes já mandados (acumulado, não o tamanho do pedaço). */
    public void sent(long totalSent) { sent = Math.max(sent, totalSent); }

    /** Total de bytes que o outro lado confirmou ter recebido. */
    public void ack(long totalReceived) {
        // A late ACK with a smaller total changes nothing.
        if (totalReceived <= acked) return;
        acked = totalReceived;
        long agora = System.nanoTime();
        long dt = agora - medidoEm;
        if (dt < MEDIDA_NS) return;
        double medida = (acked - medidoBytes) * 1e9 / dt;
        // Média suave: metade da medida nova, metade da anterior.
        rate = rate == 0 ? medida : (rate + medida) / 2;
        medidoEm = agora;
        medidoBytes = acked;
    }

    /** Bytes por segundo confirmados; 0 até a primeira medida. */
    public double rate() { return rate; }
}
