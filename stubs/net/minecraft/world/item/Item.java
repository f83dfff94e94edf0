// Stand-in for Minecraft's net.minecraft.world.item.Item: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
	private static final Map<Block, Item> BY_BLOCK = new HashMap<>();
	private final int maxStackSize;

	public Item(Item.Properties properties) {
		this.maxStackSize = properties.maxStackSize;
	}

	/** The item that places block, or null when it has none. */
	@Nullable
	public static Item byBlock(Block block) {
		return BY_BLOCK.get(block);
	}

	static void registerBlockItem(Block block, Item item) {
		BY_BLOCK.put(block, item);
	}

	@Override
	public Item m_5456_() {
		return this;
	}

	public int getMaxStackSize() {
		return maxStackSize;
	}

	/** Used on a block; PASS lets the host go on to use(). */
	public InteractionResult m_6225_(UseOnContext ctx) {
		return InteractionResult.PASS;
	}

	/**
	 * Always passes in this stub, unlike Minecraft, where using an edible item starts eating it.
	 */
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		return InteractionResultHolder.pass(player.m_21120_(hand));
	}

	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
	}

	/**
	 * Always false in this stub, unlike Minecraft, where an enchanted stack is drawn with the
	 * glint.
	 */
	public boolean m_5812_(ItemStack stack) {
		return false;
	}

	public Component m_7626_(ItemStack stack) {
		return Component.m_237115_(m_5524_());
	}

	/** "item.<namespace>.<path>" of this item's registry name. */
	public String m_5524_() {
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
		return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
	}

	/** Forge: the client-side extensions of this item. */
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
	}

	@Override
	public String toString() {
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
		return id == null ? getClass().getSimpleName() : id.toString();
	}

	public static class Properties {
		int maxStackSize = 64;

		public Properties m_41487_(int max) {
			maxStackSize = max;
			return this;
		}
	}
}
