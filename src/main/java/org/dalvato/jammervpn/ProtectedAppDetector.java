/*
 * Checks which of a fixed set of package names the given PackageGate.InstalledPackages reports as
 * installed, and condenses the answer into an immutable Detection. detect reads the probeOverride
 * hook once, builds one candidate list for the first protected app and one for the JammerVIO
 * variants, then picks a Kind. Missing apps win over ambiguity: if either side has nothing
 * installed the result is MISSING_APPS, whatever else is present. Otherwise two installed
 * JammerVIO candidates give CHOOSE_JAMMERVIO, and exactly one gives READY with both packages
 * filled in.
 */
package org.dalvato.jammervpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Detects the installed protected apps (TiviMate and JammerVIO) on-device from fixed
 * package names.
 */
public final class ProtectedAppDetector {
    public static final String TIVIMATE_PACKAGE = "ar.tvplayer.tv";

    public static final String TIVIMATE_APP_NAME = "TiviMate";
    public static final String JAMMERVIO_APP_NAME = "JammerVIO";

    /** The production JammerVIO package. */
    public static final String JAMMERVIO_RELEASE_PACKAGE = "com.nuvio.tv";
    /** The debug JammerVIO package. */
    public static final String JAMMERVIO_DEBUG_PACKAGE = "com.nuviodebug.com";

    private ProtectedAppDetector() {}

    /**
     * READY means one first package and exactly one JammerVIO package were found; CHOOSE_JAMMERVIO
     * means both JammerVIO candidates are installed; MISSING_APPS means at least one side has no
     * installed candidate.
     */
    public enum Kind { READY, CHOOSE_JAMMERVIO, MISSING_APPS }

    /**
     * Which fields are set depends on kind: MISSING_APPS fills only missingAppNames,
     * CHOOSE_JAMMERVIO fills the first package and the release/debug pair, and READY fills the
     * first and second packages.
     */
    public static final class Detection {
        private final Kind kind;
        private final String firstProtectedPackage;
        private final String secondProtectedPackage;
        private final String jammervioReleasePackage;
        private final String jammervioDebugPackage;
        private final List<String> missingAppNames;

        /**
         * The constructor has no access modifier, so only code in this package can build a
         * Detection.
         */
        Detection(Kind kind, String firstProtectedPackage, String secondProtectedPackage,
                  String jammervioReleasePackage, String jammervioDebugPackage,
                  List<String> missingAppNames) {
            this.kind = kind;
            this.firstProtectedPackage = firstProtectedPackage;
            this.secondProtectedPackage = secondProtectedPackage;
            this.jammervioReleasePackage = jammervioReleasePackage;
            this.jammervioDebugPackage = jammervioDebugPackage;
            this.missingAppNames = missingAppNames;
        }

        public Kind getKind() { return kind; }
        /** The detected TiviMate package, or null when kind == MISSING_APPS. */
        public String getFirstProtectedPackage() { return firstProtectedPackage; }
        /** The single installed JammerVIO package, or null unless kind == READY. */
        public String getSecondProtectedPackage() { return secondProtectedPackage; }
        /** The JammerVIO release package, set only when kind == CHOOSE_JAMMERVIO. */
        public String getJammervioReleasePackage() { return jammervioReleasePackage; }
        /** The JammerVIO debug package, set only when kind == CHOOSE_JAMMERVIO. */
        public String getJammervioDebugPackage() { return jammervioDebugPackage; }
        /**
         * In MISSING_APPS it holds TIVIMATE_APP_NAME and/or JAMMERVIO_APP_NAME in that order, as
         * an unmodifiable list; detect otherwise passes an empty list, so it is never null here.
         */
        public List<String> getMissingAppNames() { return missingAppNames; }
    }

    /** All package names the detector knows about. */
    public static List<String> candidatePackages() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(TIVIMATE_PACKAGE, JAMMERVIO_RELEASE_PACKAGE,
                JAMMERVIO_DEBUG_PACKAGE);
    }

    /** Probes TiviMate and the JammerVIO packages, or the override pair when one is set. */
    public static Detection detect(PackageGate.InstalledPackages installed) {
        // The volatile field is read once into a local so both candidate lists come from the same
        // snapshot, even if the override is cleared while detect runs.
        List<String> probe = probeOverride;
        List<String> tivimate = probe == null
                ? Collections.singletonList(TIVIMATE_PACKAGE)
                : Collections.singletonList(probe.get(0));
        List<String> jammer = probe == null
                ? Arrays.asList(JAMMERVIO_RELEASE_PACKAGE, JAMMERVIO_DEBUG_PACKAGE)
                : Collections.singletonList(probe.get(1));
        // With a one-element candidate list this is either that package or null.
        String firstPackage = firstInstalled(tivimate, installed);

        // Unlike the first side, every installed candidate is collected, because the count decides
        // between READY and CHOOSE_JAMMERVIO.
        List<String> jammerInstalled = new ArrayList<>();
        for (String candidate : jammer) {
            if (installed.isInstalled(candidate)) jammerInstalled.add(candidate);
        }

        List<String> missing = new ArrayList<>();
        // Example: nothing installed gives missing = [TIVIMATE_APP_NAME, JAMMERVIO_APP_NAME] and a
        // MISSING_APPS result with every package field null.
        if (firstPackage == null) missing.add(TIVIMATE_APP_NAME);
        if (jammerInstalled.isEmpty()) missing.add(JAMMERVIO_APP_NAME);
        if (!missing.isEmpty()) {
            return new Detection(Kind.MISSING_APPS, null, null, null, null,
                    Collections.unmodifiableList(missing));
        }
        // Reached only when both lists are non-empty; more than one installed JammerVIO candidate
        // leaves the second package null so the caller must pick one.
        if (jammerInstalled.size() > 1) {
            return new Detection(Kind.CHOOSE_JAMMERVIO, firstPackage, null,
                    jammer.get(0), jammer.get(1), Collections.emptyList());
        }
        return new Detection(Kind.READY, firstPackage, jammerInstalled.get(0),
                null, null, Collections.emptyList());
    }

    /**
     * Returns the first candidate in list order that is installed, or null when none is or the
     * list is empty.
     */
    private static String firstInstalled(List<String> candidates,
                                         PackageGate.InstalledPackages installed) {
        for (String candidate : candidates) {
            if (installed.isInstalled(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    // --- Instrumentation hooks ---

    private static volatile List<String> probeOverride;

    /**
     * True while detect uses the override pair instead of the fixed package names.
     */
    public static boolean isProbeOverrideActive() {
        return probeOverride != null;
    }

    /** Not available in this build: always throws. */
    public static void setProbeOverrideForInstrumentation(String firstPackage, String secondPackage) {
        throw new IllegalStateException("the probe-package override never exists in release builds");
    }

    /**
     * Later detect calls fall back to the fixed package names; calling it with no override set
     * changes nothing.
     */
    public static void clearProbeOverrideForInstrumentation() {
        probeOverride = null;
    }

}
