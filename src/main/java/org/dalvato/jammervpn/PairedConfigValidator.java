/*
 * Checks every field of an ApprovedPairConfig in a fixed order and throws IllegalArgumentException
 * at the first bad one, so the message names that field. On success it returns a new config with
 * trimmed strings, the canonical AllowedIPs text and a concrete MTU. The address must be a /32
 * host in one fixed subnet. The DNS and endpoint host must be dotted IPv4 literals, and the server
 * key must decode to 32 bytes.
 */
package org.dalvato.jammervpn;

import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Strict value validation for an approved Paired Mode config. It applies the exact tunnel
 * contract before {@link PairedConfigBuilder} writes a WireGuard profile. It is pure and
 * Android-free.
 */
final class PairedConfigValidator {
    private static final String TUNNEL_PREFIX = "10.253.77.";
    private static final String ALLOWED_IPS_CANONICAL = "0.0.0.0/0, ::/0";
    /**
     * Matches one decimal octet from 0 to 255 without leading zeros: "0", "99" and "255" match,
     * while "256" and "01" do not.
     */
    private static final Pattern IPV4_OCTET = Pattern.compile(
            "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

    private PairedConfigValidator() {
    }

    /** Returns a normalized copy on success; throws an IAE naming the defect otherwise. */
    static ApprovedPairConfig validateStrict(ApprovedPairConfig config) {
        String address = requireTunnelAddress(config.getAddress());
        requireIpv4Literal(config.getDns(), "dns");
        requireServerKey(config.getServerPublicKey());
        requireEndpoint(config.getEndpoint());
        String allowed = requireAllowedIps(config.getAllowedIps());
        requireKeepalive(config.getPersistentKeepalive());
        int mtu = requireMtu(config.getMtu());
        List<String> bypass = requireBypassRoutes(config.getBypassRoutes());
        // The helpers only validate, so strings are trimmed again here; keepalive passes through
        // unchanged.
        return new ApprovedPairConfig(address, config.getDns().trim(),
                config.getServerPublicKey().trim(), config.getEndpoint().trim(),
                allowed, config.getPersistentKeepalive(), mtu, bypass);
    }

    private static String requireTunnelAddress(String raw) {
        String value = raw == null ? "" : raw.trim();
        int slash = value.lastIndexOf('/');
        if (slash < 0 || !"32".equals(value.substring(slash + 1))) {
            throw new IllegalArgumentException("paired address must carry a /32 mask");
        }
        String host = value.substring(0, slash);
        if (!host.startsWith(TUNNEL_PREFIX)) {
            throw new IllegalArgumentException("paired address is outside the tunnel subnet");
        }
        // The remainder after the prefix must be a single octet, so "10.253.77.1.2/32" fails.
        String lastOctet = host.substring(TUNNEL_PREFIX.length());
        if (!IPV4_OCTET.matcher(lastOctet).matches()) {
            throw new IllegalArgumentException("paired address is malformed");
        }
        return value;
    }

    private static void requireIpv4Literal(String raw, String field) {
        if (raw == null || !isIpv4Literal(raw.trim())) {
            throw new IllegalArgumentException(field + " must be an IPv4 address");
        }
    }

    private static void requireServerKey(String raw) {
        final byte[] decoded;
        try {
            // Null or blank text decodes to zero bytes and fails the length check; the basic
            // decoder rejects characters outside the standard alphabet, such as '-' or a line
            // break.
            decoded = Base64.getDecoder().decode(raw == null ? "" : raw.trim());
        } catch (IllegalArgumentException malformed) {
            throw new IllegalArgumentException("server key must be base64");
        }
        // A 44-character base64 string ending in one '=' decodes to 32 bytes.
        if (decoded.length != 32) {
            throw new IllegalArgumentException("server key must be 32 bytes");
        }
    }

    private static void requireEndpoint(String raw) {
        String value = raw == null ? "" : raw.trim();
        int colon = value.lastIndexOf(':');
        if (colon <= 0 || colon == value.length() - 1) {
            throw new IllegalArgumentException("endpoint must be host:port");
        }
        requireIpv4Literal(value.substring(0, colon), "endpoint host");
        final int port;
        try {
            port = Integer.parseInt(value.substring(colon + 1));
        } catch (NumberFormatException malformed) {
            throw new IllegalArgumentException("endpoint port must be numeric");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("endpoint port is out of range");
        }
    }

    private static String requireAllowedIps(String raw) {
        String value = raw == null ? "" : raw.replaceAll("\\s+", "");
        if (!ALLOWED_IPS_CANONICAL.replaceAll("\\s+", "").equals(value)) {
            throw new IllegalArgumentException("allowed IPs must be exactly the two default routes");
        }
        return ALLOWED_IPS_CANONICAL;
    }

    private static void requireKeepalive(int value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("persistent keepalive is out of range");
        }
    }

    private static int requireMtu(Integer raw) {
        if (raw == null) {
            // No issued MTU means the default, so the returned config always carries one.
            return TunnelDefaults.MTU;
        }
        if (raw < TunnelDefaults.MTU_MIN || raw > TunnelDefaults.MTU_MAX) {
            throw new IllegalArgumentException("issued MTU is out of range");
        }
        return raw;
    }

    private static List<String> requireBypassRoutes(
            List<String> raw) {
        // Null stays null; an empty list still goes to validateIssued.
        if (raw == null) return null;
        return BypassRoutes.validateIssued(raw);
    }

    private static boolean isIpv4Literal(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // A limit of -1 keeps trailing empty parts, so "1.2.3.4." splits into five parts and
        // fails, as does "1.2.3" with three.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!IPV4_OCTET.matcher(part).matches()) {
                return false;
            }
        }
        return true;
    }
}
