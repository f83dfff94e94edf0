// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

/** A value made on first use; other mods hand these out (BrabeRix only resolves them). */
public class LazyOptional<T> {
	private final Supplier<T> supplier;

	private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

	public Optional<T> resolve() { return Optional.ofNullable(supplier.get()); }
}
