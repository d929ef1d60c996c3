package org.dalvato.jammervpn;

/**
 * Pure policy for the "VPN consent lost" notice: a persistent notice is
 * shown only when a configuration is saved and VPN consent is not held.
 */
final class ConsentLostNoticePolicy {
    enum Decision {
        PERSISTENT_NOTICE,
        NONE
    }

    private ConsentLostNoticePolicy() {}

    static Decision decide(boolean configured, boolean consentHeld) {
        // Returns NONE whenever consent is held, even while a configuration is saved.
        if (configured && !consentHeld) {
            return Decision.PERSISTENT_NOTICE;
        }
        return Decision.NONE;
    }
}
