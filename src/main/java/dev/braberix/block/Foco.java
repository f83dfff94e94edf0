package dev.braberix.block;

import dev.braberix.screen.ScreenGeometry;
import dev.braberix.screen.ScreenSettings;
import dev.braberix.screen.ScreenType;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * O FOCO: uma GRADE de raios saindo da lente do projetor. A distância em que
 * vários raios batem quase juntos é onde a imagem se forma.
 */
public final class Foco {
	private Foco() {}

	private static final int COLUNAS = 5, LINHAS = 3;
	/** Deslocamento da origem dos raios, passado pro toWorld. */
	private static final float LENTE = 2.0f;
	/** Diferença máxima entre batidas que ainda contam como o mesmo plano. */
	private static final double FOLGA = 0.3;

	/**
	 * Distância até o plano do foco, limitada a [0.1, max]. NaN = sem retângulo ou
	 * sem pelo menos duas batidas próximas.
	 */
	public static float distancia(Level level, BlockPos pos, Direction facing, ScreenSettings s, float max) {
		ScreenType.Rect r = ScreenGeometry.rect(ScreenType.PROJETOR, s);
		if (r == null) {
			return Float.NaN;
		}
		double[] batidas = new double[COLUNAS * LINHAS];
		int n = 0;
		for (int i = 0; i < COLUNAS; i++) {
			for (int j = 0; j < LINHAS; j++) {
				// Samples cell centres of a 5x3 grid. For example, the X fractions are 0.1, 0.3,
				// 0.5, 0.7 and 0.9 of the rectangle.
				double mx = Mth.m_14139_((i + 0.5) / COLUNAS, r.x0(), r.x1());
				double my = Mth.m_14139_((j + 0.5) / LINHAS, r.y0(), r.y1());
				Vec3 origem = ScreenGeometry.toWorld(pos, facing, mx, my, LENTE);
				double d = raio(level, pos, origem, facing, max);
				// Negative results (-1 for a miss, -2 for an origin inside a block) are dropped.
				if (d >= 0.0) {
					batidas[n++] = d;
				}
			}
		}
		Arrays.sort(batidas, 0, n);
		// o maior grupo de batidas dentro da FOLGA; no empate, o mais distante
		int melhor = -1, quantos = 1;
		for (int a = 0; a < n; a++) {
			int c = 0;
			for (int b = a; b < n && batidas[b] - batidas[a] <= FOLGA; b++) {
				c++;
			}
			if (c > 1 && c >= quantos) {
				quantos = c;
				melhor = a;
			}
		}
		return melhor < 0 ? Float.NaN : (float) Mth.m_14008_(batidas[melhor], ScreenSettings.MIN_PROJECTION, max);
	}

	/** A que distância da origem o raio bate num bloco? -1 = não bateu, -2 = origem dentro de um bloco. */
	private static double raio(Level level, BlockPos self, Vec3 from, Direction d, float max) {
		Vec3 dir = new Vec3(d.m_122429_(), d.m_122430_(), d.m_122431_());
		Vec3 to = from.m_82549_(dir.m_82490_(max));
		BlockPos start = BlockPos.m_274446_(from);
		// caminha bloco a bloco até o alcance
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// Walks from the origin block up to ceil(max)+1 blocks along the facing.
		for (int k = 0, fim = Mth.m_14167_(max) + 1; k <= fim; k++) {
			p.m_122154_(start, d.m_122429_() * k, d.m_122430_() * k, d.m_122431_() * k);
			if (p.equals(self)) {
				continue; // o próprio projetor não bloqueia
			}
			if (!level.m_46749_(p)) {
				return -1.0; // chunk não carregado
			}
			BlockState st = level.m_8055_(p);
			if (st.m_60795_()) {
				continue;
			}
			VoxelShape forma = st.m_60812_(level, p);
			if (forma.m_83281_()) {
				continue;
			}
			// Only the origin's own block can contain it. The test in dentro is strict, so a point
			// on a face is not inside.
			if (k == 0 && dentro(forma, from, p)) {
				return -2.0;
			}
			BlockHitResult hit = forma.m_83220_(from, to, p);
			if (hit != null) {
				// Distance is measured along the facing axis, and dir is a unit vector.
				double at = hit.m_82450_().m_82546_(from).m_82526_(dir);
				return at <= max ? at : -1.0;
			}
		}
		return -1.0;
	}

	/** A origem do raio está DENTRO da forma? */
	private static boolean dentro(VoxelShape forma, Vec3 v, BlockPos p) {
		double x = v.f_82479_ - p.m_123341_();
		double y = v.f_82480_ - p.m_123342_();
		double z = v.f_82481_ - p.m_123343_();
		for (AABB b : forma.m_83299_()) {
			if (x > b.f_82288_ && x < b.f_82291_
					&& y > b.f_82289_ && y < b.f_82292_
					&& z > b.f_82290_ && z < b.f_82293_) {
				return true;
			}
		}
		return false;
	}
}
