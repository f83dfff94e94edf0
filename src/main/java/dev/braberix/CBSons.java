/*
 * Registers every mod sound event under the braberix namespace through som, groups them into block
 * SoundTypes, and offers lookups by ScreenType and by name. The SoundEvent fields are
 * RegistryObjects, which bloco passes on as suppliers without calling get(). SONS must stay
 * declared above the som calls, since static fields initialize in source order and som reads SONS.
 */
package dev.braberix;

import dev.braberix.screen.ScreenType;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.SoundType;
import net.minecraftforge.common.util.ForgeSoundType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CBSons {
	private CBSons() {}

	/**
	 * Attached to the mod bus by CBRegistry.register, not here.
	 */
	public static final DeferredRegister<SoundEvent> SONS =
			DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, BrabeRix.MOD_ID);

	public static final RegistryObject<SoundEvent> VHS_ENTRA = som("fita.vhs_entra");
	public static final RegistryObject<SoundEvent> VHS_SAI = som("fita.vhs_sai");
	public static final RegistryObject<SoundEvent> K7_ENTRA = som("fita.k7_entra");
	public static final RegistryObject<SoundEvent> K7_SAI = som("fita.k7_sai");

	public static final RegistryObject<SoundEvent> RADIO_TOCAR = som("aparelho.radio_tocar");
	public static final RegistryObject<SoundEvent> RADIO_PARAR = som("aparelho.radio_parar");
	public static final RegistryObject<SoundEvent> RADIO_VOLTAR = som("aparelho.radio_voltar");
	public static final RegistryObject<SoundEvent> RADIO_AVANCAR = som("aparelho.radio_avancar");
	public static final RegistryObject<SoundEvent> RADIO_EJETAR = som("aparelho.radio_ejetar");
	public static final RegistryObject<SoundEvent> RADIO_VOLUME = som("aparelho.radio_volume");
	public static final RegistryObject<SoundEvent> RADIO_SINTONIA = som("aparelho.radio_sintonia");
	public static final RegistryObject<SoundEvent> TV_DIAL = som("aparelho.tv_dial");
	public static final RegistryObject<SoundEvent> TV_VOLUME = som("aparelho.tv_volume");
	public static final RegistryObject<SoundEvent> VCR_TECLA = som("aparelho.vcr_tecla");

	public static final RegistryObject<SoundEvent> TELA_QUEBRA = som("bloco.tela_quebra");
	public static final RegistryObject<SoundEvent> TELA_BATE = som("bloco.tela_bate");
	public static final RegistryObject<SoundEvent> TELA_POE = som("bloco.tela_poe");
	public static final RegistryObject<SoundEvent> TUBO_QUEBRA = som("bloco.tubo_quebra");
	public static final RegistryObject<SoundEvent> TUBO_BATE = som("bloco.tubo_bate");
	public static final RegistryObject<SoundEvent> TUBO_POE = som("bloco.tubo_poe");
	public static final RegistryObject<SoundEvent> RADIO_QUEBRA = som("bloco.radio_quebra");
	public static final RegistryObject<SoundEvent> RADIO_BATE = som("bloco.radio_bate");
	public static final RegistryObject<SoundEvent> RADIO_POE = som("bloco.radio_poe");
	public static final RegistryObject<SoundEvent> CAIXA_QUEBRA = som("bloco.caixa_quebra");
	public static final RegistryObject<SoundEvent> CAIXA_BATE = som("bloco.caixa_bate");
	public static final RegistryObject<SoundEvent> CAIXA_POE = som("bloco.caixa_poe");
	public static final RegistryObject<SoundEvent> PROJETOR_QUEBRA = som("bloco.projetor_quebra");
	public static final RegistryObject<SoundEvent> PROJETOR_BATE = som("bloco.projetor_bate");
	public static final RegistryObject<SoundEvent> PROJETOR_POE = som("bloco.projetor_poe");
	public static final RegistryObject<SoundEvent> SUPORTE_QUEBRA = som("bloco.suporte_quebra");
	public static final RegistryObject<SoundEvent> SUPORTE_BATE = som("bloco.suporte_bate");
	public static final RegistryObject<SoundEvent> SUPORTE_POE = som("bloco.suporte_poe");

	public static final RegistryObject<SoundEvent> PLASTICO_PASSO = som("bloco.plastico_passo");
	public static final RegistryObject<SoundEvent> MADEIRA_PASSO = som("bloco.madeira_passo");
	public static final RegistryObject<SoundEvent> METAL_PASSO = som("bloco.metal_passo");

	/**
	 * Each SoundType pairs its own break, place and hit sounds with one of the three shared step
	 * sounds. PLASTICO_PASSO serves TELA and PROJETOR, MADEIRA_PASSO serves TUBO, RADIO and CAIXA,
	 * and METAL_PASSO serves SUPORTE.
	 */
	public static final SoundType BLOCO_TELA = bloco(TELA_QUEBRA, PLASTICO_PASSO, TELA_POE, TELA_BATE);
	public static final SoundType BLOCO_TUBO = bloco(TUBO_QUEBRA, MADEIRA_PASSO, TUBO_POE, TUBO_BATE);
	public static final SoundType BLOCO_RADIO = bloco(RADIO_QUEBRA, MADEIRA_PASSO, RADIO_POE, RADIO_BATE);
	public static final SoundType BLOCO_CAIXA = bloco(CAIXA_QUEBRA, MADEIRA_PASSO, CAIXA_POE, CAIXA_BATE);
	public static final SoundType BLOCO_PROJETOR = bloco(PROJETOR_QUEBRA, PLASTICO_PASSO, PROJETOR_POE, PROJETOR_BATE);
	public static final SoundType BLOCO_SUPORTE = bloco(SUPORTE_QUEBRA, METAL_PASSO, SUPORTE_POE, SUPORTE_BATE);

	/**
	 * Used by TELAO_PARTE and TV_PARTE. Its break sound is a vanilla SoundEvents constant wrapped
	 * in a lambda to fit the Supplier slot, place and hit reuse the TELA sounds, and
	 * PLASTICO_PASSO fills the second and last slots.
	 */
	public static final SoundType BLOCO_PEDACO = new ForgeSoundType(1.0f, 1.0f,
			() -> SoundEvents.f_271165_, PLASTICO_PASSO, TELA_POE, TELA_BATE, PLASTICO_PASSO);

	private static SoundType bloco(Supplier<SoundEvent> quebra,
			Supplier<SoundEvent> passo,
			Supplier<SoundEvent> poe,
			Supplier<SoundEvent> bate) {
		// The passo supplier is passed twice, in the second and the last slot, so one sound serves
		// both roles. Volume and pitch are fixed at 1.0.
		return new ForgeSoundType(1.0f, 1.0f, quebra, passo, poe, bate, passo);
	}

	/**
	 * Maps a screen type to the SoundType that createBlock builds into its block. For example,
	 * TV_CRT gives BLOCO_TUBO, while TV, QUADRO or any other unlisted type falls through to
	 * BLOCO_TELA.
	 */
	public static SoundType doAparelho(ScreenType t) {
		final SoundType type;
		switch (t) {
			case TV_CRT: type = BLOCO_TUBO; break;
			case RADIO: type = BLOCO_RADIO; break;
			case CAIXA_SOM: type = BLOCO_CAIXA; break;
			case PROJETOR: type = BLOCO_PROJETOR; break;
			case SUPORTE: type = BLOCO_SUPORTE; break;
			default: type = BLOCO_TELA;
		}
		return type;
	}

	/**
	 * The registry name and the sound id are the same string, so som("fita.vhs_entra") registers
	 * braberix:fita.vhs_entra.
	 */
	private static RegistryObject<SoundEvent> som(String nome) {
		return SONS.register(nome, () -> SoundEvent.m_262824_(BrabeRix.id(nome)));
	}

	/**
	 * Resolve um nome de som para o SoundEvent registrado. Aceita {@code namespace:caminho}
	 * ou {@code caminho} sem namespace (vira braberix:caminho). null se o som nao existe.
	 */
	@Nullable
	public static SoundEvent porNome(String nome) {
		// "aparelho.tv_dial" becomes "braberix:aparelho.tv_dial", while "minecraft:x" is kept as
		// it is. A null name throws at contains().
		final ResourceLocation id = ResourceLocation
				.m_135820_(nome.contains(":") ? nome : BrabeRix.MOD_ID + ":" + nome);
		// containsKey is checked first, so a well-formed id with no registered sound returns null
		// instead of reaching getValue. A null id from the parse also yields null.
		return (id != null && ForgeRegistries.SOUND_EVENTS.containsKey(id))
				? ForgeRegistries.SOUND_EVENTS.getValue(id) : null;
	}
}
