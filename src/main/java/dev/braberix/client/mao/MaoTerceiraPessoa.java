package dev.braberix.client.mao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.client.peraos.Selfie;
import dev.braberix.client.peraos.TelaViva;
import dev.braberix.client.perapod.PodTela;
import dev.braberix.client.perapod.PodViva;
import dev.braberix.item.AparelhoItem;
import dev.braberix.item.Mp3Item;
import dev.braberix.item.PhoneItem;
import dev.braberix.item.TabletItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Pose dos braços e desenho do item na mão em terceira pessoa.
 *
 * <p>{@link CabecaReta} endireita a cabeça e {@link BracoLivre} dá a pose à
 * mão vazia quando o item da outra mão usa os dois braços.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MaoTerceiraPessoa {
    /** Ligado enquanto a pose é da primeira pessoa; aí {@link #posar} não mexe no modelo. */
    static boolean primeiraPessoa;

    /**
     * Null until the first pose() call; after that it always holds the one pose created there.
     */
    @Nullable
    private static HumanoidModel.ArmPose pose;

    private MaoTerceiraPessoa() {
    }

    /** A {@link HumanoidModel.ArmPose} única do mod, criada na primeira chamada. */
    public static HumanoidModel.ArmPose pose() {
        if (pose == null) {
            // Created once and cached so every caller gets the same instance. The false argument
            // marks the pose as not two-handed.
            pose = HumanoidModel.ArmPose.create("BRABERIX_SEGURAR", false, MaoTerceiraPessoa::posar);
        }
        return pose;
    }

    /** Dá a pose do mod aos itens com animação de terceira pessoa. */
    public static final IClientItemExtensions EXTENSOES = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Returns null, leaving the default pose, for items with no animation set or with no
            // third-person entries.
            var c = stack.m_41619_() ? null : AnimacaoMao.de(stack.m_41720_());
            return c != null && !c.terceira().isEmpty() ? pose() : null;
        }
    };

    /** Pose e orientação reaproveitáveis. O renderer tem uma thread só. */
    private static final MaoEstado.Terceira POSE = new MaoEstado.Terceira();
    /**
     * Scratch objects shared by every call. posar, girar, jogo and euler overwrite them, so a
     * value read from them holds only until the next such call.
     */
    private static final Quaternionf Q = new Quaternionf();
    private static final Matrix3f M = new Matrix3f();

    /**
     * Runs once per arm that carries the mod's pose. The selfie of the local player comes first.
     * An empty arm can then take the support arm (braco2) of the other hand's item. An arm holding
     * an item sets itself, the support arm when the other hand is empty, and the head.
     */
    private static void posar(HumanoidModel<?> model, LivingEntity e, HumanoidArm arm) {
        // 1ª pessoa parte da mão; esta pose é para a terceira.
        if (primeiraPessoa) {
            return;
        }

        // principal tells which of the two held stacks drives this arm.
        boolean principal = arm == e.m_5737_();
        var stack = principal ? e.m_21205_() : e.m_21206_();

        // No selfie do próprio jogador, o braço do celular mira a câmera e a mão livre faz o gesto.
        if (e == Minecraft.m_91087_().f_91074_ && Selfie.visivel()) {
            var outro = principal ? e.m_21206_() : e.m_21205_();
            if (PhoneItem.is(stack)) {
                bracoDoCelular(model, e, arm);
                return;
            }
            // A free hand gestures only beside the phone. Beside any other item it falls through
            // to the support-arm path below.
            if (stack.m_41619_() && PhoneItem.is(outro)) {
                bracoLivre(model, e, arm);
                return;
            }
        }

        // Mão vazia: o item da outra mão pode usar este braço como suporte.
        if (stack.m_41619_()) {
            var outro = principal ? e.m_21206_() : e.m_21205_();
            var co = outro.m_41619_() ? null : AnimacaoMao.de(outro.m_41720_());
            if (co == null) return;
            // The pose is computed for the item in the other hand, so principal is inverted.
            MaoEstado.poseTerceira(e, co, !principal, POSE);
            // The support rotation is mirrored by the side of the item's arm, which is opposite to
            // this arm.
            boolean esquerdaItem = arm != HumanoidArm.LEFT;
            // braco2 is applied only when POSE.esquerdo is set. Otherwise the empty arm keeps the
            // model's own angles.
            if (POSE.esquerdo) {
                girar(arm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_,
                        Q.set(POSE.braco2), esquerdaItem);
            }
            return;
        }
        var c = AnimacaoMao.de(stack.m_41720_());
        if (c == null) return;

        MaoEstado.poseTerceira(e, c, principal, POSE);
        boolean esquerda = arm == HumanoidArm.LEFT;
        // girar assigns all three angles, replacing whatever the model had set for this arm.
        girar(esquerda ? model.f_102812_ : model.f_102811_, Q.set(POSE.braco), esquerda);
        // Braço de suporte só quando a outra mão está vazia.
        var outro = principal ? e.m_21206_() : e.m_21205_();
        // With an item in the other hand, that arm is left to that item.
        if (POSE.esquerdo && outro.m_41619_()) {
            girar(esquerda ? model.f_102811_ : model.f_102812_, Q.set(POSE.braco2), esquerda);
        }
        // A cabeça segue um item só: o da mão principal, se ele tiver animação.
        if (!principal && AnimacaoMao.de(e.m_21205_().m_41720_()) != null) return;
        // Inclinação da cabeça vinda da pose.
        float[] angulos = euler(jogo(Q.set(POSE.cabeca), esquerda));
        // x and y are added to the head's current angles; z is assigned outright. CabecaReta
        // zeroes z before each render, because the early returns here leave it untouched.
        model.f_102808_.f_104203_ += angulos[0];
        model.f_102808_.f_104204_ += angulos[1];
        model.f_102808_.f_104205_ = angulos[2];
    }

    /** Se o item é o celular do próprio jogador com o selfie visível. */
    static boolean selfie(LivingEntity e, ItemStack stack) {
        return e == Minecraft.m_91087_().f_91074_ && Selfie.visivel() && PhoneItem.is(stack);
    }

    // Pose atual do gesto do selfie: braço livre (0-2), cabeça (3-5), amplitude do aceno (6).
    private static final float[] POSE_SELFIE = new float[7];
    /** Quanto do gesto está aplicado, de 0 a 1. */
    private static float forca;
    /**
     * Zero until the first andarPose call. That call then uses dt = 1 s, and suavizacao ≈ 1 −
     * e^−11 ≈ 1 snaps straight to the target.
     */
    private static long poseNanos;

    /**
     * Alvo do gesto de cada pose do selfie; {@code null} sem gesto.
     */
    @Nullable
    private static float[] alvoDa(Selfie.Pose postura) {
        // Each array follows the POSE_SELFIE layout. Only TCHAU has a nonzero index 6, so only it
        // waves. Any other pose gets null and the gesture fades out.
        return switch (postura) {
            case TCHAU -> new float[]{-2.85F, 0.00F, -0.15F, 0.00F, 0.00F, 0.00F, 0.32F};
            case PAZ -> new float[]{-2.65F, 0.15F, 0.30F, 0.00F, 0.00F, -0.08F, 0F};
            case JOINHA -> new float[]{-2.30F, -0.20F, -0.30F, 0.00F, 0.00F, 0.05F, 0F};
            case PENSANDO -> new float[]{-2.00F, 0.38F, 0.05F, 0.12F, 0.00F, 0.12F, 0F};
            case DAB -> new float[]{-2.25F, 0.95F, 0.20F, 0.45F, -0.35F, 0.00F, 0F};
            default -> null;
        };
    }

    /** Aproxima a pose do gesto e a força do alvo, pelo tempo real decorrido. */
    private static void andarPose() {
        long agora = Util.m_137569_();
        // Elapsed seconds, capped at 0.1 so a stall does not jump the pose.
        float dt = poseNanos == 0 ? 1.0F : Math.min(0.1F, (agora - poseNanos) / 1.0e9F);
        // Calls less than 2 ms apart return without moving poseNanos. Both arms can call this in
        // one frame, yet the pose advances only once, and the skipped time carries over to the
        // next call.
        if (dt < 0.002F) return;
        poseNanos = agora;
        var alvo = alvoDa(Selfie.pose);
        // Frame-rate independent approach. At dt = 0.1 s the gap shrinks by 1 − e^−1.1 ≈ 0.67. At
        // 1/60 s it shrinks by about 0.17.
        float suavizacao = 1F - (float) Math.exp(-dt * 11F);
        if (alvo != null) {
            // With the gesture almost off, the pose jumps to the new target, so a new gesture does
            // not blend out of the previous one.
            if (forca < 0.02F) System.arraycopy(alvo, 0, POSE_SELFIE, 0, 7);
            else for (int i = 0; i < 7; i++) POSE_SELFIE[i] += (alvo[i] - POSE_SELFIE[i]) * suavizacao;
        }
        // forca rises toward 1 while a gesture exists and decays toward 0 without one. POSE_SELFIE
        // keeps its last values while fading.
        forca += ((alvo == null ? 0 : 1) - forca) * suavizacao;
    }

    /** Quanto da pose do selfie vale, pelo giro da câmera. */
    private static float naSelfie() {
        // Full weight from a giro of 0.5 up; for example, 0.25 gives 0.5.
        return Math.min(1F, Selfie.giro() * 2F);
    }

    /** Braço do celular apontado para a câmera do selfie; a cabeça acompanha o gesto. */
    private static void bracoDoCelular(HumanoidModel<?> model, LivingEntity e, HumanoidArm arm) {
        andarPose();
        float mistura = naSelfie();
        boolean esquerda = arm == HumanoidArm.LEFT;
        ModelPart b = esquerda ? model.f_102812_ : model.f_102811_;
        // O lado esquerdo espelha o giro.
        float sinal = esquerda ? -1F : 1F;
        float[] mira = Selfie.miraDoBraco(e.m_5686_(Minecraft.m_91087_().m_91296_()));
        // mistura 0 keeps the model's angles; 1 replaces them with the aim. y is mirrored by sinal
        // and z is blended to 0.
        b.f_104203_ = Mth.m_14179_(mistura, b.f_104203_, mira[0]);
        b.f_104204_ = Mth.m_14179_(mistura, b.f_104204_, mira[1] * sinal);
        b.f_104205_ = Mth.m_14179_(mistura, b.f_104205_, 0F);
        // A cabeça segue o gesto, na força atual.
        float peso = forca * mistura;
        model.f_102808_.f_104203_ += POSE_SELFIE[3] * peso;
        model.f_102808_.f_104204_ += POSE_SELFIE[4] * sinal * peso;
        model.f_102808_.f_104205_ = POSE_SELFIE[5] * sinal * peso;
    }

    /** Braço da mão livre fazendo o gesto do selfie, com aceno. */
    private static void bracoLivre(HumanoidModel<?> model, LivingEntity e, HumanoidArm arm) {
        andarPose();
        float peso = forca * naSelfie();
        // Below this weight the lerps would barely move the arm, so the model's own pose is kept.
        if (peso < 0.001F) return;
        boolean esquerda = arm == HumanoidArm.LEFT;
        ModelPart b = esquerda ? model.f_102812_ : model.f_102811_;
        // The sign convention is the reverse of bracoDoCelular's: here the right arm negates y and
        // z.
        float sinal = esquerda ? 1F : -1F;
        float tempo = (e.f_19797_ + Minecraft.m_91087_().m_91296_()) / 20F;
        // sin(tempo × 11) repeats every 2π/11 ≈ 0.57 units of tempo. With index 6 at 0, z holds at
        // index 2.
        float balanco = POSE_SELFIE[2] - POSE_SELFIE[6] * (float) Math.sin(tempo * 11F);
        b.f_104203_ = Mth.m_14179_(peso, b.f_104203_, POSE_SELFIE[0]);
        b.f_104204_ = Mth.m_14179_(peso, b.f_104204_, POSE_SELFIE[1] * sinal);
        b.f_104205_ = Mth.m_14179_(peso, b.f_104205_, balanco * sinal);
    }

    /**
     * Dá a pose do mod à mão vazia quando o item da outra mão usa os dois braços,
     * está em foco ou é o celular no selfie.
     */
    @Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class BracoLivre {
        private BracoLivre() {
        }

        @SubscribeEvent
        public static void antes(RenderPlayerEvent.Pre e) {
            // Sets the mod's pose on the empty arm before the player is drawn, so posar also runs
            // for that arm.
            Player p = e.getEntity();
            PlayerModel<AbstractClientPlayer> model = e.getRenderer().m_7200_();
            boolean selfie = p == Minecraft.m_91087_().f_91074_ && Selfie.visivel();
            for (InteractionHand h : InteractionHand.values()) {
                InteractionHand oh = h == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND
                        : InteractionHand.MAIN_HAND;
                ItemStack aqui = p.m_21120_(h);
                ItemStack outro = p.m_21120_(oh);
                // Only an empty hand beside a held item is considered. Two items, or two empty
                // hands, are skipped.
                if (!aqui.m_41619_() || outro.m_41619_()) continue;
                var co = AnimacaoMao.de(outro.m_41720_());
                if (co == null || co.terceira().isEmpty()) continue;
                var seg = co.t("segurar");
                // && binds tighter than ||. The check is: segurar has braco2, or the player is in
                // focus, or the selfie is on with the phone in the other hand.
                boolean usaOs2 = seg != null && seg.tem("braco2") || MaoEstado.emFoco(p)
                        || selfie && PhoneItem.is(outro);
                if (!usaOs2) continue;
                // The main hand maps to the entity's main arm, and the off hand to the opposite
                // arm.
                HumanoidArm braco = h == InteractionHand.MAIN_HAND ? p.m_5737_() : p.m_5737_().m_20828_();
                if (braco == HumanoidArm.RIGHT) {
                    model.f_102816_ = pose();
                } else {
                    model.f_102815_ = pose();
                }
            }
        }
    }

    /**
     * Zera o giro lateral da cabeça dos modelos humanoides antes de cada desenho.
     */
    @Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class CabecaReta {
        private CabecaReta() {
        }

        @SubscribeEvent
        public static void antes(RenderLivingEvent.Pre<?, ?> e) {
            // Runs before every humanoid render, so a z roll set by posar or bracoDoCelular does
            // not linger into frames where those paths return early.
            if (e.getRenderer().m_7200_() instanceof HumanoidModel<?> m) m.f_102808_.f_104205_ = 0F;
        }
    }

    /** Aplica um giro numa junta do {@code HumanoidModel}, espelhado na mão esquerda. */
    private static void girar(ModelPart parte, Quaternionf q, boolean esquerda) {
        float[] g = euler(jogo(q, esquerda));
        parte.f_104203_ = g[0];
        parte.f_104204_ = g[1];
        parte.f_104205_ = g[2];
    }

    /** Converte a orientação para o espaço das juntas do {@link HumanoidModel}: x e y negados,
     *  com o lado esquerdo refletido. */
    private static Quaternionf jogo(Quaternionf q, boolean esquerda) {
        // Mutates q in place and returns it. Negating x and y reverses rotation about those axes.
        // Mirroring across x = 0 keeps x and w and negates y and z, so the left side ends as (−x,
        // y, −z, w).
        q.set(-q.x, -q.y, q.z, q.w);
        if (esquerda) q.set(q.x, -q.y, -q.z, q.w);
        return q;
    }

    /** Ângulos x, y, z da junta a partir da orientação. A decomposição não tem a solução
     *  espelhada: y fica sempre entre -90 e 90 graus. */
    private static float[] euler(Quaternionf q) {
        q.get(M);
        // m02 is clamped because rounding can push it just past ±1, and asin would then give NaN.
        // Near y = ±90° x and z lose meaning, since only their combination is fixed.
        float y = (float) Math.asin(-Math.max(-1F, Math.min(1F, M.m02())));
        float x = (float) Math.atan2(M.m12(), M.m22());
        float z = (float) Math.atan2(M.m01(), M.m00());
        return new float[]{x, y, z};
    }

    /**
     * Desenha o item animado na mão em terceira pessoa. Se o item tiver peças
     * soltas com os modelos registrados, desenha o item desmontado, com cada
     * peça na pose da animação; senão, o item vai inteiro.
     */
    static final class Camada extends PlayerItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Camada(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> pai,
               ItemInHandRenderer mao) {
            super(pai, mao);
        }

        @Override
        protected void m_117184_(LivingEntity e, ItemStack stack, ItemDisplayContext ctx,
                                 HumanoidArm arm, PoseStack ps, MultiBufferSource buf, int light) {
            // Items with no third-person animation use the game's own layer unchanged.
            var c = stack.m_41619_() ? null : AnimacaoMao.de(stack.m_41720_());
            if (c == null || c.terceira().isEmpty()) {
                super.m_117184_(e, stack, ctx, arm, ps, buf, light);
                return;
            }
            // No selfie do próprio jogador, o celular não é desenhado aqui.
            if (MaoTerceiraPessoa.selfie(e, stack)) return;
            boolean esquerda = arm == HumanoidArm.LEFT;
            // The left-hand mirror below writes into POSE.item itself. Nothing after it may expect
            // the unmirrored values.
            MaoEstado.poseTerceira(e, c, arm == e.m_5737_(), POSE);
            var itemPose = POSE.item;
            if (esquerda) {
                itemPose.pos.x = -itemPose.pos.x;
                itemPose.rot.set(itemPose.rot.x, -itemPose.rot.y, -itemPose.rot.z, itemPose.rot.w);
            }

            var mc = Minecraft.m_91087_();
            // Matched by the pop at the end; every return above happens before this push.
            ps.m_85836_();
            // Entra no espaço do braço já posado.
            m_117386_().m_6002_(arm, ps);
            // Mesmo encaixe da camada do jogo.
            ps.m_252781_(Axis.f_252529_.m_252977_(-90F));
            ps.m_252781_(Axis.f_252436_.m_252977_(180F));
            // Offsets of 1, 2 and −10 pixels (1/16 block), with x negated for the left hand.
            ps.m_252880_((esquerda ? -1 : 1) / 16F, 2F / 16F, -10F / 16F);
            // Tela viva só no celular do próprio jogador, quando a tela está pronta.
            boolean viva = e == mc.f_91074_ && PhoneItem.is(stack)
                    && TelaViva.vivaPara(stack) && Celular3D.telaVivaPronta(TabletItem.is(stack));
            BakedModel pod = e == mc.f_91074_ && Mp3Item.is(stack)
                    ? Pod3D.apagado(stack) : null;
            int luz = stack.m_41720_() instanceof AparelhoItem ? MaoEstado.luzTerceira(e, c, arm == e.m_5737_()) : 0;
            // acender(luz) holds only during the model lookup. The finally resets it to 0 even
            // when the lookup throws.
            MaoPrimeiraPessoa.acender(luz);
            final BakedModel model;
            try {
                // Priority: the pod model, then the m_109406_ model when the screen is live, else
                // the m_174264_ model for this stack and entity.
                model = pod != null ? pod : viva
                        ? mc.m_91291_().m_115103_().m_109406_(stack)
                        : mc.m_91291_().m_174264_(stack, e.m_9236_(), e, e.m_19879_() + ctx.ordinal());
            } finally { MaoPrimeiraPessoa.acender(0); }

            // The draw calls below pass NONE, so this display transform is not applied a second
            // time.
            final BakedModel modeloPosto = model.applyTransform(ctx, ps, esquerda);
            // Unidades da pose em pixels do modelo, na escala de terceira pessoa.
            float escalaPeca = 1F / (16F * c.escala3p());
            var uma = c.uma3();
            // Com item na outra mão, o item vai no encaixe de uma mão só.
            ItemStack outroItem = arm == e.m_5737_() ? e.m_21206_() : e.m_21205_();
            // The one-hand grip rotates about the pega point: move to pos + pega, rotate by giro,
            // move back by pega. Only pos shifts the origin.
            if (uma != null && !outroItem.m_41619_()) {
                float sx = esquerda ? -1F : 1F;
                ps.m_252880_(sx * (uma.pos().x + uma.pega().x) * escalaPeca,
                        (uma.pos().y + uma.pega().y) * escalaPeca,
                        (uma.pos().z + uma.pega().z) * escalaPeca);
                var g = new Quaternionf(uma.giro());
                if (esquerda) g.set(g.x, -g.y, -g.z, g.w);
                ps.m_252781_(g);
                ps.m_252880_(-sx * uma.pega().x * escalaPeca, -uma.pega().y * escalaPeca,
                        -uma.pega().z * escalaPeca);
            }
            // Applied after the grip, so itemPose sits in the grip's space whenever the other hand
            // holds something.
            ps.m_252880_(itemPose.pos.x * escalaPeca, itemPose.pos.y * escalaPeca,
                    itemPose.pos.z * escalaPeca);
            ps.m_252781_(itemPose.rot);

            // Loose parts are skipped for the pod and the live screen. desenhar returns false
            // before drawing anything, and then the whole item is drawn instead.
            if (pod == null && !viva && c.temPecas() && PecasSoltas.desenhar(stack, c, luz, ps, buf,
                    light, esquerda, c.escala3p(), POSE.pecas::get)) {
                // peças desenhadas; segue para a tela viva.
            } else mc.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, esquerda, ps, buf,
                    light, OverlayTexture.f_118083_, modeloPosto);
            // The live screen is drawn after the item, still inside the hand transform.
            if (viva) Celular3D.telaNoItem(ps, buf, TabletItem.is(stack));
            if (pod != null) {
                // Tela do pod só com brilho e tela viva.
                float bp = PodTela.brilho();
                // Below 0.01 brightness the pod screen is not drawn.
                if (bp > 0.01F && PodViva.viva()) Pod3D.telaNoItem(ps, buf, bp);
            }
            ps.m_85849_();
        }
    }

    /**
     * Troca a camada do item na mão de cada renderer de jogador pela {@link Camada}.
     */
    @SubscribeEvent
    public static void camadas(EntityRenderersEvent.AddLayers e) {
        // Matches by exact class, so a Camada already installed, or any other subclass, is left in
        // place. set keeps the layer's position in the render order.
        for (String skin : e.getSkins()) {
            if (e.getSkin(skin) instanceof PlayerRenderer r) {
                try {
                    // Reads the renderer's layer list by field name. Any RuntimeException leaves
                    // the game's layer as it was.
                    List<RenderLayer<?, ?>> layers = ObfuscationReflectionHelper
                            .getPrivateValue(LivingEntityRenderer.class, r, "f_115291_");
                    if (layers == null) continue;
                    for (int i = 0; i < layers.size(); i++) {
                        if (layers.get(i).getClass() == PlayerItemInHandLayer.class) {
                            layers.set(i, new Camada(r, e.getContext().m_234598_()));
                        }
                    }
                } catch (RuntimeException ex) {
                    // Sem o campo, fica a camada do jogo, sem quebrar a renderização do jogador.
                    BrabeRix.LOG.warn("[BrabeRix] sem a camada do item na mão (3ª pessoa fica com o encaixe do jogo): {}", ex.toString());
                }
            }
        }
    }
}
