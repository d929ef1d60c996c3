package org.dalvato.jammervpn;

/**
 * Boundary to the WireGuard tunnel engine.
 */
public interface WgEngine {
    String config(int handle);

    int socketV4(int handle);

    int socketV6(int handle);

    void turnOff(int handle);

    int turnOn(String ifName, int tunFd, String settings);

    /** Socket buffer diagnostics for a tunnel; empty by default. */
    default String socketBufferInfo(int handle) {
        // Implementations without diagnostics inherit this, so callers must accept an empty
        // string.
        return "";
    }
}
