package dev.braberix.client.peraos;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O zoom da câmera do celular, de 1× a 10×, suavizado em escala logarítmica.
 * Sem pedido novo por 200 ms, volta a 1×.
 */
@Mod.EventBusSubscriber(modid = "braberix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Zoom {
	private Zoom() {}

	public static final float MIN = 1.0f;
	public static final float MAX = 10.0f;

	private static float alvo = 1.0f, atual = 1.0f; // zoom PEDIDO / zoom REAL
	/**
	 * Half of MIN_VALUE avoids overflow in "now - pedidoEm" and starts the zoom released.
	 */
	private static long pedidoEm = Long.MIN_VALUE / 2;
	private static long nanos;

	public static void pedir(float z) {
		alvo = Mth.m_14036_(z, MIN, MAX);
		pedidoEm = Util.m_137550_();
	}

	/** O fator em uso agora, já suavizado. */
	public static float atual() {
		return atual;
	}

	/** "3,7×": o fator formatado com vírgula decimal */
	public static String texto(float z) {
		// Values from 9.95 up read "10". Whole numbers drop ".0", so 3.0 gives "3×" and 3.74 gives
		// "3,7×".
		String s = z >= 9.95f ? "10" : String.format(java.util.Locale.ROOT, "%.1f", z);
		if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
		return s.replace('.', ',') + "×";
	}

	/** Fator de sensibilidade: o inverso do zoom atual. */
	public static double sensibilidade() {
		return 1.0 / atual;
	}

	private static void andar() {
		long agora = Util.m_137569_();
		// The first call steps by 0. dt is capped at 0.1 s so a stall can't jump the zoom.
		float dt = nanos == 0L ? 0f : Math.min(0.1f, (agora - nanos) / 1.0e9f);
		nanos = agora;

		// solta 200 ms depois do último pedido
		float quer = Util.m_137550_() - pedidoEm < 200L ? alvo : MIN;
		// Both values stay at or above 1 (the request is clamped to MIN..MAX), so the logs are
		// defined.
		double la = Math.log(atual), lq = Math.log(quer);
		// At 60 fps, dt ≈ 0.0167 closes about 21% of the log gap per frame.
		la += (lq - la) * (1.0 - Math.exp(-dt * 14f)); // aproximação exponencial no log
		// Snap once within about 0.2%, so the zoom lands exactly on the target.
		atual = Math.abs(la - lq) < 0.002 ? quer : (float) Math.exp(la);
	}

	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov e) {
		// Only calls using the configured FOV advance the smoothing.
		if (e.usedConfiguredFov())
			andar();
	}
}
