/*
 * Answers package questions through PackageManager for the calling user: whether a package is
 * installed and enabled, and what label to show for it. forContext wraps the install check as the
 * PackageGate.InstalledPackages callback.
 */
package org.dalvato.jammervpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** User-scoped installed-package visibility checks. */
public final class InstalledApps {
    private InstalledApps() {
    }

    public static boolean isInstalledForCurrentUser(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            // A package that is missing or not visible makes getApplicationInfo throw, so every
            // failure reads as not installed.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return installedForCurrentUser(info);
        } catch (Exception e) {
            return false;
        }
    }

    public static PackageGate.InstalledPackages forContext(Context context) {
        return packageName -> isInstalledForCurrentUser(context, packageName);
    }

    public static String labelOrPackageName(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            if (label != null) {
                String text = label.toString().trim();
                if (!text.isEmpty()) return text;
            }
        } catch (Exception ignored) {
        }
        // Falls back to the package name when the lookup fails or the label is blank.
        return packageName;
    }

    public static boolean installedForCurrentUser(ApplicationInfo info) {
        return info != null
                && installedForCurrentUser(info.flags, info.enabled);
    }

    /**
     * FLAG_INSTALLED reflects the current user; a disabled app counts as not installed even when
     * the flag is set.
     */
    public static boolean installedForCurrentUser(int flags, boolean enabled) {
        return enabled
                && (flags & ApplicationInfo.FLAG_INSTALLED) != 0;
    }
}
