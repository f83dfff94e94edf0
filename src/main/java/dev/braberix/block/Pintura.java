package dev.braberix.block;

import dev.braberix.CBRegistry;
import dev.braberix.net.S2CFeedback;
import dev.braberix.screen.ScreenType;
import dev.braberix.security.Permissions;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * A pintura das telas: paleta, TINTA e a aplicação do corante.
 */
public final class Pintura {
	private Pintura() {}

	/** Sem tinta: o bloco fica prata. */
	public static final int PRATA = -1;

	/** As 16 TINTAS, na ORDEM do DyeColor. */
	private static final int[] TINTA = {
		0xF6F6F6, // WHITE
		0xFF9646, // ORANGE
		0xE66EEB, // MAGENTA
		0x82C8FF, // LIGHT_BLUE
		0xFFE15A, // YELLOW
		0xA0E65A, // LIME
		0xFFA0C8, // PINK
		0x8C919B, // GRAY
		0xFFFFFF, // LIGHT_GRAY
		0x50D2D7, // CYAN
		0xAA7DF0, // PURPLE
		0x5F82FF, // BLUE
		0xB47D55, // BROWN
		0x5FBE64, // GREEN
		0xFF5A5A, // RED
		0x3C3E44, // BLACK
	};

	/** Cor da moldura quando não há tinta. */
	private static final int MOLDURA_PRATA = 0x0F1014;

	/** Quais tipos aceitam cor. */
	public static boolean pintavel(ScreenType t) {
		return t == ScreenType.TV
				|| t == ScreenType.TELAO
				|| t == ScreenType.MONITOR
				|| t == ScreenType.PROJETOR
				|| t == ScreenType.CAIXA_SOM
				|| t == ScreenType.QUADRO;
	}

	/** Os blocos dos tipos pintáveis. */
	public static Block[] blocos() {
		return Arrays.stream(ScreenType.values())
				.filter(Pintura::pintavel)
				.map(CBRegistry::block)
				.toArray(Block[]::new);
	}

	// -- COR --

	/** DyeColor pro índice de cor; LIGHT_GRAY vira PRATA. */
	public static int de(DyeColor d) {
		// Dyeing light gray removes the paint and returns the block to silver.
		return d == DyeColor.LIGHT_GRAY ? PRATA : d.m_41060_();
	}

	/** Cor RGB pra pintar: índice 1 = moldura (tinta escurecida a 55%), outros = a própria tinta. */
	public static int tinta(int cor, int indice) {
		// Any value outside 0 to 15 counts as silver, so a stray NBT value never indexes past
		// TINTA.
		boolean prata = cor < 0 || cor > 15;
		if(indice == 1) {
			if(prata) return MOLDURA_PRATA;
			int c = TINTA[cor];
			// Each channel is scaled separately and truncated. For example, 0xFF5A5A becomes
			// 0x8C3131.
			return ((int)((c >> 16 & 0xFF) * 0.55F)) << 16
					| ((int)((c >> 8 & 0xFF) * 0.55F)) << 8
					| (int)((c & 0xFF) * 0.55F);
		}
		return prata ? 0xFFFFFF : TINTA[cor];
	}

	// -- O ITEM (a cor mora no NBT do item) --

	/** Cor de dentro de um item, PRATA se não tem. */
	public static int doItem(ItemStack s) {
		CompoundTag t = s.m_41737_("BlockEntityTag");
		return t != null && t.m_128441_("cor") ? t.m_128451_("cor") : PRATA;
	}

	/** Grava a cor no item; PRATA tira a tag (e a BlockEntityTag, se ficar vazia). */
	public static void noItem(ItemStack s, int cor) {
		if(cor == PRATA) {
			CompoundTag t = s.m_41737_("BlockEntityTag");
			if(t != null) {
				t.m_128473_("cor");
				if(t.m_128456_()) {
					// A silver item keeps no empty BlockEntityTag behind.
					s.m_41749_("BlockEntityTag");
				}
			}
		} else {
			s.m_41698_("BlockEntityTag").m_128405_("cor", cor);
		}
	}

	// -- A PINTURA, no servidor --

	/** Pinta com um DyeColor: resolve a parede, grava, dá SOM e gasta 1 corante. */
	public static InteractionResult pintar(
			ServerPlayer p, ScreenBlockEntity be, ItemStack held, DyeColor dye) {
		if (!Permissions.can(p, be, Permissions.Need.EDIT)) {
			S2CFeedback.send(p, false, "braberix.msg.no_permission");
			// Returns CONSUME even when denied, so the use still counts as handled.
			return InteractionResult.CONSUME;
		}
		int cor = de(dye);
		// Paint goes through the controller to every wall member, or to this block alone when
		// there is no wall or level.
		ScreenBlockEntity c = be.controller() != null ? be.controller() : be;
		List<ScreenBlockEntity> todos = c.wall() != null && be.m_58904_() != null
				? WallManager.members(be.m_58904_(), c) : List.of(be);
		boolean mudou = false;
		for (ScreenBlockEntity m : todos) {
			// Only members whose colour differs are repainted. If none changed, no dye is spent
			// and no sound plays.
			if (m.cor() != cor) {
				m.pintar(cor);
				mudou = true;
			}
		}
		if (mudou) {
			// Players with instant build keep their dye.
			if (!p.m_150110_().f_35937_) {
				held.m_41774_(1);
			}
			p.m_9236_().m_5594_(null, be.m_58899_(), SoundEvents.f_144133_,
					SoundSource.BLOCKS, 1f, 1f);
		}
		return InteractionResult.CONSUME;
	}
}
