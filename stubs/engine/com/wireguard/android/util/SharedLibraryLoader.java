/*
 * Stand-in for the WireGuard library's SharedLibraryLoader. On a device it loads libwg-go.so;
 * here the engine is the in-JVM GoBackend stand-in beside it, so there is no library to load.
 */
package com.wireguard.android.util;

import android.content.Context;

public final class SharedLibraryLoader {
    private SharedLibraryLoader() {}

    public static void loadSharedLibrary(final Context context, final String libName) {
        // Nothing to load: the GoBackend stand-in runs in this JVM.
    }
}
