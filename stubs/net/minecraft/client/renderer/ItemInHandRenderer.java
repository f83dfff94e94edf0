// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The first-person hands: the items shown and their equip heights (the mod reads them by reflection). */
public class ItemInHandRenderer {
	private ItemStack f_109300_ = ItemStack.f_41583_;
	private ItemStack f_109301_ = ItemStack.f_41583_;
	private float f_109302_;
	private float f_109303_;
	private float f_109304_;
	private float f_109305_;

	/** Host: the client tick's turn of the hands; each shows at once what the local player holds (no equip motion here). */
	public void tick() {
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		if (p == null) return;
		f_109300_ = p.m_21205_();
		f_109301_ = p.m_21206_();
	}

	/** An item in an entity's hand: its model for the stack and the entity, drawn by the item renderer. */
	public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack pose,
			MultiBufferSource buffers, int light) {
		Minecraft.m_91087_().m_91291_().renderStatic(entity, stack, ctx, leftHand, pose, buffers, entity.m_9236_(), light,
				OverlayTexture.f_118083_, entity.m_19879_() + ctx.ordinal());
	}
}
