package dev.braberix.dev;

/** Autoteste de desenvolvimento: só liga com {@code -Dbraberix.dev.autotest=true}. */
public final class DevAutotest {
	private DevAutotest() {}

	public static final boolean ENABLED = Boolean.getBoolean("braberix.dev.autotest");
}
