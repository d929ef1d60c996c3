package org.dalvato.jammervpn;

/**
 * Decides whether a detection result should start the pairing flow for a pair of
 * distinct protected packages or fall back to the plain detection path.
 */
public final class PairingSelection {

    public enum Outcome {
        /** Two distinct packages detected: start the pairing flow for them. */
        START_PAIRING,
        /** Anything else: the normal detection/selection path applies. */
        RUN_DETECTION
    }

    private final Outcome outcome;
    private final String firstProtectedPackage;
    private final String secondProtectedPackage;

    private PairingSelection(Outcome outcome, String firstProtectedPackage, String secondProtectedPackage) {
        this.outcome = outcome;
        this.firstProtectedPackage = firstProtectedPackage;
        this.secondProtectedPackage = secondProtectedPackage;
    }

    /**
     * @param detection       the detection-probe result, or null if the probe failed
     * @param pairedProviderPackage the package to use as the second protected package, or
     *                        null to use the detection's second package
     */
    public static PairingSelection evaluate(ProtectedAppDetector.Detection detection,
                                            String pairedProviderPackage) {
        // A failed probe never starts pairing, whatever package is passed in.
        if (detection == null) {
            return runDetection();
        }
        String first = detection.getFirstProtectedPackage();
        // A non-null pairedProviderPackage replaces the detected second package. With
        // CHOOSE_JAMMERVIO, where detection leaves the second package null, this is what lets
        // pairing start.
        String second = pairedProviderPackage != null ? pairedProviderPackage
                : detection.getSecondProtectedPackage();
        // Both packages must be present and differ. A pair such as ("a", "a") falls back to
        // detection.
        if (first != null && second != null && !first.equals(second)) {
            return new PairingSelection(Outcome.START_PAIRING, first, second);
        }
        return runDetection();
    }

    /**
     * The detection outcome carries no packages, so both package getters return null.
     */
    private static PairingSelection runDetection() {
        return new PairingSelection(Outcome.RUN_DETECTION, null, null);
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public boolean shouldStartPairing() {
        return outcome == Outcome.START_PAIRING;
    }

    public String getFirstProtectedPackage() {
        return firstProtectedPackage;
    }

    public String getSecondProtectedPackage() {
        return secondProtectedPackage;
    }
}
