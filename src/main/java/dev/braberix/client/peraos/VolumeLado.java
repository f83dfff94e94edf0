package dev.braberix.client.peraos;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.util.Mth;

/**
 * O pop-up de volume que surge na lateral da tela. Bambeia ao mudar o nível,
 * estica ao bater no limite, afina depois de um tempo parado e então some.
 */
final class VolumeLado {
	private static final int MEIO_CEL  = 52, MEIO_TAB = 53;     // altura do meio
	private static final int LARGO_CEL = 13, LARGO_TAB = 15;
	private static final int ALTO_CEL  = 46, ALTO_TAB  = 50;
	private static final int PESCOCO   = 2;
	private static final int[] CURVA   = { 3, 2, 1 }; // bigodinhos de curva na parede

	private static final int FUNDO   = 0xF2363639;
	private static final int CHEIO   = 0xFFEDEDF0;
	private static final int ICONE_CHEIO = 0xFF8E8E93;
	private static final int ICONE_VAZIO = 0xFFC7C7CC;
	private static final int BORDA   = 0xFF000000;
	private static final long CHEIA_MS = 1100L, FINA_MS = 1900L;
	private final Mola abre = new Mola(0.32f, 0.62f, 0f);    // 0 fechado .. 1 bem aberto
	private final Mola nivel = new Mola(0.20f, 0.90f, 0f);   // nível mostrado
	private final Mola estica = new Mola(0.30f, 0.50f, 0f);  // quanto a base cresce
	private final Mola fina = new Mola(0.28f, 0.85f, 0f);    // 0 cheia (LARGO) .. 1 fina
	/**
	 * Half of Long.MIN_VALUE keeps "now - ultimo" from overflowing, and the idle time counts as
	 * huge until the first event, so the pop-up starts closed.
	 */
	private long ultimo = Long.MIN_VALUE / 2;  // acontecimento mais recente

	/** registra o estado depois de um passo -- antes e depois juntos dizem o QUE mudou */
	void mostrar(float nivelAntes, float nivelDepois, int sinal) {
		// The shown level jumps to the old level only when the pop-up is closed and not opening.
		// Otherwise the spring keeps sliding from where it already is.
		if (abre.alvo() < 0.5f && abre.get() < 0.05f)
			nivel.ir(Mth.m_14036_(nivelAntes, 0f, 1f)); // saiu do repouso: começa do nível anterior
		ultimo = Util.m_137550_();
		abre.jeito(0.32f, 0.62f).alvo(1f);
		fina.alvo(0f);
		nivel.alvo(Mth.m_14036_(nivelDepois, 0f, 1f));
		// Stretch only when the step changed nothing and the level sits at the limit in the step's
		// direction. With sinal 0 the lower-limit branch runs, but the velocity is zero.
		if (Math.abs(nivelDepois - nivelAntes) < 1e-4f
		 && (sinal > 0 ? nivelDepois >= 0.999f : nivelDepois <= 0.001f))
			estica.soltar(0f, sinal * 90f);     // já no limite: estica na direção do passo
	}

	void desenhar(Tela t, boolean tablet, int sinal) {
		desenhar(t, tablet, sinal, false);
	}

	/**
	 * @param sinal giro do ícone: positivo gira 90°, negativo -90°, zero não gira
	 * @param esquerda desenha espelhado, encostado na borda esquerda
	 */
	void desenhar(Tela t, boolean tablet, int sinal, boolean esquerda) {
		long ocioso = Util.m_137550_() - ultimo;
		// The idle timeouts are checked only here, so the pop-up thins and closes only while it
		// keeps being drawn.
		if (ocioso > CHEIA_MS) fina.alvo(1f);                 // quieto há um tempo: afina
		if (ocioso > FINA_MS) abre.jeito(0.26f, 1f).alvo(0f); // e some, devagar
		float a = abre.get();
		// Skip drawing only once it is nearly shut and heading shut. An opening spring near 0
		// still draws.
		if (a <= 0.003f && abre.alvo() == 0f) return;
		float n = Mth.m_14036_(nivel.get(), 0f, 1f);           // o bambeio passa do 0..1
		float estira = estica.get();
		float f = Mth.m_14036_(fina.get(), 0f, 1f);           // 0 cheia .. 1 fina
		int meio = tablet ? MEIO_TAB : MEIO_CEL;
		int width = tablet ? LARGO_TAB : LARGO_CEL;
		int alto  = tablet ? ALTO_TAB : ALTO_CEL;
		// The width goes from full (13 or 15) toward 5 as it thins, never below 4. For example, f
		// = 0.5 on a phone gives 9.
		int lw = Math.max(4, Math.round(Mth.m_14179_(f, width, 5)));
		int r = lw / 2;                     // raio das pontas de cima e de baixo

		// o corpo desliza a largura toda pra dentro da tela
		float x = t.w - (PESCOCO + lw) * a;
		int xInt = (int) Math.floor(x);
		// A positive stretch raises the top and a negative one lowers the base, so the height
		// grows either way.
		int cima = Math.round(meio - alto / 2f - Math.max(0f, estira));
		int baixo = Math.round(meio + alto / 2f + Math.max(0f, -estira));
		int altura = baixo - cima;

		PoseStack pilha = t.g().m_280168_();
		pilha.m_85836_();    // deslocamento fracionário: o pop-up inteiro desliza suave
		// Rectangles use whole pixels and only the fraction goes to the pose. The sign flips when
		// mirrored, because the x axis is mirrored too.
		pilha.m_252880_((esquerda ? -1 : 1) * (x - xInt), 0f, 0f);

		int ny0 = cima + r, ny1 = baixo - r;   // borda preta entre as pontas arredondadas
		ret(t, esquerda, xInt + lw / 2, ny0, t.w + 1 - (xInt + lw / 2), ny1 - ny0, BORDA);
		// bigodinhos de curva na parede (no espelho pro lado esquerdo)
		for (int j = 0; j < CURVA.length; j++) {
			// The whiskers grow with the opening but are capped at full size when the spring
			// overshoots.
			int cw = Math.round(CURVA[j] * Math.min(1f, a));
			if (cw >= 1) {
				ret(t, esquerda, t.w - cw, ny0 - 1 - j, cw + 1, 1, BORDA); // em cima
				ret(t, esquerda, t.w - cw, ny1 + j, cw + 1, 1, BORDA);     // embaixo
			}
		}
		t.arred(esquerda ? t.w - xInt - lw : xInt, cima, lw, altura, r, FUNDO);
		// For example, n = 0.5 with altura 46 gives topo = baixo - 23.
		int topo = Math.round(baixo - altura * n);                   // o nível enche de baixo pra cima
		for (int y = Math.max(cima, topo); y < baixo; y++) {
			int d = Tela.recuoLinha(y - cima, altura, r);        // recuo pra caber na curva
			ret(t, esquerda, xInt + d, y, lw - 2 * d, 1, CHEIO);
		}

		// o ícone some conforme a régua afina
		float sumiu = 1f - f;
		if (sumiu > 0.02f) {
			Glifo glifo = n <= 0.001f ? Glifo.MUDO : Glifo.VOLUME;
			// centrado na régua, perto da base
			float gx = (esquerda ? t.w - xInt - lw / 2f : xInt + lw / 2f) - 4.5f;
			float gy = baixo - 13;
			// The icon turns dark once at least 8.5 px of fill lie under it.
			int cor = n * altura >= 8.5f ? ICONE_CHEIO : ICONE_VAZIO;
			pilha.m_85836_();               // gira o ícone em torno do próprio centro
			if (sinal != 0) {
				pilha.m_252880_(gx + 4.5f, gy + 4.5f, 0f);
				pilha.m_252781_(Axis.f_252403_.m_252977_(sinal > 0 ? 90f : -90f));
				pilha.m_252880_(-gx - 4.5f, -gy - 4.5f, 0f);
			}
			// Alpha comes from the fade, and RGB comes from cor.
			glifo.desenhar(t, gx, gy, (Math.round(sumiu * 255f) << 24) | (cor & 0xFFFFFF));
			pilha.m_85849_();
		}
		pilha.m_85849_();
	}

	/** retângulo espelhado horizontalmente quando o pop-up está à esquerda */
	private static void ret(Tela t, boolean esquerda, int x, int y, int ww, int hh, int cor) {
		t.ret(esquerda ? t.w - x - ww : x, y, ww, hh, cor);
	}
}
