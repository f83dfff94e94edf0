// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: holds only what BrabeRix calls; not the real class.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Draws nothing, but keeps every string drawn with its place on the screen (after the pose's
 * transform), so that a host can print what a screen shows; what is drawn into a target other than
 * the window's is kept apart too.
 */
public class GuiGraphics {
	public record Text(String text, int x, int y) {}

	/** Host: the strings drawn off screen, until the host takes them. */
	public static final List<Text> OFF_SCREEN = new ArrayList<>();
	public final List<Text> texts = new ArrayList<>();
	private final PoseStack pose = new PoseStack();

	public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {}

	public PoseStack m_280168_() { return pose; }

	public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
		Vector3f at = pose.m_85850_().m_252922_().transformPosition(x, y, 0, new Vector3f());
		Text t = new Text(text, Math.round(at.x), Math.round(at.y));
		texts.add(t);
		if (RenderTarget.writing != null && RenderTarget.writing != Minecraft.m_91087_().m_91385_()) OFF_SCREEN.add(t);
		return x + font.m_92895_(text) + (shadow ? 1 : 0);
	}

	public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
		return m_280056_(font, text.getString(), x, y, color, shadow);
	}

	public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		return m_280056_(font, text.text(), x, y, color, shadow);
	}

	public void m_280509_(int x0, int y0, int x1, int y1, int color) {}

	public void m_280024_(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}

	public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {}

	public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {}

	public void m_280480_(ItemStack stack, int x, int y) {}

	public void m_280246_(float r, float g, float b, float a) {}

	public void m_280588_(int x0, int y0, int x1, int y1) {}

	public void m_280618_() {}

	public void m_280262_() {}
}
