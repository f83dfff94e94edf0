package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Ondas no chão: um disco que respira conforme o nível, uma borda fixa e, por cima,
 * pulsos periódicos que vão do centro até a borda. Sem renovação via
 * {@link #mostrar}, somem sozinhas depois de 400 ms.
 */
public final class OndasNoChao {

	private static final int SEGS = 128;
	/** Ondas viajando ao mesmo tempo, defasadas entre si. */
	private static final int ONDAS = 3;
	/** Tempo de uma onda inteira, do centro à borda, em ms. */
	private static final long ONDA_MS = 2400;

	@Nullable private static Vec3 centro;
	private static float raio;
	private static float nivel;
	private static int cor; // 0xRRGGBB
	private static long mostradoEm;

	private OndasNoChao() {
	}

	/** Mostra (ou renova) as ondas; sem nova chamada, apagam em 400 ms. */
	public static void mostrar(Vec3 centro, float raio, int cor, float nivel) {
		OndasNoChao.centro = centro;
		OndasNoChao.raio = raio;
		OndasNoChao.cor = cor;
		OndasNoChao.nivel = nivel;
		// nanoTime is compared only with nanoTime in render. The pulse phase uses wall-clock
		// milliseconds separately.
		mostradoEm = System.nanoTime();
	}

	public static void limpar() {
		centro = null;
	}

	public static void render(RenderLevelStageEvent e) {
		// The value is read once into a local, so the null check and every use see the same
		// center.
		Vec3 c = centro;
		// Sem renovação em 400 ms, o chão apaga sozinho.
		if (c == null || System.nanoTime() - mostradoEm > 400_000_000L) return;
		Vec3 cam = e.getCamera().m_90583_();
		PoseStack.Pose pose = e.getPoseStack().m_85850_();
		Matrix4f m = pose.m_252922_();
		Matrix3f n = pose.m_252943_();
		MultiBufferSource.BufferSource buf = Minecraft.m_91087_().m_91269_().m_110104_();
		// The geometry is built relative to the camera position.
		double ox = c.f_82479_ - cam.f_82479_;
		double oy = c.f_82480_ - cam.f_82480_;
		double oz = c.f_82481_ - cam.f_82481_;
		int rgb = cor & 0xFFFFFF;

		// Piso vivo: disco em leque, centro mais forte que a borda.
		VertexConsumer fill = buf.m_6299_(CBRenderTypes.ZONE_FILL);
		// Base alpha is 44 at level 0 and 64 at level 1. argb clamps any other level to 0..255.
		int a0 = 44 + Math.round(nivel * 20f);
		for (int j = 0; j < SEGS; j++) {
			double t0 = 2 * Math.PI * j / SEGS, t1 = 2 * Math.PI * (j + 1) / SEGS;
			float x0 = (float) (ox + Math.cos(t0) * raio), z0 = (float) (oz + Math.sin(t0) * raio);
			float x1 = (float) (ox + Math.cos(t1) * raio), z1 = (float) (oz + Math.sin(t1) * raio);
			// fan do centro (alpha cheio) até a borda (metade)
			fill.m_252986_(m, (float) ox, (float) oy, (float) oz).m_193479_(argb(a0, rgb)).m_5752_();
			fill.m_252986_(m, (float) ox, (float) oy, (float) oz).m_193479_(argb(a0, rgb)).m_5752_();
			fill.m_252986_(m, x1, (float) oy, z1).m_193479_(argb(a0 / 2, rgb)).m_5752_();
			fill.m_252986_(m, x0, (float) oy, z0).m_193479_(argb(a0 / 2, rgb)).m_5752_();
		}
		buf.m_109912_(CBRenderTypes.ZONE_FILL);

		VertexConsumer fx = buf.m_6299_(CBRenderTypes.ZONE_FILL);
		// Borda: uma faixa escura larga e, por cima, uma fina num tom mais claro da cor.
		float y1 = (float) oy + 0.002f;
		float y2 = (float) oy + 0.004f;
		faixa(fx, m, ox, y1, oz, raio, 0.22, argb(112, 0x0B0D10));
		faixa(fx, m, ox, y2, oz, raio, 0.09, argb(240, claro(rgb)));

		// Pulsos: anéis que nascem perto do centro e vão até a borda, sumindo no caminho.
		long agora = System.currentTimeMillis();
		for (int k = 0; k < ONDAS; k++) {
			// Waves are spaced 800 ms apart (2400/3), and t runs from 0 to 1 over one wave.
			double t = ((agora + k * (ONDA_MS / ONDAS)) % ONDA_MS) / (double) ONDA_MS;
			// The radius goes from 0.5 at t=0 to raio at t=1.
			double r = 0.5 + t * (raio - 0.5);
			// A wave fades in over the first 12% of t, then falls to 15% of full at the edge. For
			// example, level 0 at t 0.5 gives 144 × 1 × 0.575 ≈ 83.
			int a = (int) Math.round((144 + 96 * nivel) * Math.min(1d, t / 0.12) * (1 - t * 0.85));
			// Rings that would be barely visible are skipped.
			if (a <= 3) continue;
			faixa(fx, m, ox, y2, oz, r, 0.06 + 0.05 * (1 - t), argb(a, rgb));
		}
		buf.m_109912_(CBRenderTypes.ZONE_FILL);

		VertexConsumer lx = buf.m_6299_(CBRenderTypes.ZONE_LINES_XRAY);
		anel(lx, m, n, ox, oy, oz, raio, argb(64, rgb), true);
		buf.m_109912_(CBRenderTypes.ZONE_LINES_XRAY);
	}

	/** Faixa anelar lisa (1 quad por segmento) do raio {@code r} ± meia {@code largura}. */
	private static void faixa(VertexConsumer vc, Matrix4f m, double ox, float y, double oz,
			double r, double largura, int argb) {
		// This gives about 12 segments per block of radius, kept within 48 to 256.
		int segs = Math.max(48, Math.min(256, (int) Math.round(r * 12)));
		// The inner radius never drops below 0.01, so wide bands near the center do not fold over.
		double r0 = Math.max(0.01, r - largura / 2), r1 = r + largura / 2;
		for (int j = 0; j < segs; j++) {
			double t0 = 2 * Math.PI * j / segs, t1 = 2 * Math.PI * (j + 1) / segs;
			double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);
			vc.m_252986_(m, (float) (ox + c0 * r0), y, (float) (oz + s0 * r0)).m_193479_(argb).m_5752_();
			vc.m_252986_(m, (float) (ox + c1 * r0), y, (float) (oz + s1 * r0)).m_193479_(argb).m_5752_();
			vc.m_252986_(m, (float) (ox + c1 * r1), y, (float) (oz + s1 * r1)).m_193479_(argb).m_5752_();
			vc.m_252986_(m, (float) (ox + c0 * r1), y, (float) (oz + s0 * r1)).m_193479_(argb).m_5752_();
		}
	}

	private static void anel(VertexConsumer vc, Matrix4f m, Matrix3f n, double ox, double oy, double oz,
			double r, int argb, boolean tracejado) {
		int segs = Math.max(48, Math.min(256, (int) Math.round(r * 12)));
		float px = 0, pz = 0;
		for (int j = 0; j <= segs; j++) {
			double t = 2 * Math.PI * j / segs;
			float x = (float) (ox + Math.cos(t) * r);
			float z = (float) (oz + Math.sin(t) * r);
			// With dashes, only odd j draws a segment from the previous point, so every other
			// segment is a gap.
			if (j > 0 && (!tracejado || (j & 1) != 0)) {
				linha(vc, m, n, argb, px, (float) oy, pz, x, (float) oy, z);
			}
			px = x;
			pz = z;
		}
	}

	private static void linha(VertexConsumer vc, Matrix4f m, Matrix3f n, int argb,
			float x0, float y0, float z0, float x1, float y1, float z1) {
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A zero-length segment would divide by zero in the normal, so it is skipped.
		if (len < 1.0E-6f) return;
		int al = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		vc.m_252986_(m, x0, y0, z0).m_6122_(r, g, b, al).m_252939_(n, dx / len, dy / len, dz / len).m_5752_();
		vc.m_252986_(m, x1, y1, z1).m_6122_(r, g, b, al).m_252939_(n, dx / len, dy / len, dz / len).m_5752_();
	}

	private static int claro(int rgb) {
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		// Each channel moves 35% toward 255. For example, 100 becomes 100 + 155 × 35/100 = 154.
		return ((r + (255 - r) * 35 / 100) << 16) | ((g + (255 - g) * 35 / 100) << 8)
				| (b + (255 - b) * 35 / 100);
	}

	private static int argb(int a, int rgb) {
		// Alpha is clamped to 0..255, and any bits above the RGB part of rgb are dropped.
		return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
	}
}
