// Stand-in for Minecraft's net.minecraft.Util: holds only what BrabeRix calls; not the real class.
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Worker-Background");
		t.setDaemon(true);
		return t;
	});

	/** getMillis: monotonic milliseconds */
	public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

	/** getNanos */
	public static long m_137569_() { return System.nanoTime(); }

	/** backgroundExecutor */
	public static ExecutorService m_183992_() { return BACKGROUND; }

	/** getPlatform */
	public static OS m_137581_() { return OS.LINUX; }

	public enum OS {
		LINUX;

		/** openFile: the stand-in has no desktop to open it on. */
		public void m_137644_(File file) {}
	}
}
