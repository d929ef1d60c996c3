/*
 * Implements WgEngine by passing each call straight to WgNative's JNI functions. The constructor
 * loads the wg-go library, so an instance must exist before any native call. turnOn returns the
 * handle that the other methods take.
 */
package org.dalvato.jammervpn;

import android.content.Context;

import com.wireguard.android.backend.WgNative;
import com.wireguard.android.util.SharedLibraryLoader;

import java.util.Objects;

/** Production JNI adapter over the wg-go native bridge. */
public final class NativeWgEngine implements WgEngine {

    /** Loads the wg-go native bridge before the first JNI call can occur. */
    public NativeWgEngine(final Context context) {
        // Checked before loading so that a null context fails with a named message.
        Objects.requireNonNull(context, "context");
        SharedLibraryLoader.loadSharedLibrary(context, "wg-go");
    }

    @Override
    public int turnOn(final String ifName, final int tunFd, final String settings) {
        return WgNative.wgTurnOn(ifName, tunFd, settings);
    }

    @Override
    public void turnOff(final int handle) {
        WgNative.wgTurnOff(handle);
    }

    @Override
    public int socketV4(final int handle) {
        return WgNative.wgGetSocketV4(handle);
    }

    @Override
    public int socketV6(final int handle) {
        return WgNative.wgGetSocketV6(handle);
    }

    @Override
    public String config(final int handle) {
        final String v = WgNative.wgGetConfig(handle);
        // A null config becomes an empty string; the other methods pass native results through
        // unchanged.
        return v == null ? "" : v;
    }

    @Override
    public String socketBufferInfo(final int handle) {
        return WgNative.wgGetSocketBufferInfo(handle);
    }
}
