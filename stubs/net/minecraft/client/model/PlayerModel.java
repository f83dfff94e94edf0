// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** The player model (slim or wide arms look alike here). */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
	public PlayerModel(boolean slim) {
	}

	/** Moves the pose into the hand's arm. */
	public void m_6002_(HumanoidArm arm, PoseStack pose) {
		(arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(pose);
	}
}
