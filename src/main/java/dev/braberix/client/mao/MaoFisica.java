package dev.braberix.client.mao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Física do braço em primeira pessoa: aplica, como acréscimo sobre a animação, os
 * efeitos de o corpo virar, se mover, pular, cair e voar, com molas amortecidas (o
 * braço atrasa e se acomoda em vez de colar na câmera) e corrida como batidas de pé.
 * Tudo vem do jogador. Usa o tempo real (Util.getNanos + partialTick) para se manter
 * suave com qualquer taxa de quadros.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MaoFisica {

    // Sensibilidades (quanto reagir) e limites (em graus).
    private static final float ATRASO = 0.014f, ATRASO_MAX = 6f;
    private static final float PESO = 6f, PESO_MAX = 4f;
    private static final float COSTUME = 0.22f;
    private static final float POUSO = 85f, POUSO_MAX = 60f, POUSO_MIN = 0.15f;
    private static final float SEGUE = 0.30f, SEGUE_MAX = 3f;
    private static final float INCLINA = 0.04f, INCLINA_MAX = 1.5f;

    private MaoFisica() {
    }

    // ---- molas ----
    private static final Mola GUINADA = new Mola(2.4f, 0.45f, 0);
    private static final Mola ARFAGEM = new Mola(2.4f, 0.45f, 0);
    private static final Mola CX = new Mola(3.0f, 0.35f, 0);
    private static final Mola CY = new Mola(3.0f, 0.35f, 0);
    private static final Mola CZ = new Mola(3.0f, 0.35f, 0);
    private static final Mola CORRIDA = new Mola(1.5f, 0.8f, 0);
    private static final Mola VOO = new Mola(1.4f, 0.85f, 0);
    // vento do voo: sobe com a velocidade horizontal enquanto está no ar
    private static final Mola VENTO = new Mola(1.2f, 0.80f, 0);
    private static final float VOO_Y = 0.6f, VOO_Z = 0.9f;
    private static final float VENTO_MAX = 6f, VENTO_VEL = 0.3f;
    // câmera (em graus) — só 1ª pessoa
    private static final Mola CAM_G = new Mola(1.3f, 0.75f, 0);
    private static final Mola CAM_A = new Mola(1.3f, 0.75f, 0);
    private static final Mola CAM_R = new Mola(1.3f, 0.75f, 0);

    // velocidade (movimento) e sua versão costumada (simula o "peso" do braço)
    private static final Vector3f V = new Vector3f();
    private static final Vector3f V0 = new Vector3f();
    private static final Vector3f COSTUMADA = new Vector3f();
    private static boolean noChao = true;
    private static float pouso;

    private static long nanos, nanosCamera;
    private static float yaw0, pitch0;

    // ---- saídas (por quadro), já amortecidas ----
    private static float guinada, arfagem, ix, iy, iz;
    private static float corrida, passoRola, passoGira, passoX, passoY;
    private static float voo, vento;

    /** Guarda só a velocidade RAW (deslocamento por tick). De lá sai o pouso. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // END runs after the player's position for this tick is final.
        if (e.phase != TickEvent.Phase.END) return;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            V.zero();
            V0.zero();
            COSTUMADA.zero();
            return;
        }
        // V0 keeps the previous tick so the render pass can interpolate V0→V by partialTick.
        V0.set(V);
        float dx = (float) (p.m_20185_() - p.f_19854_);
        float dy = (float) (p.m_20186_() - p.f_19855_);
        float dz = (float) (p.m_20189_() - p.f_19856_);
        // warp/teleporte: descarta delta absurdo (>2 blocos num tick) e zera tudo.
        if (dx * dx + dy * dy + dz * dz > 4f) {
            V.zero();
            V0.zero();
            COSTUMADA.zero();
            return;
        }
        V.set(dx, dy, dz);
        boolean chao = p.m_20096_();
        // V0 still holds the previous tick's fall speed, because the landing tick itself has
        // almost no dy. A fall of 0.5 blocks/tick gives 0.5*85 = 42.5; at 0.8 the kick is capped
        // at 60. Falls slower than 0.15 never trigger it.
        if (chao && !noChao && V0.y < -POUSO_MIN) {
            pouso = Math.min(POUSO_MAX, -V0.y * POUSO); // nova batida no chão -> amortece a queda
        }
        noChao = chao;
    }

    /** Atualiza as molas por quadro e calcula os passos de corrida. dt pelo relógio real. */
    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        // START prepares the outputs before this frame renders.
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;

        long agora = Util.m_137569_();
        float dt = (agora - nanos) / 1_000_000_000f; // tempo de verdade
        nanos = agora;

        if (p == null) {
            for (Mola m : new Mola[]{GUINADA, ARFAGEM, CX, CY, CZ, CORRIDA, VOO, VENTO}) m.zerar();
            return;
        }
        // The outputs keep last frame's values. nanos has already advanced, so the skipped time is
        // not counted twice.
        if (dt < 1e-5f) return;

        float pt = e.renderTickTime;

        // ---- rotação: velocidade angular entre quadros -> atraso do braço ----
        float yaw = p.m_5675_(pt);
        float pitch = p.m_5686_(pt);
        // The first frame (nanos starts at 0) and any stall give a huge dt, so the turn rate is
        // zeroed. yaw0 still updates so the next frame starts fresh.
        float wy = dt > 0.25f ? 0 : (yaw - yaw0) / dt; // quadro longo demais -> zera
        float wp = dt > 0.25f ? 0 : (pitch - pitch0) / dt;
        yaw0 = yaw;
        pitch0 = pitch;
        // With ATRASO 0.014, the 6° cap is reached at about 429°/s of turning.
        guinada = GUINADA.passo(dt, Mth.m_14036_(wy * ATRASO, -ATRASO_MAX, ATRASO_MAX));
        arfagem = ARFAGEM.passo(dt, Mth.m_14036_(wp * ATRASO, -ATRASO_MAX, ATRASO_MAX));

        // ---- translação: costume segue o corpo; defasagem = o braço "para trás" no sentido contrário ao movimento ----
        float vx = Mth.m_14179_(pt, V0.x, V.x);
        float vy = Mth.m_14179_(pt, V0.y, V.y);
        float vz = Mth.m_14179_(pt, V0.z, V.z);
        // This is exponential smoothing with a 0.22 s time constant, so it holds at any frame
        // rate. At 60 fps, dt≈0.0167 and a≈0.073 per frame.
        float a = 1f - (float) Math.exp(-dt / COSTUME); // costume: atraso extra vencendo a inércia do corpo
        COSTUMADA.add((vx - COSTUMADA.x) * a, (vy - COSTUMADA.y) * a, (vz - COSTUMADA.z) * a);
        float dx = vx - COSTUMADA.x;
        float dy = vy - COSTUMADA.y;
        float dz = vz - COSTUMADA.z;
        // empurra no sentido oposto ao movimento, projetado nos eixos de visão
        float sy = Mth.m_14031_(yaw * 0.017453292F), cy = Mth.m_14089_(yaw * 0.017453292F);
        float sp = Mth.m_14031_(pitch * 0.017453292F), cp = Mth.m_14089_(pitch * 0.017453292F);
        float camX = -dx * cy - dz * sy;
        float camY = -dx * sy * sp + dy * cp + dz * cy * sp;
        float camZ = dx * sy * cp + dy * sp - dz * cy * cp;
        ix = CX.passo(dt, Mth.m_14036_(-camX * PESO, -PESO_MAX, PESO_MAX));
        iy = CY.passo(dt, Mth.m_14036_(-camY * PESO, -PESO_MAX, PESO_MAX));
        // Depth gets half the weight of the other two axes. All three are capped at ±4.
        iz = CZ.passo(dt, Mth.m_14036_(-camZ * PESO * 0.5f, -PESO_MAX, PESO_MAX));
        // The landing kick is used once. It is scaled by cos(pitch), so at 60° pitch it is halved.
        if (pouso > 0) { // bate no chão: solta o amortecedor de uma vez (oscila ao voltar)
            CY.empurrar(-pouso * cp); // impulso vertical no braço
            pouso = 0;
        }

        // ---- voo / corrida / vento ----
        boolean noAr = p.m_21255_() || p.m_6069_()
                || (p.m_150110_().f_35935_ && !p.m_20096_());
        voo = VOO.passo(dt, noAr ? 1f : 0f);
        corrida = CORRIDA.passo(dt, p.m_20142_() && !noAr ? 1f : 0f);
        // A horizontal speed of 0.3 blocks/tick or more gives the full wind target.
        float rapido = (float) Math.sqrt(vx * vx + vz * vz) / VENTO_VEL;
        vento = VENTO.passo(dt, noAr ? Mth.m_14036_(rapido, 0f, 1f) : 0f);

        // passos só com o balanço de visão ligado nas opções
        if (mc.f_91066_.m_231830_().m_231551_()) {
            float w = -(p.f_19787_ + (p.f_19787_ - p.f_19867_) * pt);
            // b reaches full strength at 0.1 and is clamped to 0..1.
            float b = Mth.m_14036_(Mth.m_14179_(pt, p.f_36099_, p.f_36100_) / 0.1f, 0f, 1f);
            // The sine sways once per 2 units of w. |cos| repeats every unit, so passoY dips twice
            // per sway.
            float s = Mth.m_14031_(w * 3.1415927F), c = Math.abs(Mth.m_14089_(w * 3.1415927F));
            passoRola = 1.6f * s * b;
            passoGira = -1.0f * s * b;
            passoX = 0.8f * s * b * corrida;
            passoY = -1.0f * c * b * corrida;
        } else {
            passoY = passoX = passoGira = passoRola = 0;
        }
    }

    /** Aplica a física na mão com a física leve padrão. */
    static void aplicar(PoseStack ps, boolean direita, Vector3f item) {
        aplicar(ps, direita, item, 0f, AnimacaoMao.Fisica.LEVE);
    }

    static void aplicar(PoseStack ps, boolean direita, Vector3f item, float firme) {
        aplicar(ps, direita, item, firme, AnimacaoMao.Fisica.LEVE);
    }

    /** firme: 0..1 quanto a arma "bate firme". peso: 0..1 quanto o objeto é pesado/grande. duas: corpo no centro. */
    static void aplicar(PoseStack ps, boolean direita, Vector3f item, float firme, AnimacaoMao.Fisica f) {
        // Mirrors every sideways term for the left hand.
        float m = direita ? 1f : -1f;
        float peso = f.peso(), lado = f.duas() ? 0f : 1f; // duas mãos -> sem deslocamento de lado
        // tunings (inércia/costume/balanço/corrida/profundidade), modulados por firmeza e peso
        float gi = (1f - 0.65f * firme) * (1f + 0.3f * peso);   // atraso/inércia do giro
        float co = (1f - 0.60f * firme) * (1f + 0.35f * peso);  // costume / sacudida de deslocamento
        float pa = 1f - 0.85f * firme;                          // balanço (mais estável se firme)
        // o peso só reduz o balanço de passo (rolagem/giro/passo X)
        float bal = pa * (1f - 0.60f * peso);
        float cr = corrida;
        float baixa = 1.8f * (1f - 0.45f * peso) * f.corre(); // mão desce enquanto corre
        float perto = 0.6f + 1.2f * peso;                     // empurra pra frente enquanto corre
        float deita = 14f * (1f - 0.6f * peso);               // inclina pra baixo enquanto corre
        float sobe = VOO_Y * (1f - peso);                      // mão sobe no voo
        // rotação de atraso (guinada/arfagem), antes da translação
        ps.m_252781_(Axis.f_252436_.m_252977_((guinada) * gi));
        ps.m_252781_(Axis.f_252529_.m_252977_((arfagem) * gi));
        ps.m_252781_(Axis.f_252403_.m_252977_((guinada * 0.6f) * gi));
        // Values are in sixteenths of a block, hence /16.
        ps.m_252880_((ix * co + passoX * bal + m * 1.2f * cr * lado * pa) / 16f, (iy * co + passoY * pa * (1f + 0.3f * peso) * f.corre() - (baixa) * cr * pa + sobe * voo * pa) / 16f, (iz * co + perto * cr * pa + VOO_Z * voo * pa) / 16f);
        // rotações de passo/corrida/vento em torno do ponto do item
        ps.m_252880_(item.x / 16f, item.y / 16f, item.z / 16f);
        ps.m_252781_(Axis.f_252403_.m_252977_(passoRola * bal + m * 8f * (1f - 0.5f * peso) * cr * lado * pa));
        ps.m_252781_(Axis.f_252529_.m_252977_(-deita * cr * pa - 1.2f * iy * co + VENTO_MAX * vento * voo * pa));
        ps.m_252781_(Axis.f_252436_.m_252977_(passoGira * bal + m * 6f * cr * lado * pa));
        ps.m_252880_(-item.x / 16f, -item.y / 16f, -item.z / 16f);
    }

    // ---------------- câmera (1ª pessoa) ----------------
    private static final AnimacaoMao.Pose AGORA = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose DESCANSO = new AnimacaoMao.Pose();
    private static final Quaternionf REL = new Quaternionf();

    /** A câmera inclina/balança junto com o braço, atrasada por molas. Soma sobre o ângulo do jogador. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        long agora = Util.m_137569_();
        float dt = (agora - nanosCamera) / 1_000_000_000f;
        nanosCamera = agora;

        float g = 0, a = 0, r = 0;
        boolean primeira = mc.f_91066_.m_92176_().m_90612_();
        // Without an inspection pose the targets are 0 and the camera springs relax back.
        if (mc.f_91074_ != null && primeira && MaoEstado.inspecao(mc.f_91074_, AGORA, DESCANSO)) {
            Vector3f n = AGORA.pos, d = DESCANSO.pos;
            g = direcao(n) - direcao(d); // braço mira pro lado -> câmera gira
            a = altura(n) - altura(d);   // braço sobe/desce -> câmera olha pra cima/baixo
            // braço inclina -> câmera inclina (rolagem da rotação relativa ao descanso)
            AGORA.rot.mul(REL.set(DESCANSO.rot).conjugate(), REL);
            // Twice atan2(z, w) gives the roll in -360..360, which is then folded into -180..180.
            r = (float) Math.toDegrees(2.0 * Math.atan2(REL.z, REL.w));
            // normaliza para -180..180
            if (r > 180f) {
                r -= 360f;
            } else if (r < -180f) {
                r += 360f;
            }
        }
        // The springs are stepped even when the result is not applied below, so they stay settled
        // when the view returns.
        float cg = CAM_G.passo(dt, Mth.m_14036_(g * SEGUE, -SEGUE_MAX, SEGUE_MAX));
        float ca = CAM_A.passo(dt, Mth.m_14036_(-a * SEGUE, -SEGUE_MAX, SEGUE_MAX));
        float cr = CAM_R.passo(dt, Mth.m_14036_(-r * INCLINA, -INCLINA_MAX, INCLINA_MAX));
        // só em 1ª pessoa e com o balanço de visão ligado
        if (!primeira || !mc.f_91066_.m_231830_().m_231551_()) return;
        e.setYaw(e.getYaw() + cg);
        e.setPitch(e.getPitch() + ca);
        e.setRoll(e.getRoll() + cr);
    }

    /**
     * This is 0° when the point lies along -Z and positive toward +X; (1,0,-1) gives 45°.
     */
    private static float direcao(Vector3f p) {
        return (float) java.lang.Math.toDegrees(java.lang.Math.atan2(p.x, -p.z));
    }

    /**
     * Elevation above the XZ plane; (0,1,1) gives 45°.
     */
    private static float altura(Vector3f p) {
        return (float) java.lang.Math.toDegrees(java.lang.Math.atan2(p.y, java.lang.Math.sqrt(p.x * p.x + p.z * p.z)));
    }
}
