// Stand-in for Forge's net.minecraftforge.fml.DistExecutor: holds only what BrabeRix calls; not the real class.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class DistExecutor {
	/** Runs the supplied code only on that physical side; elsewhere the inner lambda is never even made. */
	public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
		if (FMLEnvironment.dist == dist) toRun.get().run();
	}
}
