package dev.braberix.security;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Anti-spam por jogador com balde de fichas (token bucket): cada jogador
 * nasce com {@code perSecond} fichas, recarregadas continuamente até o mesmo
 * limite. Thread-safe.
 */
public final class RateLimiter {

	private static final class Bucket {
		double tokens;
		long lastNanos;
	}

	private final Map<UUID, Bucket> buckets = new ConcurrentHashMap<>();

	/** @return {@code true} quando a ação pode prosseguir. */
	public boolean tryAcquire(UUID player, int perSecond) {
		long now = System.nanoTime();
		// A new player starts with a full bucket, so a first burst of perSecond actions passes.
		Bucket bucket = this.buckets.computeIfAbsent(player, id -> {
			Bucket nb = new Bucket();
			nb.tokens = perSecond;
			nb.lastNanos = now;
			return nb;
		});
		// The map is concurrent, but bucket fields are not; each update locks its own bucket.
		synchronized (bucket) {
			double elapsed = (now - bucket.lastNanos) / 1_000_000_000.0;
			bucket.lastNanos = now;
			// Refill is capped at perSecond. Example: with perSecond 5 and 0.3 s elapsed, 1.5
			// tokens are added.
			bucket.tokens = Math.min(perSecond, bucket.tokens + elapsed * perSecond);
			if (bucket.tokens >= 1.0) {
				bucket.tokens -= 1.0;
				return true;
			}
			return false;
		}
	}

	/** Esquece o jogador, evitando crescimento ilimitado do mapa. */
	public void forget(UUID player) {
		this.buckets.remove(player);
	}

	public void clear() {
		this.buckets.clear();
	}
}
