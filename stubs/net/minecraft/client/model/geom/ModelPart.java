// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

/** A model part: its pivot (pixels) and rotation (radians). */
public class ModelPart {
	public float f_104200_;
	public float f_104201_;
	public float f_104202_;
	public float f_104203_;
	public float f_104204_;
	public float f_104205_;

	public ModelPart(float x, float y, float z) {
		f_104200_ = x;
		f_104201_ = y;
		f_104202_ = z;
	}

	/** Moves the pose to the pivot and turns it by the part's rotation. */
	public void m_104299_(PoseStack pose) {
		pose.m_252880_(f_104200_ / 16F, f_104201_ / 16F, f_104202_ / 16F);
		if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0)
			pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
	}
}
