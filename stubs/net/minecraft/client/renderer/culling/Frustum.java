// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; with no view here, every box counts as visible. */
public class Frustum {
	public boolean m_113029_(AABB box) {
		return true;
	}
}
