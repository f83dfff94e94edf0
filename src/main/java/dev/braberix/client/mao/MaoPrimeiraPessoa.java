package dev.braberix.client.mao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.braberix.client.peraos.PeraOS;
import dev.braberix.client.peraos.Tela;
import dev.braberix.client.peraos.TelaViva;
import dev.braberix.client.peraos.Visor;
import dev.braberix.client.peraos.ZoomRapido;
import dev.braberix.client.perapod.PodTela;
import dev.braberix.client.perapod.PodViva;
import dev.braberix.item.AparelhoItem;
import dev.braberix.item.Mp3Item;
import dev.braberix.item.PhoneItem;
import dev.braberix.item.TabletItem;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Desenha em primeira pessoa os braços e o item animados, no lugar do
 * renderer vanilla da mão (via RenderHandEvent).
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MaoPrimeiraPessoa {
    private MaoPrimeiraPessoa() {}

    /**
     * Shared scratch poses that every frame overwrites. Nothing may keep them past one call, and
     * the pivots in soco() and item() read the ITEM that this call filled in.
     */
    private static final AnimacaoMao.Pose BRACO = new AnimacaoMao.Pose(), BRACO2 = new AnimacaoMao.Pose(), ITEM = new AnimacaoMao.Pose(),
            TMP = new AnimacaoMao.Pose();
    /**
     * Luz do aparelho enquanto o seu modelo é resolvido em item(); fora disso é 0.
     */
    private static int acendendo;

    public static int acendendo() {
        return acendendo;
    }

    static void acender(int nivel) {
        acendendo = nivel;
    }

    private static final Quaternionf Q = new Quaternionf();
    private static final float FIRME_OLHANDO = 0.8f;

    @SubscribeEvent
    public static void mao(RenderHandEvent e) {
        var mc = Minecraft.m_91087_();
        var p = mc.f_91074_;
        if (p == null)
            return;
        // Zoom do aparelho: a mão do zoom desenha (ou adia) o aparelho; com duas mãos a outra some.
        if (Celular3D.zoomVisivel()) {
            // The zoom hand is checked before every naCara test, so a device in zoom never goes
            // through the normal hand paths.
            if (e.getHand() == ZoomRapido.mao()) {
                e.setCanceled(true);
                if (Visor.adiarAparelho())
                    MaoAdiada.guardar(e.getPoseStack(), e.getPackedLight(), true);
                else
                    Celular3D.desenharZoom(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p);
                return;
            }
            if (Celular3D.zoomDuasMaos()) {
                e.setCanceled(true);
                return;
            }
        }
        if (Pod3D.naCara(e.getHand())) {
            e.setCanceled(true);
            Pod3D.desenharNaMao(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p);
            return;
        }
        if (Pod3D.escondeOutra(e.getHand())) {
            e.setCanceled(true);
            return;
        }
        if (Celular3D.naCara(e.getHand())) {
            e.setCanceled(true);
            if (Visor.adiarAparelho())
                MaoAdiada.guardar(e.getPoseStack(), e.getPackedLight(), false);
            else
                Celular3D.desenharNaMao(e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), p);
            return;
        }
        if (Celular3D.escondeOutra(e.getHand())) {
            e.setCanceled(true);
            return;
        }
        var l = MaoEstado.lado(e.getHand());
        // Mão principal vazia enquanto a secundária usa as duas mãos: esconde-a.
        if (!l.ativo && e.getHand() == InteractionHand.MAIN_HAND && p.m_21205_().m_41619_()
                && MaoEstado.duasMaos(InteractionHand.OFF_HAND)) {
            e.setCanceled(true);
            return;
        }
        // Mão inativa: cede ao renderer vanilla, salvo itens com clipes de primeira pessoa,
        // que ficam escondidos.
        if (!l.ativo) {
            var mostra = e.getItemStack();
            var c = mostra.m_41619_() ? null : AnimacaoMao.de(mostra.m_41720_());
            if (c != null && !c.primeira().isEmpty())
                e.setCanceled(true);
            return;
        }
        // From here on the vanilla hand is always cancelled. With no animation set (c == null) the
        // hand draws nothing at all.
        e.setCanceled(true);

        var c = l.item == null ? null : AnimacaoMao.de(l.item);
        if (c == null)
            return;

        // True for the main hand of a right-handed player or the off hand of a left-handed one.
        boolean direita = (e.getHand() == InteractionHand.MAIN_HAND) == (p.m_5737_() == HumanoidArm.RIGHT);
        var r = MaoEstado.posePrimeira(l, c, BRACO, BRACO2, ITEM);
        if (!r.visivel())
            return;

        if (!direita) { // espelho em x para a mão esquerda
            MaoEstado.espelho(BRACO);
            MaoEstado.espelho(BRACO2);
            MaoEstado.espelho(ITEM);
        }

        // Ligar: o dedo vai ao botão e o aparelho liga no contacto.
        float liga = botaoLigar(l);
        if (liga > 0f) {
            float m = direita ? 1f : -1f;
            BRACO.pos.add(-0.55f * m * liga, 1.10f * liga, 0.15f * liga);
            ITEM.pos.add(-0.22f * m * liga, 0.05f * liga, 0f);
            ITEM.rot.rotateY(-m * 4f * 0.017453292f * liga);
        }

        var outra = e.getHand() == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        boolean ocupada = !p.m_21120_(outra).m_41619_();
        boolean esquerdo = r.esquerdo() && !ocupada;

        // Transições suavizadas pelo tempo real entre quadros.
        long agora = Util.m_137569_();
        // Elapsed time in seconds from nanoseconds. The timestamp is stored at once so the next
        // frame measures from here.
        float dt = (agora - l.nanosConviver) / 1.0e9f;
        l.nanosConviver = agora;

        float uma = l.umaMao.passo(dt, ocupada && (MaoEstado.duasMaosNoMeio(c) || c.conviver().temOcupada()) ? 1f : 0f);
        float esp = l.espaco.passo(dt, MaoEstado.inspecionando(outra) ? 1f : 0f);
        float olha = l.olhando.passo(dt, MaoEstado.inspecionando(e.getHand()) ? 1f : 0f);

        var ps = e.getPoseStack();
        var buf = e.getMultiBufferSource();
        int light = e.getPackedLight();
        // Every return above this push leaves the stack untouched, so each push here is matched by
        // the single pop at the end.
        ps.m_85836_();

        // Physics, conviver and soco transform the whole stack, so both arms and the item move
        // together.
        MaoFisica.aplicar(ps, direita, ITEM.pos, FIRME_OLHANDO * olha, c.fisica());

        conviver(ps, c, direita, uma, esp);
        soco(ps, e.getSwingProgress(), direita);
        braco(ps, buf, light, p, BRACO, direita);
        if (esquerdo)
            braco(ps, buf, light, p, BRACO2, !direita);
        // nos telefones a luz vem do botão de ligar
        int luz = PhoneItem.is(l.stack) ? (l.ligou ? 1 : 0) : r.luz();
        item(ps, buf, light, p, l, c, direita, luz, liga);
        ps.m_85849_();
    }

    /**
     * Intensidade (0..1) do gesto de ligar o telefone nos primeiros 420 ms após ligarEm;
     * aos 100 ms toca o clique e acende o ecrã.
     */
    private static float botaoLigar(MaoEstado.Lado l) {
        // The timeline is 0-100 ms rising, 100-190 ms held at 1, and 190-420 ms falling over 230
        // ms. At d = 50 and at d = 305 the value is 0.5. A negative d, or one past 420, gives 0.
        long d = Util.m_137550_() - l.ligarEm;
        if (d >= 0L && d <= 420L && PhoneItem.is(l.stack)) {
            // ligou makes the click and acender() fire only once per press.
            if (!l.ligou && d >= 100L) {
                l.ligou = true;
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 2.0f, 0.16f));
                PeraOS.de(TabletItem.is(l.stack) ? Tela.Modelo.TABLET : Tela.Modelo.CELULAR).acender();
            }
            if (d < 100L)
                return suave(d / 100.0f);
            if (d < 190L)
                return 1.0f;
            return 1.0f - suave((d - 190L) / 230.0f);
        }
        return 0.0f;
    }

    /** Smoothstep limitado a [0, 1]. */
    private static float suave(float x) {
        x = Math.max(0.0f, Math.min(1.0f, x));
        // This is 3x² - 2x³; x = 0.25 gives 0.15625.
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Afasta a mão quando a outra inspeciona (esp) e gira-a em volta do item
     * quando a outra mão está ocupada (uma).
     */
    static void conviver(PoseStack ps, AnimacaoMao.Conjunto c, boolean direita, float uma, float esp) {
        float m = direita ? 1f : -1f;
        var cv = c.conviver();
        // The 0.001 thresholds skip the work once a transition has settled at zero.
        if (esp > 0.001f)
            ps.m_252880_(m * cv.ex() * esp / 16f, cv.ey() * esp / 16f, cv.ez() * esp / 16f);
        if (uma > 0.001f) {
            // Gira em volta do ponto do item na pose parada.
            var pa = c.p("parado");
            if (pa == null) {
                return;
            } // sem a pose parada não há âncora
            pa.osso("braco", 0f, TMP);
            Vector3f g = TMP.rot.transform(new Vector3f(1f, -10, 0)).add(TMP.pos); // item no espaço da mão
            // Mirrors the pivot for the left hand, matching the mirrored poses.
            g.x *= m;
            // Translate to g, rotate, then translate back, so the turn happens around the item
            // point and not the pose origin.
            ps.m_252880_((m * cv.ox() * uma + g.x) / 16f, (cv.oy() * uma + g.y) / 16f, (cv.oz() * uma + g.z) / 16f);
            ps.m_252781_(Axis.f_252403_.m_252977_(-m * cv.giro() * uma));
            ps.m_252781_(Axis.f_252529_.m_252977_(cv.arfa() * uma));
            ps.m_252880_(-g.x / 16f, -g.y / 16f, -g.z / 16f);
        }
    }

    /** Esconde a mira enquanto um aparelho está na cara ou em zoom. */
    @SubscribeEvent
    public static void mira(RenderGuiOverlayEvent.Pre e) {
        // The crosshair is hidden while a phone or pod is active or zoomed.
        if ((Celular3D.ativo() || Celular3D.zoomVisivel() || Pod3D.ativo()) && e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id()))
            e.setCanceled(true);
    }

    /** O swing de ataque vira um golpe curto em volta da posição do item. */
    private static void soco(PoseStack ps, float sw, boolean direita) {
        if (sw <= 0f)
            return;
        // For example, sw = 0.25 gives r = 0.5, so the sideways reach peaks a quarter into the
        // swing. Depth uses sw, so it peaks at mid-swing.
        float r = Mth.m_14116_(sw); // raiz: o golpe cumpre o arco cedo, o resto do swing é a mão voltando
        float s = direita ? 1f : -1f;
        // The y term is sin(2πr), so it rises and then dips, returning to zero at r = 1.
        ps.m_252880_(s * -0.4f * Mth.m_14031_(r * 3.1415927f), 0.2f * Mth.m_14031_(r * 6.2831855f),
                -0.2f * Mth.m_14031_(sw * 3.1415927f));
        // gira em volta do item, não da origem
        float px = ITEM.pos.x / 16f, py = ITEM.pos.y / 16f, pz = ITEM.pos.z / 16f;
        ps.m_252880_(px, py, pz);
        ps.m_252781_(Axis.f_252529_.m_252977_(-35f * Mth.m_14031_(r * 3.1415927f)));
        ps.m_252781_(Axis.f_252403_.m_252977_(s * -12f * Mth.m_14031_(r * 3.1415927f)));
        ps.m_252880_(-px, -py, -pz);
    }

    /** Desenha o braço do jogador na pose dada. */
    static void braco(PoseStack ps, MultiBufferSource buf, int light, LocalPlayer p, AnimacaoMao.Pose pose,
            boolean direito) {
        // For any renderer other than PlayerRenderer no arm is drawn.
        if (Minecraft.m_91087_().m_91290_().m_114382_(p) instanceof PlayerRenderer r) {
            PlayerModel<AbstractClientPlayer> m = r.m_7200_();
            // The flag is on only while this arm renders, and the finally block resets it even if
            // rendering throws.
            MaoTerceiraPessoa.primeiraPessoa = true;
            try {
                // Leftover swing, pose and arm state from an earlier draw would otherwise tilt the
                // arm.
                m.f_102608_ = 0f;
                m.f_102817_ = false;
                m.f_102818_ = 0f; // limpa o que o vanilla deixou de um draw anterior
                m.f_102816_ = HumanoidModel.ArmPose.EMPTY;
                m.f_102815_ = HumanoidModel.ArmPose.EMPTY;
                m.m_6973_(p, 0f, 0f, 0f, 0f, 0f); // instala os ângulos neutros
                ModelPart arm = direito ? m.f_102811_ : m.f_102812_;
                ps.m_85836_();
                // mundo da mão → âncora do braço
                ps.m_252880_(pose.pos.x / 16f, pose.pos.y / 16f, pose.pos.z / 16f);
                ps.m_252781_(pose.rot);
                ps.m_252781_(Axis.f_252403_.m_252977_(180f));
                // braço slim: desloca meio pixel
                if ("slim".equals(p.m_108564_()))
                    ps.m_252880_((direito ? -0.5f : 0.5f) / 16f, 0f, 0f);
                // anula a rotação própria do braço
                ps.m_252781_(Q.rotationZYX(arm.f_104205_, arm.f_104204_, 0f).conjugate());
                // anula o pivô do braço: o pivô cai na origem
                ps.m_252880_(-arm.f_104200_ / 16f, -arm.f_104201_ / 16f, -arm.f_104202_ / 16f);
                if (direito)
                    r.m_117770_(ps, buf, light, p);
                else
                    r.m_117813_(ps, buf, light, p);
                ps.m_85849_();
            } finally {
                MaoTerceiraPessoa.primeiraPessoa = false;
            }
            return;
        }
    }

    private static void item(PoseStack ps, MultiBufferSource buf, int light, LocalPlayer p, MaoEstado.Lado l,
            AnimacaoMao.Conjunto c, boolean direita, int luz, float liga) {
        var m = Minecraft.m_91087_();
        var stack = l.stack;
        float escala = c.escala();
        ps.m_85836_();
        // mundo da mão → item
        ps.m_252880_(ITEM.pos.x / 16f, ITEM.pos.y / 16f, ITEM.pos.z / 16f);
        ps.m_252781_(ITEM.rot);
        ps.m_85841_(escala, escala, escala);
        // ecrã vivo desenhado por cima do modelo
        boolean viva = luz != 0 && PhoneItem.is(stack) && TelaViva.vivaPara(stack)
                && Celular3D.telaVivaPronta(TabletItem.is(stack));
        // null: o MP3 segue o caminho normal
        var podApagado = Mp3Item.is(stack) ? Pod3D.apagado(stack) : null;
        if (podApagado != null) {
            m.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, !direita, ps, buf, light, OverlayTexture.f_118083_,
                    podApagado);
            float bp = PodTela.brilho();
            if (bp > 0.01f && PodViva.viva())
                Pod3D.telaNoItem(ps, buf, bp);
        } else if (!(PhoneItem.is(stack) && Aparelho3D.desenhar(stack, luz != 0 && !viva, ps, buf, light, !direita,
                liga, 0f))) {
            // Sem desenho próprio do aparelho: peças soltas, senão o modelo do item.
            boolean pecas = c.temPecas() && PecasSoltas.desenhar(stack, c, luz, ps, buf, light,
                    !direita, c.escala(), osso -> MaoEstado.pecaPrimeira(l, c, osso, new AnimacaoMao.Pose()));
            if (!pecas) {
                // Só AparelhoItem acende com a luz.
                acendendo = stack.m_41720_() instanceof AparelhoItem ? luz : 0;
                BakedModel model;
                try {
                    model = m.m_91291_().m_174264_(stack, p.m_9236_(), luz != 0 ? p : null, p.m_19879_());
                } finally {
                    acendendo = 0;
                }
                m.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, !direita, ps, buf, light,
                        OverlayTexture.f_118083_, model);
            }
        }
        if (viva)
            Celular3D.telaNoItem(ps, buf, TabletItem.is(stack));
        ps.m_85849_();
    }
}
