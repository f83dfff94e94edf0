// Stand-in for Minecraft's net.minecraft.util.RandomSource: holds only what BrabeRix calls; not the real class.
package net.minecraft.util;

import java.util.Random;

/** A seeded java.util.Random. */
public class RandomSource {
	private final Random random;

	private RandomSource(Random random) { this.random = random; }

	/** create */
	public static RandomSource m_216327_() { return new RandomSource(new Random()); }

	/** create(seed) */
	public static RandomSource m_216335_(long seed) { return new RandomSource(new Random(seed)); }

	/** nextDouble */
	public double m_188500_() { return random.nextDouble(); }

	/** nextFloat */
	public float m_188501_() { return random.nextFloat(); }

	/** nextInt */
	public int m_188502_() { return random.nextInt(); }

	/** nextInt(bound) */
	public int m_188503_(int bound) { return random.nextInt(bound); }
}
