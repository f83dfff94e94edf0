package dev.braberix.client.peraos;

import net.minecraft.Util;
import net.minecraft.util.Mth;

/**
 * A mola da rolagem do PeraOS: a lista corre com pegada (fica em cima do dedo)
 * e solta com inércia e freio.
 *
 * <p>A posição pode sair da faixa dos dois lados. Fora do topo ou da base o
 * puxão vira arraste elástico, e solto o dedo a tela volta sozinha pra borda.
 */
public final class Rolagem {

    /**
     * Position and speed in scroll units. Speed is units per second, and positive moves toward
     * max.
     */
    private float pos, vel;
    /**
     * Alvo de uma corrida curta e macia (roda do mouse, {@link #ir}, encaixe);
     * {@code NaN} quando não tem para onde ir.
     */
    private float alvoRoda = Float.NaN;
    private float max;
    private boolean segurando;
    private long nanos;
    /** Passo do encaixe: a tela para num múltiplo dele; 0 desliga. */
    private float encaixe;

    /** Liga o encaixe com o passo dado. */
    public Rolagem encaixe(float passo) {
        encaixe = passo;
        return this;
    }

    /** Vai sozinha até {@code alvo}, dentro da faixa. */
    public void ir(float alvo) {
        // Clamped to the max from the last pos() call, which is 0 before the first one.
        alvoRoda = Mth.m_14036_(alvo, 0F, max);
        vel = 0;
    }

    /** Onde a tela está agora, sem avançar nada. */
    public float agora() {
        return pos;
    }

    /** Pousa na posição na hora, sem deslizar até lá. */
    public void pular(float p) {
        // Not clamped. The next pos() springs the position back if it is out of range.
        pos = p;
        vel = 0;
        alvoRoda = Float.NaN;
    }

    /** Avança um quadro e devolve a posição corrente (ainda não clampada). */
    public float pos(float max) {
        // Remembers max for ir, arrastar and rodinha between frames.
        this.max = Math.max(0, max);
        long agora = Util.m_137569_();
        // The first frame moves nothing. The 0.05 s cap stops a long pause from jumping the list.
        float dt = nanos == 0L ? 0F : Math.min(0.05F, (agora - nanos) / 1_000_000_000F);
        nanos = agora;
        if (!segurando) {
            // Corrida curta até o alvo: cada quadro anda uma fração do que falta.
            if (!Float.isNaN(alvoRoda)) {
                // Moves a fraction of the remaining distance that depends on time, not on frame
                // rate. At 60 fps that is about 23% per frame.
                pos += (alvoRoda - pos) * (1F - (float) Math.exp(-dt * 16F));
                if (Math.abs(alvoRoda - pos) < 0.3F) {
                    pos = alvoRoda;
                    alvoRoda = Float.NaN;
                }
            } else if (vel != 0F) {
                pos += vel * dt;
                // Per second the speed is multiplied by about 0.015.
                vel *= (float) Math.exp(-dt * 4.2F); // freio que não depende do quadro
                // Below 6 units/s the movement would only be an invisible drift.
                if (Math.abs(vel) < 6F) {
                    vel = 0F;
                }
                // Embalo fraco dentro da faixa: termina no encaixe mais perto.
                if (encaixe > 0F && Math.abs(vel) < 60F && pos >= 0 && pos <= this.max) {
                    // With a step of 40, a stop at 57 goes to 40.
                    alvoRoda = Mth.m_14036_(Math.round(pos / encaixe) * encaixe, 0F, this.max);
                    vel = 0F;
                }
            } else if (encaixe > 0F && pos >= 0 && pos <= this.max
                    && Math.abs(pos - Math.round(pos / encaixe) * encaixe) > 0.01F) {
                // Parada fora do encaixe: leva até o mais perto.
                alvoRoda = Mth.m_14036_(Math.round(pos / encaixe) * encaixe, 0F, this.max);
            }
            // Fora da faixa: volta macia para a borda.
            if (pos < 0F) {
                // Outward speed is cancelled so the spring back is not fought.
                pos += (0F - pos) * (1F - (float) Math.exp(-dt * 14F));
                if (vel < 0F) {
                    vel = 0F;
                }
                // Inside 0.3 it lands exactly on the edge, so the approach ends.
                if (pos > -0.3F) {
                    pos = 0F;
                }
            } else if (pos > this.max) {
                pos += (this.max - pos) * (1F - (float) Math.exp(-dt * 14F));
                if (vel > 0F) {
                    vel = 0F;
                }
                if (pos < this.max + 0.3F) {
                    pos = this.max;
                }
            }
        }
        return pos;
    }

    /**
     * O dedo encosta: para o embalo e segura a lista. Devolve se ela ainda
     * estava andando.
     */
    public boolean pegar() {
        // Reports movement faster than 25 units/s, or a pending target, before both are cancelled.
        boolean andando = Math.abs(vel) > 25F || !Float.isNaN(alvoRoda);
        segurando = true;
        vel = 0F;
        alvoRoda = Float.NaN;
        return andando;
    }

    /** Segue o dedo. {@code dy < 0} arrasta pra cima (vê o de baixo). */
    public void arrastar(float dy) {
        float novo = pos - dy;
        // Passou da borda: o movimento fica cada vez mais duro quanto mais
        // longe da faixa.
        if (novo < 0 || novo > max) {
            float fora = novo < 0 ? -novo : novo - max;
            // At 18 units past the edge a drag moves by half, and at 36 units past it moves by a
            // third.
            float resist = 1F / (1F + fora / 18F);
            novo = pos - dy * resist;
        }
        pos = novo;
    }

    /** Larga com a velocidade do dedo; a inércia cuida do resto. */
    public void soltar(float vy) {
        segurando = false;
        // Sign flipped because a drag with dy < 0 raises pos. Clamped to ±900 units/s.
        vel = Mth.m_14036_(-vy, -900F, 900F);
    }

    /** Roda do mouse: desliza suave {@code passo} por clique, somando ao alvo que já corria. */
    public void rodinha(double delta, float passo) {
        // Fast wheel clicks add onto the pending target instead of restarting from where the list
        // is now.
        float base = Float.isNaN(alvoRoda) ? pos : alvoRoda;
        alvoRoda = Mth.m_14036_(base - (float) delta * passo, 0F, max);
        vel = 0F;
    }

    public void topo() {
        pos = 0F;
        vel = 0F;
        alvoRoda = Float.NaN;
    }
}
