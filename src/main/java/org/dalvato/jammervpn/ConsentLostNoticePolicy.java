package org.dalvato.jammervpn;

/**
 * Pure policy for the "VPN consent lost" notice: a persistent notice is
 * shown only when the loss was recorded and the notice has not yet been
 * displayed for that occurrence.
 */
final class ConsentLostNoticePolicy {
    enum Decision {
        PERSISTENT_NOTICE,
        NONE
    }

    private ConsentLostNoticePolicy() {}

    static Decision decide(boolean consentLostRecorded,
                           boolean displayedForThisOccurrence) {
        // Returns NONE whenever the notice was already shown for this occurrence, even while the
        // loss is still recorded.
        if (consentLostRecorded && !displayedForThisOccurrence) {
            return Decision.PERSISTENT_NOTICE;
        }
        return Decision.NONE;
    }
}
