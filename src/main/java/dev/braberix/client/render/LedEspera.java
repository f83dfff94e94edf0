/*
 * Draws a small standby LED on a screen block while its controller, or the block itself when there
 * is no controller, is off. The LED is two flat quads: a faint, wider halo and the LED itself.
 * Each screen type has its own rectangle, given in model pixels and scaled to block units. The
 * quads are drawn with the caller's pose, up vector and emissive flag.
 */
package dev.braberix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braberix.block.ScreenBlockEntity;
import dev.braberix.screen.ScreenType;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * LED de espera: aceso no aparelho enquanto ele está desligado. Some quando liga.
 */
final class LedEspera {

	private LedEspera() {
	}

	/** {@code {x1, y1, x2, y2, z}} do LED em pixels do modelo; null para tipos sem LED. */
	@Nullable
	private static float[] led(ScreenType t) {
		// Returns a new array on each call. MONITOR and MONITOR_PRETO share one position, and any
		// other type gets null, so render draws nothing for it.
		return switch (t) {
			case TV -> new float[] { 1f, 0.3125f, 1.25f, 0.4375f, 6.73f };
			case TELAO -> new float[] { -15f, 0.6875f, -14.7f, 0.8125f, 14.98f };
			case MONITOR, MONITOR_PRETO -> new float[] { 1.75f, 3.6875f, 2.0f, 3.8125f, 6.48f };
			case TV_CRT -> new float[] { 12.6f, 4.25f, 12.9f, 4.55f, 3.24f };
			default -> null;
		};
	}

	static void render(ScreenBlockEntity be, PoseStack pose, MultiBufferSource buffers, Vector3f up, boolean emissive) {
		// On/off is read from the controller, but the LED position below uses this block's own
		// type.
		ScreenBlockEntity ctl = be.controller() != null ? be.controller() : be;
		if (ctl.isOn()) return;
		float[] p = led(be.type());
		if (p == null) return;

		// Example for TV: the centre x is (1+1.25)/2/16 = 0.0703, the half-width is 0.125/16 =
		// 0.0078, the half-height is 0.0039, and the halo margin is 0.0078*1.6 = 0.0125.
		float s = 1f / 16f;
		float cx = (p[0] + p[2]) / 2f * s;
		float cy = (p[1] + p[3]) / 2f * s;
		float hw = (p[2] - p[0]) / 2f * s;
		float hh = (p[3] - p[1]) / 2f * s;
		float z = p[4] * s;

		VertexConsumer vc = buffers.m_6299_(CBRenderTypes.screen(ScreenRenderer.WHITE, false, emissive));
		Matrix4f m = pose.m_85850_().m_252922_();
		// Halo pálido antes do LED.
		float halo = Math.max(hw, hh) * 1.6f;
		// The halo and the LED get slightly different depths, so the two quads never lie in the
		// same plane.
		ScreenRenderer.quad(vc, m, up, false,
				cx - hw - halo, cy - hh - halo, cx + hw + halo, cy + hh + halo, z - 0.03f * s,
				0, 0, 1, 1, 255, 40, 30, 40);
		ScreenRenderer.quad(vc, m, up, false,
				cx - hw, cy - hh, cx + hw, cy + hh, z - 0.045f * s,
				0, 0, 1, 1, 225, 40, 32, 228);
	}
}
