package dev.braberix.block;

import dev.braberix.CBSons;
import dev.braberix.item.TapeItem;
import dev.braberix.net.C2SControl;
import dev.braberix.screen.ControlAction;
import dev.braberix.screen.ScreenType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Os controles do tocador: onde fica cada botão, o que cada um faz e quais partes GIRAM.
 *
 * Cada parte é uma área em pixels do modelo (1/16 de bloco). Bateu na área, acertou.
 * Fora dela, não é nada.
 */
public final class Controles {
	private Controles() {}

	/** Tudo que o tocador tem pra tocar. */
	public enum Part {
		/**
		 * Order matters: the radio keys pick a part by its position in values() (0 to 4), and
		 * pressKey receives the ordinal.
		 */
		VOLTAR, TOCAR, AVANCAR, PARAR, EJETAR, VOLUME, SINTONIA;

		/** Volume e sintonia são GIRAS: ganham a rodinha. As outras, são BOTÕES. */
		public boolean gira() { return this == VOLUME || this == SINTONIA; }
	}

	public static final int RODINHA = 5;
	public static final int CLIQUE = 10;

	private static final float Y1 = 8.75f;
	private static final float PZ = 5.25f;
	/** Onde as teclas do rádio começam em X... */
	private static final float TECLA_X0 = 1.75f;
	/** ...e terminam. */
	private static final float TECLA_X1 = 6.25f;
	private static final float TECLA_Z0 = 6.0f;
	private static final float TECLA_Z1 = 7.25f;

	private static final float[][] KNOBS = {{5.25f, 4.4f}, {2.75f, 4.4f}}; // CENTROS em px: volume, sintonia

	/** Tubo do CRT, em px: centro e raio do dial e do volume. */
	private static final float[] TUBO_DIAL = {3.25f, 11.75f, 1.05f};
	private static final float[] TUBO_VOLUME = {3.25f, 9.25f, 0.8f};
	/** Teclas do painel do videocassete: faixa em X, em px. */
	private static final float[][] TUBO_TECLAS = {
		{6.15f, 6.75f}, // EJETAR
		{5.4f, 6.0f},   // REW
		{4.65f, 5.25f}, // PLAY
		{3.9f, 4.5f},   // FF
		{3.15f, 3.75f}, // STOP
	};
	private static final Part[] TUBO_TECLA_PART = {Part.EJETAR, Part.VOLTAR, Part.TOCAR, Part.AVANCAR, Part.PARAR};
	/** A FENDA da fita, em px: [x0, x1, y0, y1]. */
	private static final float[] TUBO_FENDA = {7.75f, 13.25f, 0.55f, 1.35f};

	/** Tem controles? SÓ o rádio e o tubo do CRT. */
	public static boolean temControles(ScreenType t) {
		return t == ScreenType.RADIO || t == ScreenType.TV_CRT;
	}

	/** PARTE que o RAIO do jogador pegou (null = nenhuma). */
	@Nullable
	public static Part hit(ScreenType type, Direction facing, BlockPos pos, Vec3 loc) {
		// desfaz o GIRO do bloco:
		double wx = (loc.f_82479_ - pos.m_123341_()) * 16.0;
		double wy = (loc.f_82480_ - pos.m_123342_()) * 16.0;
		double wz = (loc.f_82481_ - pos.m_123343_()) * 16.0;
		double mx, mz;
		switch (facing) {
			// Turns world offsets into model pixels so NORTH needs no change. For example, facing
			// SOUTH, a hit at wx 4 becomes mx 12. Y is never rotated because facing is horizontal
			// here.
			case SOUTH -> { mx = 16.0 - wx; mz = 16.0 - wz; }
			case EAST  -> { mx = wz; mz = 16.0 - wx; }
			case WEST  -> { mx = 16.0 - wz; mz = wx; }
			default    -> { mx = wx; mz = wz; }
		}
		return type == ScreenType.TV_CRT ? tubo(mx, wy, mz) : radio(mx, wy, mz);
	}

	/** Rádio: as teclas de cima e as duas GIRAS da frente (volume e sintonia). */
	@Nullable
	private static Part radio(double mx, double my, double mz) {
		// teclas: cinco faixas de 0.9px em X, da direita pra esquerda VOLTAR…EJETAR
		if (my > 8.55 && mx >= TECLA_X0 && mx <= TECLA_X1 && mz >= 5.75 && mz <= 7.5) {
			// The key strip is 4.5px wide, split into five 0.9px slots counted from TECLA_X1
			// leftward. For example, mx 5.0 gives floor(1.25 / 0.9) = 1, which is TOCAR. The clamp
			// keeps the edges at 0 or 4.
			int i = Mth.m_14045_((int) Math.floor((TECLA_X1 - mx) / 0.9), 0, 4);
			return Part.values()[i];
		}
		// Knobs sit only on the front face, so a hit deeper than 5.35px is nothing.
		if (mz >= 5.35) {
			return null;
		}
		// GIRAS em círculo, na frente
		if (Math.hypot(mx - KNOBS[0][0], my - KNOBS[0][1]) < 0.8) {
			return Part.VOLUME;
		}
		if (Math.hypot(mx - KNOBS[1][0], my - KNOBS[1][1]) < 0.8) {
			return Part.SINTONIA;
		}
		return null;
	}

	/** Tubo do CRT: dial, volume, teclas do videocassete e a fenda da fita. */
	@Nullable
	private static Part tubo(double mx, double my, double mz) {
		// os controles ficam só na frente do painel
		if (mz > 3.4) {
			return null;
		}
		// The dial is tested before the volume. Their circles are 2.5px apart with radii that sum
		// to 1.85, so they never overlap.
		if (Math.hypot(mx - TUBO_DIAL[0], my - TUBO_DIAL[1]) < TUBO_DIAL[2]) {
			return Part.SINTONIA;
		}
		if (Math.hypot(mx - TUBO_VOLUME[0], my - TUBO_VOLUME[1]) < TUBO_VOLUME[2]) {
			return Part.VOLUME;
		}
		// teclas com folga de 0.05px de cada lado
		if (my >= 0.45 && my <= 1.05) {
			// The first matching range wins. Each gap is 0.15px, so the 0.05px margin on each side
			// never makes two keys overlap.
			for (int i = 0; i < TUBO_TECLAS.length; i++) {
				if (mx >= TUBO_TECLAS[i][0] - 0.05 && mx <= TUBO_TECLAS[i][1] + 0.05) {
					return TUBO_TECLA_PART[i];
				}
			}
		}
		// Clicking the tape slot also ejects.
		if (mx >= TUBO_FENDA[0] && mx <= TUBO_FENDA[1] && my >= TUBO_FENDA[2] && my <= TUBO_FENDA[3]) {
			return Part.EJETAR;
		}
		return null;
	}

	/**
	 * Aplica a parte clicada, no servidor, e toca o som da tecla.
	 * false se não bateu em parte nenhuma.
	 */
	public static boolean press(ServerPlayer p, ScreenBlockEntity be, @Nullable Part part, int giro) {
		if (part == null) {
			return false;
		}
		// Read the tape before the switch, because EJETAR may empty it and the sound check below
		// needs the earlier state.
		boolean fita = be.tape().m_41720_() instanceof TapeItem; // antes do EJETAR esvaziar
		switch (part) {
			case VOLTAR -> C2SControl.apply(p, be, ControlAction.PREV, 0);
			case TOCAR -> C2SControl.apply(p, be, ControlAction.TOGGLE, 0);
			case AVANCAR -> C2SControl.apply(p, be, ControlAction.NEXT, 0);
			case PARAR -> C2SControl.apply(p, be, ControlAction.STOP, 0);
			case EJETAR -> TapeActions.eject(p, be);
			case VOLUME -> {
				// Volume is stored as 0 to 1, so it is scaled to percent before adding giro. For
				// example, 0.93 plus 10 gives 103, which is clamped to 100.
				int v = Math.round(be.settings().volume * 100f) + giro;
				C2SControl.apply(p, be, ControlAction.VOLUME, Mth.m_14045_(v, 0, 100));
			}
			// A negative giro goes back. Zero or positive goes forward.
			case SINTONIA -> C2SControl.apply(p, be, giro < 0 ? ControlAction.PREV : ControlAction.NEXT, 0);
		}
		be.pressKey(part.ordinal());
		// EJETAR que tirou a fita não toca o som da tecla
		if (part != Part.EJETAR || !fita || !be.tape().m_41619_()) {
			p.m_9236_().m_5594_(null, be.m_58899_(), som(be.type(), part),
					SoundSource.BLOCKS, 1.0F, 1.0F);
		}
		return true;
	}

	/** QUAL som a tecla FAZ, por TIPO de aparelho. */
	private static SoundEvent som(ScreenType type, Part part) {
		if (type == ScreenType.TV_CRT) {
			return switch (part) {
				case VOLUME -> CBSons.TV_VOLUME.get();
				case SINTONIA -> CBSons.TV_DIAL.get();
				default -> CBSons.VCR_TECLA.get();
			};
		}
		return switch (part) {
			case VOLTAR -> CBSons.RADIO_VOLTAR.get();
			case TOCAR -> CBSons.RADIO_TOCAR.get();
			case AVANCAR -> CBSons.RADIO_AVANCAR.get();
			case PARAR -> CBSons.RADIO_PARAR.get();
			case EJETAR -> CBSons.RADIO_EJETAR.get();
			case VOLUME -> CBSons.RADIO_VOLUME.get();
			case SINTONIA -> CBSons.RADIO_SINTONIA.get();
		};
	}

}
