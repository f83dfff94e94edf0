// The host stand-in's launcher, not Minecraft or Forge: the player's hand on the real mouse of the client's window.
package host;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Moves the X pointer and presses its buttons through X's XTest extension, on the display the client's window is shown on
 * (Xvfb), as a player's mouse would; GLFW then takes the events, so what the mod reads from it (glfwGetMouseButton)
 * follows the console's lines.
 */
final class Mouse {
	private interface X11 extends Library {
		Pointer XOpenDisplay(String name);

		int XSync(Pointer display, boolean discard);
	}

	private interface Xtst extends Library {
		int XTestFakeMotionEvent(Pointer display, int screen, int x, int y, long delay);

		int XTestFakeButtonEvent(Pointer display, int button, boolean press, long delay);
	}

	private static final X11 X = Native.load("X11", X11.class);
	private static final Xtst TEST = Native.load("Xtst", Xtst.class);
	private static final Pointer DISPLAY = X.XOpenDisplay(null);

	private Mouse() {
	}

	/** The pointer to a point of the window, in window pixels. */
	static void move(double x, double y) {
		int[] wx = new int[1], wy = new int[1];
		GLFW.glfwGetWindowPos(window(), wx, wy);
		TEST.XTestFakeMotionEvent(DISPLAY, -1, wx[0] + (int) x, wy[0] + (int) y, 0);
		X.XSync(DISPLAY, false);
		GLFW.glfwPollEvents();
	}

	/** A GLFW mouse button pressed or let go, once GLFW has seen it. */
	static void button(int button, boolean down) {
		// X numbers left, middle, right 1, 2, 3 and the side buttons from 8.
		TEST.XTestFakeButtonEvent(DISPLAY, button == 0 ? 1 : button == 1 ? 3 : button == 2 ? 2 : button + 5, down, 0);
		X.XSync(DISPLAY, false);
		int want = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
		for (int i = 0; i < 200; i++) {
			GLFW.glfwPollEvents();
			if (GLFW.glfwGetMouseButton(window(), button) == want) return;
			LockSupport.parkNanos(5_000_000);
		}
		throw new IllegalStateException("The window did not get mouse button " + button + " (is it under the pointer?)");
	}

	private static long window() {
		return Minecraft.m_91087_().m_91268_().m_85439_();
	}
}
