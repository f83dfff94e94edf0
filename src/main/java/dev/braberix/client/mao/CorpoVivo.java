package dev.braberix.client.mao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * Vida do corpo que segura o celular. Molas suavizam a respiração, o ritmo
 * e os pequenos ajustes automáticos de pose feitos quando o jogador fica
 * parado.
 */
final class CorpoVivo
{

    // ---- duração do ciclo de respiração (segundos por ciclo) ----
    /** Parado. Maior = mais lento. */
    private static final float RESPIRO_PARADO = 4.2f;
    /** Andando. */
    private static final float RESPIRO_ANDANDO = 3.3f;
    /** Correndo. */
    private static final float RESPIRO_CORRENDO = 2.3f;

    // ---- o quanto cada batida mexe (em pixels) ----
    private static final float SOBE = 0.07f; // cima-baixo na respiração
    private static final float CHEGA = 0.04f; // frente-trás na respiração
    private static final float INCLINA = 0.22f; // inclinação da respiração

    // ---- firmar no rosto ----
    private static final float TIRA_BALANCO = 0.88f; // parte do balanço da caminhada que é tirada
    private static final float TIRA_GIRO = 0.65f; // parte do atraso do giro que é tirada

    private CorpoVivo() {}

    private static final Random SORTE = new Random();

    private static final Mola RITMO = new Mola(0.40f, 1.0f, 0f); // período da respiração
    private static final Mola AR = new Mola(0.60f, 1.0f, 0f); // multiplicador de força
    private static final Mola AX = new Mola(1.10f, 0.55f, 0f);
    private static final Mola AY = new Mola(1.10f, 0.55f, 0f);
    private static final Mola ROLA = new Mola(1.10f, 0.55f, 0f);
    private static final Mola GIRA = new Mola(1.10f, 0.55f, 0f);
    private static final Mola ARFA = new Mola(1.10f, 0.55f, 0f);
    private static final Mola P1X = new Mola(2.0f, 0.65f, 0f); // ponto 1: x
    private static final Mola P1Y = new Mola(2.0f, 0.65f, 0f); // ponto 1: y
    private static final Mola P2X = new Mola(2.0f, 0.65f, 0f); // ponto 2: x
    private static final Mola P2Y = new Mola(2.0f, 0.65f, 0f); // ponto 2: y

    // metas do ajuste na mão: {x,y,rola,gira,arfa,p1x,p1y,p2x,p2y}
    private static final float[] ALVO = new float[9];

    private static long nanos = 0L;
    private static float fase = 0f;
    private static float proximo = 1.5f; // tempo até o próximo ajuste de pose
    private static float sobe, chega, inclina; // deslocamentos atuais da respiração

    private static float ax, ay, rola, gira, arfa;
    private static float p1x, p1y, p2x, p2y;

    /* Executa 1x por quadro. a = intensidade da respiração (0..1), mira =
     * reduz o movimento, quieto = permite ajustes de pose quando parado. */
    static void quadro(LocalPlayer p, float a, boolean mira, boolean quieto)
    {
        long agora = Util.m_137569_();

        // The first frame after start has no previous time, so dt is taken as 1 s. The springs
        // receive this raw dt, while the phase and the pose timer use dtc, capped at 0.1 s.
        float dt = nanos == 0L ? 1f : (agora - nanos) / 1_000_000_000f;
        nanos = agora;
        float dtc = Math.min(0.1f, dt); // segura o salto de um quadro lento

        float pt = Minecraft.m_91087_().getPartialTick();
        // The interpolated value is divided by 0.1 and clamped, so 0.05 gives 0.5 and anything at
        // 0.1 or above counts as full walking.
        float andar = Mth.m_14036_(Mth.m_14179_(pt,
                p.f_36099_, p.f_36100_) / 0.1f, 0f, 1f);
        boolean correndo = p.m_20142_();

        // ---- respiração (mola -> nunca pula de ritmo) ----
        float periodo = RITMO.passo(dt,
                correndo ? RESPIRO_CORRENDO : Mth.m_14179_(andar,
                        RESPIRO_PARADO, RESPIRO_ANDANDO));
        // The divisor is kept at least 1 so one frame never advances the phase by more than dtc.
        // For example, a period of 4.2 and dtc of 0.016 advance about 0.0038. The modulo keeps
        // fase in [0, 1).
        fase = (fase + dtc / Math.max(1f, periodo)) % 1f;

        // mirando a amplitude cai; andar ou correr a aumenta.
        float forca = AR.passo(dt,
                (mira ? 0.30f : 1f) * (correndo ? 1.5f : 1f + 0.15f * andar));

        // fase 0..0.4 = subida rápida, fase 0.4..1 = descida lenta.
        float th = fase < 0.4f ? (fase / 0.4f) * (float) Math.PI
                : (float) Math.PI * (1f + (fase - 0.4f) / 0.6f);
        // (1 - cos th) / 2 runs 0 to 1 on the rise and 1 to 0 on the fall. Subtracting 0.5 centres
        // it on -0.5..+0.5 before scaling by force and by the clamped a.
        float r = ((1f - Mth.m_14089_(th)) / 2f - 0.5f) * forca
                * Mth.m_14036_(a, 0f, 1f);

        // At peak r = 0.5 with force 1 and a = 1, this gives sobe 0.035, chega 0.02 and inclina
        // 0.11 pixels.
        sobe = SOBE * r;
        chega = CHEGA * r;
        inclina = INCLINA * r;

        // Sem respiração plena, mirando ou andando: zera as metas de ajuste
        // e adia o próximo.
        boolean inactive = a < 0.95f;
        // Any one of these conditions resets the wait to 1..2.5 s, so an adjustment never comes
        // sooner than 1 s after becoming still.
        if (inactive || mira || andar > 0.05f)
        {
            Arrays.fill(ALVO, 0f);
            proximo = 1f + SORTE.nextFloat() * 1.5f;
        } else if (quieto)
        {
            // The countdown runs only while quieto. After an adjustment, the next one waits 4..10
            // s.
            if ((proximo -= dtc) <= 0f)
            {
                ajeitar();
                proximo = 4f + SORTE.nextFloat() * 6f;
            }
        }

        /* Com as metas zeradas a respiração acima continua; as molas só
         * levam a pose de volta ao repouso. */
        ax = AX.passo(dt, ALVO[0]);
        ay = AY.passo(dt, ALVO[1]);
        rola = ROLA.passo(dt, ALVO[2]);
        gira = GIRA.passo(dt, ALVO[3]);
        arfa = ARFA.passo(dt, ALVO[4]);
        p1x = P1X.passo(dt, ALVO[5]);
        p1y = P1Y.passo(dt, ALVO[6]);
        p2x = P2X.passo(dt, ALVO[7]);
        p2y = P2Y.passo(dt, ALVO[8]);
    }

    /* Sorteia um novo ajuste na mão. As metas dos pontos que não forem
     * sorteadas mantêm o valor anterior. */
    private static void ajeitar()
    {
        ALVO[0] = faixa(0.05f); // x do centro
        ALVO[1] = faixa(0.04f); // y do centro
        ALVO[2] = faixa(0.50f); // rolamento do corpo
        ALVO[3] = faixa(0.40f); // giro do corpo
        ALVO[4] = faixa(0.40f); // inclinação frente-trás

        // There is a 45% chance of moving point 1 and a 40% chance of moving point 2. In the
        // remaining 15% only the centre and body targets change.
        float s = SORTE.nextFloat();
        if (s < 0.45f)
        { // move o ponto 1
            ALVO[5] = faixa(0.22f);
            ALVO[6] = faixa(0.15f);
        } else if (s < 0.85f)
        { // move o ponto 2
            ALVO[7] = faixa(0.22f);
            ALVO[8] = faixa(0.15f);
        }

        // dá um empurrão curto na mola vertical
        AY.empurrar(-0.25f);
    }

    /**
     * The result is uniform in [-max, max). For example, 0.22 gives values between -0.22 and 0.22.
     */
    private static float faixa(float max)
    {
        return (SORTE.nextFloat() * 2f - 1f) * max;
    }

    /** Compensa, proporcionalmente a {@code firme}, o atraso do giro da
     *  câmera e o balanço da caminhada. */
    static void firmar(PoseStack ps, LocalPlayer p, float firme)
    {
        // At or below 0.001 the pose is left exactly as it was.
        if (firme <= 0.001f)
            return;

        Minecraft mc = Minecraft.m_91087_();
        float pt = mc.getPartialTick();
        // The full lag is undone first, before the walking sway; the last two rotations then give
        // back part of it in reverse axis order.
        float gx = (p.m_5686_(pt) - Mth.m_14179_(pt,
                p.f_108588_, p.f_108586_)) * 0.1f;
        float gy = (p.m_5675_(pt) - Mth.m_14179_(pt,
                p.f_108587_, p.f_108585_)) * 0.1f;
        ps.m_252781_(Axis.f_252436_.m_252977_(-gy)); // de lado
        ps.m_252781_(Axis.f_252529_.m_252977_(-gx)); // subir/descer

        // balanço da visão ligado: tira parte do balanço da caminhada
        if (mc.f_91066_.m_231830_().m_231551_() && mc.m_91288_() instanceof Player)
        {
            float w = -(p.f_19787_ + (p.f_19787_ - p.f_19867_) * pt);
            float b = Mth.m_14179_(pt, p.f_36099_, p.f_36100_);
            float tx = Mth.m_14031_(w * (float) Math.PI) * b * 0.5f;
            float ty = -Math.abs(Mth.m_14089_(w * (float) Math.PI) * b);
            float rz = Mth.m_14031_(w * (float) Math.PI) * b * 3.0f;
            float rx = Math.abs(Mth.m_14089_(w * (float) Math.PI - 0.2f) * b) * 5.0f;

            // At firme 1, 88% of the sway is removed and 12% stays. At firme 0.5, 44% is removed.
            float tira = TIRA_BALANCO * firme, fica = 1f - tira;
            // The sway is cancelled in reverse order: rx, then rz, then the translation. Only the
            // kept share of each rotation is reapplied.
            ps.m_252781_(Axis.f_252529_.m_252977_(-rx));
            ps.m_252781_(Axis.f_252403_.m_252977_(-rz));
            ps.m_252880_(-tx * tira, -ty * tira, 0f);
            ps.m_252781_(Axis.f_252403_.m_252977_(rz * fica));
            ps.m_252781_(Axis.f_252529_.m_252977_(rx * fica));
        }

        // devolve a parte do giro que não é tirada.
        float fica = 1f - TIRA_GIRO * firme;
        ps.m_252781_(Axis.f_252529_.m_252977_(gx * fica));
        ps.m_252781_(Axis.f_252436_.m_252977_(gy * fica));
    }

    /* Aplica os ajustes de pose e a respiração em torno de centro. */
    static void aplicar(PoseStack ps, Vector3f centro)
    {
        // valores em pixels, divididos por 16 para blocos.
        ps.m_252880_((centro.x + ax) / 16f,
                (centro.y + ay + sobe) / 16f, (centro.z + chega) / 16f);
        // The rotations act about centro because of the surrounding translations. Only ax, ay,
        // sobe and chega are not undone, so they remain as an offset.
        ps.m_252781_(Axis.f_252403_.m_252977_(rola));
        ps.m_252781_(Axis.f_252436_.m_252977_(gira));
        ps.m_252781_(Axis.f_252529_.m_252977_(arfa + inclina));
        ps.m_252880_(-centro.x / 16f, -centro.y / 16f, -centro.z / 16f);
    }

    /** Deslocamento (pixels) de um ponto em relação ao repouso:
     *  1 = ponto 1, 2 = ponto 2, outro valor = 0. */
    static float pegaX(int qual)
    {
        // Any index other than 1 or 2 yields 0.
        return qual == 1 ? p1x : qual == 2 ? p2x : 0f;
    }

    static float pegaY(int qual)
    {
        return qual == 1 ? p1y : qual == 2 ? p2y : 0f;
    }
}
