/*
 * Builds the plain-language status-card sentence from the tunnel state, a permission flag, the age
 * of the last handshake and the protected app names. sentence branches on the state: ARMED_TUNNEL
 * depends on whether a handshake was recorded and on its age, and a stale tunnel shares
 * blockedSentence with ARMED_BLOCKED. joinNames returns the name text with a plural flag, so
 * goesThrough and haveNoInternet agree with one app or two. controlServerDirectEnabled swaps in
 * wording saying the app's own server is still reached directly.
 */
package org.dalvato.jammervpn;

import java.util.List;

/**
 * Plain-language status sentences for the status card: "NOT protected" whenever the
 * blocking interface is not up. Escalates to "blocked" when the last successful
 * handshake is older than {@link #STALE_HANDSHAKE_MS}.
 */
public final class ProtectionStatus {

    private ProtectionStatus() {}

    /** Handshake age after which the tunnel counts as blocked. */
    public static final long STALE_HANDSHAKE_MS = 180000L;

    /**
     * Example: nowMs 1,000,000 and handshake 940,000 give an age of 60,000 ms, under 180,000, so
     * the sentence ends "(checked 60 s ago)"; the seconds are truncated, so 59,999 ms reads as 59
     * s.
     */
    public static String sentence(TunnelController.State state, boolean permissionRevoked,
                                   long nowMs, long lastHandshakeMsEpoch,
                                   List<String> protectedAppNames, boolean controlServerDirectEnabled) {
        final Names names = joinNames(protectedAppNames);
        switch (state) {
            case ARMED_TUNNEL:
                // Zero or a negative timestamp means no handshake has been recorded yet, so the
                // age is not computed.
                if (lastHandshakeMsEpoch <= 0L) {
                    return "Protected \u2014 checking the connection\u2026";
                }
                // Clamped at zero, so a handshake time ahead of nowMs counts as fresh.
                long ageMs = ageMs(nowMs, lastHandshakeMsEpoch);
                // An age of exactly STALE_HANDSHAKE_MS is already stale and falls to the blocked
                // sentence.
                if (ageMs < STALE_HANDSHAKE_MS) {
                    if (controlServerDirectEnabled) {
                        return "Protected \u2014 " + names.text + " " + names.goesThrough()
                                + " JammerVPN (our own server is reached directly) (checked "
                                + ageMs / 1000L + " s ago).";
                    }
                    return "Protected \u2014 " + names.text + " " + names.goesThrough()
                            + " the JammerVPN server only (checked "
                            + ageMs / 1000L + " s ago).";
                }
                return blockedSentence(names, controlServerDirectEnabled);
            case ARMED_BLOCKED:
                return blockedSentence(names, controlServerDirectEnabled);
            case DISARMED:
            // Covers DISARMED and any other state; permissionRevoked is consulted only on this
            // path.
            default:
                if (permissionRevoked) {
                    return "NOT protected: VPN permission was revoked.";
                }
                return "NOT protected. Without the blocking interface the apps use "
                        + "the normal ISP network.";
        }
    }

    /** Paused state: the apps have no internet until the operator resumes. */
    public static String pausedSentence(List<String> protectedAppNames, boolean controlServerDirectEnabled) {
        // The paused wording does not depend on tunnel state or handshake age.
        final Names names = joinNames(protectedAppNames);
        if (controlServerDirectEnabled) {
            return "Protected (paused) \u2014 " + names.text + " "
                    + names.haveNoInternet() + " except our own server until you resume.";
        }
        return "Protected (paused) \u2014 " + names.text + " "
                + names.haveNoInternet() + " until you resume. Nothing goes around it.";
    }

    private static String blockedSentence(Names names, boolean controlServerDirectEnabled) {
        if (controlServerDirectEnabled) {
            return "Protected (blocked) \u2014 the JammerVPN server isn't answering right now, so "
                    + names.text + " " + names.haveNoInternet()
                    + " (except our own server) until it is back. "
                    + "Nothing else goes around it.";
        }
        return "Protected (blocked) \u2014 the JammerVPN server isn't answering right now, so "
                + names.text + " " + names.haveNoInternet()
                + " until it is back. Nothing goes around it.";
    }

    /** "TiviMate", or "TiviMate and JammerVIO"; never more names than given. */
    public static String joinAppNames(List<String> names) {
        return joinNames(names).text;
    }

    /**
     * The joined name list plus its grammatical number. Two identical names collapse
     * to a single, singular name.
     */
    public static final class Names {
        public final String text;
        public final boolean plural;

        private Names(String text, boolean plural) {
            this.text = text;
            this.plural = plural;
        }

        public String goesThrough() { return plural ? "go through" : "goes through"; }
        public String haveNoInternet() { return plural ? "have no internet" : "has no internet"; }
    }

    /**
     * Examples: null or empty gives "the protected apps" (plural); ["A"] or ["A","A"] gives "A"
     * (singular); ["A","B","C"] gives "A and B" (plural). Only the first two entries are compared
     * for duplicates.
     */
    public static Names joinNames(List<String> names) {
        if (names == null || names.isEmpty()) {
            return new Names("the protected apps", true);
        }
        String first = names.get(0);
        if (names.size() == 1 || first.equals(names.get(1))) {
            return new Names(first, false);
        }
        // Only the first two names are joined.
        return new Names(first + " and " + names.get(1), true);
    }

    private static long ageMs(long nowMs, long lastHandshakeMsEpoch) {
        return Math.max(0L, nowMs - lastHandshakeMsEpoch);
    }

}
