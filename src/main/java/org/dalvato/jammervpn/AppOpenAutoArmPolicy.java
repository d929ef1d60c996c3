package org.dalvato.jammervpn;

/**
 * Pure decision: what opening the app should do, given the auto-on-open
 * preference and the live conditions. A missing consent becomes a consent
 * request followed by auto-arm.
 */
final class AppOpenAutoArmPolicy {
    private AppOpenAutoArmPolicy() {}

    enum Action { AUTO_ARM, REQUEST_CONSENT_THEN_AUTO_ARM, NONE }

    /**
     * AUTO_ARM needs the preference on, no active VPN, a profile and consent. Missing consent
     * alone adds the request step; anything else is NONE.
     */
    static Action decide(boolean autoOnOpen, boolean hasProfile, boolean consentGranted,
                         boolean vpnActive) {
        if (!autoOnOpen) {
            return Action.NONE;
        }
        if (vpnActive) {
            return Action.NONE;
        }
        if (!hasProfile) {
            return Action.NONE;
        }
        if (consentGranted) {
            return Action.AUTO_ARM;
        }
        return Action.REQUEST_CONSENT_THEN_AUTO_ARM;
    }
}
