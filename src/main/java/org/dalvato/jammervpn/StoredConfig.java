/*
 * Holds the stored tunnel config text and the two protected package names, which must be non-null,
 * plus an optional device token and bypass-route list that may be null. The shorter constructors
 * chain to the five-argument one, passing null for each optional field they omit. equals and
 * hashCode cover all five fields, so two configs match only when every field matches, including
 * both optional fields being null.
 */
package org.dalvato.jammervpn;

import java.util.List;
import java.util.Objects;

/**
 * The stored tunnel config and the two protected packages, plus the optional
 * provisioned {@code deviceToken} and bypass routes.
 */
public final class StoredConfig {
    private final String configText;
    private final String firstProtectedPackage;
    private final String secondProtectedPackage;
    private final String deviceToken;
    private final List<String> bypassRoutes;

    /**
     * Same as passing a null deviceToken and null bypassRoutes.
     */
    public StoredConfig(String configText, String firstProtectedPackage, String secondProtectedPackage) {
        this(configText, firstProtectedPackage, secondProtectedPackage, null);
    }

    public StoredConfig(String configText, String firstProtectedPackage,
                 String secondProtectedPackage, String deviceToken) {
        this(configText, firstProtectedPackage, secondProtectedPackage,
                deviceToken, null);
    }

    public StoredConfig(String configText, String firstProtectedPackage,
                 String secondProtectedPackage, String deviceToken,
                 List<String> bypassRoutes) {
        // A null required argument throws NullPointerException with the parameter name as its
        // message, before any field is set.
        this.configText = Objects.requireNonNull(configText, "configText");
        this.firstProtectedPackage =
                Objects.requireNonNull(firstProtectedPackage, "firstProtectedPackage");
        this.secondProtectedPackage =
                Objects.requireNonNull(secondProtectedPackage, "secondProtectedPackage");
        this.deviceToken = deviceToken;
        // The list reference is stored as given, not copied, so equality and hashing follow
        // whatever that list contains later.
        this.bypassRoutes = bypassRoutes;
    }

    public String getConfigText() {
        return configText;
    }

    public String getFirstProtectedPackage() {
        return firstProtectedPackage;
    }

    public String getSecondProtectedPackage() {
        return secondProtectedPackage;
    }

    /** The provisioned device credential, or null if none was given. */
    public String getDeviceToken() {
        return deviceToken;
    }

    /** Extra bypass routes, or null. */
    public List<String> getBypassRoutes() {
        // A null list and an empty list are different values for equals.
        return bypassRoutes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoredConfig)) {
            return false;
        }
        StoredConfig that = (StoredConfig) other;
        // Required fields are compared with equals directly, since the constructor rejected null;
        // the optional ones go through Objects.equals, so null matches null.
        return configText.equals(that.configText)
                && firstProtectedPackage.equals(that.firstProtectedPackage)
                && secondProtectedPackage.equals(that.secondProtectedPackage)
                && Objects.equals(deviceToken, that.deviceToken)
                && Objects.equals(bypassRoutes, that.bypassRoutes);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so configs that are equal have equal
        // hashes.
        return Objects.hash(configText, firstProtectedPackage, secondProtectedPackage,
                deviceToken, bypassRoutes);
    }
}
