// Stand-in for Forge's net.minecraftforge.client.event.RegisterColorHandlersEvent: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus for the tint handlers; the host keeps what is registered. */
public class RegisterColorHandlersEvent extends Event {
	public static class Block extends RegisterColorHandlersEvent {
		public final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

		public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
			for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, color);
		}
	}

	public static class Item extends RegisterColorHandlersEvent {
		public final Map<net.minecraft.world.item.Item, ItemColor> colors = new LinkedHashMap<>();

		public void register(ItemColor color, ItemLike... items) {
			for (ItemLike i : items) colors.put(i.m_5456_(), color);
		}
	}
}
