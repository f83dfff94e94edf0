package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.braberix.BrabeRix;
import dev.braberix.client.gui.Draw;
import dev.braberix.client.mao.MaoTerceiraPessoa;
import dev.braberix.item.TapeItem;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Escreve o título da fita (VHS ou cassete) na etiqueta do item: o modelo bakeado é
 * desenhado normalmente e o texto vai por cima, no plano da etiqueta. Na GUI fica só
 * o modelo comum.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NomeNaFita {

	private NomeNaFita() {
	}

	// Retângulo da etiqueta {x0, y0, x1, y1}, em pixels do modelo.
	private static final float[] K7_ET = { 3.40f, 6.35f, 12.60f, 10.75f };
	private static final float[] VHS_ET = { 2.50f, 8.95f, 13.50f, 11.00f };

	// Tamanho da etiqueta em unidades de texto: k7 158x72, VHS 168x34.
	private static final float K7_TW = 158f, K7_TH = 72f, VHS_TW = 168f, VHS_TH = 34f;

	// Profundidade da face da etiqueta, em pixels.
	private static final float K7_Z = 8.62f, VHS_Z = 8.82f;

	// Altura e profundidade da lombada do VHS, em pixels.
	private static final float LOMBADA_Y = 11.52f;
	private static final float LOMBADA_Z = 8.0f;

	/** Afastamento do texto sobre a face, contra z-fighting. */
	private static final float FOLGA = 0.012f;

	/** Largura máxima do nome na etiqueta do VHS, em pixels da fonte. */
	private static final int VHS_NOME_W = 138;
	private static final int VHS_NOME_X = 12;
	private static final int VHS_NOME_Y = 5;
	/** "VHS" embaixo do nome. */
	private static final int VHS_MARCA_Y = 21;

	private static final int K7_NOME_X = 6;
	private static final int K7_NOME_Y = 18;
	/** Largura máxima do nome na etiqueta da k7, em pixels da fonte. */
	private static final int K7_NOME_W = 134;
	/** Lado A numa face, lado B na outra, no canto superior da etiqueta. */
	private static final int K7_LADO_X = 5;
	private static final int K7_LADO_Y = 3;

	private static final int AZUL = 0xFF28366F;
	private static final int VERMELHO = 0xFF961E1A;
	private static final int BRANCO = 0xFFFFFFFF;

	/** Pose do braço igual à das outras mãos; o desenho vai pelo renderizador próprio. */
	public static final IClientItemExtensions EXTENSOES = new IClientItemExtensions() {
		@Override
		public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
			return MaoTerceiraPessoa.EXTENSOES.getArmPose(entity, hand, stack);
		}

		@Override
		public BlockEntityWithoutLevelRenderer getCustomRenderer() {
			// The renderer is created on the first request and then shared by every later call.
			if (desenho == null) desenho = new Desenho(Minecraft.m_91087_());
			return desenho;
		}
	};

	@Nullable private static Desenho desenho;

	// ── Modelos ──

	@SubscribeEvent
	public static void modelos(ModelEvent.ModifyBakingResult e) {
		for (String nome : new String[] { "fita_vhs", "fita_cassete" }) {
			ModelResourceLocation onde = new ModelResourceLocation(BrabeRix.id(nome), "inventory");
			BakedModel m = e.getModels().get(onde);
			// A model that is already wrapped is left as it is, so the wrappers never stack.
			if (m != null && !(m instanceof DaFita)) e.getModels().put(onde, new DaFita(m));
		}
	}

	/** Envolve o modelo da fita: cada modelo escolhido pelos overrides originais ganha
	 * um {@link Escrita}, guardado em cache por identidade. */
	private static final class DaFita extends BakedModelWrapper<BakedModel> {
		private final Map<BakedModel, Escrita> escritas = new IdentityHashMap<>();
		private final ItemOverrides escolha = new ItemOverrides() {
			@Override
			public BakedModel m_173464_(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
					@Nullable LivingEntity entity, int seed) {
				// The original overrides pick the model first, and the pick is then wrapped. A
				// null pick stays null. The identity cache returns the same Escrita for the same
				// picked model, so no new wrapper is built on each frame.
				BakedModel r = DaFita.this.originalModel.m_7343_()
						.m_173464_(DaFita.this.originalModel, stack, level, entity, seed);
				return r == null ? null : escritas.computeIfAbsent(r, Escrita::new);
			}
		};

		DaFita(BakedModel m) {
			super(m);
		}

		@Override
		public ItemOverrides m_7343_() {
			return escolha;
		}
	}

	/** Fora da GUI, troca o modelo da vista por um {@link Desenhada}, que manda o desenho
	 * pro renderizador próprio. A GUI fica com o modelo comum. */
	private static final class Escrita extends BakedModelWrapper<BakedModel> {
		private final Map<BakedModel, Desenhada> desenhadas = new IdentityHashMap<>();

		Escrita(BakedModel m) {
			super(m);
		}

		/** O modelo cru da vista, sem mexer na pose de quem desenha. */
		BakedModel daVista(ItemDisplayContext ctx) {
			// The transform goes into a throwaway PoseStack, so the caller's pose is left
			// unchanged.
			return originalModel.applyTransform(ctx, new PoseStack(), false);
		}

		@Override
		public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack pose, boolean leftHand) {
			BakedModel p = originalModel.applyTransform(ctx, pose, leftHand);
			// In the GUI the plain model is returned, so no title is drawn there. In every other
			// view, each transformed model gets one cached Desenhada.
			return ctx == ItemDisplayContext.GUI ? p
					: desenhadas.computeIfAbsent(p, Desenhada::new);
		}
	}

	/** Modelo de vista com renderizador próprio; o desenho fica com o {@link Desenho}. */
	private static final class Desenhada extends BakedModelWrapper<BakedModel> {
		Desenhada(BakedModel m) {
			super(m);
		}

		@Override
		public boolean m_7521_() {
			// Desenho returns early for any model answering true here. The raw model from daVista
			// must answer false, or nothing is drawn.
			return true;
		}

		@Override
		public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack pose, boolean leftHand) {
			BakedModel p = originalModel.applyTransform(ctx, pose, leftHand);
			// When the transform hands back the same model, this wrapper is reused. Otherwise the
			// new model is wrapped, so it keeps answering true.
			return p == originalModel ? this : new Desenhada(p);
		}
	}

	/**
	 * Desenha o modelo cru da vista em todos os passos e tipos de render e, depois, o
	 * título da fita por cima.
	 */
	private static final class Desenho extends net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer {
		private final Minecraft mc;

		Desenho(Minecraft mc) {
			super(mc.m_167982_(), mc.m_167973_());
			this.mc = mc;
		}

		@Override
		public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers,
				int light, int overlay) {
			ItemRenderer ir = mc.m_91291_();
			// For tapes the overrides in DaFita hand back an Escrita, and daVista unwraps it to
			// the raw model of this view.
			BakedModel m = ir.m_174264_(stack, mc.f_91073_, null, 0);
			if (m instanceof Escrita e) m = e.daVista(ctx);
			// A model that still answers true is skipped rather than drawn here.
			if (m.m_7521_()) return;
			for (BakedModel passo : m.getRenderPasses(stack, true)) {
				for (RenderType tipo : passo.getRenderTypes(stack, true)) {
					VertexConsumer vc = ItemRenderer.m_115222_(buffers, tipo, true, stack.m_41790_());
					ir.m_115189_(passo, stack, light, overlay, pose, vc);
				}
			}
			// The title is drawn after the model, so it lies over the label face.
			if (stack.m_41720_() instanceof TapeItem fita)
				escrever(mc.f_91062_, TapeItem.title(stack).strip(), fita.isVhs(), pose, buffers, light);
		}
	}

	// ── Texto ──

	private static void escrever(Font font, String nome, boolean vhs,
			PoseStack pose, MultiBufferSource buffers, int light) {
		pose.m_85836_();
		// Everything below is in model pixels, 1/16 of a block.
		pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
		if (vhs) {
			// These scales convert text units to pixels. The VHS label is 11 px over 168 units, so
			// ux ≈ 0.0655, and 2.05 px over 34 units, so uy ≈ 0.0603.
			float ux = (VHS_ET[2] - VHS_ET[0]) / VHS_TW, uy = (VHS_ET[3] - VHS_ET[1]) / VHS_TH;
			// The front and the spine both use this same shortened title.
			String visto = Draw.ellipsize(font, nome, VHS_NOME_W);
			// Etiqueta da frente: o nome e, embaixo, "VHS".
			pose.m_85836_();
			// The origin is the label's top-left corner (x0, y1). The negative Y scale makes text
			// rows run downward.
			pose.m_252880_(VHS_ET[0], VHS_ET[3], VHS_Z + FOLGA);
			pose.m_85841_(ux, -uy, 1f);
			texto(font, visto, VHS_NOME_X, VHS_NOME_Y, AZUL, pose, buffers, light);
			texto(font, "VHS", VHS_NOME_X, VHS_MARCA_Y, VERMELHO, pose, buffers, light);
			pose.m_85849_();
			// Lombada: só o nome, girado 90° no eixo X.
			if (!visto.isEmpty()) {
				pose.m_85836_();
				pose.m_252880_(0f, LOMBADA_Y + FOLGA, 0f);
				// The rotation of -90° about X lays the text on the spine face at height
				// LOMBADA_Y. The next shift lines it up with the front name's x.
				pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
				pose.m_252880_(VHS_ET[0] + VHS_NOME_X * ux, -8 + 4 * uy, 0f);
				pose.m_85841_(ux, -uy, 1f);
				texto(font, visto, 0, 0, AZUL, pose, buffers, light);
				pose.m_85849_();
			}
		} else {
			// The k7 label is 9.2 px over 158 units, so ux ≈ 0.0582, and 4.4 px over 72 units, so
			// uy ≈ 0.0611.
			float ux = (K7_ET[2] - K7_ET[0]) / K7_TW, uy = (K7_ET[3] - K7_ET[1]) / K7_TH;
			String visto = Draw.ellipsize(font, nome, K7_NOME_W);
			// Both faces get the same label. Pass 0 is side A, and pass 1 is turned onto the
			// opposite face for side B.
			for (int lado = 0; lado < 2; lado++) {
				pose.m_85836_();
				if (lado == 1) {
					// Lado B: giro de 180° em Y em torno do centro do bloco, pra face oposta.
					pose.m_252880_(8f, 0f, 8f);
					pose.m_252781_(Axis.f_252436_.m_252977_(180f));
					pose.m_252880_(-8f, 0f, -8f);
				}
				pose.m_252880_(K7_ET[0], K7_ET[3], K7_Z + FOLGA);
				pose.m_85841_(ux, -uy, 1f);
				texto(font, lado == 0 ? "A" : "B", K7_LADO_X, K7_LADO_Y, BRANCO, pose, buffers, light);
				texto(font, visto, K7_NOME_X, K7_NOME_Y, AZUL, pose, buffers, light);
				pose.m_85849_();
			}
		}
		pose.m_85849_();
	}

	/** Uma linha só, com POLYGON_OFFSET pra não brigar com a face da etiqueta. */
	private static void texto(Font font, String s, int x, int y, int cor,
			PoseStack pose, MultiBufferSource buffers, int light) {
		if (s.isEmpty()) return;
		font.m_271703_(s, x, y, cor, false,
				pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
	}
}
