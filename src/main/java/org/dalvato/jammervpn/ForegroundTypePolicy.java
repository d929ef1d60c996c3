package org.dalvato.jammervpn;

/**
 * Pure policy choosing the foreground-service type category for
 * {@code startForeground(...)} on Android 14+ (API 34).
 */
final class ForegroundTypePolicy {
    static final int SYSTEM_EXEMPTED = 1;            // API 34+, exemption granted
    static final int SPECIAL_USE = 2;                // API 34+, no exemption
    static final int LEGACY_WITHOUT_TYPE = 0;        // below API 34

    private ForegroundTypePolicy() {}

    /**
     * The type category startForeground(...) must receive. API 34+:
     * {@code SYSTEM_EXEMPTED} while the system exemption is granted,
     * otherwise {@code SPECIAL_USE}. API < 34: no type.
     */
    static int choose(int sdkInt, boolean systemExemptionGranted) {
        // Below API 34 no type is passed, whatever the exemption state.
        if (sdkInt < 34) {
            return LEGACY_WITHOUT_TYPE;
        }
        return systemExemptionGranted ? SYSTEM_EXEMPTED : SPECIAL_USE;
    }
}
