package dev.braberix.client.gui.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A fixed-size faceplate in a resizable screen.
 *
 * <p>The face is drawn in its own pixels — {@code W} by {@code H} — and scaled
 * to fit the display, centred. Where possible the scale lands on whole screen
 * pixels; the slack goes to the edges.
 */
final class Escala {

    /** The faceplate's size in its own pixels. */
    final int W, H;

    /** Screen units per faceplate pixel, and the offset that centres it. */
    float k = 1f, ox, oy;

    Escala(int w, int h) {
        this.W = w;
        this.H = h;
    }

    /** Measures the display and works out the scale and offset. */
    void medir(int largura, int altura) {
        // This is screen pixels per GUI unit, at least 1.
        double escalaGui = Math.max(1, Minecraft.m_91087_().m_91268_().m_85449_());
        // Largest fit that lands on whole screen pixels; when not even one pixel
        // fits, the plain fit, never below 0.2.
        double caberia = Math.min(largura / (double) W, altura / (double) H);
        // This gives whole screen pixels per faceplate pixel, with 1e-4 absorbing float error on
        // an exact fit. At 854 by 480 with scale 2 and a 540 by 330 face, the fit is 1.4545, px is
        // 2 and k is 1.0.
        int px = (int) Math.floor(caberia * escalaGui + 1e-4);
        k = px >= 1 ? (float) (px / escalaGui) : (float) Math.max(0.2, caberia);
        // The offsets are rounded to whole screen pixels. With the numbers above, (854 − 540) / 2
        // gives ox 157, and oy comes to 75.
        ox = (float) (Math.round((largura - W * k) / 2.0 * escalaGui) / escalaGui);
        oy = (float) (Math.round((altura - H * k) / 2.0 * escalaGui) / escalaGui);
    }

    /** A mouse position, brought back to the faceplate's own pixels. */
    double x(double tela) { return (tela - ox) / k; }
    /**
     * These are the inverse of aplicar.
     */
    double y(double tela) { return (tela - oy) / k; }

    /** Enters the faceplate's space: every draw call after this is in its pixels. */
    void aplicar(GuiGraphics g) {
        // Translating before scaling puts a faceplate point p at o + k·p.
        g.m_280168_().m_252880_(ox, oy, 0);
        g.m_280168_().m_85841_(k, k, 1);
    }

    /** A scissor given in the faceplate's coordinates. */
    void recortar(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // Flooring the start and ceiling the end keeps partly covered pixels inside the scissor.
        g.m_280588_((int) Math.floor(ox + x0 * k),
                    (int) Math.floor(oy + y0 * k),
                    (int) Math.ceil(ox + x1 * k),
                    (int) Math.ceil(oy + y1 * k));
    }
}
