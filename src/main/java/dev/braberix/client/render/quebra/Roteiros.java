package dev.braberix.client.render.quebra;

import dev.braberix.BrabeRix;
import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.screen.ScreenType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Despachante das destruições. Há um roteiro de quebra por tipo de tela.
 */
public final class Roteiros {

	/**
	 * Holds only static entry points and is never instantiated.
	 */
	private Roteiros() {}

	/** Um roteiro de quebra para um tipo de tela. */
	interface Roteiro {
		/**
		 * Runs the whole break for one scene. quebrar calls acabou only when this returns without
		 * throwing.
		 */
		void quebrar(Cena c);

		/** As peças que uma lasca pode atingir; por padrão, as do modelo. */
		default List<Solido> pecas(Cena c) {
			// Override this when a chip should hit a different set of parts than the model's.
			return c.modelo.pecas();
		}
	}

	/**
	 * A ScreenType with no entry here makes quebrar, bater and estalo return without doing
	 * anything.
	 */
	private static final Map<ScreenType, Roteiro> POR_TIPO = new EnumMap<>(ScreenType.class);

	static {
		POR_TIPO.put(ScreenType.TV, new QuebraTv());
		POR_TIPO.put(ScreenType.TELAO, new QuebraTelao());
		POR_TIPO.put(ScreenType.QUADRO, new QuebraQuadro());
		// o monitor preto usa o mesmo roteiro do monitor
		POR_TIPO.put(ScreenType.MONITOR, new QuebraMonitor());
		// MONITOR_PRETO gets its own QuebraMonitor instance rather than sharing the one above.
		POR_TIPO.put(ScreenType.MONITOR_PRETO, new QuebraMonitor());
		POR_TIPO.put(ScreenType.PROJETOR, new QuebraProjetor());
		POR_TIPO.put(ScreenType.TV_CRT, new QuebraTubo());
		POR_TIPO.put(ScreenType.RADIO, new QuebraRadio());
		POR_TIPO.put(ScreenType.CAIXA_SOM, new QuebraCaixa());
		POR_TIPO.put(ScreenType.SUPORTE, new QuebraSuporte());
	}

	// ---------- utilitários compartilhados pelos roteiros ----------

	/** O punhado padrão de cacos miúdos soltos de um sólido. */
	static void miuda(Cena c, Solido s) {
		// Values come in min, max pairs. Chips travel 0.04 to 0.11 forward, rise 0.05 to 0.13,
		// bounce twice and live 14 to 22.
		c.solta(s).para(c.frente, 0.04f, 0.11f).sobe(0.05f, 0.13f).espalha(0.04f)
				.gira(0.6f).quica(2, 0.4f).vida(14, 22);
	}

	// ---------- o ataque e o cálculo da destruição ----------

	/**
	 * Despedaça a tela inteira: fotografa a cena, roda o roteiro do tipo e encerra.
	 */
	public static void quebrar(ClientLevel level, BlockPos pos, BlockState state) {
		// States whose block is not a ScreenBlock are ignored.
		if (!(state.m_60734_() instanceof ScreenBlock sb)) return;
		Roteiro r = POR_TIPO.get(sb.type);
		if (r == null) return;
		try {
			Cena c = new Cena(level, pos, state);
			// The scene is captured before the script runs, so the script works from this
			// snapshot.
			c.fotografar();
			r.quebrar(c);
			// Skipped when the script throws. The catch below only logs.
			c.acabou();
		} catch (RuntimeException e) {
			// uma falha no efeito só vai para o log
			BrabeRix.LOG.warn("BrabeRix: a quebra de {} falhou: {}", sb.type, e.toString());
		}
	}

	/**
	 * Uma lasquinha no ponto atingido, nunca a tela inteira. Com a tela ligada,
	 * às vezes solta faíscas; o suporte nunca faísca.
	 */
	public static void bater(ClientLevel level, BlockHitResult alvo, BlockPos meio, BlockState estado) {
		if (!(estado.m_60734_() instanceof ScreenBlock sb)) return;
		Roteiro r = POR_TIPO.get(sb.type);
		if (r == null) return;
		try {
			Cena c = new Cena(level, meio, estado);
			// nem todo golpe arranca lasca
			if (c.r.m_188501_() > c.menos) return;
			Vector3f n = new Vector3f(alvo.m_82434_().m_122429_(),
					alvo.m_82434_().m_122430_(), alvo.m_82434_().m_122431_());
			// Sparks start 0.04 out along n, just off the struck face.
			Vec3 p = alvo.m_82450_();
			c.lasca(p, n, r.pecas(c));
			// faíscas só com a tela ligada
			if (c.ligado && sb.type != ScreenType.SUPORTE && c.r.m_188501_() < 0.3f)
				c.faiscas(p.m_82520_(n.x * 0.04, n.y * 0.04, n.z * 0.04), 2, 0.10f);
		} catch (RuntimeException e) {
			BrabeRix.LOG.warn("BrabeRix: a lasca de {} falhou: {}", sb.type, e.toString());
		}
	}

	/**
	 * Estalo de dano leve num ponto da tela: arranca uma lasquinha voltada para a
	 * frente e, com a tela ligada, solta faíscas. O suporte nunca faísca.
	 */
	public static void estalo(ClientLevel level, ScreenBlockEntity be, Vec3 contraCentro) {
		BlockState state = be.m_58900_();
		if (!(state.m_60734_() instanceof ScreenBlock sb)) return;
		Roteiro r = POR_TIPO.get(sb.type);
		if (r == null) return;
		try {
			// Unlike bater, there is no draw here. Every call chips, and a screen that is on
			// always sparks.
			Cena c = new Cena(level, be.m_58899_(), state);
			// lasca no ponto dado, voltada para a frente da tela
			c.lasca(contraCentro, new Vector3f(c.frente), r.pecas(c));
			// faíscas só com a tela ligada, nunca no suporte
			if (c.ligado && sb.type != ScreenType.SUPORTE)
				c.faiscas(contraCentro.m_82520_(c.frente.x * 0.05, c.frente.y * 0.05,
						c.frente.z * 0.05), 2, 0.10f);
		} catch (RuntimeException e) {
			BrabeRix.LOG.warn("BrabeRix: o estalo de {} falhou: {}", sb.type, e.toString());
		}
	}
}
