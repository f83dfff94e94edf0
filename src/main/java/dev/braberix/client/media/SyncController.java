package dev.braberix.client.media;

import java.util.Locale;

/**
 * Drift correction between the remote schedule and one local session, explicit
 * enough to be tested without VLC, a thread or a world.
 */
final class SyncController {

    static final long STARTUP_TOLERANCE_MS = 600L;
    static final long STARTUP_TOLERANCE_SLOW_MS = 1000L;
    static final long STARTUP_REVEAL_MS = 1500L;
    static final int MAX_STARTUP_SEEKS = 2;
    static final long STARTUP_GIVE_UP_MS = 6000L;
    static final long RATE_LIMIT_MS = 2500L;
    static final long MIN_SEEK_INTERVAL_MS = 6000L;
    static final long RATE_LIMIT_SLOW_MS = 5000L;
    static final long MIN_SEEK_INTERVAL_SLOW_MS = 20000L;
    static final long SETTLE_TIMEOUT_MS = 7000L;

    /**
     * How long the clock must advance steadily before drift is trusted. Slow
     * sources need more evidence during startup.
     */
    static final long CONFIRM_MS = 300L;
    static final long CONFIRM_SLOW_STARTUP_MS = 1200L;
    static final long CONFIRM_SLOW_AFTER_SEEK_MS = 800L;
    /** Without clock motion for this long, the drift window is suspect. */
    static final long STALL_MS = 700L;

    static final long RATE_START_MS = 120L;
    static final long RATE_STOP_MS = 30L;
    static final long JUMP_SEEK_MS = 300L;
    static final long JUMP_LEAD_MAX_MS = 200L;
    /** Residual drift after a jump seek that triggers one retry. */
    static final long SEEK_RETRY_MS = 350L;

    /**
     * Learned lead times are static and shared by every controller and thread. Each measurement is
     * averaged in, and resetLearning restores these same defaults.
     */
    private static volatile long seekSlow = 900L;
    private static volatile long seekFast = 250L;
    private static volatile long openSlow = 1600L;
    private static volatile long openFast = 250L;

    static boolean slow(String url) {
        String u = url.toLowerCase(java.util.Locale.ROOT);
        if (!u.contains("://") || u.startsWith("file:")) {
            return false;
        }
        return !u.contains("://127.0.0.1") && !u.contains("://localhost")
            && !u.contains("://[::1]");
    }

    static long openLead(boolean slowSource) {
        return slowSource ? openSlow : openFast;
    }

    record Action(long seekTo, float rate) {
        /**
         * NONE carries rate 0, unlike the 1f of a normal-speed action, so it can be told apart
         * from "play at normal speed".
         */
        static final Action NONE = new Action(-1, 0f);
    }

    private final boolean slowSource;
    private final long createdAt;
    /** Open cost from real data, once the first clock change is seen. */
    private long openTook = -1;
    private long playingSince = -1;
    private boolean startupDone;

    private boolean settling;
    private boolean correcting;
    /** A remote position jump waiting to be checked against the drift. */
    private boolean jumpPending;
    private long settleStart;
    /**
     * Half of MIN_VALUE lets now − lastSeekAt pass the first cooldown check without overflowing.
     */
    private long lastSeekAt = Long.MIN_VALUE / 2;
    private long lastMeasured = -1;
    /** Where the last seek left the stream. */
    private long lastSeekTo = -1;
    private long lastLead;

    /** The local instant the last seek resumed. */
    private long resumedDue;
    /** A retry seek is due on the next playing update. */
    private boolean retryPending;
    private boolean retried;
    /** A seek is waiting for its resume report. */
    private boolean awaitingResume;
    /** The last seek came from a remote jump; only such seeks may be retried. */
    private boolean jumpSeek;
    /** The player reports an audio clock. */
    private boolean audioClock;

    /**
     * MIN_VALUE marks "no previous sample".
     */
    private long prevRaw = Long.MIN_VALUE;
    private long lastChangeAt;
    private long spanStart = -1;

    private int seeks;
    private int startupSeeks;

    SyncController(boolean slowSource, long now) {
        this(slowSource, now, false);
    }

    SyncController(boolean slowSource, long now, boolean warm) {
        this.slowSource = slowSource;
        this.createdAt = now;
        if (warm) {
            // Preloaded: already open, no startup seeks needed.
            openTook = 0;
            startupDone = true;
        }
    }

    /** Whether the startup seeks are over. */
    boolean startupDone() {
        return startupDone;
    }

    boolean settling() {
        return settling;
    }

    int seeks() {
        return seeks;
    }

    /** A stream that does not advance will never give us an observation. */
    void skipStartup() {
        startupDone = true;
    }

    /** Playback started at the given time; the first report measures the open cost. */
    void started(long at, boolean audio) {
        if (audio) {
            audioClock = true;
        }
        // Only the first report with a positive time measures the open cost. Example: created at
        // 1000, started at 2400 gives 1400, and openSlow 1600 becomes 1500.
        if (openTook >= 0 || at <= 0) {
            return;
        }
        openTook = Math.max(0, at - createdAt);
        if (slowSource) {
            openSlow = ema(openSlow, openTook);
        } else {
            openFast = ema(openFast, openTook);
        }
    }

    /** The remote position jumped: check the drift on the next update. */
    void jumped() {
        jumpPending = true;
    }

    void seekResumed(long due) {
        if (!awaitingResume || lastSeekTo < 0) {
            return;
        }
        awaitingResume = false;
        resumedDue = due;
        // Cost runs from the seek's start to its resume. It is clamped to 40..4000 before it is
        // learned.
        long took = Math.max(0, due - settleStart);
        lastMeasured = Math.max(40, Math.min(4000, took));
        if (slowSource) {
            seekSlow = emaSeek(seekSlow, lastMeasured);
        } else {
            seekFast = emaSeek(seekFast, lastMeasured);
        }
        // The seek took longer than its lead: retry once to correct the residual.
        if (startupDone && jumpSeek && !retried
            && took - lastLead > SEEK_RETRY_MS) {
            retryPending = true;
        }
    }

    /**
     * @param raw time-pos in ms, -1 if unknown
     * @param est estimated position, -1 if unknown
     */
    Action update(long now, boolean playing, long raw, long est, long target,
                  long loopDur) {
        // Slow sources need a longer confirmation during startup.
        long confirm = !startupDone && slowSource && !settling
            ? (startupSeeks == 0 ? CONFIRM_SLOW_STARTUP_MS : CONFIRM_SLOW_AFTER_SEEK_MS)
            : CONFIRM_MS;
        boolean advancing = track(now, playing, raw, confirm);
        if (!startupDone) {
            // During startup only the startup drift check may seek.
            jumpPending = false;
        }

        if (jumpPending && playing && est >= 0) {
            jumpPending = false;
            // Drift is positive when the local stream is behind the target.
            long drift = wrapDrift(target - est, loopDur);
            if (Math.abs(drift) > JUMP_SEEK_MS) {
                // Jump seeks lead by at most 200 ms.
                Action a = seek(now, est + drift, Math.min(seekLead(), JUMP_LEAD_MAX_MS),
                    loopDur, false);
                jumpSeek = true;
                return a;
            }
            // Small jump: left to drift correction.
        }

        if (retryPending && playing) {
            retryPending = false;
            // Estimate the current position from the last seek's destination.
            long pos = lastSeekTo + Math.max(0, now - resumedDue);
            if (loopDur > 0) {
                pos = Math.floorMod(pos, loopDur);
            }
            long drift = wrapDrift(target - pos, loopDur);
            // Retries only when the stream is still behind by more than 350 ms.
            if (drift > SEEK_RETRY_MS) {
                Action a = seek(now, pos + drift, Math.min(seekLead(), JUMP_LEAD_MAX_MS),
                    loopDur, true);
                jumpSeek = true;
                return a;
            }
        }

        if (settling) {
            // Wait for the clock to advance again after the seek, within a bound.
            boolean resumed = advancing
                && now - settleStart >= 500
                && (!audioClock || resumedDue != 0 || now - settleStart > 2500);
            if (resumed || now - settleStart > SETTLE_TIMEOUT_MS) {
                settling = false;
                if (resumed && resumedDue == 0) {
                    // No resume report: estimate the seek cost from the settle time.
                    lastMeasured = Math.max(80, Math.min(4000,
                        now - settleStart - 300));
                    if (slowSource) {
                        seekSlow = ema(seekSlow, lastMeasured);
                    } else {
                        seekFast = ema(seekFast, lastMeasured);
                    }
                }
            }
            return Action.NONE;
        }
        if (!playing) {
            return Action.NONE;
        }
        if (playingSince < 0) {
            playingSince = now;
        }
        if (!advancing) {
            // The clock never advanced during startup: give up on startup seeks.
            if (!startupDone && now - playingSince > STARTUP_GIVE_UP_MS) {
                startupDone = true;
            }
            return Action.NONE;
        }
        if (openTook < 0) {
            // No start report: measure the open cost from the first advance.
            openTook = Math.max(0, spanStart - createdAt);
            if (slowSource) {
                openSlow = ema(openSlow, openTook);
            } else {
                openFast = ema(openFast, openTook);
            }
        }
        if (est < 0) {
            return Action.NONE; // track just started and time still unknown
        }

        long drift = wrapDrift(target - est, loopDur);
        if (!startupDone) {
            long tolerance = slowSource ? STARTUP_TOLERANCE_SLOW_MS : STARTUP_TOLERANCE_MS;
            // The first startup seek fires past 600 ms (1000 ms when slow). A second fires only
            // past 1500 ms.
            boolean far = startupSeeks == 0 ? Math.abs(drift) > tolerance
                : Math.abs(drift) > STARTUP_REVEAL_MS;
            if (far && startupSeeks < MAX_STARTUP_SEEKS) {
                startupSeeks++;
                long lead;
                if (startupSeeks > 1) {
                    lead = lastMeasured > 0 ? lastMeasured : seekLead();
                } else if (slowSource) {
                    // Slow sources: lead by most of the measured open cost.
                    lead = Math.max(seekLead(), Math.min(4000, openTook * 4 / 5));
                } else {
                    lead = seekLead();
                }
                return seek(now, est + drift, lead, loopDur, false);
            }
            // Startup ends after two seeks or once drift is within tolerance.
            startupDone = true;
        }

        long limit = slowSource ? RATE_LIMIT_SLOW_MS : RATE_LIMIT_MS;
        long ad = Math.abs(drift);
        if (ad > limit) {
            long interval = slowSource ? MIN_SEEK_INTERVAL_SLOW_MS : MIN_SEEK_INTERVAL_MS;
            if (now - lastSeekAt >= interval) {
                return seek(now, est + drift, seekLead(), loopDur, false);
            }
            // Cooldown: catch up by rate instead of seeking again.
            correcting = true;
            // During the seek cooldown, catch up at a fixed ±6%.
            float rate = drift > 0 ? 1.06f : 0.94f;
            return new Action(-1, rate);
        }
        // Hysteresis: correction starts above 120 ms and stops only below 30 ms, so the rate does
        // not flap.
        if (ad > RATE_START_MS) {
            correcting = true;
        } else if (ad < RATE_STOP_MS) {
            correcting = false;
        }
        if (!correcting) {
            return new Action(-1, 1f);
        }
        // The rate offset is drift/5000, clamped to 1.5%..6%. Example: 200 ms behind gives 1.04,
        // and 50 ms gives 1.015.
        float r = (float) Math.max(0.015, Math.min(0.06, ad / 5000.0));
        return new Action(-1, drift > 0 ? 1f + r : 1f - r);
    }

    /** True once the clock has advanced steadily for the confirmation window. */
    private boolean track(long now, boolean playing, long raw, long confirm) {
        if (!playing || raw < 0) {
            prevRaw = Long.MIN_VALUE;
            spanStart = -1;
            return false;
        }
        if (prevRaw == Long.MIN_VALUE) {
            prevRaw = raw;
            lastChangeAt = now;
            spanStart = -1;
            return false;
        }
        if (raw != prevRaw) {
            // Any discontinuity (backward, or a large jump) restarts the
            // confirmation window.
            boolean jump = raw < prevRaw || raw - prevRaw > 2000;
            if (jump || spanStart < 0) {
                spanStart = now;
            }
            prevRaw = raw;
            lastChangeAt = now;
        } else if (now - lastChangeAt > STALL_MS) {
            spanStart = -1;
        }
        return spanStart >= 0 && now - spanStart >= confirm;
    }

    private long seekLead() {
        return slowSource ? seekSlow : seekFast;
    }

    private static long wrapDrift(long drift, long loopDur) {
        if (loopDur <= 0) {
            return drift;
        }
        drift = Math.floorMod(drift, loopDur);
        // This takes the shorter way around the loop. Example: loop 10000, drift 9000 becomes
        // −1000.
        return drift > loopDur / 2 ? drift - loopDur : drift;
    }

    private Action seek(long now, long goal, long lead, long loopDur, boolean retry) {
        retried = retry;
        jumpSeek = false;
        settling = true;
        correcting = false;
        settleStart = now;
        prevRaw = Long.MIN_VALUE; // positions on the other side of the seek must not confirm it
        spanStart = -1;
        lastSeekAt = now;
        seeks++;
        // Aim ahead by the lead so playback lands on target once the seek completes. Non-loop
        // targets are clamped to 0.
        long to = goal + lead;
        if (loopDur > 0) {
            to = Math.floorMod(to, loopDur);
        }
        lastSeekTo = Math.max(0, to);
        lastLead = lead;
        resumedDue = 0;
        awaitingResume = true;
        return new Action(lastSeekTo, 1f);
    }

    private static long ema(long old, long measured) {
        long m = Math.max(80, Math.min(4000, measured));
        // Halves the distance to the clamped measurement, for example old 1600 and measured 800
        // give 1200.
        return (old + m) / 2;
    }

    private static long emaSeek(long old, long measured) {
        long m = Math.max(40, Math.min(4000, measured));
        return (old + m) / 2;
    }

    /** Resets the learned lead times to their defaults. */
    static void resetLearning() {
        seekSlow = 900;
        seekFast = 250;
        openSlow = 1600;
        openFast = 250;
    }
}
