/*
 * Immutable value holding one tunnel configuration. It has five required strings, checked non-null
 * at construction, an int keepalive, and an optional MTU and bypass-route list where null means
 * unset. The shorter constructors chain to the full one and pass null for the options they omit.
 * Each with-method builds a new instance with one field changed, so an existing config is never
 * modified.
 */
package org.dalvato.jammervpn;

import java.util.List;
import java.util.Objects;

/**
 * The backend tunnel configuration: device address, resolver, server key,
 * endpoint and AllowedIPs, plus keepalive and the optional MTU and bypass routes.
 */
public final class ApprovedPairConfig {
    private final String address;
    private final String dns;
    private final String serverPublicKey;
    private final String endpoint;
    private final String allowedIps;
    private final int persistentKeepalive;
    /**
     * The MTU is boxed so that null can mean no MTU, with no sentinel number needed.
     */
    private final Integer mtu;
    /**
     * The list is stored by reference, as given, so later changes the caller makes to it show
     * through getBypassRoutes.
     */
    private final List<String> bypassRoutes;

    public ApprovedPairConfig(String address,
                              String dns,
                              String serverPublicKey,
                              String endpoint,
                              String allowedIps,
                              int persistentKeepalive) {
        // Delegates with a null MTU, which then reaches the full constructor along with a null
        // bypass list.
        this(address, dns, serverPublicKey, endpoint, allowedIps, persistentKeepalive, null);
    }

    public ApprovedPairConfig(String address,
                              String dns,
                              String serverPublicKey,
                              String endpoint,
                              String allowedIps,
                              int persistentKeepalive,
                              Integer mtu) {
        this(address, dns, serverPublicKey, endpoint, allowedIps, persistentKeepalive, mtu, null);
    }

    /** Full constructor. {@code mtu} and {@code bypassRoutes} may be null (optional). */
    public ApprovedPairConfig(String address,
                              String dns,
                              String serverPublicKey,
                              String endpoint,
                              String allowedIps,
                              int persistentKeepalive,
                              Integer mtu,
                              List<String> bypassRoutes) {
        // requireNonNull throws NullPointerException naming the field, so a config missing e.g.
        // its endpoint fails at construction rather than when that value is later read.
        this.address = Objects.requireNonNull(address, "address");
        this.dns = Objects.requireNonNull(dns, "dns");
        this.serverPublicKey = Objects.requireNonNull(serverPublicKey, "serverPublicKey");
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        this.allowedIps = Objects.requireNonNull(allowedIps, "allowedIps");
        // The keepalive is not range-checked; any int, including zero or a negative value, is
        // stored as given.
        this.persistentKeepalive = persistentKeepalive;
        this.mtu = mtu;
        this.bypassRoutes = bypassRoutes;
    }

    public String getAddress() {
        return address;
    }

    public String getDns() {
        return dns;
    }

    public String getServerPublicKey() {
        return serverPublicKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAllowedIps() {
        return allowedIps;
    }

    public int getPersistentKeepalive() {
        return persistentKeepalive;
    }

    /** The tunnel MTU, or null when none is set. */
    public Integer getMtu() {
        return mtu;
    }

    /** The bypass-route set, or null when none is set. */
    public List<String> getBypassRoutes() {
        return bypassRoutes;
    }

    /** A copy with the keepalive replaced. */
    ApprovedPairConfig withPersistentKeepalive(int keepaliveSeconds) {
        // The other fields are passed unchanged, including the same bypass-list reference, so the
        // copy and the original share that list.
        return new ApprovedPairConfig(address, dns, serverPublicKey, endpoint, allowedIps,
                keepaliveSeconds, mtu, bypassRoutes);
    }

    /** A copy with the MTU replaced. */
    ApprovedPairConfig withMtu(Integer mtuValue) {
        return new ApprovedPairConfig(address, dns, serverPublicKey, endpoint, allowedIps,
                persistentKeepalive, mtuValue, bypassRoutes);
    }

    /** A copy with the bypass-route set replaced. */
    ApprovedPairConfig withBypassRoutes(List<String> routes) {
        // Passing null gives a copy with no bypass-route set, because null means none is set.
        return new ApprovedPairConfig(address, dns, serverPublicKey, endpoint, allowedIps,
                persistentKeepalive, mtu, routes);
    }
}
