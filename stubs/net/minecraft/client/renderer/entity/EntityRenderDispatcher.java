// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/** The entity renderers: here only the players', by skin model ("default", "slim"), which the host puts in. */
public class EntityRenderDispatcher {
	public final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
		return entity instanceof AbstractClientPlayer p ? (EntityRenderer<? super T>) playerRenderers.get(p.m_108564_()) : null;
	}
}
