package org.dalvato.jammervpn;

/** Pure reducer for package-lifecycle broadcasts received while protection is active. */
final class PackageEventPolicy {
    enum Reaction {
        REESTABLISH,
        NOTIFY_REMOVED,
        IGNORE
    }

    static final String ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    static final String ACTION_PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    static final String ACTION_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    private PackageEventPolicy() {
    }

    static Reaction reactionFor(String action, boolean protectedPackage) {
        // Every action on a package that is not protected is ignored.
        if (!protectedPackage) {
            return Reaction.IGNORE;
        }
        if (ACTION_PACKAGE_ADDED.equals(action) || ACTION_PACKAGE_REPLACED.equals(action)) {
            // An install or update of a protected package re-establishes protection.
            return Reaction.REESTABLISH;
        }
        // A removal only notifies; it does not re-establish protection.
        if (ACTION_PACKAGE_REMOVED.equals(action)) {
            return Reaction.NOTIFY_REMOVED;
        }
        // A null or unrecognised action is ignored.
        return Reaction.IGNORE;
    }
}
