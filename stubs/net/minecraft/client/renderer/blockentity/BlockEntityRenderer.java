// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Draws a kind of block entity. */
public interface BlockEntityRenderer<T extends BlockEntity> {
	void m_6922_(T be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

	/** Whether it is drawn even when its block is out of view. */
	default boolean m_5932_(T be) {
		return false;
	}

	/** How far away it is drawn, in blocks. */
	default int m_142163_() {
		return 64;
	}

	default boolean m_142756_(T be, Vec3 camera) {
		return Vec3.m_82512_(be.m_58899_()).m_82509_(camera, m_142163_());
	}
}
