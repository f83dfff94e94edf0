package dev.braberix.server;

/**
 * Server clock for playback sync.
 *
 * <p>Based on {@link System#currentTimeMillis()}, minus the time spent with
 * the singleplayer game paused, so that "now" does not advance while the
 * game is paused.
 */
public final class ServerClock {
    private ServerClock() {}

    private static volatile long pausedTotalMs = 0L;
    /**
     * 0 means "not paused". Both fields are only written under the class lock.
     */
    private static volatile long pausedSinceMs = 0L;

    /** Current server time in ms; stops advancing while paused. */
    public static synchronized long now() {
        long wall = System.currentTimeMillis();
        // Read once, so the check and the subtraction use the same value.
        long since = pausedSinceMs;
        // A pause still running counts up to now, which keeps now() frozen. Example: paused at
        // wall time 1000, wall now 4000, no earlier pauses: paused=3000, so now()=1000.
        long paused = pausedTotalMs + (since != 0L ? wall - since : 0L);
        return wall - paused;
    }

    /**
     * Marks the start or end of a singleplayer pause, accumulating
     * the paused time when it ends.
     */
    public static synchronized void setSingleplayerPaused(boolean paused) {
        long wall = System.currentTimeMillis();
        // Repeated calls with the same state are ignored. A second pause doesn't restart the
        // interval, and a second resume doesn't count it twice.
        if (paused && pausedSinceMs == 0L) {
            pausedSinceMs = wall;
        } else if (!paused && pausedSinceMs != 0L) {
            pausedTotalMs += wall - pausedSinceMs;
            pausedSinceMs = 0L;
        }
    }

    /** Whether the server clock is paused (singleplayer paused world). */
    public static boolean isSingleplayerPaused() {
        return pausedSinceMs != 0L;
    }
}
