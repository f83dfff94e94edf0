package dev.braberix.security;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.channel.Channel;
import dev.braberix.config.CBConfig;
import dev.braberix.screen.AccessMode;
import dev.braberix.screen.ScreenAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Matriz central de autorização.
 * Ordem de decisão:
 *
 * <ol>
 *   <li>espectador → só vê;</li>
 *   <li>OP (nível configurado) → tudo;</li>
 *   <li>dono → tudo sobre aquilo que criou;</li>
 *   <li>confiado → controlar/editar, nunca gerir configurações;</li>
 *   <li>demais → conforme o modo de acesso (aventura só controla se configurado);</li>
 * </ol>
 */
public final class Permissions {

	private Permissions() {
	}

	/** Ações protegidas. */
	public enum Need {
		/** Ver o estado e a mídia (sempre concedido). */
		VIEW,
		/** Operar o telão ou canal. */
		CONTROL,
		/** Alterar configurações. */
		EDIT,
		/** Mutações administrativas. */
		MANAGE
	}

	/** Bits da máscara de permissões. */
	public static final int BIT_CONTROL = 1;
	/**
	 * Each flag is a distinct power of two so they can be combined with |.
	 */
	public static final int BIT_EDIT = 1 << 1;
	public static final int BIT_MANAGE = 1 << 2;
	public static final int BIT_BYPASS = 1 << 3;
	public static final int BIT_ADMIN = 1 << 4;

	public static boolean isAdmin(ServerPlayer player) {
		return player.m_20310_(CBConfig.OP_LEVEL.get());
	}

	/** Verdadeiro quando o jogador pode executar {@code need} sobre o telão. */
	public static boolean can(ServerPlayer player, ScreenBlockEntity screen, Need need) {
		// VIEW is answered before the spectator test, so spectators can still view.
		if (need == Need.VIEW) {
			return true;
		}
		// This comes before the OP test, so an OP in spectator mode gets nothing beyond VIEW.
		if (player.m_5833_()) {
			return false;
		}
		if (isAdmin(player)) {
			return true; // OPs operam tudo
		}
		ScreenAccess access = screen.access();
		var uuid = player.m_20148_();
		if (access.isOwner(uuid)) {
			return true;
		}
		// Trusted players get CONTROL and EDIT in any access mode, but never MANAGE.
		if (access.isTrusted(uuid)) {
			return need != Need.MANAGE; // configurações só com o dono
		}
		boolean adventure = player.f_8941_.m_9290_() == GameType.ADVENTURE;
		return switch (need) {
			case CONTROL -> access.mode != AccessMode.PRIVADO
					&& (!adventure || CBConfig.ADVENTURE_CAN_CONTROL.get());
			case EDIT -> access.mode == AccessMode.PUBLICO && !adventure;
			// An unowned PUBLICO screen can be managed by any player who is not in adventure mode.
			case MANAGE -> access.owner == null && access.mode == AccessMode.PUBLICO && !adventure;
			default -> false;
		};
	}

	/** Versão para canal. */
	public static boolean canChannel(ServerPlayer player, Channel channel, Need need) {
		if (need == Need.VIEW) {
			return true;
		}
		if (player.m_5833_()) {
			return false;
		}
		// Channels have no trusted tier, and MANAGE is never granted to anyone other than OPs and
		// the owner.
		if (isAdmin(player) || channel.isOwner(player.m_20148_())) {
			return true;
		}
		boolean adventure = player.f_8941_.m_9290_() == GameType.ADVENTURE;
		return switch (need) {
			case CONTROL -> channel.mode != AccessMode.PRIVADO
					&& (!adventure || CBConfig.ADVENTURE_CAN_CONTROL.get());
			case EDIT -> channel.mode == AccessMode.PUBLICO && !adventure;
			default -> false;
		};
	}

	/** Máscara de bits com todas as decisões de um jogador para um telão. */
	public static int mask(ServerPlayer player, ScreenBlockEntity screen) {
		// Example: a non-OP owner gets 7 (CONTROL|EDIT|MANAGE), an OP with the bypass setting on
		// gets 31, and a non-OP spectator gets 0.
		int mask = 0;
		if (can(player, screen, Need.CONTROL)) {
			mask |= BIT_CONTROL;
		}
		if (can(player, screen, Need.EDIT)) {
			mask |= BIT_EDIT;
		}
		if (can(player, screen, Need.MANAGE)) {
			mask |= BIT_MANAGE;
		}
		// BYPASS depends only on OP status and the config setting, not on the screen.
		if (isAdmin(player) && CBConfig.OPS_BYPASS_WHITELIST.get()) {
			mask |= BIT_BYPASS;
		}
		if (isAdmin(player)) {
			mask |= BIT_ADMIN;
		}
		return mask;
	}
}
