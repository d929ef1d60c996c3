/*
 * Turns each engine snapshot into at most one repair action. Under stateLock, onTick first records
 * the snapshot in observeState and then asks desiredAction for the wanted action. It allows that
 * action only once the backoff window has passed, and widens the window each time an action is
 * returned. Disarming, or a handshake newer than any seen before, resets the window.
 */
package org.dalvato.jammervpn;

/**
 * Pure recovery policy. It serializes tunnel observations and permits at most one repair action
 * at a time, then spaces out further attempts with a deterministic capped backoff.
 */
public final class HealthPolicy {
    private static final long STALE_HANDSHAKE_MS = 3L * 60L * 1000L;
    private static final long INITIAL_BACKOFF_MS = 5_000L;
    private static final long MAX_BACKOFF_MS = 60_000L;

    public enum Action {NONE, START_ENGINE, RESTART_ENGINE}

    private final Object stateLock = new Object();
    private TunnelController.State lastSeenState = TunnelController.State.DISARMED;
    private long lastSeenHandshakeMs;
    private long nextActionAllowedAtMs;
    private long nextBackoffMs = INITIAL_BACKOFF_MS;
    /**
     * -1 means the engine has not been in ARMED_TUNNEL since the last disarm.
     */
    private long engineStartedAtMs = -1L;

    HealthPolicy() {
    }

    /**
     * Observe one engine snapshot and return at most one recovery action. Intentional VPN-off is a
     * neutral reset, never a failure.
     */
    public Action onTick(long nowMs, TunnelController.State state,
                         boolean paused, long currentHandshakeAtMs) {
        synchronized (stateLock) {
            observeState(nowMs, state, currentHandshakeAtMs);
            // The snapshot is recorded even while paused, so handshake and tunnel-entry tracking
            // stays current.
            if (paused || state == TunnelController.State.DISARMED) {
                return Action.NONE;
            }
            Action desired = desiredAction(nowMs, state, currentHandshakeAtMs);
            if (desired == Action.NONE || nowMs < nextActionAllowedAtMs) {
                return Action.NONE;
            }
            // Example from a fresh state: actions are allowed at 0, 5 s, 15 s, 35 s and 75 s, then
            // every 60 s, as the gap doubles from 5 s up to the cap.
            nextActionAllowedAtMs = nowMs + nextBackoffMs;
            nextBackoffMs = Math.min(nextBackoffMs * 2L, MAX_BACKOFF_MS);
            return desired;
        }
    }

    private void observeState(long nowMs, TunnelController.State state,
                              long currentHandshakeAtMs) {
        if (state == TunnelController.State.DISARMED) {
            lastSeenState = TunnelController.State.DISARMED;
            engineStartedAtMs = -1L;
            lastSeenHandshakeMs = 0L;
            resetBackoff();
            return;
        }
        // The start time is taken on entry into ARMED_TUNNEL from any other state, including
        // ARMED_BLOCKED.
        if (state == TunnelController.State.ARMED_TUNNEL
                && lastSeenState != TunnelController.State.ARMED_TUNNEL) {
            engineStartedAtMs = nowMs;
        }
        // Only a strictly newer handshake resets backoff; a repeat of the same timestamp does not.
        if (currentHandshakeAtMs > 0L && currentHandshakeAtMs > lastSeenHandshakeMs) {
            // Fresh proof of life clears repair state without waiting for the next failure.
            resetBackoff();
        }
        // Max keeps the mark from moving back when a snapshot reports zero or an older time.
        lastSeenHandshakeMs = Math.max(lastSeenHandshakeMs, currentHandshakeAtMs);
        lastSeenState = state;
    }

    private Action desiredAction(long nowMs, TunnelController.State state,
                                 long currentHandshakeAtMs) {
        if (state == TunnelController.State.ARMED_BLOCKED) {
            return Action.START_ENGINE;
        }
        if (state == TunnelController.State.ARMED_TUNNEL) {
            // Example: with no handshake yet and the tunnel entered at 10 000 ms, a restart is
            // wanted once now passes 190 000 ms.
            long proofOfLifeAtMs = currentHandshakeAtMs > 0L
                    ? currentHandshakeAtMs : engineStartedAtMs;
            if (proofOfLifeAtMs <= 0L) {
                return Action.NONE;
            }
            if (nowMs - proofOfLifeAtMs > STALE_HANDSHAKE_MS) {
                return Action.RESTART_ENGINE;
            }
        }
        return Action.NONE;
    }

    private void resetBackoff() {
        nextBackoffMs = INITIAL_BACKOFF_MS;
        nextActionAllowedAtMs = 0L;
    }
}
