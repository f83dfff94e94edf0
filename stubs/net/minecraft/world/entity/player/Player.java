// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: profile, inventory, abilities; the messages it is shown are kept in order. */
public abstract class Player extends LivingEntity {
	/** View bob, previous and current. */
	public float f_36099_, f_36100_;
	/** The open menu (the inventory when none other is open). */
	public AbstractContainerMenu f_36096_ = new InventoryMenu();
	/** Host: chat and action-bar messages shown to this player. */
	public final List<Message> messages = new ArrayList<>();
	private final GameProfile profile;
	private final Inventory inventory = new Inventory();
	private final Abilities abilities = new Abilities();

	public record Message(Component text, boolean actionBar) {}

	public Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
		super(EntityType.PLAYER, level);
		this.profile = profile;
		this.uuid = profile.getId();
		m_6034_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5);
		m_146922_(yaw);
		f_19854_ = f_19790_ = m_20185_();
		f_19855_ = f_19791_ = m_20186_();
		f_19856_ = f_19792_ = m_20189_();
		f_19859_ = yaw;
	}

	@Override
	protected float m_6380_(Pose pose, EntityDimensions dimensions) {
		return pose == Pose.CROUCHING ? 1.27F : 1.62F;
	}

	public GameProfile m_36316_() {
		return profile;
	}

	@Override
	public Component m_7755_() {
		return Component.m_237113_(profile.getName());
	}

	public Inventory m_150109_() {
		return inventory;
	}

	public Abilities m_150110_() {
		return abilities;
	}

	/** Host: puts a stack in a hand. */
	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
		else inventory.offhand.set(0, stack);
	}

	@Override
	public ItemStack m_6844_(EquipmentSlot slot) {
		return switch (slot) {
			case MAINHAND -> inventory.getSelected();
			case OFFHAND -> inventory.offhand.get(0);
			case HEAD -> inventory.armor.get(3);
		};
	}

	@Override
	public HumanoidArm m_5737_() {
		return HumanoidArm.RIGHT;
	}

	/** Sneaking makes a use act on the item rather than the block. */
	public boolean m_36341_() {
		return m_6144_();
	}

	public boolean m_7500_() {
		return false;
	}

	/** Shows a message in the chat, or above the hotbar. */
	public void m_5661_(Component text, boolean actionBar) {
		messages.add(new Message(text, actionBar));
	}

	/** Throws the stack out in front of the player (kept in the level's drops). */
	public void m_36176_(ItemStack stack, boolean traceThrower) {
		if (stack.m_41619_()) return;
		m_9236_().drops.add(new Level.DroppedItem(m_20185_(), m_20188_() - 0.3, m_20189_(), stack.m_41777_()));
		stack.m_41774_(stack.m_41613_());
	}
}
