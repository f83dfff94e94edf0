// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with hands, a body and a head. */
public abstract class LivingEntity extends Entity {
	private static final int SWING_TICKS = 6;

	/** Swinging an arm now. */
	public boolean f_20911_;
	/** Body yaw and its previous value, head yaw and its previous value. */
	public float f_20883_, f_20884_, f_20885_, f_20886_;
	private int swingTime;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	public abstract ItemStack m_6844_(EquipmentSlot slot);

	public abstract HumanoidArm m_5737_();

	public ItemStack m_21120_(InteractionHand hand) {
		return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public ItemStack m_21205_() {
		return m_6844_(EquipmentSlot.MAINHAND);
	}

	public ItemStack m_21206_() {
		return m_6844_(EquipmentSlot.OFFHAND);
	}

	public boolean m_21255_() {
		return false;
	}

	public boolean m_6117_() {
		return false;
	}

	/** Starts the arm swing (it lasts six ticks). */
	public void m_6674_(InteractionHand hand) {
		f_20911_ = true;
		swingTime = 0;
	}

	@Override
	public void tick() {
		super.tick();
		f_20884_ = f_20883_;
		f_20886_ = f_20885_;
		if (f_20911_ && ++swingTime >= SWING_TICKS) f_20911_ = false;
	}
}
