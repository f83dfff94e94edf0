package dev.braberix.client.gui;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Formas do cursor do sistema. As formas criadas ficam em cache; pedir a forma
 * atual não faz nada. As setas diagonais e a de mover só existem no GLFW 3.4;
 * antes disso caem para a mira ou a mão.
 */
public final class Cursors {
    private static final int RESIZE_NWSE = 0x36007;
    private static final int RESIZE_NESW = 0x36008;
    private static final int RESIZE_ALL = 0x36009;

    private Cursors() {}

    public enum Shape { ARROW, HAND, MOVE, H_RESIZE, V_RESIZE, NWSE, NESW }

    private static final Map<Shape, Long> CACHE = new EnumMap<>(Shape.class);
    private static Shape current = Shape.ARROW;
    /**
     * -1 means the GLFW version has not been queried yet; after that it is 1 or 0.
     */
    private static int glfw34 = -1;

    /** Pede a forma ({@code ARROW} volta à seta padrão). */
    public static void set(Shape s) {
        // Skips the GLFW call when the shape has not changed.
        if (s == current) return;
        // Handle 0 restores the default arrow. Created cursors stay cached, and this class never
        // destroys them.
        long handle = s == Shape.ARROW ? 0L : CACHE.computeIfAbsent(s, Cursors::create);
        GLFW.glfwSetCursor(Minecraft.m_91087_().m_91268_().m_85439_(), handle);
        current = s;
    }

    /** Volta à seta padrão. */
    public static void reset() {
        set(Shape.ARROW);
    }

    private static boolean glfw34() {
        if (glfw34 < 0) {
            int[] major = new int[1], minor = new int[1], rev = new int[1];
            GLFW.glfwGetVersion(major, minor, rev);
            // Requires version 3.4 or later: 3.3 fails and 4.0 passes.
            glfw34 = (major[0] > 3 || (major[0] == 3 && minor[0] >= 4)) ? 1 : 0;
        }
        return glfw34 == 1;
    }

    private static long create(Shape s) {
        int shape = switch (s) {
            case HAND -> GLFW.GLFW_HAND_CURSOR;
            case H_RESIZE -> GLFW.GLFW_HRESIZE_CURSOR;
            case V_RESIZE -> GLFW.GLFW_VRESIZE_CURSOR;
            case MOVE -> glfw34() ? RESIZE_ALL : GLFW.GLFW_HAND_CURSOR; // senão, mão
            case NWSE -> glfw34() ? RESIZE_NWSE : GLFW.GLFW_CROSSHAIR_CURSOR; // senão, mira
            case NESW -> glfw34() ? RESIZE_NESW : GLFW.GLFW_CROSSHAIR_CURSOR; // senão, mira
            // ARROW never reaches this method, because set handles it with handle 0.
            default -> 0;
        };
        // A shape of 0 gives handle 0 without calling GLFW.
        return shape == 0 ? 0L : GLFW.glfwCreateStandardCursor(shape);
    }
}
