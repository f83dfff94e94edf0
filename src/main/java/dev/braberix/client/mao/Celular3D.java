package dev.braberix.client.mao;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.BrabeRix;
import dev.braberix.client.peraos.PeraScreen;
import dev.braberix.client.peraos.Selfie;
import dev.braberix.client.peraos.ZoomRapido;
import dev.braberix.client.render.CBRenderTypes;
import dev.braberix.config.CBConfig;
import dev.braberix.item.TabletItem;

import java.util.ArrayDeque;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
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
 * O aparelho sendo pego, carregado e levado ao rosto, com a tela viva
 * desenhada por cima e uma mão que toca a tela e aperta os botões.
 */
public final class Celular3D {

    private Celular3D() {
    }

    /** A tela colada na frente do aparelho, medida em pixels do modelo. */
    private record Tela(float largura, float altura, float frente) {
    }

    private static final Tela PERAFONE = new Tela(5.75f, 12.25f, 0.27f);
    private static final Tela TABLET = new Tela(12.75f, 9.25f, 0.27f);

    /** Pose "levantado" de cada aparelho, na mão direita. */
    private record Levantado(float x, float y, float z, float inclina, float guinada,
                             float rola, float zoom) {
    }

    private static final Levantado PERAFONE_CARA =
            new Levantado(0.5f, 0.2f, -10f, -6f, -4f, -2f, 1.75f);
    private static final Levantado TABLET_CARA =
            new Levantado(0f, 0.3f, -11f, -6f, 0f, 0f, 1.9f);

    /** O perafone deitado: o "levantado" rodado 90°. */
    private static final Levantado PERAFONE_DEITADO =
            new Levantado(0f, 0.6f, -10f, -6f, 0f, 90f, 2.7f);

    /** Onde a mão pega o aparelho e para onde o braço aponta: {@code [pX, pY, pZ, eX, eY, eZ]}. */
    private static final float[] PERAFONE_DIREITA = {-2.4f, -6.7f, 0.8f, -0.35f, -0.8f, -0.5f};
    private static final float[] TABLET_DIREITA = {-5.6f, -5.2f, 0.8f, -0.2f, -0.85f, -0.5f};
    // Segurado nas duas mãos: a pegada da outra mão.
    private static final float[] TABLET_ESQUERDA = {5.6f, -5.2f, 0.8f, 0.2f, -0.85f, -0.5f};
    /** A mesma coisa, com o perafone deitado. */
    private static final float[] PERAFONE_DEITADO_DIREITA =
            {3.4f, -5.6f, 0.8f, 0.85f, -0.15f, -0.5f};
    private static final float[] PERAFONE_DEITADO_ESQUERDA =
            {3.4f, 5.6f, 0.8f, 0.85f, 0.15f, -0.5f};

    private static final ResourceLocation TEXTURA = BrabeRix.id("aparelho/tela");
    // Uma textura para cada modelo, usada pela tela desenhada no próprio item.
    private static final ResourceLocation TEXTURA_CELULAR =
            BrabeRix.id("aparelho/tela_celular");
    private static final ResourceLocation TEXTURA_TABLET =
            BrabeRix.id("aparelho/tela_tablet");

    // =========================================================
    // Estado
    // =========================================================

    private static boolean ativo;
    private static boolean fechando;
    /** A outra mão também está no aparelho. */
    private static boolean duasMaos;
    private static boolean temTela;
    /** As texturas das telas já foram registradas. */
    private static boolean registrada;
    private static InteractionHand mao = InteractionHand.MAIN_HAND;
    @Nullable
    private static Runnable aoFechar;

    /** Sobe (1 = celular na cara) e desce. */
    private static final Mola ABRE = new Mola(2.4f, 0.82f, 0f);
    private static float abre;

    /** Mola do "deitar", para a transição não estalar. */
    private static final Mola DEITA = new Mola(2.2f, 0.86f, 0f);
    private static boolean querDeitar;
    /** O aparelho está na mão direita da tela. */
    private static boolean naDireita = true;
    private static float deita;

    private static long nanos;
    /** Quando o celular subiu. */
    private static long abriuEm;
    /** Último momento em que {@link #desenharNaMao} de fato rodou. */
    private static long ultimoQuadro;

    private static int texturaAtual;

    /** Quanto os botões estão afundados, para {@link Aparelho3D}. */
    static float botaoLiga;
    static float botaoVol;

    /**
     * A tela: canto, eixos e normal, no espaço do desenho da mão.
     * É a última desenhada que vale.
     */
    private static final Vector3f C0 = new Vector3f();
    private static final Vector3f CU = new Vector3f();
    private static final Vector3f CV = new Vector3f();
    private static final Vector3f N = new Vector3f();

    /** Onde ficam os botões e para onde eles apontam para fora. */
    private static final Vector3f BOTAO_LIGA = new Vector3f();
    private static final Vector3f BOTAO_VOL = new Vector3f();
    private static final Vector3f FORA_LIGA = new Vector3f();
    private static final Vector3f FORA_VOL = new Vector3f();

    /** Canto e eixos da tela no espaço da câmera, para {@link #naTela}. */
    private static final Vector3f E0 = new Vector3f();
    private static final Vector3f EU = new Vector3f();
    private static final Vector3f EV = new Vector3f();

    private static final Matrix4f PROJ = new Matrix4f();

    public static boolean ligado() {
        return CBConfig.<Boolean>safe(CBConfig.PHONE_3D, true);
    }

    /** O item na mão tem o "parado" que o braço usa, em primeira pessoa? */
    public static boolean temAparelho(InteractionHand mao) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // This differs from temAnimacao only in also checking the camera state from mc.f_91066_.
        if (p == null || !mc.f_91066_.m_92176_().m_90612_()) {
            return false;
        }
        ItemStack stack = p.m_21120_(mao);
        var anim = stack.m_41619_() ? null : AnimacaoMao.de(stack.m_41720_());
        return anim != null && anim.p("parado") != null;
    }

    /** O item na mão tem o "parado", em qualquer câmera. */
    public static boolean temAnimacao(InteractionHand mao) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return false;
        }
        ItemStack stack = p.m_21120_(mao);
        var anim = stack.m_41619_() ? null : AnimacaoMao.de(stack.m_41720_());
        return anim != null && anim.p("parado") != null;
    }

    public static void abrir(InteractionHand mao) {
        // A repeated open while the device is up is ignored, so springs and timers are not
        // restarted.
        if (ativo) return;
        ativo = true;
        fechando = false;
        Celular3D.mao = mao;
        aoFechar = null;
        temTela = false;
        ABRE.zerar();
        // Parte de baixo e sobe.
        ABRE.passo(1f, 0f);
        abre = 0f;
        // O deitado sempre parte do em pé.
        DEITA.zerar();
        DEITA.passo(1f, 0f);
        deita = 0f;
        querDeitar = false;
        nanos = Util.m_137569_();
        abriuEm = ultimoQuadro = Util.m_137550_();
        Toque.cancelar();
    }

    /**
     * Pede a descida. A animação toca e, no fim, roda {@code fim}.
     *
     * @param fim roda quando o aparelho desceu
     * @return se ainda havia celular na cara
     */
    public static boolean fechar(Runnable fim) {
        if (!ativo) {
            return false;
        }
        // Only the first close request keeps its callback. Later calls during the descent return
        // true and drop their own.
        if (!fechando) {
            fechando = true;
            aoFechar = fim;
            if (Toque.ocupado()) {
                Toque.cancelar();
            }
        }
        return true;
    }

    /** Desmonta de vez, sem animação. */
    public static void parar() {
        // A pending close callback is discarded here and never run.
        ativo = false;
        fechando = false;
        aoFechar = null;
        temTela = false;
        duasMaos = false;
        Toque.cancelar();
    }

    public static boolean ativo() {
        return ativo;
    }

    public static boolean naCara(InteractionHand mao) {
        return ativo && mao == Celular3D.mao;
    }

    /** A outra mão, vazia, some enquanto ajuda a segurar o aparelho. */
    public static boolean escondeOutra(InteractionHand mao) {
        if (ativo && mao != Celular3D.mao && duasMaos) {
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            return p != null && p.m_21120_(mao).m_41619_();
        }
        return false;
    }

    /** Deita o aparelho (ou o põe em pé de novo). */
    public static void deitar(boolean deitar) {
        querDeitar = deitar;
    }

    /** Quanto o aparelho está deitado: 0 em pé, 1 deitado. */
    public static float deitado() {
        return deita;
    }

    public static int sentido() {
        return naDireita ? 1 : -1;
    }

    /** O aparelho está na cara, assentado e sem toque em andamento. */
    public static boolean pronto() {
        // abre must be above 0.9, which means most of the way up, and no gesture may be busy.
        return ativo && !fechando && temTela && abre > 0.9f && !Toque.ocupado();
    }

    /** Aberto há um tempo, mas a mão não é desenhada há um tempo. */
    public static boolean semMao() {
        // This is true when the device has been open for more than 600 ms but no hand frame has
        // been drawn for over 500 ms, and no recent selfie applies.
        long agora = Util.m_137550_();
        return ativo
                && agora - abriuEm > 600L
                && agora - ultimoQuadro > 500L
                && !Selfie.recente();
    }

    public static void usarTela(int texturaId) {
        texturaAtual = texturaId;
        registrarTelas();
    }

    public static void registrarTelas() {
        if (registrada) {
            return;
        }
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // The three textures are registered only once. Each reads its ID on every bind, so later
        // changes to texturaAtual or to the model screens need no new registration.
        tm.m_118495_(TEXTURA, new TelaTextura(() -> texturaAtual));
        tm.m_118495_(TEXTURA_CELULAR, new TelaTextura(() -> telaDo(false)));
        tm.m_118495_(TEXTURA_TABLET, new TelaTextura(() -> telaDo(true)));
        registrada = true;
    }

    /** O ID da textura da tela daquele modelo. */
    private static int telaDo(boolean tablet) {
        return dev.braberix.client.peraos.Tela
                .de(tablet
                        ? dev.braberix.client.peraos.Tela.Modelo.TABLET
                        : dev.braberix.client.peraos.Tela.Modelo.CELULAR)
                .texturaId();
    }

    /** Textura que aponta para um ID de textura de outro dono; não carrega nem libera nada. */
    private static final class TelaTextura extends AbstractTexture {
        private final IntSupplier id;

        TelaTextura(IntSupplier id) {
            this.id = id;
        }

        @Override
        public void m_6704_(ResourceManager manager) {
        }

        @Override
        public int m_117963_() {
            int i = id.getAsInt();
            // ID 0 means nothing is set yet, and the texture's own ID is used instead.
            return i != 0 ? i : super.m_117963_();
        }

        @Override
        public void m_117964_() {
        }

        @Override
        public void close() {
        }
    }

    /** Deixa o jogador andar (e pular) com a tela aberta, lendo as teclas direto. */
    public static void andar(Input in) {
        Minecraft mc = Minecraft.m_91087_();
        if (ativo && !fechando && mc.m_91302_() && Selfie.visivel()) {
            in.f_108573_ = tecla(mc.f_91066_.f_92090_);
        }
        if (ativo && !fechando && mc.m_91302_() && mc.f_91080_ instanceof PeraScreen s && s.podeAndar()) {
            Options o = mc.f_91066_;
            in.f_108568_ = tecla(o.f_92085_);
            in.f_108569_ = tecla(o.f_92087_);
            in.f_108570_ = tecla(o.f_92086_);
            in.f_108571_ = tecla(o.f_92088_);
            // Both keys or neither give 0. Only the first key of the pair gives 1, and only the
            // second gives -1.
            in.f_108567_ = in.f_108568_ == in.f_108569_ ? 0f : in.f_108568_ ? 1f : -1f;
            in.f_108566_ = in.f_108570_ == in.f_108571_ ? 0f : in.f_108570_ ? 1f : -1f;
            if (s.podePular()) {
                in.f_108572_ = tecla(o.f_92089_);
            }
        }
    }

    /** A tecla está apertada? Só teclado, e nunca as setas (262 a 265). */
    private static boolean tecla(KeyMapping k) {
        InputConstants.Key key = k.getKey();
        int v = key.m_84873_();
        // Only keyboard keys with a non-negative code are read. Mouse buttons and unbound keys
        // always count as released.
        if (key.m_84868_() == InputConstants.Type.KEYSYM && v >= 0 && (v < GLFW.GLFW_KEY_RIGHT || v > GLFW.GLFW_KEY_UP)) {
            return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), v);
        }
        return false;
    }

    // =========================================================
    // Os dois braços, no mesmo quadro
    // =========================================================

    private static final AnimacaoMao.Pose BRACO = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose BRACO2 = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose ITEM = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose AGORA = new AnimacaoMao.Pose();
    private static final AnimacaoMao.Pose CARA = new AnimacaoMao.Pose();

    private static final Vector3f V = new Vector3f();
    private static final Vector3f W = new Vector3f();

    /** Desenha os braços e o aparelho, da pose da mão até a cara. */
    static void desenharNaMao(PoseStack ps, MultiBufferSource buf, int luz, LocalPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        ItemStack stack = p.m_21120_(mao);
        AnimacaoMao.Conjunto anim = stack.m_41619_() ? null : AnimacaoMao.de(stack.m_41720_());
        if (anim == null || anim.p("parado") == null) {
            return;
        }
        boolean tablet = TabletItem.is(stack);
        long agora = Util.m_137569_();
        // The step is capped at 0.1 s so that a long gap between drawn frames cannot throw the
        // springs far in one step. For example, a 2 s gap still advances them by only 0.1 s.
        float dt = Math.min(0.1f, (agora - nanos) / 1_000_000_000f);
        nanos = agora;
        ultimoQuadro = Util.m_137550_();

        abre = ABRE.passo(dt, fechando ? 0f : 1f);
        // The callback is cleared before it is handed to mc.m_6937_. Later frames that still sit
        // below 0.01 therefore never hand it on a second time.
        if (fechando && abre < 0.01f && aoFechar != null) {
            Runnable fim = aoFechar;
            aoFechar = null;
            mc.m_6937_(fim);
        }
        // The blend factor a is floored at 0 but not capped. If ABRE.passo returns more than 1,
        // position and scale carry past the face pose. Rotation and firmness use k, which is kept
        // within 0..1.
        float a = Math.max(0f, abre);
        float k = Mth.m_14036_(a, 0f, 1f);
        // This is true for the main hand of a right-armed player and for the off hand of a
        // left-armed one. Every other combination draws the device on the left and mirrors it.
        boolean direita = (mao == InteractionHand.MAIN_HAND) ==
                (p.m_5737_() == HumanoidArm.RIGHT);
        naDireita = direita;
        // The tablet never lies down. For a tablet, d is therefore 0, and the pow in the zoom
        // below comes out as exactly 1.
        deita = tablet ? 0f : DEITA.passo(dt, querDeitar && !fechando ? 1f : 0f);
        // This floor of -0.1 lets the lying blend dip slightly below standing. Only the grip blend
        // in bracoPreso clamps d to 0..1.
        float d = Math.max(-0.1f, deita);

        // Pose atual da animação da mão; sem ela, o primeiro quadro do "parado".
        MaoEstado.Lado l = MaoEstado.lado(mao);
        MaoEstado.Primeira r = l.ativo && l.item == stack.m_41720_()
                ? MaoEstado.posePrimeira(l, anim, BRACO, BRACO2, ITEM) : null;
        if (r == null || !r.visivel()) {
            AnimacaoMao.Clipe parado = anim.p("parado");
            parado.osso("braco", 0f, BRACO);
            parado.osso("braco2", 0f, BRACO2);
            parado.osso("item", 0f, ITEM);
        }
        if (!direita) {
            MaoEstado.espelho(BRACO);
            MaoEstado.espelho(BRACO2);
            MaoEstado.espelho(ITEM);
        }
        float esc = anim.escala();

        PoseStack aj = new PoseStack();
        MaoPrimeiraPessoa.conviver(aj, anim, direita, l.umaMao.valor(), l.espaco.valor());
        aj.m_252880_(ITEM.pos.x / 16f, ITEM.pos.y / 16f, ITEM.pos.z / 16f);
        aj.m_252781_(ITEM.rot);
        Matrix4f mh = aj.m_85850_().m_252922_();
        mh.getTranslation(AGORA.pos).mul(16f);
        mh.getNormalizedRotation(AGORA.rot);

        // ── da mão ao rosto, em pé ou deitado ──
        Levantado lv = tablet ? TABLET_CARA : PERAFONE_CARA;
        Levantado ld = PERAFONE_DEITADO;
        CARA.pos.set(Mth.m_14179_(d, lv.x(), ld.x()), Mth.m_14179_(d, lv.y(), ld.y()),
                Mth.m_14179_(d, lv.z(), ld.z()));
        // Angles are in degrees and are turned into radians with π/180. They are applied as pitch,
        // then roll, then yaw. The extra 180° of yaw turns the device around in the hand.
        CARA.rot.rotationX(Mth.m_14179_(d, lv.inclina(), ld.inclina()) * 0.017453292f)
                .rotateZ(Mth.m_14179_(d, lv.rola(), ld.rola()) * 0.017453292f)
                .rotateY((180f + Mth.m_14179_(d, lv.guinada(), ld.guinada())) * 0.017453292f);
        if (!direita) {
            MaoEstado.espelho(CARA);
        }
        Vector3f pos = new Vector3f(AGORA.pos).lerp(CARA.pos, a);
        Quaternionf rot = new Quaternionf(AGORA.rot).slerp(CARA.rot, k);
        // Zoom is blended geometrically, not linearly. For the perafone at d = 0.5: 1.75 ·
        // (2.7/1.75)^0.5 ≈ 2.17. At d = 0 the result is 1.75, and at d = 1 it is 2.7.
        float zoom = lv.zoom() * (float) Math.pow(ld.zoom() / lv.zoom(), d);
        // At a = 0 this is the plain animation scale esc. At a = 1 it is esc multiplied by the
        // full zoom.
        float e = esc * (float) Math.pow(zoom, a);

        // This must run before any aperto, pontaVol or pose call below, so that those reads use
        // this frame's timers.
        Toque.quadro();
        float m = direita ? 1f : -1f;
        // O volume segurado inclina o aparelho para o lado apertado.
        if (Toque.noVolume()) {
            rot.premul(new Quaternionf()
                    .rotationZ(m * 1.6f * 0.017453292f * Toque.aperto()
                            * Mth.m_14036_(Toque.pontaVol(), -1f, 1f)));
        }
        // FORA_LIGA must be set before the push below, which reads it. The tablet's power button
        // faces along local +Y. The perafone's power button faces sideways, on the side opposite
        // the holding hand.
        rot.transform(tablet ? V.set(0f, 1f, 0f) : V.set(-m, 0f, 0f), FORA_LIGA);
        rot.transform(V.set(-m, 0f, 0f), FORA_VOL);
        // O aperto empurra o aparelho: de lado num botão, para trás na tela.
        if (Toque.botao != 0) {
            // A side button pushes the device away along that button's outward direction, by up to
            // 0.1 px. A screen touch pushes it along local +Z by up to 0.12 px.
            pos.add(new Vector3f(Toque.botao == 1 ? FORA_LIGA : FORA_VOL).mul(-Toque.aperto() * 0.1f));
        } else {
            pos.add(rot.transform(V.set(0f, 0f, Toque.aperto() * 0.12f)));
        }
        float ponta = Toque.pontaVol();
        if (tablet) {
            // Button points are in model pixels, scaled by e. The volume point slides along its
            // length with pontaVol: by 0.7 px on the tablet and 0.6 px on the perafone.
            canto(pos, rot, e, -4.5f * m, 4.8125f, 0f, BOTAO_LIGA);
            canto(pos, rot, e, -6.5625f * m, 2.5f + 0.7f * ponta, 0f, BOTAO_VOL);
        } else {
            canto(pos, rot, e, -3.0625f * m, 2.125f, 0f, BOTAO_LIGA);
            canto(pos, rot, e, -3.0625f * m, 4.125f + 0.6f * ponta, 0f, BOTAO_VOL);
        }
        botaoLiga = Toque.botao == 1 ? Toque.aperto() : 0f;
        botaoVol = Toque.botao == 2
                ? Toque.aperto() * (Toque.noVolume() ? Mth.m_14036_(ponta, -1f, 1f) : 1f)
                : 0f;

        Tela t = tablet ? TABLET : PERAFONE;
        // The screen plane sits 0.01 px in front of the device face, so the two are not drawn at
        // the same depth. For the perafone, hx = 2.875, hy = 6.125 and zq = -0.28.
        float hx = t.largura() / 2f, hy = t.altura() / 2f, zq = -t.frente() - 0.01f;
        // C0 is the (+hx, +hy) corner. CU runs across the width toward -x, and CV runs down toward
        // -y. Both are edge vectors, not points. tela(), naTela and Toque all read these fields.
        canto(pos, rot, e, hx, hy, zq, C0);
        canto(pos, rot, e, -hx, hy, zq, W);
        CU.set(W).sub(C0);
        canto(pos, rot, e, hx, -hy, zq, W);
        CV.set(W).sub(C0);
        // The normal is CV × CU, so it points out of the face the screen is drawn on.
        N.set(CV).cross(CU).normalize();

        ps.m_85836_();
        boolean naCamera = mc.f_91080_ instanceof PeraScreen pera && pera.naCamera();
        // The body follows the device fully only while the camera app is open. Otherwise it
        // follows at 80%.
        float firme = k * (naCamera ? 1f : 0.8f);
        CorpoVivo.quadro(p, k, naCamera, !Toque.ativo() && !mc.f_91067_.m_91560_());
        CorpoVivo.firmar(ps, p, firme);
        MaoFisica.aplicar(ps, direita, pos, firme);
        CorpoVivo.aplicar(ps, pos);

        // A tela e os botões no espaço da câmera, para o mouse achar.
        Matrix4f olho = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(ps.m_85850_().m_252922_());
        // C0, CU and CV are in pixels, while ps works in blocks, hence the division by 16. EU and
        // EV become edge vectors again after E0 is subtracted.
        olho.transformPosition(V.set(C0).div(16f), E0);
        olho.transformPosition(V.set(C0).add(CU).div(16f), EU).sub(E0);
        olho.transformPosition(V.set(C0).add(CV).div(16f), EV).sub(E0);
        // The projection is stored so that naTela and naGui can undo it later, outside the render
        // pass. temTela stays false until this frame has filled E0, EU and EV.
        PROJ.set(RenderSystem.getProjectionMatrix());
        temTela = true;
        if (tablet) {
            noOlho(olho, pos, rot, e, -5.25f * m, 4.8125f, LIGA_A);
            noOlho(olho, pos, rot, e, -3.75f * m, 4.8125f, LIGA_B);
            noOlho(olho, pos, rot, e, -6.5625f * m, 1.5f, VOL_A);
            noOlho(olho, pos, rot, e, -6.5625f * m, 3.5f, VOL_B);
        } else {
            noOlho(olho, pos, rot, e, -3.0625f * m, 1.5f, LIGA_A);
            noOlho(olho, pos, rot, e, -3.0625f * m, 2.75f, LIGA_B);
            noOlho(olho, pos, rot, e, -3.0625f * m, 3.25f, VOL_A);
            noOlho(olho, pos, rot, e, -3.0625f * m, 5f, VOL_B);
        }

        InteractionHand outra = mao == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Two hands are used only when the live hand pose exists, reports esquerdo, and the other
        // hand is empty.
        boolean duas = r != null && r.esquerdo() && p.m_21120_(outra).m_41619_();
        duasMaos = duas;
        float lado1 = direita ? 1f : -1f;
        // Com as duas mãos no tablet, toca a mão do lado do toque.
        boolean toca1 = Toque.ativo() && (!tablet || !duas || Toque.lado() == lado1);
        // With two hands on the tablet, only the hand on the side of the touch (Toque.lado) does
        // the touch. The other hand takes it through !toca1 below.
        bracoPreso(ps, buf, luz, p, BRACO, esc, pos, rot, e, direita,
                tablet ? TABLET_DIREITA : PERAFONE_DIREITA, a, !direita, toca1,
                tablet ? null : PERAFONE_DEITADO_DIREITA, Mth.m_14036_(d, 0f, 1f), 0f, 1);
        if (duas) {
            bracoPreso(ps, buf, luz, p, BRACO2, esc, pos, rot, e, !direita,
                    tablet ? TABLET_ESQUERDA : null, a, !direita, Toque.ativo() && !toca1,
                    null, 0f, 0f, 2);
        }

        // Deitado, a outra mão vazia sobe para segurar também.
        boolean outraSobe = !tablet && !duas && d > 0.3f && p.m_21120_(outra).m_41619_();
        if (outraSobe) {
            AnimacaoMao.Pose esp = new AnimacaoMao.Pose().set(BRACO);
            MaoEstado.espelho(esp);
            // The other hand rises as d goes from 0.3 to 1, eased by smoothstep. For example, at d
            // = 0.65: 0.35/0.7 = 0.5, which eases to 0.5, so queda is 8 px.
            float sobe = Mth.m_14036_((d - 0.3f) / 0.7f, 0f, 1f);
            sobe = sobe * sobe * (3f - 2f * sobe);
            bracoPreso(ps, buf, luz, p, esp, esc, pos, rot, e, !direita,
                    PERAFONE_DEITADO_ESQUERDA, 1f, !direita, false, null, 0f, (1f - sobe) * 16f, 2);
        }
        // This overwrites the value set above, so escondeOutra also hides a hand that rose only
        // for the lying perafone.
        duasMaos = duas || outraSobe;

        // The live screen is used only when the current texture is this model's own screen.
        // Otherwise Aparelho3D is asked to draw its own face (!viva).
        boolean viva = texturaAtual != 0
                && registrada
                && texturaAtual == telaDo(tablet);

        ps.m_85836_();
        ps.m_252880_(pos.x / 16f, pos.y / 16f, pos.z / 16f);
        ps.m_252781_(rot);
        ps.m_85841_(e, e, e);
        // If Aparelho3D draws nothing, the item's baked model is rendered instead, with the same
        // pose.
        if (!Aparelho3D.desenhar(stack, !viva, ps, buf, luz, !direita, botaoLiga, botaoVol)) {
            BakedModel model = mc.m_91291_().m_174264_(stack, p.m_9236_(), p, p.m_19879_());
            mc.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, !direita, ps, buf,
                    luz, OverlayTexture.f_118083_, model);
        }
        ps.m_85849_();
        // This is drawn after the pop because C0, CU and CV already include pos, rot and e.
        // Drawing inside the scaled pose would apply them twice.
        if (viva) {
            tela(ps, buf, 1f);
        }
        ps.m_85849_();
    }

    // =========================================================
    // O zoom rápido
    // =========================================================

    private static final Mola ZOOM = new Mola(3.6f, 0.92f, 0f);
    private static float zoomA;
    private static long zoomNanos;
    private static boolean zoomDuas;

    public static boolean zoomVisivel() {
        return zoomA > 0.01f || ZoomRapido.ativo();
    }

    public static boolean zoomDuasMaos() {
        return zoomVisivel() && zoomDuas;
    }

    static void desenharZoom(PoseStack ps, MultiBufferSource buf, int luz, LocalPlayer p) {
        long agora = Util.m_137569_();
        // On the first frame dt is 0, so the spring does not receive a step measured from time 0.
        float dt = zoomNanos == 0 ? 0 : Math.min(0.1f, (agora - zoomNanos) / 1_000_000_000f);
        zoomNanos = agora;

        zoomA = ZOOM.passo(dt, ZoomRapido.ativo() ? 1f : 0f);

        var stack = ZoomRapido.item();
        var anim = stack.m_41619_() ? null : AnimacaoMao.de(stack.m_41720_());
        // The spring was already stepped above, so it keeps settling even on frames where nothing
        // is drawn.
        if (anim == null || anim.p("parado") == null || zoomA <= 0.005f) {
            return;
        }

        float a = Math.max(0f, zoomA);
        float k = Mth.m_14036_(a, 0f, 1f);
        boolean tablet = TabletItem.is(stack);
        var mao = ZoomRapido.mao();
        boolean direita = (mao == InteractionHand.MAIN_HAND) ==
                (p.m_5737_() == HumanoidArm.RIGHT);

        // The quick zoom always starts from frame 0 of "parado" and never from the live hand
        // state. It writes the same scratch poses and screen corners as desenharNaMao.
        AnimacaoMao.Clipe parado = anim.p("parado");
        parado.osso("braco", 0f, BRACO);
        parado.osso("braco2", 0f, BRACO2);
        parado.osso("item", 0f, ITEM);
        if (!direita) {
            MaoEstado.espelho(BRACO);
            MaoEstado.espelho(BRACO2);
            MaoEstado.espelho(ITEM);
        }

        Levantado lv = tablet ? TABLET_CARA : PERAFONE_CARA;
        CARA.pos.set(lv.x(), lv.y(), lv.z());
        CARA.rot.rotationX(lv.inclina() * 0.017453292f)
                .rotateZ(lv.rola() * 0.017453292f)
                .rotateY((180f + lv.guinada()) * 0.017453292f);
        if (!direita) {
            MaoEstado.espelho(CARA);
        }
        float esc = anim.escala();

        Vector3f pos;
        Quaternionf rot;
        float e;
        float pega;   // quanto a mão segue a pegada da cara
        if (ZoomRapido.naMao()) {
            // Na mão: sobe da pose parada até a cara.
            pos = new Vector3f(ITEM.pos).lerp(CARA.pos, a);
            // Here a is unclamped, as in desenharNaMao, so position and scale can pass the face
            // pose. pega then follows a as well.
            rot = new Quaternionf(ITEM.rot).slerp(CARA.rot, k);
            e = esc * (float) Math.pow(lv.zoom(), a);
            pega = a;
        } else {
            // Fora da mão: vem de baixo já na pose da cara.
            pos = new Vector3f(CARA.pos).add(0f, -13f * (1f - a), 3f * (1f - a));
            // At a = 0 the device sits 13 px lower and 3 px further back, tilted 0.6 rad. At a = 1
            // it is exactly at the face pose.
            rot = new Quaternionf().rotationX(0.6f * (1f - k)).mul(CARA.rot);
            e = esc * lv.zoom();
            pega = 1f;
        }

        Tela t = tablet ? TABLET : PERAFONE;
        float hx = t.largura() / 2f, hy = t.altura() / 2f, zq = -t.frente() - 0.01f;
        canto(pos, rot, e, hx, hy, zq, C0);
        canto(pos, rot, e, -hx, hy, zq, W);
        CU.set(W).sub(C0);
        canto(pos, rot, e, hx, -hy, zq, W);
        CV.set(W).sub(C0);
        N.set(CV).cross(CU).normalize();
        ps.m_85836_();
        CorpoVivo.quadro(p, k, true, false);
        CorpoVivo.firmar(ps, p, k);
        MaoFisica.aplicar(ps, direita, pos, k);
        CorpoVivo.aplicar(ps, pos);

        InteractionHand outra = mao == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // In the quick zoom, two hands are used only for a tablet with the other hand empty.
        boolean duas = tablet && p.m_21120_(outra).m_41619_();
        zoomDuas = duas;

        bracoPreso(ps, buf, luz, p, BRACO, esc, pos, rot, e, direita,
                tablet ? TABLET_DIREITA : PERAFONE_DIREITA, pega, !direita, false, null, 0, 0, 0);
        if (duas) {
            bracoPreso(ps, buf, luz, p, BRACO2, esc, pos, rot, e, !direita,
                    TABLET_ESQUERDA, pega, !direita, false, null, 0, 0, 0);
        }

        Minecraft mc = Minecraft.m_91087_();

        boolean viva = texturaAtual != 0
                && registrada
                && texturaAtual == telaDo(tablet);

        ps.m_85836_();
        ps.m_252880_(pos.x / 16f, pos.y / 16f, pos.z / 16f);
        ps.m_252781_(rot);
        ps.m_85841_(e, e, e);
        if (!Aparelho3D.desenhar(stack, !viva, ps, buf, luz, !direita, 0f, 0f)) {
            BakedModel model = mc.m_91291_().m_174264_(stack, p.m_9236_(), p, p.m_19879_());
            mc.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, !direita, ps, buf,
                    luz, OverlayTexture.f_118083_, model);
        }
        ps.m_85849_();

        // Fora da mão, a tela acende só perto da cara.
        float brilho = ZoomRapido.naMao() ? 1f : Mth.m_14036_((a - 0.15f) / 0.3f, 0f, 1f);
        // Out of the hand, brightness ramps from 0 at a = 0.15 to 1 at a = 0.45. For example, a =
        // 0.3 gives 0.5.
        if (brilho > 0.004f && viva) {
            tela(ps, buf, brilho);
        }
        ps.m_85849_();
    }

    /** A tela viva daquele modelo está pronta para ser desenhada no item? */
    static boolean telaVivaPronta(boolean tablet) {
        return registrada && telaDo(tablet) != 0;
    }

    /**
     * A tela viva num retângulo no plano XY do item. A normal aponta para
     * {@code -Z}, o lado da frente da tela.
     */
    static void telaNoItem(PoseStack ps, MultiBufferSource buf, boolean tablet) {
        if (!registrada || telaDo(tablet) == 0) {
            return;
        }
        Tela t = tablet ? TABLET : PERAFONE;
        // For the perafone: 5.75/32 ≈ 0.18 blocks.
        float hx = t.largura() / 32f; // metade, já em blocos (1/16 por 1/2)
        float hy = t.altura() / 32f;
        float z = (-t.frente() - 0.01f) / 16f;
        VertexConsumer vc = buf.m_6299_(
                CBRenderTypes.screen(tablet ? TEXTURA_TABLET : TEXTURA_CELULAR, true, true));
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f nm = ps.m_85850_().m_252943_();
        // The texture's U is mirrored against model X (+hx maps to u = 0), and V rises with +y.
        pontoItem(vc, m, nm, hx, hy, z, 0f, 1f);
        pontoItem(vc, m, nm, hx, -hy, z, 0f, 0f);
        pontoItem(vc, m, nm, -hx, -hy, z, 1f, 0f);
        pontoItem(vc, m, nm, -hx, hy, z, 1f, 1f);
    }

    private static void pontoItem(
            VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y, float z, float u, float v) {
        // Both screen quads use a fixed light value, not the luz of the scene.
        vc.m_252986_(m, x, y, z).m_85950_(1f, 1f, 1f, 1f).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(LightTexture.FULL_BRIGHT)
                .m_252939_(nm, 0f, 0f, -1f).m_5752_();
    }

    /** O ponto de um canto da peça, já na posição do item na mão. */
    private static Vector3f canto(Vector3f pos, Quaternionf rot, float e, float x, float y, float z, Vector3f out) {
        // The point is scaled first, then rotated, then moved. This is the same order as the push,
        // rotate and scale applied to ps before the device is drawn.
        return rot.transform(out.set(x * e, y * e, z * e)).add(pos);
    }

    /**
     * Desenha um braço preso ao aparelho: a ponta da mão vai da pose da
     * animação até a pegada {@code cara}, conforme {@code a}.
     *
     * @param direito  o lado do braço
     * @param cara     a pegada deste braço no aparelho levantado, ou {@code null}
     * @param espelho  espelha a pegada
     * @param toca     esta mão faz o toque ({@link Toque})
     * @param deitada  a pegada com o aparelho deitado, ou {@code null}
     * @param d        quanto o aparelho está deitado
     * @param queda    quanto baixar a mão
     * @param qual     que ombro mexe com a pegada (ver {@link CorpoVivo})
     */
    private static void bracoPreso(PoseStack ps, MultiBufferSource buf, int luz,
                                    LocalPlayer p, AnimacaoMao.Pose braco,
                                    float esc, Vector3f pos, Quaternionf rot, float e,
                                    boolean direito, @Nullable float[] cara, float a,
                                    boolean espelho, boolean toca, @Nullable float[] deitada,
                                    float d, float queda, int qual) {
        // Standing and lying grips are blended only when both exist and the device is at least
        // partly lying.
        if (cara != null && deitada != null && d > 0f) {
            float[] g = new float[6];
            for (int i = 0; i < 6; i++) {
                g[i] = Mth.m_14179_(d, cara[i], deitada[i]);
            }
            cara = g;
        }
        // The conjugate serves as the inverse only because ITEM.rot is taken to be a unit
        // rotation.
        Quaternionf inv = new Quaternionf(ITEM.rot).conjugate();
        // A ponta do braço, no espaço do item.
        float lado = direito ? 1f : -1f;
        // The hand tip is 10 px down the arm's local -Y, 1 px toward its own side. The root is
        // placed below with the same offset.
        Vector3f ponta = new Vector3f(lado, -10f, 0f);
        braco.rot.transform(ponta).add(braco.pos);
        // The tip is moved into the item's unscaled local space, so that it can later be rescaled
        // by e instead of esc.
        Vector3f pega = inv.transform(ponta.sub(ITEM.pos)).div(esc);
        Quaternionf rel = inv.mul(braco.rot, new Quaternionf());

        if (cara != null) {
            float k = Mth.m_14036_(a, 0f, 1f);
            float m = espelho ? -1f : 1f;
            Vector3f eixo = new Vector3f(cara[3] * m, cara[4], cara[5]).normalize();

            // O braço passa a apontar ao longo do eixo da pegada.
            Quaternionf rel1 = new Quaternionf().rotationTo(
                    rel.transform(new Vector3f(0, 1, 0)), eixo).mul(rel);

            // At k = 1 the tip lands exactly on the grip. CorpoVivo offsets for shoulder qual are
            // then added in the same proportion.
            pega.lerp(new Vector3f(cara[0] * m, cara[1], cara[2]), k);
            pega.add(CorpoVivo.pegaX(qual) * m * k, CorpoVivo.pegaY(qual) * k, 0f);
            rel.slerp(rel1, k);
        }

        Quaternionf giro = new Quaternionf(rot).mul(rel);
        // The grip goes back to hand space using the device's current scale e and pose.
        Vector3f fim = rot.transform(pega.mul(e)).add(pos);
        // The drop is applied in hand space after rotation, so it is always straight down on
        // screen.
        fim.y -= queda;

        // Toque may pull the tip and rotation toward the screen or a button before the arm is
        // placed.
        if (toca) {
            Toque.pose(fim, giro, lado);
        }

        AnimacaoMao.Pose b = new AnimacaoMao.Pose();
        b.rot.set(giro);
        // The root is set so that the rotated tip offset lands exactly on fim.
        b.pos.set(fim).sub(giro.transform(new Vector3f(lado, -10f, 0f)));
        MaoPrimeiraPessoa.braco(ps, buf, luz, p, b, direito);
    }

    /** A tela viva por cima do aparelho, nos cantos calculados no quadro. */
    private static void tela(PoseStack ps, MultiBufferSource buf, float alfa) {
        float u0 = 0f;
        float u1 = 1f;
        float v0 = 1f;
        float v1 = 0f;
        VertexConsumer vc = buf.m_6299_(CBRenderTypes.screen(TEXTURA, true, true));
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f nm = ps.m_85850_().m_252943_();
        Vector3f n = new Vector3f(N);

        // Corners go in the order (0,0), (0,1), (1,1), (1,0) along CU and CV. V is flipped, so the
        // C0 corner samples v = 1.
        ponto(vc, m, nm, n, 0f, 0f, u0, v0, alfa);
        ponto(vc, m, nm, n, 0f, 1f, u0, v1, alfa);
        ponto(vc, m, nm, n, 1f, 1f, u1, v1, alfa);
        ponto(vc, m, nm, n, 1f, 0f, u1, v0, alfa);
    }

    private static void ponto(VertexConsumer vc, Matrix4f m, Matrix3f nm, Vector3f n, float u, float v, float tu, float tv, float alfa) {
        float x = C0.x + CU.x * u + CV.x * v;
        float y = C0.y + CU.y * u + CV.y * v;
        float z = C0.z + CU.z * u + CV.z * v;
        // Corner data is in pixels and is divided by 16 to match the pose's block units.
        vc.m_252986_(m, x / 16f, y / 16f, z / 16f)
                .m_85950_(1f, 1f, 1f, alfa)
                .m_7421_(tu, tv)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(LightTexture.FULL_BRIGHT)
                .m_252939_(nm, n.x, n.y, n.z)
                .m_5752_();
    }

    // =========================================================
    // Mouse → tela
    // =========================================================

    /**
     * O ponto da tela sob o mouse, em {@code [u, v]}, ou {@code null}.
     */
    @Nullable
    public static float[] naTela(double mx, double my) {
        // This stays null until a frame has drawn the device in the hand. After that it uses the
        // last frame's corners, even if that frame is old.
        if (!temTela) {
            return null;
        }
        Vector3f d = raioDoMouse(PROJ, mx, my);

        // Resolve t·d = E0 + u·EU + v·EV.
        Matrix3f m = new Matrix3f(d.x, d.y, d.z, -EU.x, -EU.y, -EU.z, -EV.x, -EV.y, -EV.z);
        // The columns are d, -EU and -EV, so solving gives t along the ray and u, v on the screen.
        // A determinant near zero means the ray runs along the screen plane.
        if (Math.abs(m.determinant()) < 1e-12f) {
            return null;
        }
        Vector3f tuv = m.invert().transform(new Vector3f(E0));
        if (tuv.x <= 0f) {
            return null; // atrás da câmera
        }
        // u and v are not clamped and can fall outside 0..1. tocarApp rejects such values, while
        // dedoComecar and dedoMover clamp them.
        return new float[]{tuv.y, tuv.z};
    }

    /** A direção do mouse no espaço da câmera. */
    static Vector3f raioDoMouse(Matrix4f proj, double mx, double my) {
        Window w = Minecraft.m_91087_().m_91268_();
        double s = w.m_85449_();
        // mx·s over the window width maps to 0..1, and this is then spread to -1..1. Y is flipped
        // so that up is positive.
        float nx = (float) ((mx * s / w.m_85441_()) * 2.0 - 1.0);
        float ny = (float) (1.0 - (my * s / w.m_85442_()) * 2.0);
        // This undoes the perspective. m20 and m21 carry any off-centre shift. At the window
        // centre the direction is (m20/m00, m21/m11, -1).
        return new Vector3f((nx + proj.m20()) / proj.m00(), (ny + proj.m21()) / proj.m11(), -1f);
    }

    /** As pontas de cada botão, no espaço da câmera. */
    private static final Vector3f LIGA_A = new Vector3f();
    private static final Vector3f LIGA_B = new Vector3f();
    private static final Vector3f VOL_A = new Vector3f();
    private static final Vector3f VOL_B = new Vector3f();

    private static void noOlho(Matrix4f olho, Vector3f pos, Quaternionf rot, float e, float x, float y, Vector3f out) {
        canto(pos, rot, e, x, y, 0f, out);
        olho.transformPosition(out.div(16f));
    }

    /**
     * Qual botão está debaixo do mouse: 0 = nenhum, 1 = liga, 2 e 3 = as duas
     * metades do volume.
     */
    public static int botaoNoMouse(double mx, double my) {
        // The mouse only finds buttons while the device is fully up, standing, and drawn within
        // the last 200 ms. Otherwise LIGA_A and the other button points may be stale.
        if (!ativo || fechando || !temTela || abre < 0.9f || deita > 0.05f
                || Util.m_137550_() - ultimoQuadro > 200L || Selfie.visivel()) {
            return 0;
        }
        float[] la = naGui(LIGA_A);
        float[] lb = naGui(LIGA_B);
        float[] va = naGui(VOL_A);
        float[] vb = naGui(VOL_B);
        if (la == null || lb == null || va == null || vb == null) {
            return 0;
        }
        // Nos dois, vence o mais perto.
        float tl = noSegmento(mx, my, la, lb);
        // The segments run from A to B. A value of t ≥ 0.5 is the VOL_B half and gives 2; the
        // VOL_A half gives 3.
        float tv = noSegmento(mx, my, va, vb);
        if (tl < 0f && tv < 0f) {
            return 0;
        }
        if (tv < 0f) {
            return 1;
        }
        if (tl < 0f) {
            return tv >= 0.5f ? 2 : 3;
        }
        // When the mouse is near both segments, the closer one wins. An exact tie goes to the
        // power button.
        return distancia(mx, my, la, lb) <= distancia(mx, my, va, vb) ? 1 : (tv >= 0.5f ? 2 : 3);
    }

    /**
     * Onde um ponto no espaço da câmera cai na GUI — o caminho inverso do
     * {@link #raioDoMouse}.
     */
    @Nullable
    private static float[] naGui(Vector3f p) {
        Vector4f c = new Matrix4f(PROJ).transform(new Vector4f(p, 1f));
        if (c.w <= 1e-6f) {
            return null; // atrás da câmera
        }
        Window w = Minecraft.m_91087_().m_91268_();
        double s = w.m_85449_();
        return new float[]{
                (float) (((c.x / c.w + 1f) / 2f) * w.m_85441_() / s),
                (float) (((1f - c.y / c.w) / 2f) * w.m_85442_() / s)
        };
    }

    /**
     * Onde o mouse cai ao longo do segmento do botão, de 0 a 1, ou negativo
     * se está longe dele.
     */
    private static float noSegmento(double mx, double my, float[] a, float[] b) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float l2 = dx * dx + dy * dy;
        // When the two ends project within 0.01 GUI units, the button is seen end-on and cannot be
        // hit.
        if (l2 < 1e-4f) {
            return -1f; // botão visto de ponta
        }
        float t = (float) (((mx - a[0]) * dx + (my - a[1]) * dy) / l2);
        // The mouse may overshoot either end by 15% of the segment length and still count.
        if (t < -0.15f || t > 1.15f) {
            return -1f;
        }
        // The mouse must be within 6 GUI units of the segment. The returned position is then
        // clamped to 0..1.
        return distancia(mx, my, a, b) <= 6f ? Mth.m_14036_(t, 0f, 1f) : -1f;
    }

    /** Distância do mouse ao segmento. */
    private static float distancia(double mx, double my, float[] a, float[] b) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        // The floor avoids a division by zero for a degenerate segment, which then acts as a
        // point.
        float l2 = Math.max(1e-4f, dx * dx + dy * dy);
        float t = Mth.m_14036_((float) (((mx - a[0]) * dx + (my - a[1]) * dy) / l2), 0f, 1f);
        float px = a[0] + dx * t - (float) mx;
        float py = a[1] + dy * t - (float) my;
        return (float) Math.sqrt(px * px + py * py);
    }

    /**
     * A mão aperta um botão lateral e, no meio do aperto, roda {@code acao}.
     *
     * @return {@code true} se havia um aparelho pronto para apertar
     */
    public static boolean apertarBotao(boolean liga, Runnable acao) {
        if (!ativo || fechando || !temTela || abre < 0.9f || Toque.ocupado() || deita > 0.05f
                || Util.m_137550_() - ultimoQuadro > 200L
                || Selfie.visivel()) {
            return false;
        }
        // 1 means the power button and 2 means volume. The side follows the hand holding the
        // device.
        Toque.apertarBotao(liga ? 1 : 2, naDireita ? 1f : -1f, acao);
        return true;
    }

    /**
     * A mão aperta o volume. Com a mão já no volume, cada clique a mais entra
     * no mesmo gesto.
     *
     * @param acao roda quando o botão é de fato apertado
     */
    public static boolean apertarVolume(int sentido, Runnable acao) {
        // A click that arrives while the hand is still on the volume joins that gesture. It skips
        // the "ocupado" guard below, which would otherwise reject it.
        if (ativo && !fechando && Toque.noVolume()) {
            Toque.maisVolume(sentido, acao);
            return true;
        }
        if (!ativo || fechando || !temTela || abre < 0.9f || Toque.ocupado() || deita > 0.05f
                || Util.m_137550_() - ultimoQuadro > 200L
                || Selfie.visivel()) {
            return false;
        }
        Toque.apertarVolume(sentido, naDireita ? 1f : -1f, acao);
        return true;
    }

    /** O dedo encosta na tela e passa a seguir o mouse. */
    public static boolean dedoComecar(float u, float v) {
        if (!ativo || fechando || !temTela || abre < 0.9f || Toque.ocupado()) {
            return false;
        }
        Toque.seguir(Mth.m_14036_(u, 0f, 1f), Mth.m_14036_(v, 0f, 1f));
        return true;
    }

    /** O dedo se mexeu. */
    public static void dedoMover(float u, float v) {
        Toque.mover(Mth.m_14036_(u, 0f, 1f), Mth.m_14036_(v, 0f, 1f));
    }

    /** O dedo largou a tela: a mão volta. */
    public static void dedoSoltar() {
        Toque.soltarSeguir();
    }

    /**
     * O dedo puxa a barrinha de baixo para cima.
     *
     * @param puxando recebe o progresso da puxada a cada quadro
     * @param soltou  roda quando a puxada termina
     * @return {@code true} se havia um aparelho pronto
     */
    public static boolean puxarBarrinha(Consumer<Float> puxando, Runnable soltou) {
        // Unlike tocarApp, this is blocked by any gesture still playing out, not only by a busy
        // one.
        if (!ativo || fechando || !temTela || abre < 0.9f || Toque.ativo() || deita > 0.05f) {
            return false;
        }
        // The swipe starts at the horizontal centre, from v = 0.968 up to v = 0.6.
        Toque.deslizar(0.5f, 0.968f, 0.6f, puxando, soltou);
        return true;
    }

    /**
     * O dedo toca um ponto da tela e, no toque, roda {@code acao}.
     *
     * @return {@code true} se o toque começou
     */
    public static boolean tocarApp(float u, float v, Runnable acao) {
        if (!ativo || fechando || !temTela || abre < 0.9f || Toque.ocupado()) {
            return false;
        }
        if (u < 0f || u > 1f || v < 0f || v > 1f) {
            return false;
        }
        Toque.comecar(u, v, acao);
        return true;
    }

    // =========================================================
    // O gesto da mão
    // =========================================================

    /**
     * Os gestos da mão no aparelho:
     *
     * <ul>
     *   <li>{@link #comecar} — toque num ponto da tela
     *   <li>{@link #deslizar} — toque que arrasta de um ponto a outro
     *   <li>{@link #seguir} — o dedo segue o mouse até ser solto
     *   <li>{@link #apertarBotao} e {@link #apertarVolume} — os botões laterais
     * </ul>
     */
    private static final class Toque {
        /**
         * Tap timeline in seconds: reach 0.2, contact 0.07, return 0.26, so a tap ends at 0.53. A
         * slide uses 0.22 of contact and ends at 0.68.
         */
        private static final float IDA = 0.2f;
        private static final float APERTA = 0.07f;
        private static final float VOLTA = 0.26f;
        private static final float DESLIZA = 0.22f;
        private static final float EIXO_X = 0.3f;
        private static final float EIXO_Y = -0.45f;
        /**
         * Normalised, the finger axis is about (0.30, -0.45, 0.84). This gives inclina ≈ 0.54 in
         * pose, which lifts the approach point about 1.13 px off the screen.
         */
        private static final float EIXO_Z = 0.84f;
        private static boolean ativo;
        private static boolean desliza;
        private static boolean seguindo;
        private static boolean soltouDedo;
        private static long inicio;
        private static long nanosDedo;
        private static float u;
        private static float v;
        private static float v1;
        private static float t;
        private static float alvoU;
        private static float alvoV;
        private static float soltouEm;
        private static float ladoDedo = 1f;
        private static final float IDA_DEDO = 0.12f;
        private static final float VOLTA_DEDO = 0.22f;
        private static final float IDA_BOTAO = 0.13f;
        private static final float APERTA_BOTAO = 0.09f;
        private static final float VOLTA_BOTAO = 0.2f;
        /** 0 = tela, 1 = liga, 2 = volume. */
        static int botao;
        private static float ladoBotao = 1f;
        /** Quanto a mão fica no volume depois do último clique, em ms. */
        private static final long FICA_VOL = 380L;
        /** Quanto dura cada aperto no volume, em ms. */
        private static final long APERTO_VOL = 90L;
        private static final Mola CAMINHO_VOL = new Mola(4.2f, 0.9f, 0f);
        private static boolean volume;
        /** Caminho da mão até o volume: 0 longe, 2 no botão. */
        private static float sVol;
        /** Quanto o volume está afundado. */
        private static float fundoVol;
        /** Em que ponta do volume a mão está, em {@code [-1, 1]}. */
        private static float pontaVol;
        private static float pontaAlvo;
        private static long ficaAte;
        private static long apertaAte;
        private static long nanosVol;
        /** Cliques no volume esperando a mão chegar. */
        private static final ArrayDeque<Runnable> FILA_VOL = new ArrayDeque<>();
        @Nullable
        private static Runnable acao;
        @Nullable
        private static Consumer<Float> puxando;

        static void comecar(float uu, float vv, Runnable a) {
            // Pending volume clicks are still handed on when any new gesture replaces the volume
            // one, so a queued click is never dropped. cancelar does the same.
            soltarFilaVol();
            ativo = true;
            desliza = false;
            seguindo = false;
            volume = false;
            botao = 0;
            inicio = Util.m_137550_();
            u = uu;
            v = vv;
            t = 0f;
            acao = a;
            puxando = null;
        }

        static void deslizar(float uu, float de, float ate, Consumer<Float> p, Runnable a) {
            comecar(uu, de, a);
            desliza = true;
            v1 = ate;
            puxando = p;
        }

        static void cancelar() {
            soltarFilaVol();
            ativo = false;
            seguindo = false;
            volume = false;
            botao = 0;
            acao = null;
            puxando = null;
        }

        static void apertarBotao(int b, float lado, Runnable a) {
            comecar(0.5f, 0.5f, a);
            botao = b;
            ladoBotao = lado;
        }

        static void apertarVolume(int sentido, float lado, Runnable a) {
            // The volume gesture has no single action. Each click goes through FILA_VOL, and
            // ocupado depends on the volume timers instead.
            comecar(0.5f, 0.5f, null);
            botao = 2;
            ladoBotao = lado;
            volume = true;
            CAMINHO_VOL.zerar();
            CAMINHO_VOL.passo(1f, 0f);
            fundoVol = 0f;
            sVol = 0f;
            // The hand starts already at the requested end of the volume button, with no slide
            // toward it.
            pontaVol = pontaAlvo = sentido;
            FILA_VOL.add(a);
            ficaAte = Util.m_137550_() + FICA_VOL;
            apertaAte = 0L;
            nanosVol = Util.m_137569_();
        }

        static void maisVolume(int sentido, Runnable a) {
            long agora = Util.m_137550_();
            pontaAlvo = sentido;
            // Já no botão: aperta na hora; senão, espera a mão chegar.
            if (sVol >= 1.9f && agora < ficaAte) {
                // When the hand is already on the button, the click runs immediately, inside this
                // call, rather than being scheduled. It also starts a 90 ms press.
                apertaAte = agora + APERTO_VOL;
                a.run();
            } else {
                FILA_VOL.add(a);
            }
            // Every click, whether queued or run, keeps the hand on the button for 380 ms more.
            ficaAte = agora + FICA_VOL;
        }

        static boolean noVolume() {
            return ativo && volume;
        }

        static float pontaVol() {
            return ativo && volume ? pontaVol : 0f;
        }

        private static void soltarFilaVol() {
            while (!FILA_VOL.isEmpty()) {
                Minecraft.m_91087_().m_6937_(FILA_VOL.poll());
            }
        }

        static void seguir(float uu, float vv) {
            comecar(uu, vv, null);
            seguindo = true;
            // The finger comes from the side of the screen it touches first, and it keeps that
            // side for the whole drag.
            ladoDedo = uu >= 0.5f ? 1f : -1f;
            soltouDedo = false;
            alvoU = uu;
            alvoV = vv;
            nanosDedo = Util.m_137569_();
        }

        static void mover(float uu, float vv) {
            if (!seguindo) {
                return;
            }
            alvoU = uu;
            alvoV = vv;
        }

        static void soltarSeguir() {
            if (seguindo && !soltouDedo) {
                soltouDedo = true;
                // Release timing starts no earlier than the end of the reach, so the finger always
                // arrives before it leaves.
                soltouEm = Math.max(t, IDA_DEDO);
            }
        }

        private static float contato() {
            return desliza ? DESLIZA : APERTA;
        }

        static boolean ativo() {
            return ativo;
        }

        static boolean ocupado() {
            // A gesture that still has to run its action, a finger still held down, or a volume
            // hand still waiting or staying all block new gestures. A tap whose action has already
            // run is not busy while the hand returns.
            return ativo && (acao != null || seguindo && !soltouDedo
                    || volume && (Util.m_137550_() < ficaAte || !FILA_VOL.isEmpty()));
        }

        /** De que lado da tela está o toque. */
        static float lado() {
            if (seguindo) {
                return ladoDedo;
            }
            if (botao != 0) {
                return ladoBotao;
            }
            return u >= 0.5f ? 1f : -1f;
        }

        static void quadro() {
            if (!ativo) {
                return;
            }
            // t is the time in seconds since the gesture started, taken from the millisecond
            // clock.
            t = (Util.m_137550_() - inicio) / 1000f;
            if (seguindo) {
                long agora = Util.m_137569_();
                float dt = Math.min(0.1f, (agora - nanosDedo) / 1_000_000_000f);
                nanosDedo = agora;
                // The finger eases toward the mouse at a rate of 30 per second. At 60 fps each
                // frame closes about 39% of the gap.
                float k = 1f - (float) Math.exp(-dt * 30f);
                u += (alvoU - u) * k;
                v += (alvoV - v) * k;
                // A followed finger ends VOLTA_DEDO (0.22 s) after its release time.
                if (soltouDedo && t >= soltouEm + VOLTA_DEDO) {
                    ativo = false;
                    seguindo = false;
                }
                return;
            }
            if (volume) {
                long agoraN = Util.m_137569_();
                float dt = Math.min(0.1f, (agoraN - nanosVol) / 1_000_000_000f);
                nanosVol = agoraN;
                long agora = Util.m_137550_();
                boolean fica = agora < ficaAte || !FILA_VOL.isEmpty();
                // The hand travels 0 → 2 toward the button while it stays, and back to 0
                // otherwise. The value is clamped to 0..2.
                sVol = Mth.m_14036_(CAMINHO_VOL.passo(dt, fica ? 2f : 0f), 0f, 2f);
                // A mão chegou: os cliques na fila são apertados.
                if (sVol >= 1.9f && !FILA_VOL.isEmpty()) {
                    // Queued clicks are handed on only once the hand is at 1.9 of 2, and that
                    // arrival starts one shared 90 ms press.
                    soltarFilaVol();
                    apertaAte = agora + APERTO_VOL;
                    ficaAte = agora + FICA_VOL;
                }
                // Rates per second: 22 for sliding between volume ends, 45 to sink the button, 30
                // to let it rise.
                pontaVol += (pontaAlvo - pontaVol) * (1f - (float) Math.exp(-dt * 22f));
                boolean aperta = agora < apertaAte && sVol >= 1.8f;
                fundoVol += ((aperta ? 1 : 0) - fundoVol) * (1f - (float) Math.exp(-dt * (aperta ? 45 : 30)));
                // The volume gesture ends only when nothing is waiting and the hand is back near
                // the start.
                if (!fica && sVol < 0.02f) {
                    ativo = false;
                    volume = false;
                    botao = 0;
                }
                return;
            }
            if (botao != 0) {
                // A side button fires its action when the hand arrives (0.13 s). The gesture ends
                // at 0.13 + 0.09 + 0.2 = 0.42 s.
                if (t >= IDA_BOTAO && acao != null) {
                    Runnable a = acao;
                    acao = null;
                    Minecraft.m_91087_().m_6937_(a);
                }
                if (t >= IDA_BOTAO + APERTA_BOTAO + VOLTA_BOTAO) {
                    ativo = false;
                    botao = 0;
                }
                return;
            }
            if (desliza) {
                // The pull progress goes smoothly from 0 to 1 between t = 0.2 and t = 0.42. The
                // action and the end of the pull come at 0.42 s.
                if (t >= IDA && puxando != null) {
                    puxando.accept(suave(Math.min(1f, (t - IDA) / DESLIZA)));
                }
                if (t >= IDA + DESLIZA && acao != null) {
                    Runnable a = acao;
                    acao = null;
                    puxando = null;
                    Minecraft.m_91087_().m_6937_(a);
                }
            } else if (t >= IDA && acao != null) {
                // A plain tap fires when the finger reaches the screen, at 0.2 s.
                Runnable a = acao;
                acao = null;
                Minecraft.m_91087_().m_6937_(a);
            }
            if (t >= IDA + contato() + VOLTA) {
                ativo = false;
            }
        }

        /** Quanto a mão está apertando agora, de 0 a 1. */
        static float aperto() {
            if (!ativo) {
                return 0f;
            }
            if (volume) {
                return fundoVol;
            }
            if (botao != 0) {
                // The button sinks from 0.1 s, is deepest at 0.15 s and is back up at 0.27 s.
                // During this time the hand stays on it, from 0.13 s to 0.22 s.
                return morro(t, IDA_BOTAO - 0.03f, IDA_BOTAO + 0.02f, 0.27f);
            }
            if (seguindo) {
                // The press ramps from t = 0.08 to 0.14 s and then holds at 0.55. After release it
                // fades over 0.06 s.
                float e = suave(Math.min(1f, Math.max(0f, (t - IDA_DEDO + 0.04f) / 0.06f)));
                if (soltouDedo) {
                    e *= 1f - suave(Math.min(1f, (t - soltouEm) / 0.06f));
                }
                return 0.55f * e;
            }
            if (desliza) {
                if (t < 0.22f) {
                    // During a slide the press rises over 0.16 → 0.22 s, holds at 1 until 0.42 s,
                    // and then drops over 0.05 s.
                    return morro(t, 0.16f, 0.22f, 0.28f) > 0f ? suave((t - IDA + 0.04f) / 0.06f) : 0f;
                }
                return t < IDA + DESLIZA ? 1f : 1f - suave((t - IDA - DESLIZA) / 0.05f);
            }
            // The tap press peaks at 0.22 s, at the end of the reach plus the contact start, and
            // is gone by 0.32 s.
            return morro(t, 0.16f, 0.22f, IDA + APERTA + 0.05f);
        }

        /** Leva a ponta da mão ({@code fim}, {@code giro}) ao toque em andamento. */
        static void pose(Vector3f fim, Quaternionf giro, float lado) {
            if (!ativo) {
                return;
            }
            if (volume) {
                // The volume path position doubles as the pose weight. At 0 the hand stays exactly
                // where the grip put it.
                if (sVol <= 0.001f) {
                    return;
                }
                float pv = Mth.m_14036_(pontaVol, -1f, 1f);
                ateBotao(Celular3D.BOTAO_VOL, Celular3D.FORA_VOL, lado, pv, fundoVol, sVol, fim);
                virarParaBotao(giro, Celular3D.BOTAO_VOL, Celular3D.FORA_VOL, lado, pv,
                        suave(Math.min(1f, sVol / 2f)));
                return;
            }
            if (botao != 0) {
                float s;
                // Path position goes 0 → 2 over the reach, holds at the button until 0.22 s, and
                // then returns over 0.2 s.
                if (t < IDA_BOTAO) {
                    s = 2f * suave(t / IDA_BOTAO);
                } else if (t < IDA_BOTAO + APERTA_BOTAO) {
                    s = 2f;
                } else {
                    // Once the return is past its end, s reaches 0 and the hand is left at its
                    // grip.
                    s = 2f * (1f - suave((t - IDA_BOTAO - APERTA_BOTAO) / VOLTA_BOTAO));
                }
                if (s <= 0f) {
                    return;
                }
                Vector3f b = botao == 1 ? Celular3D.BOTAO_LIGA : Celular3D.BOTAO_VOL;
                Vector3f fora = botao == 1 ? Celular3D.FORA_LIGA : Celular3D.FORA_VOL;
                ateBotao(b, fora, lado, 0f, aperto(), s, fim);
                virarParaBotao(giro, b, fora, lado, 0f, suave(Math.min(1f, s / 2f)));
                return;
            }
            float vv = v;
            float s;
            if (seguindo) {
                if (t < IDA_DEDO) {
                    s = 3f * suave(t / IDA_DEDO);
                } else if (soltouDedo && !(t < soltouEm)) {
                    s = 3f * (1f - suave((t - soltouEm) / VOLTA_DEDO));
                } else {
                    s = 3f;
                }
            } else if (t < IDA) {
                s = 3f * suave(t / IDA);
            } else if (t < IDA + contato()) {
                s = 3f;
                if (desliza) {
                    vv = Mth.m_14179_(suave((t - IDA) / DESLIZA), v, v1);
                }
            } else {
                s = 3f * (1f - suave((t - IDA - contato()) / VOLTA));
                if (desliza) {
                    vv = v1;
                }
            }
            if (s <= 0f) {
                return;
            }
            Vector3f eixo = new Vector3f(EIXO_X * lado, EIXO_Y, EIXO_Z).normalize();
            float inclina = (float) Math.sqrt(Math.max(0f, 1f - eixo.z * eixo.z));
            // O caminho: da mão à borda, por cima do ponto e até ele.
            Vector3f app = new Vector3f(Celular3D.C0).add(new Vector3f(Celular3D.CU).mul(u))
                    .add(new Vector3f(Celular3D.CV).mul(vv))
                    .add(new Vector3f(Celular3D.N).mul(0.05f + 2f * inclina));
            // fundo is how far fim lies behind the screen plane. The border point is set 2 px in
            // front of the plane, 1.2 px toward the hand's side.
            float fundo = -new Vector3f(fim).sub(Celular3D.C0).dot(Celular3D.N);
            Vector3f borda = new Vector3f(fim).add(new Vector3f(Celular3D.N).mul(fundo + 2f))
                    .add(new Vector3f(Celular3D.CU).normalize().mul(1.2f * lado));
            Vector3f emCima = new Vector3f(app).add(new Vector3f(Celular3D.N).mul(2.2f));
            Vector3f[] p = {new Vector3f(fim), borda, emCima, app};
            // Screen gestures use s over 0..3 across four points. Button gestures use s over 0..2
            // across three points.
            caminho(p, s, fim);
            Quaternionf noToque = new Quaternionf().rotationTo(giro.transform(new Vector3f(0f, 1f, 0f)), eixo)
                    .mul(giro);
            giro.slerp(noToque, suave(Math.min(1f, s / 2f)));
        }

        private static Vector3f cimaDoAparelho() {
            // CV runs from the top corner downward, so its negation points to the top of the
            // device.
            return new Vector3f(Celular3D.CV).normalize().negate();
        }

        /** A ponta do dedo no botão e o eixo do braço para apertá-lo. */
        private static void geometriaBotao(Vector3f b, Vector3f fora, float lado, float pv, Vector3f ponta,
                                           Vector3f eixo) {
            Vector3f cima = cimaDoAparelho();
            Vector3f olho = new Vector3f(Celular3D.N);
            Vector3f direita = new Vector3f(Celular3D.CU).normalize();
            // A button counts as lateral when it faces less than 60° away from the device's sides.
            // The tablet's top power button is not lateral, while side buttons are.
            boolean lateral = Math.abs(fora.dot(cima)) < 0.5f;
            // doLado is true when the button faces the hand's own side, up to a small margin past
            // square.
            boolean doLado = fora.dot(new Vector3f(direita).mul(lado)) > -0.2f;
            if (!lateral) {
                ponta.set(b).add(new Vector3f(fora).mul(0.9f)).add(new Vector3f(olho).mul(-3f));
                eixo.set(direita).mul(0.8f).add(new Vector3f(cima).mul(0.2f)).add(new Vector3f(olho).mul(0.45f));
            } else if (doLado) {
                ponta.set(b).add(new Vector3f(fora).mul(0.9f)).add(new Vector3f(olho).mul(-2.3f))
                        .add(new Vector3f(cima).mul(0.3f + 0.4f * pv));
                eixo.set(fora).mul(0.75f).add(new Vector3f(cima).mul(-(0.45f - 0.2f * pv)))
                        .add(new Vector3f(olho).mul(0.5f));
            } else {
                ponta.set(b).add(new Vector3f(fora).mul(0.4f)).add(new Vector3f(olho).mul(-2.6f))
                        .add(new Vector3f(cima).mul(0.3f + 0.4f * pv));
                eixo.set(fora).mul(-0.85f).add(new Vector3f(cima).mul(-0.3f)).add(new Vector3f(olho).mul(0.12f));
            }
            eixo.normalize();
        }

        private static void ateBotao(Vector3f b, Vector3f fora, float lado, float pv, float fundo, float s,
                                     Vector3f fim) {
            Vector3f ponta = new Vector3f();
            Vector3f eixo = new Vector3f();
            geometriaBotao(b, fora, lado, pv, ponta, eixo);
            Vector3f encosta = ponta.add(new Vector3f(fora).mul(-0.35f * fundo))
                    .add(cimaDoAparelho().mul(0.35f * pv * fundo));
            Vector3f chega = new Vector3f(encosta).add(new Vector3f(Celular3D.N).mul(-1f))
                    .add(new Vector3f(fora).mul(0.6f));
            caminho(new Vector3f[]{new Vector3f(fim), chega, encosta}, s, fim);
        }

        private static void virarParaBotao(Quaternionf giro, Vector3f b, Vector3f fora, float lado, float pv, float k) {
            if (k <= 0.001f) {
                return;
            }
            Vector3f ponta = new Vector3f();
            Vector3f eixo = new Vector3f();
            geometriaBotao(b, fora, lado, pv, ponta, eixo);
            Quaternionf noBotao = new Quaternionf().rotationTo(giro.transform(new Vector3f(0f, 1f, 0f)), eixo)
                    .mul(giro);
            giro.slerp(noBotao, k);
        }

        /** Catmull-Rom pelos pontos {@code p}; {@code s} vai de 0 ao último trecho. */
        private static void caminho(Vector3f[] p, float s, Vector3f out) {
            int n = p.length;
            // The last segment is kept even at s = n-1. For example, n = 4 and s = 3 give i = 2
            // and x = 1, which lands exactly on p[3].
            int i = Math.min((int) s, n - 2);
            float x = s - i;
            // Missing neighbours at the ends repeat the end point, so the curve still starts at
            // p[0] and ends at p[n-1].
            Vector3f p0 = p[Math.max(0, i - 1)];
            Vector3f p1 = p[i];
            Vector3f p2 = p[Math.min(n - 1, i + 1)];
            Vector3f p3 = p[Math.min(n - 1, i + 2)];
            float x2 = x * x;
            float x3 = x2 * x;
            out.set(cr(p0.x, p1.x, p2.x, p3.x, x, x2, x3), cr(p0.y, p1.y, p2.y, p3.y, x, x2, x3),
                    cr(p0.z, p1.z, p2.z, p3.z, x, x2, x3));
        }

        private static float cr(float a, float b, float c, float d, float x, float x2, float x3) {
            // At x = 0 this returns b, and at x = 1 it returns c.
            return 0.5f * (2f * b + (-a + c) * x + (2f * a - 5f * b + 4f * c - d) * x2
                    + (-a + 3f * b - 3f * c + d) * x3);
        }

        private static float suave(float x) {
            x = Mth.m_14036_(x, 0f, 1f);
            return x * x * (3f - 2f * x);
        }

        /** Sobe suave de {@code a} a {@code b} e desce até {@code c}. */
        private static float morro(float x, float a, float b, float c) {
            // Outside (a, c) the value is 0. It peaks at exactly 1 when x = b.
            if (!(x <= a) && !(x >= c)) {
                return x < b ? suave((x - a) / (b - a)) : 1f - suave((x - b) / (c - b));
            }
            return 0f;
        }
    }
}
