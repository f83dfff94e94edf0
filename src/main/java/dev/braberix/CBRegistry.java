/*
 * Declares deferred registers for blocks, items, block entity types, creative tabs, loot modifier
 * codecs and recipe serializers. Each one is filled with suppliers that build their object only
 * when its registry fires. The static loop gives every ScreenType a block and an AparelhoItem, and
 * both SCREEN_BE and the creative tab are built from that set. register must be called once with
 * the mod event bus during construction, and it also attaches CBSons.SONS.
 */
package dev.braberix;

import com.mojang.serialization.Codec;

import dev.braberix.block.ScreenBlock;
import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.block.TelaoParte;
import dev.braberix.block.TvParte;
import dev.braberix.item.AparelhoItem;
import dev.braberix.item.Mp3Item;
import dev.braberix.item.PendriveItem;
import dev.braberix.item.PeraPodCorRecipe;
import dev.braberix.item.PhoneItem;
import dev.braberix.item.PintarAparelhoRecipe;
import dev.braberix.item.RemoteItem;
import dev.braberix.item.TabletItem;
import dev.braberix.item.TapeItem;
import dev.braberix.loot.TapeLootModifier;
import dev.braberix.screen.ScreenType;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CBRegistry {
	private CBRegistry() {}

	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, BrabeRix.MOD_ID);
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, BrabeRix.MOD_ID);
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, BrabeRix.MOD_ID);
	public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, BrabeRix.MOD_ID);
	public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS = DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, BrabeRix.MOD_ID);
	public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, BrabeRix.MOD_ID);

	public static final RegistryObject<SimpleCraftingRecipeSerializer<PeraPodCorRecipe>> PERAPOD_COR = RECIPE_SERIALIZERS.register("perapod_cor", () -> new SimpleCraftingRecipeSerializer<>(PeraPodCorRecipe::new));
	public static final RegistryObject<SimpleCraftingRecipeSerializer<PintarAparelhoRecipe>> PINTAR_APARELHO = RECIPE_SERIALIZERS.register("pintar_aparelho", () -> new SimpleCraftingRecipeSerializer<>(PintarAparelhoRecipe::new));

	/**
	 * EnumMap keeps ScreenType declaration order, so the valid-block array built for SCREEN_BE
	 * follows that order. The static block below fills the map before SCREEN_BE's initializer
	 * runs, because static initializers run in source order.
	 */
	private static final Map<ScreenType, RegistryObject<ScreenBlock>> SCREENS = new EnumMap<>(ScreenType.class);
	private static final float QUEBRA = 0.3f;

	static {
		for (ScreenType t : ScreenType.values()) {
			// The supplier captures t, so createBlock runs once per type when the block registry
			// fires, not during class loading.
			final RegistryObject<ScreenBlock> block = BLOCKS.register(t.id, () -> createBlock(t));
			SCREENS.put(t, block);
			// block.get() is called only inside the item supplier, which works because Forge fires
			// the block registry before the item registry.
			ITEMS.register(t.id, () -> new AparelhoItem(block.get(), new Item.Properties()));
		}
	}

	/**
	 * The map never lacks a key, since the static loop puts every ScreenType. The get() call is
	 * only valid after blocks have been registered.
	 */
	public static ScreenBlock block(ScreenType type) { return SCREENS.get(type).get(); }

	public static final RegistryObject<Block> TELAO_PARTE = BLOCKS.register("telao_parte",
			() -> new TelaoParte(BlockBehaviour.Properties.m_284310_()
					.m_284180_(MapColor.f_283927_).m_60913_(QUEBRA, 3.0f).m_60918_(CBSons.BLOCO_PEDACO)
					.m_60955_().m_222994_().m_278166_(PushReaction.BLOCK)
					.m_60924_((s, l, p) -> false)
					.m_60960_((s, l, p) -> false)
					.m_60971_((s, l, p) -> false)));
	public static final RegistryObject<Block> TV_PARTE = BLOCKS.register("tv_parte",
			() -> new TvParte(BlockBehaviour.Properties.m_284310_()
					.m_284180_(MapColor.f_283927_).m_60913_(QUEBRA, 3.0f).m_60918_(CBSons.BLOCO_PEDACO)
					.m_60955_().m_60988_().m_222994_().m_278166_(PushReaction.BLOCK)
					.m_60924_((s, l, p) -> false)
					.m_60960_((s, l, p) -> false)
					.m_60971_((s, l, p) -> false)));

	public static final RegistryObject<Item> REMOTE = ITEMS.register("controle",
			() -> new RemoteItem(new Item.Properties().m_41487_(1)));
	public static final RegistryObject<TapeItem> TAPE_VHS = ITEMS.register("fita_vhs",
			() -> new TapeItem(TapeItem.Kind.VHS, new Item.Properties().m_41487_(16)));
	public static final RegistryObject<TapeItem> TAPE_CASSETTE = ITEMS.register("fita_cassete",
			() -> new TapeItem(TapeItem.Kind.CASSETE, new Item.Properties().m_41487_(16)));
	public static final RegistryObject<Mp3Item> MP3 = ITEMS.register("mp3",
			() -> new Mp3Item(new Item.Properties().m_41487_(1)));
	public static final RegistryObject<PendriveItem> PENDRIVE = ITEMS.register("pendrive",
			() -> new PendriveItem(new Item.Properties().m_41487_(1)));
	public static final RegistryObject<PhoneItem> PERAFONE = ITEMS.register("perafone",
			() -> new PhoneItem(new Item.Properties().m_41487_(1)));
	public static final RegistryObject<TabletItem> TABLET = ITEMS.register("tablet",
			() -> new TabletItem(new Item.Properties().m_41487_(1)));

	static { LOOT_MODIFIERS.register("fitas", TapeLootModifier.CODEC); }

	/**
	 * Valid blocks are read from SCREENS when this supplier runs, so every screen block, in enum
	 * order, can host ScreenBlockEntity. TELAO_PARTE and TV_PARTE are not among them.
	 */
	public static final RegistryObject<BlockEntityType<ScreenBlockEntity>> SCREEN_BE =
			BLOCK_ENTITIES.register("tela", () -> BlockEntityType.Builder
					.m_155273_(ScreenBlockEntity::new, SCREENS.values().stream().map(RegistryObject::get).toArray(Block[]::new))
					.m_58966_(null));

	public static final RegistryObject<CreativeModeTab> TAB = TABS.register("principal",
			() -> CreativeModeTab.builder()
					.m_257941_(Component.m_237115_("itemGroup.braberix"))
					.m_257737_(() -> new ItemStack(block(ScreenType.TV)))
					.withBackgroundLocation(BrabeRix.id("textures/gui/criativo/tab_braberix.png"))
					.withTabsImage(BrabeRix.id("textures/gui/criativo/tabs_braberix.png"))
					.m_257809_()
					.withSlotColor(0x50FF9A40)
					.m_257501_((params, out) -> {
						// postos records every item already shown, so the closing loop can append
						// only the screen blocks the fixed list missed.
						final Set<Item> postos = new HashSet<>();
						final Consumer<ItemStack> poe = s -> { postos.add(s.m_41720_()); out.m_246342_(s); };
						for (ScreenType tipo : new ScreenType[] {
								ScreenType.TV, ScreenType.TELAO, ScreenType.QUADRO, ScreenType.MONITOR,
								ScreenType.MONITOR_PRETO, ScreenType.PROJETOR, ScreenType.CAIXA_SOM, ScreenType.SUPORTE })
							poe.accept(new ItemStack(block(tipo)));
						poe.accept(new ItemStack(PENDRIVE.get()));
						poe.accept(new ItemStack(PERAFONE.get()));
						poe.accept(new ItemStack(TABLET.get()));
						poe.accept(new ItemStack(MP3.get()));
						// The black MP3 is the same item as the plain one, with a flag set on the
						// stack, so it adds nothing new to postos.
						final ItemStack podPreto = new ItemStack(MP3.get());
						Mp3Item.setPreto(podPreto, true);
						poe.accept(podPreto);
						poe.accept(new ItemStack(block(ScreenType.TV_CRT)));
						poe.accept(new ItemStack(block(ScreenType.RADIO)));
						poe.accept(new ItemStack(REMOTE.get()));
						poe.accept(new ItemStack(TAPE_VHS.get()));
						poe.accept(new ItemStack(TAPE_CASSETTE.get()));
						// Any ScreenType not named in the lists above is appended at the end in
						// declaration order. Types already shown are skipped by checking their
						// block's item against postos.
						for (ScreenType tipo : ScreenType.values())
							if (!postos.contains(block(tipo).m_5456_()))
								poe.accept(new ItemStack(block(tipo)));
					})
					.m_257652_());

	/**
	 * Attaches each deferred register to the mod bus. It must run during mod construction, before
	 * registry events fire, as the BrabeRix constructor does.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		TABS.register(modBus);
		LOOT_MODIFIERS.register(modBus);
		RECIPE_SERIALIZERS.register(modBus);
		CBSons.SONS.register(modBus);
	}

	/**
	 * A RETRO line picks a different MapColor. luz is what the state function returns while the
	 * state's ScreenBlock.LIT value is true: 6 for TV, TELAO, TV_CRT, MONITOR and MONITOR_PRETO, 4
	 * for PROJETOR, 3 for RADIO and 2 for CAIXA_SOM. Every other type gets 0, so it returns 0
	 * whether lit or not.
	 */
	private static ScreenBlock createBlock(ScreenType t) {
		boolean retro = t.line == ScreenType.Line.RETRO;
		int luz = 0;
		switch (t) {
			case TV, TELAO, TV_CRT, MONITOR, MONITOR_PRETO -> luz = 6;
			case PROJETOR -> luz = 4;
			case RADIO -> luz = 3;
			case CAIXA_SOM -> luz = 2;
			default -> {}
		}
		// The lambda below needs an effectively final copy, because luz is reassigned inside the
		// switch.
		final int lit = luz;
		BlockBehaviour.Properties p = BlockBehaviour.Properties.m_284310_()
				.m_284180_(retro ? MapColor.f_283825_ : MapColor.f_283927_).m_60913_(QUEBRA, 3.0f).m_60918_(CBSons.doAparelho(t)).m_60955_()
				.m_60924_((s, l, pos) -> false)
				.m_60960_((s, l, pos) -> false)
				.m_60971_((s, l, pos) -> false)
				.m_60953_(s -> s.m_61143_(ScreenBlock.LIT) ? lit : 0);
		if (t == ScreenType.TV) p.m_60988_();
		// CAIXA_SOM and PROJETOR get their own subclasses before mount is checked. Every other
		// type becomes Omni when its mount is ALL and Horizontal otherwise.
		if (t == ScreenType.CAIXA_SOM) return new ScreenBlock.Caixa(t, p);
		if (t == ScreenType.PROJETOR) return new ScreenBlock.Projetor(t, p);
		return t.mount == ScreenType.Mount.ALL
				? new ScreenBlock.Omni(t, p) : new ScreenBlock.Horizontal(t, p);
	}
}
