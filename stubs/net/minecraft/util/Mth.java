// Stand-in for Minecraft's net.minecraft.util.Mth: holds only what BrabeRix calls; not the real class.
package net.minecraft.util;

public final class Mth {
	/** clamp(double) */
	public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

	/** clamp(float) */
	public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

	/** clamp(int) */
	public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }

	/** sin */
	public static float m_14031_(float a) { return (float) Math.sin(a); }

	/** cos */
	public static float m_14089_(float a) { return (float) Math.cos(a); }

	/** sqrt */
	public static float m_14116_(float v) { return (float) Math.sqrt(v); }

	/** atan2 */
	public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

	/** floor */
	public static int m_14107_(double v) { return (int) Math.floor(v); }

	/** ceil */
	public static int m_14167_(double v) { return (int) Math.ceil(v); }

	/** lerp(float) */
	public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

	/** lerp(double) */
	public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

	/** wrapDegrees(float): into [-180, 180) */
	public static float m_14177_(float d) { return (float) m_14175_(d); }

	/** wrapDegrees(double) */
	public static double m_14175_(double d) {
		double r = d % 360.0;
		if (r >= 180.0) r -= 360.0;
		if (r < -180.0) r += 360.0;
		return r;
	}

	/** hsvToRgb: hue, saturation, value in 0..1 to 0xRRGGBB */
	public static int m_14169_(float h, float s, float v) {
		int i = (int) (h * 6f) % 6;
		// A negative sector index is wrapped into 0..5 here (hue -0.2 gives -1, then 5), whereas
		// Minecraft's Mth throws a RuntimeException for an index outside 0..5.
		if (i < 0) i += 6;
		float f = h * 6f - (float) Math.floor(h * 6f), p = v * (1f - s), q = v * (1f - f * s), t = v * (1f - (1f - f) * s);
		float r, g, b;
		switch (i) {
			case 0 -> { r = v; g = t; b = p; }
			case 1 -> { r = q; g = v; b = p; }
			case 2 -> { r = p; g = v; b = t; }
			case 3 -> { r = p; g = q; b = v; }
			case 4 -> { r = t; g = p; b = v; }
			default -> { r = v; g = p; b = q; }
		}
		return Mth.m_14045_((int) (r * 255f), 0, 255) << 16 | Mth.m_14045_((int) (g * 255f), 0, 255) << 8 | Mth.m_14045_((int) (b * 255f), 0, 255);
	}
}
