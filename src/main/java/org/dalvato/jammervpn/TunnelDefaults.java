/*
 * Holds the default tunnel MTU and the range it may take.
 */
package org.dalvato.jammervpn;

final class TunnelDefaults {
    static final int MTU = 1380;
    static final int MTU_MIN = 1280;
    static final int MTU_MAX = 1420;

    private TunnelDefaults() {}
}
