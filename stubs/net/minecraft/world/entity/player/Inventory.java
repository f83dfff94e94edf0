// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 slots (0..8 the hotbar), 4 armour slots and the offhand; slots 0..35, 36..39 and 40 as a container. */
public class Inventory implements Container {
	public final List<ItemStack> f_35974_ = slots(36);
	public final List<ItemStack> armor = slots(4);
	public final List<ItemStack> offhand = slots(1);
	/** The selected hotbar slot. */
	public int f_35977_;
	private static List<ItemStack> slots(int n) {
		ItemStack[] a = new ItemStack[n];
		Arrays.fill(a, ItemStack.f_41583_);
		return Arrays.asList(a);
	}

	private List<ItemStack> part(int slot) {
		return slot < 36 ? f_35974_ : slot < 40 ? armor : offhand;
	}

	private static int index(int slot) {
		return slot < 36 ? slot : slot < 40 ? slot - 36 : 0;
	}

	@Override
	public int m_6643_() {
		return 41;
	}

	@Override
	public ItemStack m_8020_(int slot) {
		return slot < 0 || slot >= 41 ? ItemStack.f_41583_ : part(slot).get(index(slot));
	}

	/** Host: puts a stack in a slot. */
	public void setItem(int slot, ItemStack stack) {
		part(slot).set(index(slot), stack);
	}

	public ItemStack getSelected() {
		return f_35974_.get(f_35977_);
	}

	/**
	 * Moves the stack in: first onto stacks of the same item and tag, then into empty slots.
	 * True when all of it went in (the stack is left empty).
	 */
	public boolean m_36054_(ItemStack stack) {
		if (stack.m_41619_()) return false;
		int max = stack.m_41720_().getMaxStackSize();
		for (ItemStack s : f_35974_) {
			if (stack.m_41619_()) break;
			if (!s.m_41619_() && s.m_41720_() == stack.m_41720_() && Objects.equals(s.m_41783_(), stack.m_41783_()) && s.m_41613_() < max) {
				int k = Math.min(max - s.m_41613_(), stack.m_41613_());
				s.m_41774_(-k);
				stack.m_41774_(k);
			}
		}
		for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
			if (f_35974_.get(i).m_41619_()) f_35974_.set(i, stack.m_41620_(Math.min(max, stack.m_41613_())));
		}
		return stack.m_41619_();
	}
}
