// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
	@Nullable protected Sound f_119570_;
	protected final ResourceLocation f_119572_;
	protected float f_119573_ = 1, f_119574_ = 1;
	protected double f_119575_, f_119576_, f_119577_;
	protected boolean f_119578_;
	protected int f_119579_;
	protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
	protected boolean f_119582_;

	protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
		this.f_119572_ = event.getLocation();
	}

	@Override
	public ResourceLocation m_7904_() { return f_119572_; }

	/** No sound definitions are loaded: the event stands for itself, with no sound file picked. */
	@Override
	public WeighedSoundEvents m_6775_(SoundManager manager) {
		return new WeighedSoundEvents(f_119572_, null);
	}

	@Override
	public Sound m_5891_() { return f_119570_; }

	@Override
	public boolean m_7775_() { return f_119578_; }
}
