package dev.braberix.dev;

/** Teste de multijogador: o lado servidor só liga com {@code -Dbraberix.dev.mp=servidor}. */
public final class DevMpTest {
	private DevMpTest() {}

	public static boolean server() { return "servidor".equals(System.getProperty("braberix.dev.mp")); }
}
