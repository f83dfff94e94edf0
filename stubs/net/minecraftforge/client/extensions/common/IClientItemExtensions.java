// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientItemExtensions: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client.extensions.common;

import javax.annotation.Nullable;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** An item's client-side hooks: its arm pose and its own renderer; the defaults leave the game's. */
public interface IClientItemExtensions {
	IClientItemExtensions DEFAULT = new IClientItemExtensions() {
	};

	/** The hooks the stack's item hands over in its initializeClient, else the defaults. */
	static IClientItemExtensions of(ItemStack stack) {
		IClientItemExtensions[] found = {DEFAULT};
		stack.m_41720_().initializeClient(e -> found[0] = e);
		return found[0];
	}

	@Nullable
	default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
		return null;
	}

	@Nullable
	default BlockEntityWithoutLevelRenderer getCustomRenderer() {
		return null;
	}
}
