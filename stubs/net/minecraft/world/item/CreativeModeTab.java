// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A creative inventory tab; its items are made by its generator each time they are asked for. */
public class CreativeModeTab {
	private final Component title;
	private final Supplier<ItemStack> icon;
	private final DisplayItemsGenerator generator;

	private CreativeModeTab(Builder b) {
		this.title = b.title;
		this.icon = b.icon;
		this.generator = b.generator;
	}

	/** Forge: a tab builder placed in the usual row. */
	public static Builder builder() {
		return new Builder();
	}

	public Component getDisplayName() {
		return title;
	}

	public ItemStack getIconItem() {
		return icon.get();
	}

	/** Runs the generator and gives the stacks it put out, in order. */
	public List<ItemStack> getDisplayItems() {
		List<ItemStack> out = new ArrayList<>();
		generator.accept(new ItemDisplayParameters(false), out::add);
		return out;
	}

	public record ItemDisplayParameters(boolean hasPermissions) {}

	@FunctionalInterface
	public interface DisplayItemsGenerator {
		void accept(ItemDisplayParameters params, Output output);
	}

	@FunctionalInterface
	public interface Output {
		void m_246342_(ItemStack stack);
	}

	public static class Builder {
		private Component title = Component.m_237119_();
		private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
		private DisplayItemsGenerator generator = (p, o) -> {};

		public Builder m_257941_(Component title) { this.title = title; return this; }

		public Builder m_257737_(Supplier<ItemStack> icon) { this.icon = icon; return this; }

		/** Shows the search bar (the look is not drawn here). */
		public Builder m_257809_() { return this; }

		/** Forge: the tab's background (the look is not drawn here). */
		public Builder withBackgroundLocation(ResourceLocation texture) { return this; }

		/** Forge: the tabs' image (the look is not drawn here). */
		public Builder withTabsImage(ResourceLocation texture) { return this; }

		/** Forge: the slot highlight colour (the look is not drawn here). */
		public Builder withSlotColor(int argb) { return this; }

		public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }

		public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
	}
}
