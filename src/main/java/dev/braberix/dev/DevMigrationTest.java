package dev.braberix.dev;

/** Teste da migração do waterframes: a fase vem de {@code -Dbraberix.dev.migracao}; "" = desligado. */
public final class DevMigrationTest {
	private DevMigrationTest() {}

	public static final String PHASE = System.getProperty("braberix.dev.migracao", "");
}
