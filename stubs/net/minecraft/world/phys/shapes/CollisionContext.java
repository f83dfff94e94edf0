// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: holds only what BrabeRix calls; not the real class.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
	/** empty */
	static CollisionContext m_82749_() { return Empty.INSTANCE; }

	enum Empty implements CollisionContext { INSTANCE }
}
