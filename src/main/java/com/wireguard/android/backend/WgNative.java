/*
 * Passes each tunnel, socket, config and AEAD benchmark call straight through to the same-named
 * static method on GoBackend, so callers outside the backend package can reach them. The class
 * holds no state and adds no logic of its own. The one exception is the socket-buffer query, where
 * a null report is turned into an empty string.
 */
package com.wireguard.android.backend;

import com.wireguard.util.NonNullForAll;

/**
 * Public entry points that forward to the native calls on {@link GoBackend}.
 */
@NonNullForAll
public final class WgNative {
    /**
     * The private constructor keeps this holder of static forwarders from ever being instantiated.
     */
    private WgNative() {}

    public static int wgTurnOn(final String ifName, final int tunFd, final String settings) {
        return GoBackend.wgTurnOn(ifName, tunFd, settings);
    }

    public static void wgTurnOff(final int tunnelHandle) {
        GoBackend.wgTurnOff(tunnelHandle);
    }

    public static int wgGetSocketV4(final int tunnelHandle) {
        return GoBackend.wgGetSocketV4(tunnelHandle);
    }

    public static int wgGetSocketV6(final int tunnelHandle) {
        return GoBackend.wgGetSocketV6(tunnelHandle);
    }

    public static String wgGetConfig(final int tunnelHandle) {
        return GoBackend.wgGetConfig(tunnelHandle);
    }

    /** Socket-buffer info for the tunnel, or an empty string when none is reported. */
    public static String wgGetSocketBufferInfo(final int tunnelHandle) {
        final String info = GoBackend.wgGetSocketBufferInfo(tunnelHandle);
        // Normalising null here means callers can display or concatenate the result without a null
        // check of their own.
        return info == null ? "" : info;
    }

    public static String wgBenchAead(int mib, int chunkBytes) {
        return GoBackend.wgBenchAead(mib, chunkBytes);
    }

    public static String wgBenchAeadImpl(int mib, int chunkBytes, int implementation) {
        return GoBackend.wgBenchAeadImpl(mib, chunkBytes, implementation);
    }

    public static String wgSelfTestAead() {
        return GoBackend.wgSelfTestAead();
    }

}
