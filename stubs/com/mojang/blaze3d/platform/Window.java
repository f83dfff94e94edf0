// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/**
 * A fixed size and GUI scale the host may change. Once the host opens it, a real GLFW window with its GL context current
 * on the render thread, so that the mod's own GLFW and GL calls reach the real libraries (the stand-in's own drawing still
 * draws nothing). It is shown, so that the pointer's events (the host's mouse) reach it.
 */
public class Window {
	public long handle;
	public int width = 1280, height = 720;
	public double guiScale = 2;

	/** Host hook: makes the window and its GL context, current on the calling thread; needs a display (Xvfb will do). */
	public void open() {
		GLFWErrorCallback.createPrint(System.err).set();
		if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no display? (run under xvfb-run -a)");
		handle = GLFW.glfwCreateWindow(width, height, "BrabeRix", 0, 0);
		if (handle == 0) throw new IllegalStateException("GLFW made no window with a GL context");
		GLFW.glfwMakeContextCurrent(handle);
		GL.createCapabilities();
	}

	public long m_85439_() { return handle; }

	public int m_85441_() { return width; }

	public int m_85442_() { return height; }

	public int m_85443_() { return width; }

	public int m_85444_() { return height; }

	public int m_85445_() { return (int) Math.ceil(width / guiScale); }

	public int m_85446_() { return (int) Math.ceil(height / guiScale); }

	public double m_85449_() { return guiScale; }
}
