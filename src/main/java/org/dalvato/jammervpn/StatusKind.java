package org.dalvato.jammervpn;

/**
 * The status kind shown on the status card, with its tone and headline.
 */
public enum StatusKind {
    VERIFIED(Tone.OK, "Protected"),
    CHECKING(Tone.ACCENT, "Protected — checking"),
    BLOCKED(Tone.ERR, "Protected (blocked)"),
    PAUSED(Tone.WARN, "Protected (paused)"),
    NOT_PROTECTED(Tone.WARN, "NOT protected"),
    CONSENT_MISSING(Tone.ERR, "NOT protected — VPN permission missing"),
    REVOKED(Tone.WARN, "Signed out by the administrator"),
    TURNING_ON(Tone.ACCENT, "Protection starting…");

    public enum Tone { OK, WARN, ERR, ACCENT }

    private final Tone tone;
    private final String headline;

    StatusKind(Tone tone, String headline) {
        this.tone = tone;
        this.headline = headline;
    }

    public Tone getTone() {
        return tone;
    }

    /** Short headline for this status. */
    public String headline() {
        return headline;
    }

    /**
     * The status sentence minus its known prefix, with the first letter capitalized so
     * the line reads on its own. An unrecognized prefix falls back to the full sentence;
     * null or empty input gives "".
     */
    public static String detailLine(String canonicalStatus) {
        if (canonicalStatus == null || canonicalStatus.isEmpty()) {
            return "";
        }
        String rest = null;
        if (canonicalStatus.startsWith("Protected")) {
            // Only the first em-dash splits the sentence. Example: "Protected (blocked) — the
            // JammerVPN server…" gives "The JammerVPN server…". A "Protected" sentence with no
            // dash is returned whole.
            int dash = canonicalStatus.indexOf('\u2014'); // em-dash separator
            if (dash >= 0) {
                rest = canonicalStatus.substring(dash + 1).trim();
            }
        } else if (canonicalStatus.startsWith("NOT protected. ")) {
            rest = canonicalStatus.substring("NOT protected. ".length());
        } else if (canonicalStatus.startsWith("NOT protected: ")) {
            rest = canonicalStatus.substring("NOT protected: ".length());
        } else if (canonicalStatus.startsWith("This TV was signed out by the administrator. ")) {
            rest = canonicalStatus.substring("This TV was signed out by the administrator. ".length());
        }
        // An empty remainder, such as a sentence that ends at its prefix, falls back to the full
        // sentence.
        if (rest == null || rest.isEmpty()) {
            return canonicalStatus;
        }
        char first = rest.charAt(0);
        // Only ASCII lowercase letters are capitalized. Any other first character is kept as it
        // is.
        if (first >= 'a' && first <= 'z') {
            return Character.toUpperCase(first) + rest.substring(1);
        }
        return rest;
    }

    /**
     * Priority: turning on (disarmed while starting) -> revoked (armed) -> paused
     * (blocked while paused) -> tunnel checking/verified/blocked by handshake age ->
     * blocked -> consent missing -> not protected.
     */
    public static StatusKind of(TunnelController.State state, boolean permissionRevoked,
                                 boolean revoked, boolean paused, boolean transientStart,
                                 long nowMs, long lastHandshakeMsEpoch) {
        // Order matters. TURNING_ON applies only while disarmed, and REVOKED only while armed. A
        // disarmed revoked device falls through to CONSENT_MISSING or NOT_PROTECTED.
        if (transientStart && state == TunnelController.State.DISARMED) {
            return TURNING_ON;
        }
        if (revoked && state != TunnelController.State.DISARMED) {
            return REVOKED;
        }
        // Paused overrides blocked only in ARMED_BLOCKED. A paused ARMED_TUNNEL is still rated by
        // handshake age.
        if (state == TunnelController.State.ARMED_BLOCKED && paused && !revoked) {
            return PAUSED;
        }
        switch (state) {
            case ARMED_TUNNEL:
                if (lastHandshakeMsEpoch <= 0L) {
                    return CHECKING;
                }
                // Uses the same 180000 ms threshold as ProtectionStatus, so headline and sentence
                // agree. An age of exactly 180000 ms is BLOCKED.
                long age = Math.max(0L, nowMs - lastHandshakeMsEpoch);
                return age < ProtectionStatus.STALE_HANDSHAKE_MS ? VERIFIED : BLOCKED;
            case ARMED_BLOCKED:
                return BLOCKED;
            case DISARMED:
            default:
                return permissionRevoked ? CONSENT_MISSING : NOT_PROTECTED;
        }
    }
}
