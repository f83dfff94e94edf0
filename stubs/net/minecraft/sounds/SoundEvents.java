// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: holds only what BrabeRix calls; not the real class.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds BrabeRix plays. */
public final class SoundEvents {
	/** An item put into an item frame. */
	public static final SoundEvent f_12013_ = of("entity.item_frame.add_item");
	/** A dye used on something. */
	public static final SoundEvent f_144133_ = of("item.dye.use");
	/** Silence. */
	public static final SoundEvent f_271165_ = of("intentionally_empty");
	/** A camera shutter. */
	public static final SoundEvent f_12493_ = of("ui.cartography_table.take_result");
	/** A spyglass zooming in. */
	public static final SoundEvent f_11678_ = of("item.spyglass.use");
	/** A UI button click. */
	public static final Holder<SoundEvent> f_12490_ = Holder.direct(of("ui.button.click"));
	/** Beeps (note block tones). */
	public static final Holder<SoundEvent> f_12210_ = Holder.direct(of("block.note_block.bell"));
	public static final Holder<SoundEvent> f_12215_ = Holder.direct(of("block.note_block.pling"));

	private static SoundEvent of(String path) {
		return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
	}
}
