// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

/** A head and two arms, with the arm poses of the held items. Pivots in pixels, angles in radians. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
	public final ModelPart f_102808_ = new ModelPart(0, 0, 0);
	public final ModelPart f_102811_ = new ModelPart(-5, 2, 0);
	public final ModelPart f_102812_ = new ModelPart(5, 2, 0);
	public ArmPose f_102815_ = ArmPose.EMPTY;
	public ArmPose f_102816_ = ArmPose.EMPTY;
	public boolean f_102817_;
	public float f_102818_;

	/**
	 * Neutral pose: arms straight down, head turned by the given angles (degrees); then each arm
	 * pose made by {@link ArmPose#create} applies its transformer to its arm.
	 */
	@Override
	public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw,
			float headPitch) {
		f_102808_.f_104203_ = (float) Math.toRadians(headPitch);
		f_102808_.f_104204_ = (float) Math.toRadians(headYaw);
		f_102808_.f_104205_ = 0;
		for (ModelPart arm : new ModelPart[] {f_102811_, f_102812_}) arm.f_104203_ = arm.f_104204_ = arm.f_104205_ = 0;
		if (f_102816_.transformer != null) f_102816_.transformer.applyTransform(this, entity, HumanoidArm.RIGHT);
		if (f_102815_.transformer != null) f_102815_.transformer.applyTransform(this, entity, HumanoidArm.LEFT);
	}

	/** How an arm holds an item; Forge lets mods add their own. */
	public static final class ArmPose {
		public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);
		/** An item held in the plain way. */
		public static final ArmPose ITEM = new ArmPose("ITEM", false, null);
		private final String name;
		private final boolean twoHanded;
		private final IArmPoseTransformer transformer;

		private ArmPose(String name, boolean twoHanded, IArmPoseTransformer transformer) {
			this.name = name;
			this.twoHanded = twoHanded;
			this.transformer = transformer;
		}

		public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer transformer) {
			return new ArmPose(name, twoHanded, transformer);
		}

		@Override
		public String toString() {
			return name + (twoHanded ? " (two hands)" : "");
		}
	}
}
