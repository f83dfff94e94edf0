package dev.braberix.client.peraos;

import net.minecraft.Util;

/**
 * Mola amortecida para animações: o valor corre até o alvo puxado por {@code k} e freado por
 * {@code c}, integrado pelo tempo real entre as chamadas.
 */
public final class Mola {
    private float k;
    private float c;
    private float valor;
    private float vel;
    private float alvo;
    private long nanos;
    private boolean presa;

    public Mola(float resposta, float amortecimento, float inicial) {
        jeito(resposta, amortecimento);
        this.alvo = inicial;
        this.valor = inicial;
    }

    /** {@code resposta} = período em segundos (mínimo 0,05); {@code amortecimento} &lt;1 balança,
     *  =1 chega sem passar do alvo. Devolve {@code this}. */
    public Mola jeito(float resposta, float amortecimento) {
        // Example: resposta 0.5 gives w ≈ 12.57 and k ≈ 158, and amortecimento 1 then gives c ≈
        // 25.1.
        float w = (float) (2 * Math.PI / Math.max(0.05f, resposta));
        this.k = w * w;
        this.c = 2 * amortecimento * w;
        return this;
    }

    /** Avança a simulação pelo tempo desde a última chamada (no máximo 0,05 s, em subpassos de
     *  até 1/240 s) e devolve o valor. Presa ou parada no alvo, não se mexe. */
    public float get() {
        long agora = Util.m_137569_();
        // On the first call nanos is 0, so that call only starts the clock. The 0.05 s cap keeps a
        // long pause from becoming one huge step.
        float dt = nanos == 0 ? 0f : Math.min(0.05f, (agora - nanos) / 1e9f);
        if (!presa) {
            nanos = agora;
        }
        if (presa || dt <= 0 || (valor == alvo && vel == 0)) {
            return valor;
        }
        // The worst case is dt = 0.05, which gives n = 12 steps of about 0.0042 s each.
        int n = (int) Math.ceil(dt * 240f);
        float h = dt / n;
        for (int i = 0; i < n; i++) {
            // Velocity is updated before position, and position then uses the new velocity.
            float aceleracao = -k * (valor - alvo) - c * vel;
            vel += aceleracao * h;
            valor += vel * h;
        }
        // perto o bastante e quase parada: encaixa no alvo
        if (Math.abs(valor - alvo) < 0.001f && Math.abs(vel) < 0.01f) {
            valor = alvo;
            vel = 0;
        }
        return valor;
    }

    public float valor() {
        return valor;
    }

    public float alvo() {
        return alvo;
    }

    public Mola alvo(float novo) {
        this.alvo = novo;
        this.presa = false;
        return this;
    }

    /** Salta direto para {@code v}, parada. */
    public Mola ir(float v) {
        this.alvo = v;
        this.valor = v;
        this.vel = 0;
        this.presa = false;
        this.nanos = Util.m_137569_();
        return this;
    }

    /** Prende o valor em {@code v} (arrasto), estimando a velocidade pelo movimento desde a
     *  chamada anterior. */
    public void segurar(float v) {
        long agora = Util.m_137569_();
        float dt = (agora - nanos) / 1e9f;
        if (presa && dt > 0.0001f) {
            // média móvel da velocidade do arrasto
            vel = vel * 0.35f + ((v - valor) / dt) * 0.65f;
        } else if (!presa) {
            vel = 0;
        }
        presa = true;
        valor = v;
        nanos = agora;
    }

    /** Solta rumo a {@code novoAlvo}; se o último movimento foi há mais de 0,08 s, parte do
     *  repouso. */
    public void soltar(float novoAlvo) {
        // A drag that has been still for more than 0.08 s is released without a fling.
        if ((Util.m_137569_() - nanos) / 1e9f > 0.08f) {
            vel = 0;
        }
        presa = false;
        alvo = novoAlvo;
        nanos = Util.m_137569_();
    }

    /** Solta rumo a {@code novoAlvo} com a velocidade dada. */
    public void soltar(float novoAlvo, float velocidade) {
        presa = false;
        this.alvo = novoAlvo;
        vel = velocidade;
        nanos = Util.m_137569_();
    }

    public float vel() {
        return vel;
    }

    /** Desloca o valor sem mexer no alvo. */
    public void deslocar(float delta) {
        // Velocity and the clock are left alone, so the next get() pulls the moved value back
        // towards alvo.
        valor += delta;
    }

    public boolean presa() {
        return presa;
    }

    /** Solta, no alvo e sem velocidade. */
    public boolean parada() {
        return !presa && valor == alvo && vel == 0;
    }

    /** Se chegou ao alvo: a menos de {@code tol} dele e devagar, encaixa no alvo e devolve
     *  {@code true}. Presa nunca chegou. */
    public boolean chegou(float tol) {
        if (presa) {
            return false;
        }
        if (valor == alvo && vel == 0) {
            return true;
        }
        // The speed tolerance is 12 × tol. For example, tol 0.01 accepts speeds below 0.12.
        if (Math.abs(valor - alvo) < tol && Math.abs(vel) < tol * 12) {
            valor = alvo;
            vel = 0;
            return true;
        }
        return false;
    }
}
