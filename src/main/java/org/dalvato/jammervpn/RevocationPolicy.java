package org.dalvato.jammervpn;

/**
 * Server-side revocation: REVOKED stops the engine and keeps the anchor; ACTIVE and
 * TRANSIENT_FAILURE change nothing. Device checks are rate-limited.
 */
public final class RevocationPolicy {

    private RevocationPolicy() {}

    public enum DeviceCheckOutcome { ACTIVE, REVOKED, TRANSIENT_FAILURE }

    public enum Action { NONE, STOP_ENGINE_KEEP_ANCHOR }

    /** The only outcome that removes active protection is server REVOKED. */
    public static Action onOutcome(DeviceCheckOutcome outcome) {
        return outcome == DeviceCheckOutcome.REVOKED
                ? Action.STOP_ENGINE_KEEP_ANCHOR : Action.NONE;
    }

    /** Minimum interval between device checks. */
    public static final long MIN_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000;

    public static boolean shouldCheck(long nowMs, long lastCheckMs) {
        // lastCheckMs <= 0 means no check yet. Example: a check at 1000 allows the next one at
        // nowMs >= 21601000 (6 h = 21600000 ms).
        return lastCheckMs <= 0L || (nowMs - lastCheckMs) >= MIN_CHECK_INTERVAL_MS;
    }
}
