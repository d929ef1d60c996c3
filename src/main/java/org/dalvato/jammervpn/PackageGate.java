/*
 * Validates the two package IDs an operator enters before they are protected. It checks format and
 * distinctness first, then that neither is this app's own package, then installation through the
 * injected InstalledPackages check. Each failure throws an IllegalArgumentException whose message
 * is meant for the operator; a normal return means every check passed.
 */
package org.dalvato.jammervpn;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Input gate for protecting an installed pair. Package IDs are selected by the operator; this
 * rejects malformed or missing identifiers and always rejects the tool's own package.
 */
final class PackageGate {
    /**
     * Needs two or more dot-separated runs of letters, digits or underscores: "com.example"
     * passes, while "example", "com..x" and "a-b.c" fail.
     */
    private static final Pattern PACKAGE_ID =
            Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");

    private PackageGate() {
    }

    interface InstalledPackages {
        boolean isInstalled(String packageName);
    }

    static void check(String first, String second, String ownPackage,
                      InstalledPackages installed) {
        Objects.requireNonNull(installed, "installed");
        validatePair(first, second);
        if (first.equals(ownPackage) || second.equals(ownPackage)) {
            throw new IllegalArgumentException("JammerVPN cannot protect its own package; " +
                    "the VPN owner app always bypasses its own tunnel, so remove "
                    + ownPackage + " from the protected pair");
        }
        if (!installed.isInstalled(first)) {
            throw new IllegalArgumentException(first + " is not installed or not visible to JammerVPN");
        }
        if (!installed.isInstalled(second)) {
            throw new IllegalArgumentException(second + " is not installed or not visible to JammerVPN");
        }
    }

    private static void validatePair(String first, String second) {
        // Blank detection trims, but the pattern then tests the untrimmed text, so " com.x" fails
        // on format; the equality check is exact and case-sensitive.
        if (first == null || second == null || first.trim().isEmpty() || second.trim().isEmpty()
                || first.equals(second)) {
            throw new IllegalArgumentException("enter two distinct installed package IDs; none are guessed or preselected");
        }
        if (!PACKAGE_ID.matcher(first).matches() || !PACKAGE_ID.matcher(second).matches()) {
            throw new IllegalArgumentException("package IDs must use dot-separated Android identifier characters");
        }
    }
}
