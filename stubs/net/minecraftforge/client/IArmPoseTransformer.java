// Stand-in for Forge's net.minecraftforge.client.IArmPoseTransformer: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Sets the arm of a model that holds an item in a mod's own arm pose. */
@FunctionalInterface
public interface IArmPoseTransformer {
	void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
}
