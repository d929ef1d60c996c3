package org.dalvato.jammervpn;

import java.util.function.LongSupplier;

/**
 * Pure guard-service policy: deliberate-shutdown handling, the retry
 * schedule for failed starts, the restart streak limit (at most
 * {@link #MAX_CONSECUTIVE_RESTARTS} restarts, reset once
 * {@link #RESTART_STREAK_WINDOW_MS} has passed since the last one), and the
 * decision whether the guard stops when unbound from the main service.
 * No Android types.
 */
final class GuardPolicy {
    /** Delays before retrying after consecutive failed starts. */
    static final long[] RETRY_DELAYS_MS = {1_000L, 2_000L, 4_000L};
    /**
     * Together these allow at most 5 restarts per streak; the count resets only after 30 s pass
     * since the latest restart.
     */
    static final int MAX_CONSECUTIVE_RESTARTS = 5;
    static final long RESTART_STREAK_WINDOW_MS = 30_000L;

    static final class Decision {
        enum Type { NONE, START_MAIN_NOW, RETRY_START_AFTER_MS, STOP_GUARD }

        final Type type;
        final long retryDelayMs;

        private Decision(Type type, long retryDelayMs) {
            this.type = type;
            this.retryDelayMs = retryDelayMs;
        }

        static final Decision NONE = new Decision(Type.NONE, 0L);
        static final Decision START_MAIN_NOW = new Decision(Type.START_MAIN_NOW, 0L);
        static final Decision STOP_GUARD = new Decision(Type.STOP_GUARD, 0L);

        static Decision retryStartAfterMs(long ms) {
            return new Decision(Type.RETRY_START_AFTER_MS, ms);
        }
    }

    private final LongSupplier clock;
    private boolean armedBelief;
    private boolean deliberateShutdown;
    private boolean mainLinkUp;
    private int consecutiveRestarts;
    /**
     * MIN_VALUE means no restart has happened yet. outsideStreakWindow tests it first, so the
     * subtraction never overflows.
     */
    private long lastRestartAtMs = Long.MIN_VALUE;
    private int consecutiveStartFailures;
    private boolean dropReactionPending;
    private boolean gaveUp;

    GuardPolicy(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized Decision onArmedPushed(boolean armed) {
        armedBelief = armed;
        if (armed) {
            deliberateShutdown = false;
            gaveUp = false;
            consecutiveStartFailures = 0;
            dropReactionPending = false;
            // Re-arming within 30 s of the last restart keeps the streak count.
            if (outsideStreakWindow()) {
                consecutiveRestarts = 0;
            }
            return Decision.NONE;
        }
        // Disarmed: no immediate action; a later drop or unbind no longer
        // triggers a restart.
        return Decision.NONE;
    }

    synchronized Decision onExpectShutdownPushed() {
        // Also clears armedBelief, so later drops do nothing and an unbind stops the guard.
        deliberateShutdown = true;
        armedBelief = false;
        dropReactionPending = false;
        return Decision.STOP_GUARD;
    }

    synchronized Decision onMainLinkEstablished() {
        mainLinkUp = true;
        dropReactionPending = false;
        if (outsideStreakWindow()) {
            consecutiveRestarts = 0;
        }
        return Decision.NONE;
    }

    synchronized Decision onMainLinkDropped() {
        mainLinkUp = false;
        if (dropReactionPending) {
            // A reaction to an earlier drop is still pending; one drop gets
            // one reaction.
            return Decision.NONE;
        }
        // Only an armed guard that has neither shut down deliberately nor
        // given up restarts the main service.
        if (deliberateShutdown || !armedBelief || gaveUp) {
            return Decision.NONE;
        }
        // Set before the limit check, so after STOP_GUARD further drops also return NONE until the
        // link is re-established or the guard is re-armed.
        dropReactionPending = true;
        // Example: the sixth drop inside the window stops the guard instead of restarting.
        if (consecutiveRestarts >= MAX_CONSECUTIVE_RESTARTS) {
            return Decision.STOP_GUARD;
        }
        consecutiveRestarts++;
        // The window is measured from the latest restart, not the first in the streak.
        lastRestartAtMs = clock.getAsLong();
        return Decision.START_MAIN_NOW;
    }

    synchronized Decision onStartOutcome(boolean failed) {
        if (!failed) {
            consecutiveStartFailures = 0;
            return Decision.NONE;
        }
        consecutiveStartFailures++;
        // Failures 1, 2 and 3 retry after 1 s, 2 s and 4 s. The fourth sets gaveUp, which blocks
        // drop restarts until re-armed.
        if (consecutiveStartFailures <= RETRY_DELAYS_MS.length) {
            return Decision.retryStartAfterMs(
                    RETRY_DELAYS_MS[consecutiveStartFailures - 1]);
        }
        gaveUp = true;
        return Decision.STOP_GUARD;
    }

    synchronized Decision onGuardUnboundFromMain() {
        // Keep the guard while it is armed and no deliberate shutdown
        // was announced.
        if (armedBelief && !deliberateShutdown) {
            return Decision.NONE;
        }
        return Decision.STOP_GUARD;
    }

    private boolean outsideStreakWindow() {
        return lastRestartAtMs == Long.MIN_VALUE
                || clock.getAsLong() - lastRestartAtMs
                >= RESTART_STREAK_WINDOW_MS;
    }
}
