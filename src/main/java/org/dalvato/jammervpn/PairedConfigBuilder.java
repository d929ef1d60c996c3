package org.dalvato.jammervpn;

import com.wireguard.crypto.Key;

/** Builds the Paired Mode profile text from validated server fields and the local key. */
final class PairedConfigBuilder {
    private PairedConfigBuilder() {
    }

    static String buildConfigText(ApprovedPairConfig config, Key clientPrivateKey) {
        // The default matches the one PairedConfigValidator uses when no MTU is issued.
        int mtu = config.getMtu() != null ? config.getMtu() : TunnelDefaults.MTU;
        // The output is the WireGuard profile text and embeds the private key in plain base64.
        return "[Interface]\n" +
                "PrivateKey = " + clientPrivateKey.toBase64() + "\n" +
                "Address = " + config.getAddress() + "\n" +
                "DNS = " + config.getDns() + "\n" +
                "MTU = " + mtu + "\n\n" +
                "[Peer]\n" +
                "PublicKey = " + config.getServerPublicKey() + "\n" +
                "Endpoint = " + config.getEndpoint() + "\n" +
                "AllowedIPs = " + config.getAllowedIps() + "\n" +
                "PersistentKeepalive = " + config.getPersistentKeepalive() + "\n";
    }
}
