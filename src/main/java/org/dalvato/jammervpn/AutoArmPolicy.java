package org.dalvato.jammervpn;

/**
 * Pure auto-arm decision: arming is allowed only when a profile exists, the
 * user has consented, and both required packages are installed. Kept free of
 * Android/VPN dependencies.
 */
final class AutoArmPolicy {
    enum Type { ARM, NOT_CONFIGURED, NEEDS_CONSENT, PACKAGE_MISSING }

    static final class Decision {
        private final Type type;
        private final String missingPackage;

        private Decision(Type type, String missingPackage) {
            this.type = type;
            this.missingPackage = missingPackage;
        }

        Type getType() {
            return type;
        }

        /** The offending package for PACKAGE_MISSING; null for every other type. */
        String getMissingPackage() {
            return missingPackage;
        }
    }

    private AutoArmPolicy() {
    }

    /**
     * Check order decides which reason wins: profile, then consent, then first package, then
     * second. With no profile and no consent the result is NOT_CONFIGURED. With both packages
     * missing, only the first is reported.
     */
    static Decision decide(boolean hasProfile, boolean consented,
                           String firstPackage, boolean firstInstalled,
                           String secondPackage, boolean secondInstalled) {
        if (!hasProfile) {
            return new Decision(Type.NOT_CONFIGURED, null);
        }
        if (!consented) {
            return new Decision(Type.NEEDS_CONSENT, null);
        }
        if (!firstInstalled) {
            return new Decision(Type.PACKAGE_MISSING, firstPackage);
        }
        if (!secondInstalled) {
            return new Decision(Type.PACKAGE_MISSING, secondPackage);
        }
        return new Decision(Type.ARM, null);
    }
}
