package dev.braberix.client.peraos;

import dev.braberix.BrabeRix;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * A selfie: enquanto pedida, a câmera gira para a frente do rosto, em
 * terceira pessoa de frente, e volta para a vista de antes quando o pedido
 * acaba. O giro de 0 a 1 anda a cada quadro, no hook de câmera.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Selfie {
    /** Pose da mão na selfie. */
    public enum Pose {
        NORMAL,
        TCHAU,
        PAZ,
        JOINHA,
        PENSANDO,
        DAB;

        public String nome() {
            return Component.m_237115_("braberix.peraos.ca.pose." + name().toLowerCase(java.util.Locale.ROOT)).getString();
        }
    }

    private Selfie() {}

    /** Duração da troca de enquadramento, em segundos. */
    private static final float TROCA = 0.36f;

    /** Último pedido do botão; sem pedido novo em 250 ms a selfie desce. */
    private static long pedidaEm = Long.MIN_VALUE / 2;
    /** Quando a câmera voltou para a vista de antes. */
    private static long acabouEm = Long.MIN_VALUE / 2;
    /**
     * Cleared by parar and by tick after 250 ms without a new pedir call, so callers must call
     * pedir again at least every 250 ms while the button is held.
     */
    private static boolean pedida;
    /**
     * Zero means no frame has been timed yet, so the first camera frame gets dt = 0 and the turn
     * does not jump.
     */
    private static long nanos;

    /** Progresso 0..1 da troca de enquadramento. */
    private static float progresso;

    /** Distância do olho até a câmera da selfie. */
    private static final float DIST = 1.3f;
    /** Alcance do braço. */
    private static final float ALCANCE = 0.6f;
    /** Fração de DIST em uso; chega a 1 ao fim da troca. */
    private static float perto = 1f;
    /** FOV atual, que persegue o FOV pedido. */
    private static float fovAtual = 70f;
    /** FOV pedido pelo zoom (70 = neutro). */
    private static float fovAlvo = 70f;
    /** Proporção da tela do celular atual (largura/altura). */
    private static float aspecto = 0.46875f;
    /** Pose escolhida pra esta selfie. */
    public static Pose pose = Pose.NORMAL;

    @Nullable
    private static CameraType antes;
    @Nullable
    private static java.lang.reflect.Method setPosition;

    /** O botão segurou: começa (ou continua) a troca de enquadramento. */
    public static void pedir(float zoom, float aspecto) {
        pedida = true;
        pedidaEm = net.minecraft.Util.m_137550_();
        // Zoom em oitavas: abaixo de 1× abre o FOV, acima fecha; entre 30 e 100 graus.
        float log = (float) (Math.log(Math.max(0.25f, zoom)) / Math.log(2.0));
        fovAlvo = Mth.m_14036_(log < 0 ? 70f - 25f * log : 70f - 30f * log, 30f, 100f);
        Selfie.aspecto = aspecto;
    }

    /** Soltou: a troca é desfeita na hora e a vista de antes volta. */
    public static void parar() {
        pedida = false;
        // The camera type is restored only if the turn had started, so a release with no selfie
        // leaves the view alone.
        if (progresso > 0) {
            progresso = 0f;
            if (antes != null) {
                restaurar();
            }
        }
    }

    /** A troca está em curso ou completa. */
    public static boolean visivel() {
        return progresso > 0.001f;
    }

    /** A câmera já está de frente para o rosto. */
    public static boolean deFrente() {
        // This uses the same 0.5 threshold at which camera switches to the front view and captures
        // antes.
        return progresso >= 0.5f;
    }

    /** A selfie está visível ou acabou há menos de 900 ms. */
    public static boolean recente() {
        // acabouEm starts far in the past, so this is false until the first selfie ends.
        return visivel() || net.minecraft.Util.m_137550_() - acabouEm < 900;
    }

    /** Progresso do giro: 0 de mão baixa, 1 de frente. */
    public static float giro() {
        return progresso;
    }

    /** Escuridão no meio da troca (suaviza o corte). */
    public static float escuro() {
        if (progresso <= 0f || progresso >= 1f) {
            return 0f;
        }
        // With the 1.7 gain, the screen is fully dark for progresso between about 0.294 and 0.706.
        // At 0.25 the raw value is 0.85, and the smoothstep gives about 0.94.
        float x = Mth.m_14036_((1f - Math.abs(2f * progresso - 1f)) * 1.7f, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * Ângulos do braço que segura o celular, dado o pitch do avatar:
     * {inclinação, abertura lateral}. A abertura cresce com a metade da
     * largura visível na distância da mão, para o celular ficar fora da imagem.
     */
    public static float[] miraDoBraco(float pitchGraus) {
        // Half the pitch is used here, just as camera builds its direction from pitch * 0.5.
        float ph = pitchGraus * 0.5f * (float) (Math.PI / 180.0);
        float d = DIST * perto;
        float frente = Math.max(0.3f, d * Mth.m_14089_(ph));
        float alto = TROCA - d * Mth.m_14031_(ph);
        float prof = Math.max(0.15f, frente - ALCANCE);
        float meia = prof * (float) Math.tan(fovAtual * 0.5f * (float) (Math.PI / 180.0)) * aspecto;
        // The asin argument is clamped to 0..0.8, so the sideways angle stays between 0 and about
        // 0.93 rad.
        float fora = (float) Math.asin(Mth.m_14036_((meia + 0.21f - 0.375f) / 0.6f, 0f, 0.8f));
        // Both angles are in radians.
        return new float[] {-((float) (Math.PI / 2) + (float) Math.atan2(alto, frente)), fora};
    }

    /** Com a câmera de frente, o FOV segue o zoom da selfie. */
    @SubscribeEvent
    public static void lente(ViewportEvent.ComputeFov e) {
        // The FOV is replaced only while the camera faces the player, and only when the event
        // reports the configured FOV.
        if (deFrente() && e.usedConfiguredFov()) {
            e.setFOV(fovAtual);
        }
    }

    /** Expira o pedido quando o botão parou de pedir; o giro anda no hook de câmera. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // A request older than 250 ms lapses, and camera then turns the view back.
        if (pedida && net.minecraft.Util.m_137550_() - pedidaEm > 250) {
            pedida = false;
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Leaving the server resets the turn and gives back the earlier camera type.
        parar();
    }

    /** Volta a vista de antes da selfie. */
    private static void restaurar() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (antes != null) {
            mc.f_91066_.m_92157_(antes);
        }
        antes = null;
        // This is stamped even when there was no earlier view, so recente counts from now.
        acabouEm = net.minecraft.Util.m_137550_();
    }

    /** Posiciona a câmera da selfie; prioridade mínima para valer sobre outros mods de câmera. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        long agora = net.minecraft.Util.m_137569_();
        // dt is capped at 0.1 s so a stalled frame cannot skip most of the 0.36 s turn.
        float dt = nanos == 0 ? 0f : Math.min(0.1f, (agora - nanos) / 1_000_000_000f);
        nanos = agora;

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        // O giro anda em tempo real, independente do tick.
        float alvo = pedida ? 1f : 0f;
        // The value moves toward the target at 1/TROCA per second, so a full 0→1 turn takes 0.36
        // s. The min keeps it from overshooting the target.
        progresso += Math.signum(alvo - progresso) * Math.min(Math.abs(alvo - progresso), dt / TROCA);
        // This is exponential easing at rate 10/s. At 60 fps it closes about 15% of the remaining
        // gap each frame.
        fovAtual += (fovAlvo - fovAtual) * (1f - (float) Math.exp(-dt * 10f));
        net.minecraft.client.Camera cam = e.getCamera();
        net.minecraft.world.entity.Entity ent = cam.m_90592_();
        if (progresso < 0.5f) {
            // voltando: a câmera volta aos olhos e a vista de antes é restaurada
            if (antes != null) {
                // The type is still third-person front for this frame, so the camera is put back
                // at the eyes before the earlier view takes over.
                if (ent != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT) {
                    float pt = (float) e.getPartialTick();
                    e.setYaw(ent.m_5675_(pt));
                    e.setPitch(ent.m_5686_(pt));
                    e.setRoll(0);
                    posicionar(cam, ent.m_20299_(pt));
                }
                restaurar();
            }
            return;
        }
        // The earlier view is captured only once, so later frames do not record the forced front
        // view as the one to go back to.
        if (antes == null) {
            antes = mc.f_91066_.m_92176_();
        }
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_FRONT) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
        }
        if (ent == null) {
            return;
        }

        float pt = (float) e.getPartialTick();
        // o corpo acompanha a cabeça
        if (ent instanceof net.minecraft.world.entity.LivingEntity le) {
            le.f_20883_ = le.f_20885_;
            le.f_20884_ = le.f_20886_;
        }
        // Câmera à frente do rosto, recuando antes de uma parede.
        Vec3 olho = ent.m_20299_(pt);
        float yaw = ent.m_5675_(pt);
        float pitch = ent.m_5686_(pt);
        // x runs from 0 at progresso 0.5 to 1 at progresso 1. perto eases from 0.84 to 1; for
        // example, x = 0.5 gives 0.96.
        float x = Mth.m_14036_((progresso - 0.5f) * 2f, 0f, 1f);
        perto = 0.84f + 0.16f * (1f - (1f - x) * (1f - x));
        Vec3 dir = Vec3.m_82498_(pitch * 0.5f, yaw);
        Vec3 pos = olho.m_82549_(dir.m_82490_(DIST * perto)).m_82520_(0, 0.12, 0);
        BlockHitResult hit = ent.m_9236_().m_45547_(
                new ClipContext(olho, pos, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, ent));
        // On a block hit, the camera is pulled 0.15 back from the hit point toward the eye.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            pos = hit.m_82450_().m_82549_(pos.m_82546_(olho).m_82541_().m_82490_(-0.15));
        }

        // Direção: da câmera para o rosto.
        Vec3 paraRosto = olho.m_82546_(pos);
        // The -90 turns atan2 into the game's yaw, where 0 faces +Z. A face lying toward +Z gives
        // atan2 = 90, so the yaw is 0.
        e.setYaw((float) (Mth.m_14136_(paraRosto.f_82481_, paraRosto.f_82479_) * (float) (180 / Math.PI)) - 90f);
        // The sign is negated because a positive pitch looks down. A camera above the eye gets a
        // negative y, so it pitches down.
        e.setPitch((float) (-Mth.m_14136_(paraRosto.f_82480_,
                Math.sqrt(paraRosto.f_82479_ * paraRosto.f_82479_ + paraRosto.f_82481_ * paraRosto.f_82481_))
                * (float) (180 / Math.PI)));
        e.setRoll(0);
        posicionar(cam, pos);
    }

    /** Chama o setter privado de posição da câmera por reflexão. */
    private static void posicionar(net.minecraft.client.Camera cam, Vec3 pos) {
        try {
            // The method is looked up once and cached for later frames.
            if (setPosition == null) {
                setPosition = ObfuscationReflectionHelper.findMethod(net.minecraft.client.Camera.class,
                        "m_90581_", Vec3.class);
            }
            setPosition.invoke(cam, pos);
        } catch (Exception ex) {
            BrabeRix.LOG.warn("[BrabeRix] a câmera da selfie não deu para posicionar: {}", ex.toString());
            pedida = false; // desiste da selfie em vez de ficar presa
        }
    }
}
