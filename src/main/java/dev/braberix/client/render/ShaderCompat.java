package dev.braberix.client.render;

import dev.braberix.config.CBConfig;

import java.lang.reflect.Method;

/**
 * Detecta shaderpack ativo pela API da Iris, via reflexão; sem Iris, tudo dá false.
 */
public final class ShaderCompat {
    private ShaderCompat() {}

    private static boolean initialized;
    private static Object api;            // IrisApi instance
    private static Method inUse;          // isShaderPackInUse()
    private static Method shadowPass;     // isRenderingShadowPass()

    private static void init() {
        if (initialized) return;
        // The flag is set before the lookup, so a failure is not retried on every call.
        initialized = true;
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = c.getMethod("getInstance").invoke(null);
            inUse = c.getMethod("isShaderPackInUse");
            shadowPass = c.getMethod("isRenderingShadowPass");
        } catch (Throwable ignored) {
            // Any lookup failure, including Iris being absent, leaves api null and makes every
            // query return false.
            api = null;
        }
    }

    /** Tem shaderpack em uso? (sem Iris → false.) */
    public static boolean shaderPackInUse() {
        init();
        try {
            // A failing reflective call also returns false.
            return api != null && (Boolean) inUse.invoke(api);
        } catch (Throwable t) { return false; }
    }

    /** Está na pass de sombra? */
    public static boolean renderingShadowPass() {
        init();
        try {
            return api != null && (Boolean) shadowPass.invoke(api);
        } catch (Throwable t) { return false; }
    }

    /**
     * Modo de render da config: EMISSIVO=sempre, NORMAL=nunca, AUTO=segue a detecção da Iris.
     */
    public static boolean emissive() {
        // AUTO is passed as the fallback to CBConfig.safe.
        return switch (CBConfig.safe(CBConfig.RENDER_MODE, CBConfig.RenderMode.AUTO)) {
            case EMISSIVO -> true;
            case NORMAL -> false;
            case AUTO -> shaderPackInUse();
        };
    }
}
