package dev.braberix.client.mao;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.BrabeRix;
import dev.braberix.client.perapod.PodOS;
import dev.braberix.client.perapod.PodRoda;
import dev.braberix.client.perapod.PodScreen;
import dev.braberix.client.perapod.PodSom;
import dev.braberix.client.perapod.PodTela;
import dev.braberix.client.perapod.PodViva;
import dev.braberix.client.perapod.RodaClique;
import dev.braberix.client.render.CBRenderTypes;
import dev.braberix.item.Mp3Item;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * First-person rendering of the pod raised to the face. It also keeps the screen's eye-space
 * corners so the mouse can be mapped onto the front, and it draws the free hand that touches the
 * wheel. All state is static, so only one pod is open at a time.
 */
public final class Pod3D {

    private Pod3D() {}

    public static final float FRENTE = 0.47F;
    public static final float TELA_X0 = -2.45F;
    public static final float TELA_X1 = 2.45F;
    public static final float TELA_Y0 = 0.775F;
    public static final float TELA_Y1 = 4.45F;
    public static final float RODA_X = 0.0F;
    public static final float RODA_Y = -2.0F;
    public static final float RODA_R = 1.85F;
    public static final float MEIO_R = 0.62F;
    private static final float CARA_X = 0.6F, CARA_Y = 0.3F, CARA_Z = -10F,
        CARA_INCLINA = -9F, CARA_GUINADA = -7F, CARA_ROLA = -1.5F, CARA_ZOOM = 1.85F;

    /** Pegada dos dedos no aro do pod: posição x,y,z em px e eixo do braço (x espelha na canhota). */
    private static final float[] PEGA = {2.3F, -5.7F, -0.8F, 0.35F, -0.8F, 0.5F};
    /** Fração da altura da vista ocupada pela tela do pod no foco. */
    private static final float FOCO_ALTURA = 0.58F;
    private static final float FOCO_ACIMA = 0.09F;
    private static final float FOCO_Z = -10F;
    private static final Mola FOCO = new Mola(2.6F, 0.90F, 0F);
    private static float foco;

    static final ResourceLocation APAGADO = BrabeRix.id("item/mp3_apagado");
    static final ResourceLocation APAGADO_PRETO = BrabeRix.id("item/mp3_preto_apagado");

    /** Modelo da roda com a zona apertada. */
    static ResourceLocation rodaApertada(boolean preto, RodaClique.Zona z) {
        return BrabeRix.id("item/mp3_roda_" + (preto ? "preto" : "prata") + "_" + z.name().toLowerCase(Locale.ROOT));
    }

    private static boolean ativo, fechando, temTela;
    private static InteractionHand mao = InteractionHand.MAIN_HAND;
    @Nullable private static Runnable aoFechar;
    private static final Mola ABRE = new Mola(2.4F, 0.84F, 0F);
    private static float abre;
    private static long nanos;
    private static long abriuEm, ultimoQuadro;

    // cantos da tela em coordenadas de olho, para mapear o mouse
    private static final Vector3f E0 = new Vector3f();
    private static final Vector3f EX = new Vector3f();
    private static final Vector3f EY = new Vector3f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static final AnimacaoMao.Pose BRACO = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose BRACO2 = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose ITEM = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose AGORA = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose CARA = new AnimacaoMao.Pose();
    private static boolean acordando;
    private static long soltarAcordarEm;

    public static void abrir(InteractionHand h) {
        if (ativo) return;
        ativo = true;
        fechando = false;
        mao = h;
        aoFechar = null;
        temTela = false;
        ABRE.zerar();
        ABRE.passo(1F, 0F);
        abre = 0F;
        FOCO.zerar();
        FOCO.passo(1F, 0F);
        foco = 0F;
        nanos = Util.m_137569_();
        // Both stamps start at opening, so semMao waits at least 600 ms before reporting that no
        // hand was drawn.
        abriuEm = ultimoQuadro = Util.m_137550_();
        Toque.parar();
        acordando = false;
        soltarAcordarEm = 0L;
        // tela já acesa: reacende
        if (PodTela.acesa()) PodTela.acender();
    }

    /** Inicia a animação de baixar, chamando {@code fim} ao terminar. */
    public static boolean fechar(Runnable fim) {
        if (!ativo) return false;
        // A repeated call keeps the first callback but still returns true.
        if (!fechando) {
            fechando = true;
            aoFechar = fim;
        }
        return true;
    }

    /** Para na hora, sem animar. */
    public static void parar() {
        ativo = false;
        fechando = false;
        aoFechar = null;
        temTela = false;
        Toque.parar();
        acordando = false;
        PodTela.abaixou();
    }

    public static boolean ativo() { return ativo; }

    /** Se a mão {@code h} segura o pod aberto. */
    public static boolean naCara(InteractionHand h) { return ativo && h == mao; }

    /** Se a outra mão, vazia, deve ser escondida enquanto o pod está aberto. */
    public static boolean escondeOutra(InteractionHand h) {
        var p = Minecraft.m_91087_().f_91074_;
        return ativo && h != mao && p != null && p.m_21120_(h).m_41619_();
    }

    /** O pod está aberto e pronto para cliques. */
    public static boolean pronto() { return ativo && !fechando && temTela && abre > 0.85F; }

    /** Pod aberto, mas sem quadro desenhado na mão há um tempo. */
    public static boolean semMao() {
        long agora = Util.m_137550_();
        return ativo && agora - abriuEm > 600 && agora - ultimoQuadro > 500;
    }

    public static boolean temAnimacao(InteractionHand h) {
        var p = Minecraft.m_91087_().f_91074_;
        if (p == null) return false;
        var s = p.m_21120_(h);
        AnimacaoMao.Conjunto c = s.m_41619_() ? null : AnimacaoMao.de(s.m_41720_());
        return Mp3Item.is(s) && c != null && c.p("parado") != null;
    }

    /** Deixa andar com as teclas de movimento enquanto a roda ou a tela do pod está aberta. */
    public static void andar(Input in) {
        Minecraft mc = Minecraft.m_91087_();
        boolean roda = mc.f_91080_ instanceof PodRoda;
        if (!mc.m_91302_() || !(roda || ativo && !fechando && mc.f_91080_ instanceof PodScreen)) return;
        // digitando na tela do pod não anda
        if (!roda && PodOS.get().digitando()) return;
        Options o = mc.f_91066_;
        in.f_108568_ = tecla(o.f_92085_);
        in.f_108569_ = tecla(o.f_92087_);
        in.f_108570_ = tecla(o.f_92086_);
        in.f_108571_ = tecla(o.f_92088_);
        // Each axis is 0 when both or neither of its keys are held. Otherwise it is +1 for the
        // first key and -1 for the second.
        in.f_108567_ = in.f_108568_ == in.f_108569_ ? 0 : in.f_108568_ ? 1 : -1;
        in.f_108566_ = in.f_108570_ == in.f_108571_ ? 0 : in.f_108570_ ? 1 : -1;
    }

    private static boolean tecla(KeyMapping k) {
        var key = k.getKey();
        int v = key.m_84873_();
        // só teclas de teclado; espaço e setas não viram andar
        if (key.m_84868_() != InputConstants.Type.KEYSYM || v < 0 || v == GLFW.GLFW_KEY_SPACE || v >= GLFW.GLFW_KEY_RIGHT && v <= GLFW.GLFW_KEY_UP) return false;
        return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), v);
    }

    static void desenharNaMao(PoseStack ps, MultiBufferSource buf, int luz, LocalPlayer p) {
        var mc = Minecraft.m_91087_();
        var stack = p.m_21120_(mao);
        var c = stack.m_41619_() ? null : AnimacaoMao.de(stack.m_41720_());
        if (c == null || c.p("parado") == null || !Mp3Item.is(stack)) return; // sem animação parada: não desenha

        long agora = Util.m_137569_();
        // dt is capped at 0.1 s so a stalled frame does not throw the springs.
        float dt = Math.min(0.1F, (agora - nanos) / 1_000_000_000F);
        nanos = agora;
        ultimoQuadro = Util.m_137550_();
        abre = ABRE.passo(dt, fechando ? 0F : 1F);
        // terminou de baixar: roda o fim fora do desenho
        if (fechando && abre < 0.01F && aoFechar != null) {
            var fim = aoFechar;
            aoFechar = null;
            mc.m_6937_(fim);
        }
        // a may overshoot above 1 with the spring, so position and zoom follow it past the target.
        // k is clamped to 0..1 for the slerps and the gates.
        float a = Math.max(0F, abre);
        float k = Mth.m_14036_(a, 0F, 1F);
        // a pose é da mão direita; na esquerda espelha
        boolean direita = (mao == InteractionHand.MAIN_HAND) == (p.m_5737_() == HumanoidArm.RIGHT);

        // pose atual da mão, ou a pose parada da animação
        var lado = MaoEstado.lado(mao);
        // The live pose is used only while this hand's state is active and holds this same item.
        // Otherwise the pose falls back to frame 0 of "parado".
        var r = lado.ativo && lado.item == stack.m_41720_()
            ? MaoEstado.posePrimeira(lado, c, BRACO, BRACO2, ITEM) : null;
        if (r == null || !r.visivel()) {
            var pa = c.p("parado");
            pa.osso("braco", 0, BRACO);
            pa.osso("braco2", 0, BRACO2);
            pa.osso("item", 0, ITEM);
        }
        if (!direita) { MaoEstado.espelho(BRACO); MaoEstado.espelho(BRACO2); MaoEstado.espelho(ITEM); }
        float esc = c.escala();

        // pose atual do item na mão
        var eye = new PoseStack();
        MaoPrimeiraPessoa.conviver(eye, c, direita, lado.umaMao.valor(), lado.espaco.valor());
        eye.m_252880_(ITEM.pos.x / 16F, ITEM.pos.y / 16F, ITEM.pos.z / 16F);
        eye.m_252781_(ITEM.rot);
        var me = eye.m_85850_().m_252922_();
        me.getTranslation(AGORA.pos).mul(16F);
        me.getNormalizedRotation(AGORA.rot);

        CARA.pos.set(CARA_X, CARA_Y, CARA_Z);
        // 0.017453292 is π/180, converting degrees to radians. The rotations apply in the order X,
        // Z, Y.
        CARA.rot.rotationX(CARA_INCLINA * 0.017453292F)
            .rotateZ(CARA_ROLA * 0.017453292F)
            .rotateY(CARA_GUINADA * 0.017453292F);
        if (!direita) MaoEstado.espelho(CARA);

        var pos = new Vector3f(AGORA.pos).lerp(CARA.pos, a);
        var rot = new Quaternionf(AGORA.rot).slerp(CARA.rot, k);
        // The zoom grows from esc at a = 0 to esc·1.85 at a = 1.
        float e = esc * (float) Math.pow(CARA_ZOOM, a);
        // foco: centraliza o pod na vista
        foco = FOCO.passo(dt, !fechando && PodOS.get().querFoco() ? 1F : 0F);
        float f = Mth.m_14036_(foco, 0F, 1F) * k;
        if (f > 0.001F) {
            // For a perspective projection m11 is 1/tan(half vertical FOV). The 0.05 floor caps
            // tan at 20.
            float tan = 1F / Math.max(0.05F, RenderSystem.getProjectionMatrix().m11());
            // tamanho e posição para a tela ocupar FOCO_ALTURA da vista
            float ref = 20F * tan;
            float eF = FOCO_ALTURA * ref / (TELA_Y1 - TELA_Y0);
            float meio = (TELA_Y0 + TELA_Y1) / 2F;
            var posF = new Vector3f(0F, FOCO_ACIMA * ref - meio * eF, FOCO_Z - FRENTE * eF);
            pos.lerp(posF, foco * k);
            rot.slerp(new Quaternionf(), f);
            e = Mth.m_14179_(foco * k, e, eF);
        }

        var outra = mao == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        boolean maoLivre = p.m_21120_(outra).m_41619_();
        // The touching hand is allowed only when the pod is mostly open, not closing, and focus is
        // below 0.35.
        Toque.quadro(dt, k > 0.85F && !fechando && f < 0.35F, maoLivre);
        acordar();
        // o aperto empurra o pod para trás
        pos.add(rot.transform(new Vector3f(0, 0, -Toque.aperto * 0.2F)));

        // This push pairs with the final pop; the push before the item draw pairs with the pop after it.
        ps.m_85836_();
        // Grip firmness goes from 0.85·k to k as focus reaches 1.
        float firme = k * (0.85F + 0.15F * f);
        CorpoVivo.quadro(p, k, false, !Toque.visivel() && !mc.f_91067_.m_91560_());
        CorpoVivo.firmar(ps, p, firme);
        MaoFisica.aplicar(ps, direita, pos, firme);
        CorpoVivo.aplicar(ps, pos);
        var modelo = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(ps.m_85850_().m_252922_())
            .translate(pos.x / 16F, pos.y / 16F, pos.z / 16F)
            .rotate(rot)
            .scale(e / 16F);
        // E0 is the eye-space point at model (0, 0, FRENTE). EX and EY are the eye-space images of
        // one model unit along x and y. naFrente and naGui rely on them.
        modelo.transformPosition(new Vector3f(0F, 0F, FRENTE), E0);
        modelo.transformPosition(new Vector3f(1F, 0F, FRENTE), EX).sub(E0);
        modelo.transformPosition(new Vector3f(0F, 1F, FRENTE), EY).sub(E0);
        PROJ.set(RenderSystem.getProjectionMatrix());
        // Set only after the corners above are computed, so pronto, naFrente and naGui never read
        // stale or empty corners.
        temTela = true;
        bracoPreso(ps, buf, luz, p, BRACO, esc, pos, rot, e, direita, a, !direita);
        if (maoLivre) bracoToque(ps, buf, luz, p, pos, rot, e, direita);

        ps.m_85836_();
        ps.m_252880_(pos.x / 16F, pos.y / 16F, pos.z / 16F);
        ps.m_252781_(rot);
        ps.m_85841_(e, e, e);
        var mm = mc.m_91304_();
        boolean preto = Mp3Item.preto(stack);
        // sem o modelo apagado, usa o modelo normal do item
        var model = mm.getModel(preto ? APAGADO_PRETO : APAGADO);
        // m_119409_ is the missing-model placeholder, so the model is compared against it.
        if (model == mm.m_119409_()) model = mc.m_91291_().m_174264_(stack, p.m_9236_(), p, p.m_19879_());
        mc.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, !direita,
            ps, buf, luz, OverlayTexture.f_118083_, model);
        float brilho = PodTela.brilho();
        if (PodViva.viva() && brilho > 0.01F) telaNoItem(ps, buf, brilho);
        // realce da zona apertada da roda, se o modelo existir
        var z = Toque.zonaApertada();
        if (z != null) {
            var rz = mm.getModel(rodaApertada(preto, z));
            if (rz != mm.m_119409_()) mc.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, !direita,
                ps, buf, luz, OverlayTexture.f_118083_, rz);
        }
        ps.m_85849_();

        ps.m_85849_();
    }

    /** Desenha a tela viva sobre a frente do item. */
    public static void telaNoItem(PoseStack ps, MultiBufferSource buf, float brilho) {
        PodViva.registrar();
        var vc = buf.m_6299_(CBRenderTypes.screen(PodViva.TEXTURA, true, true));
        var m = ps.m_85850_().m_252922_();
        var nm = ps.m_85850_().m_252943_();
        // The quad is in item-model block units and sits just in front of the model face.
        float z = 0.030125F, x0 = -0.153125F, x1 = 0.153125F, y0 = 0.0484375F, y1 = 0.278125F;
        float b = Mth.m_14036_(brilho, 0F, 1F);
        // normal que acompanha a inclinação da câmera
        float pitch = Minecraft.m_91087_().f_91063_.m_109153_().m_90589_() * 0.017453292F;
        var n = new Matrix3f(nm).transpose().transform(new Vector3f(0F, Mth.m_14089_(pitch), Mth.m_14031_(pitch)));
        // The vertices run top-left, bottom-left, bottom-right, top-right, which is
        // counter-clockwise seen from +z.
        ponto(vc, m, nm, n, x0, y1, z, 0, 1, b);
        ponto(vc, m, nm, n, x0, y0, z, 0, 0, b);
        ponto(vc, m, nm, n, x1, y0, z, 1, 0, b);
        ponto(vc, m, nm, n, x1, y1, z, 1, 1, b);
    }

    private static void ponto(VertexConsumer vc, Matrix4f m, Matrix3f nm, Vector3f n,
                              float x, float y, float z, float u, float v, float b) {
        vc.m_252986_(m, x, y, z)
            .m_85950_(b, b, b, 1F)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(LightTexture.FULL_BRIGHT)
            .m_252939_(nm, n.x, n.y, n.z)
            .m_5752_();
    }

    /** Com a tela apagada, a mão aperta o meio da roda para acendê-la. */
    private static void acordar() {
        // This is a wake-up state machine. A pod that is ready but dark starts pressing the
        // middle. Once MEIO shows as pressed, the screen lights and the release is scheduled 110
        // ms later. While waking it returns early, so no second press starts.
        long agora = Util.m_137550_();
        if (acordando) {
            if (soltarAcordarEm == 0L && Toque.zonaApertada() == RodaClique.Zona.MEIO) {
                PodTela.acender();
                PodSom.clique();
                // Zero means the screen has not yet been lit during this wake-up.
                soltarAcordarEm = agora + 110L;
            } else if (soltarAcordarEm > 0L && agora >= soltarAcordarEm) {
                acordando = false;
                soltarAcordarEm = 0L;
                Toque.soltar();
            }
            return;
        }
        if (!PodTela.acesa() && pronto()) {
            acordando = true;
            soltarAcordarEm = 0L;
            tocar(0F, 0F, true);
        }
    }

    /** Modelo do pod apagado, ou null se não carregou. */
    @Nullable
    public static BakedModel apagado(ItemStack stack) {
        ModelManager mm = Minecraft.m_91087_().m_91304_();
        BakedModel m = mm.getModel(Mp3Item.preto(stack) ? APAGADO_PRETO : APAGADO);
        return m == mm.m_119409_() ? null : m;
    }

    /** Braço que segura o pod, levado da pose animada até a pegada no aro. */
    private static void bracoPreso(PoseStack ps, MultiBufferSource buf, int luz, LocalPlayer p, AnimacaoMao.Pose braco,
                                   float esc, Vector3f pos, Quaternionf rot, float e, boolean direito, float a,
                                   boolean espelho) {
        // ponta is the point 10 px down the arm's axis, taken into item-local units by the inverse
        // item rotation and esc. As k reaches 1 it moves to PEGA, and the arm is turned so its y
        // axis lies along eixo.
        Quaternionf inv = new Quaternionf(ITEM.rot).conjugate();
        float lado = direito ? 1F : -1F;
        Vector3f ponta = new Vector3f(lado, -10F, 0F);
        braco.rot.transform(ponta).add(braco.pos);
        Vector3f pega = inv.transform(ponta.sub(ITEM.pos)).div(esc);
        Quaternionf rel = inv.mul(braco.rot, new Quaternionf());
        float k = Mth.m_14036_(a, 0F, 1F);
        float m = espelho ? -1F : 1F;
        Vector3f eixo = new Vector3f(PEGA[3] * m, PEGA[4], PEGA[5]).normalize();
        Quaternionf rel1 = new Quaternionf().rotationTo(rel.transform(new Vector3f(0F, 1F, 0F)), eixo).mul(rel);
        pega.lerp(new Vector3f(PEGA[0] * m, PEGA[1], PEGA[2]), k);
        pega.add(CorpoVivo.pegaX(1) * m * k, CorpoVivo.pegaY(1) * k, 0F);
        rel.slerp(rel1, k);
        Quaternionf giro = new Quaternionf(rot).mul(rel);
        Vector3f fim = rot.transform(pega.mul(e)).add(pos);
        AnimacaoMao.Pose b = new AnimacaoMao.Pose();
        b.rot.set(giro);
        // This offsets the arm origin so its tip lands exactly on fim.
        b.pos.set(fim).sub(giro.transform(new Vector3f(lado, -10F, 0F)));
        MaoPrimeiraPessoa.braco(ps, buf, luz, p, b, direito);
    }

    /** Ponto da frente do pod sob o mouse, em unidades da tela, ou null. */
    @Nullable
    public static float[] naFrente(double mx, double my) {
        if (!temTela) return null;
        Vector3f d = Celular3D.raioDoMouse(PROJ, mx, my);
        // JOML takes these nine values column by column, so the columns are d, -EX and -EY.
        // Solving t·d - x·EX - y·EY = E0 gives (t, x, y), meaning the ray length and the
        // front-plane coordinates in the same units as TELA_* and RODA_*.
        Matrix3f mm = new Matrix3f(d.x, d.y, d.z, -EX.x, -EX.y, -EX.z, -EY.x, -EY.y, -EY.z);
        // A determinant near zero means the mouse ray runs parallel to the pod's front plane.
        if (Math.abs(mm.determinant()) < 1e-14F) return null;
        Vector3f txy = mm.invert().transform(new Vector3f(E0));
        // A t of zero or less puts the hit point at or behind the eye.
        if (txy.x <= 0F) return null;
        return new float[]{txy.y, txy.z};
    }

    /** Posição na GUI de um ponto da frente do pod, ou null. */
    @Nullable
    public static float[] naGui(float x, float y) {
        if (!temTela) return null;
        Vector3f p = new Vector3f(E0).add(new Vector3f(EX).mul(x)).add(new Vector3f(EY).mul(y));
        Vector4f c = new Matrix4f(PROJ).transform(new Vector4f(p, 1F));
        // Points at or behind the camera have w ≤ 0 and cannot be projected.
        if (c.w <= 1e-06F) return null;
        Window w = Minecraft.m_91087_().m_91268_();
        double s = w.m_85449_();
        // NDC -1..1 goes to GUI-scaled pixels with y flipped. For example, NDC (0, 0) on a
        // 1920×1080 window at scale 2 lands at (480, 270).
        return new float[]{(float) ((c.x / c.w + 1F) / 2F * w.m_85441_() / s),
            (float) ((1F - c.y / c.w) / 2F * w.m_85442_() / s)};
    }

    /** Toca a roda em coordenadas relativas ao raio. */
    public static void tocar(float dx, float dy, boolean aperta) {
        // dx and dy are fractions of RODA_R. Positive dy moves down the wheel. The middle zone
        // covers radius 0.62/1.85 ≈ 0.335, and NADA becomes null.
        RodaClique.Zona z = aperta ? RodaClique.zona(dx, dy, 1F, MEIO_R / RODA_R) : null;
        Toque.tocar(RODA_X + dx * RODA_R, RODA_Y - dy * RODA_R, aperta, z == RodaClique.Zona.NADA ? null : z);
    }

    public static void soltar() {
        Toque.soltar();
    }

    /** Braço livre que sobe e toca a roda. */
    private static void bracoToque(PoseStack ps, MultiBufferSource buf, int luz, LocalPlayer p, Vector3f pos,
                                   Quaternionf rot, float e, boolean direita) {
        float s = Mth.m_14036_(Toque.sobe, 0F, 1F);
        if (s <= 0.01F) return;
        boolean direito = !direita;
        float lado = direito ? 1F : -1F;
        AnimacaoMao.Pose esp = new AnimacaoMao.Pose().set(BRACO);
        MaoEstado.espelho(esp);
        Quaternionf rel = new Quaternionf(ITEM.rot).conjugate().mul(esp.rot);
        float px = Toque.LADO * Toque.PONTA.x;
        float py = Toque.BASE_Y + Toque.SOBE_Y * (Toque.PONTA.y - -3.2395F);
        Vector3f ponta = new Vector3f(px, py, FRENTE);
        Vector3f eixo = new Vector3f(Toque.OMBRO_X * lado, Toque.OMBRO_Y, Toque.OMBRO_Z).sub(ponta).normalize();
        Quaternionf rel1 = new Quaternionf().rotationTo(rel.transform(new Vector3f(0F, 1F, 0F)), eixo).mul(rel);
        Vector3f bx = rel1.transform(new Vector3f(1F, 0F, 0F));
        Vector3f bz = rel1.transform(new Vector3f(0F, 0F, 1F));
        // This is half the arm thickness, 2 px, expressed in model units at scale e.
        float meia = 2F / e;
        // afasta o braço da frente pela meia espessura e afunda com o aperto
        ponta.z += meia * (Math.abs(bx.z) + Math.abs(bz.z)) + 0.04F - Toque.aperto * 0.12F;
        Quaternionf giro = new Quaternionf(rot).mul(rel1);
        Vector3f fim = rot.transform(ponta.mul(e)).add(pos);
        // A smoothstep drop of QUEDA px. It is 11 px hidden, 5.5 at s = 0.5, and 0 fully raised.
        fim.y -= (1F - s * s * (3F - 2F * s)) * Toque.QUEDA;
        AnimacaoMao.Pose b = new AnimacaoMao.Pose();
        b.rot.set(giro);
        b.pos.set(fim).sub(giro.transform(new Vector3f(lado, -10F, 0F)));
        MaoPrimeiraPessoa.braco(ps, buf, luz, p, b, direito);
    }

    /** Mão livre que toca a roda do pod. */
    private static final class Toque {

        /** Quanto tempo, em ms, a mão fica visível depois de soltar. */
        private static final long FICA = 700;

        /** Tempo mínimo, em ms, que um aperto fica visível antes de soltar. */
        private static final long APERTO_MIN = 90;

        /** Pose da mão que toca, em px. */
        private static final float BASE_Y = -3.4F, LADO = 0.4F, SOBE_Y = 0.06F, OMBRO_X = 1.2F, OMBRO_Y = -20F, OMBRO_Z = 6F, QUEDA = 11F;
        private static final Mola SOBE = new Mola(3.4F, 0.92F, 0F);

        /** Ponta do dedo, seguindo o alvo. */
        static final Vector3f PONTA = new Vector3f();

        private static final Vector3f ALVO = new Vector3f();
        static float sobe, aperto;
        private static float apertoAlvo;
        private static boolean encostado;
        /** A outra mão está livre para tocar. */
        private static boolean comMao;

        /** Soltar adiado até o aperto ter aparecido. */
        private static boolean soltarPendente;
        private static boolean mostrou;
        /**
         * Starting at Long.MIN_VALUE / 2 keeps agora - soltouEm from overflowing while still
         * leaving it far above FICA, so a hand that was never released stays hidden.
         */
        private static long soltouEm = Long.MIN_VALUE / 2, apertouEm;
        @Nullable
        private static RodaClique.Zona zona;

        static void parar() {
            mostrou = soltarPendente = encostado = false;
            apertoAlvo = aperto = sobe = 0F;
            SOBE.zerar();
            SOBE.passo(1F, 0F);
            zona = null;
            soltouEm = Long.MIN_VALUE / 2;
        }

        static void tocar(float x, float y, boolean aperta, @Nullable RodaClique.Zona z) {
            ALVO.set(x, y, 0F);
            if (sobe < 0.05F) PONTA.set(ALVO); // mão ainda escondida: começa já no alvo
            apertoAlvo = aperta ? 1F : 0F;
            zona = aperta ? z : null;
            if (aperta) {
                apertouEm = Util.m_137550_();
                mostrou = false;
            }
            soltarPendente = false; // toque novo cancela o soltar adiado
            encostado = true;
        }

        /** Larga a roda; se o aperto da zona ainda não apareceu, adia. */
        static void soltar() {
            if (!encostado) return;
            // A zone press that has not appeared yet is kept until quadro has shown it for
            // APERTO_MIN.
            if (zona != null && !mostrou) {
                soltarPendente = true;
                return;
            }
            soltarJa();
        }

        private static void soltarJa() {
            soltarPendente = false;
            encostado = false;
            apertoAlvo = 0F;
            zona = null;
            soltouEm = Util.m_137550_();
        }

        static boolean visivel() { return sobe > 0.01F; }

        /** Zona apertada, quando o aperto já é visível. */
        @Nullable
        static RodaClique.Zona zonaApertada() {
            // With a free hand, the press counts only once the hand is mostly raised, so it cannot
            // register before the finger arrives.
            return zona != null && aperto > 0.35F && (!comMao || sobe > 0.8F) ? zona : null;
        }

        static void quadro(float dt, boolean pode, boolean maoLivre) {
            comMao = maoLivre;
            long agora = Util.m_137550_();
            boolean mostra = pode && maoLivre && (encostado || agora - soltouEm < FICA);
            sobe = SOBE.passo(dt, mostra ? 1F : 0F);
            if (!pode) sobe = Math.min(sobe, 1F);
            // Exponential smoothing independent of frame rate. At 60 fps the tip closes about 35 %
            // of the gap per frame.
            PONTA.lerp(ALVO, 1F - (float) Math.exp(-dt * 26F));
            // Pressing eases in faster than releasing. At 60 fps that is about 63 % per frame
            // pressing versus 33 % releasing.
            aperto += (apertoAlvo - aperto) * (1F - (float) Math.exp(-dt * (apertoAlvo > aperto ? 60 : 24)));
            if (zonaApertada() != null && !mostrou) {
                mostrou = true;
                // APERTO_MIN is counted from when the press became visible, not from the call to
                // tocar.
                apertouEm = agora;
            }
            // soltar adiado só depois do aperto ficar visível por APERTO_MIN
            if (soltarPendente && mostrou && agora - apertouEm >= APERTO_MIN) soltarJa();
            // A touch is dropped at once when touching is no longer allowed, skipping the deferred
            // release.
            if (!pode && encostado) soltarJa();
        }
    }
}
