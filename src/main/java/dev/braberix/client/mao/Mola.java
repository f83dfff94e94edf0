package dev.braberix.client.mao;

/**
 * Sistema de segunda ordem (frequência, amortecimento, resposta) que segue um
 * alvo, integrado em subpassos de até 1/240 s, no máximo 12 por chamada.
 */
final class Mola {
    private static final float PASSO = 1f / 240f;

    private final float k1, k2, k3;
    private float x0, y, v;
    private boolean viva;

    /**
     * k1 = ζ/(πf), k2 = 1/(2πf)², k3 = rζ/(2πf). Example: f = 2 and ζ = 1 give w ≈ 12.57, k1 ≈
     * 0.159 and k2 ≈ 0.00633.
     */
    Mola(float frequencia, float amortecimento, float resposta) {
        float w = (float) (2 * Math.PI * frequencia);
        this.k1 = amortecimento / (float) (Math.PI * frequencia);
        this.k2 = 1f / (w * w);
        this.k3 = resposta * amortecimento / w;
    }

    /** Avança {@code dt} segundos rumo a {@code x}. Na primeira chamada, ou com {@code dt}
     *  acima de 0,25 s, salta direto para {@code x} sem velocidade. */
    float passo(float dt, float x) {
        if (!viva || dt > 0.25f) {
            y = x;
            x0 = x;
            v = 0;
            viva = true;
            return y;
        }
        if (dt <= 0f) return y;
        // dt = 0.02 s gives 5 substeps of 0.004 s. Above 0.05 s the cap of 12 makes each substep
        // longer than PASSO.
        int n = Math.min(12, (int) Math.ceil(dt / PASSO));
        float h = dt / n;
        float xv = (x - x0) / dt;
        // Raising k2 for large h keeps the explicit step from growing into oscillation.
        float k2s = Math.max(k2, Math.max(h * h / 2f + h * k1 / 2f, h * k1));
        for (int i = 1; i <= n; i++) {
            // The target moves linearly across the substeps, from x0 to x.
            float xi = x0 + (x - x0) * i / n;
            y += h * v;
            v += h * (xi + k3 * xv - y - k1 * v) / k2s;
        }
        x0 = x;
        return y;
    }

    float valor() {
        return y;
    }

    /** Injeta velocidade no instante atual. */
    void empurrar(float dv) {
        if (viva) v += dv;
    }

    /** Faz a próxima chamada de {@link #passo} saltar para o alvo. */
    void zerar() {
        viva = false;
    }
}
