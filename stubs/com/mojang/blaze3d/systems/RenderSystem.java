// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: holds only what BrabeRix calls; not the real class.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Render state without a GPU: state changes are accepted and dropped; the matrices and the
 * model-view stack are kept, since the mod reads them back.
 */
public class RenderSystem {
	private static final Queue<Runnable> CALLS = new ConcurrentLinkedQueue<>();
	private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
	private static final Matrix4f MODEL_VIEW = new Matrix4f();
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static VertexSorting sorting = VertexSorting.f_276450_;
	private static Thread renderThread;

	/** Host hook: the calling thread becomes the render thread. */
	public static void initRenderThread() {
		renderThread = Thread.currentThread();
	}

	/** Host hook: runs the calls recorded for the render thread, once a frame. */
	public static void replayQueue() {
		for (Runnable r; (r = CALLS.poll()) != null; ) r.run();
	}

	public static boolean isOnRenderThread() {
		return Thread.currentThread() == renderThread;
	}

	public static void assertOnRenderThreadOrInit() {
	}

	public static void recordRenderCall(Runnable call) {
		CALLS.add(call);
	}

	public static PoseStack getModelViewStack() {
		return MODEL_VIEW_STACK;
	}

	/** Copies the top of the model-view stack into the model-view matrix. */
	public static void applyModelViewMatrix() {
		MODEL_VIEW.set(MODEL_VIEW_STACK.m_85850_().m_252922_());
	}

	public static Matrix4f getModelViewMatrix() {
		return MODEL_VIEW;
	}

	public static Matrix4f getProjectionMatrix() {
		return PROJECTION;
	}

	public static void setProjectionMatrix(Matrix4f m, VertexSorting s) {
		PROJECTION.set(m);
		sorting = s;
	}

	public static VertexSorting getVertexSorting() {
		return sorting;
	}

	public static void setShader(Supplier<ShaderInstance> shader) {
	}

	public static void setShaderTexture(int unit, ResourceLocation texture) {
	}

	public static void setShaderTexture(int unit, int id) {
	}

	public static void setShaderColor(float r, float g, float b, float a) {
	}

	public static void bindTexture(int id) {
	}

	public static void enableBlend() {
	}

	public static void disableBlend() {
	}

	public static void defaultBlendFunc() {
	}

	public static void enableCull() {
	}

	public static void disableCull() {
	}

	public static void enableScissor(int x, int y, int w, int h) {
	}

	public static void disableScissor() {
	}

	public static void depthMask(boolean on) {
	}

	public static void depthFunc(int func) {
	}

	public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
	}

	public static void clearColor(float r, float g, float b, float a) {
	}

	public static void clear(int mask, boolean onOsx) {
	}
}
