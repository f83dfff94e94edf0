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
	@Nullable
	default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
		return null;
	}

	@Nullable
	default BlockEntityWithoutLevelRenderer getCustomRenderer() {
		return null;
	}
}
