/*
 * Checks what a configuration must satisfy at each entry point. parseScoped writes exactly the two
 * packages into a parsed profile and refuses profiles off the expected shape. validateStrict
 * normalises a server-issued pair config and refuses values outside the tunnel contract.
 * PackageGate.check refuses bad package pairs. OrgAccountJsonCodec parses login and error bodies
 * strictly. Each refused case changes one thing from a value that passes.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** What a configuration must satisfy before it is stored or armed. Config parsing needs Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
    /**
     * Used as the peer public key in both PROFILE and the issued configs, and to build config
     * text.
     */
    private static final String KEY = "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=";
    /**
     * Baseline that parseScoped accepts. Each refused profile below is this text with one change.
     */
    private static final String PROFILE = "[Interface]\n"
            + "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "Address = 10.253.77.2/32\nDNS = 10.253.77.1\n\n[Peer]\n"
            + "PublicKey = " + KEY + "\nEndpoint = 127.0.0.1:51820\n"
            + "AllowedIPs = 0.0.0.0/0, ::/0\n";

    /**
     * Keepalive 25 and one bypass route are fixed, so only the fields under test vary.
     */
    private static ApprovedPairConfig issued(String address, String dns, String key, String endpoint,
                                             String allowedIps, Integer mtu) {
        return new ApprovedPairConfig(address, dns, key, endpoint, allowedIps, 25, mtu,
                Collections.singletonList("192.0.2.1/32"));
    }

    @Test
    public void scopedConfigsCarryExactlyThePairInTheirInterface() throws Exception {
        Config config = ConfigValidator.parseScoped(PROFILE, "a.b", "c.d");
        assertEquals(new HashSet<>(Arrays.asList("a.b", "c.d")),
                config.getInterface().getIncludedApplications());

        // In order: the profile already lists its own apps, the endpoint host changes, a second
        // Interface section is added, the header is renamed, IPv6 is dropped from AllowedIPs, DNS
        // is removed, and a second Peer is added.
        String[] refused = {
                PROFILE.replace("[Peer]", "IncludedApplications = x.y\n[Peer]"),
                PROFILE.replace("127.0.0.1", "198.51.100.1"),
                PROFILE + "[Interface]\n",
                PROFILE.replace("[Interface]", "[Peer0]"),
                PROFILE.replace("AllowedIPs = 0.0.0.0/0, ::/0", "AllowedIPs = 0.0.0.0/0"),
                PROFILE.replace("DNS = 10.253.77.1\n", ""),
                PROFILE + "\n[Peer]\nPublicKey = " + KEY + "\nAllowedIPs = 0.0.0.0/0, ::/0\n",
        };
        for (String profile : refused) {
            // The profile text is the failure message, and any exception type counts as a refusal.
            assertThrows(profile, Exception.class, () -> ConfigValidator.parseScoped(profile, "a.b", "c.d"));
        }
        // A package paired with itself and a name containing a hyphen are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ConfigValidator.parseScoped(PROFILE, "a.b", "a.b"));
        assertThrows(IllegalArgumentException.class, () -> ConfigValidator.parseScoped(PROFILE, "a.b", "c-d.e"));
    }

    @Test
    public void issuedConfigsMeetTheTunnelContract() throws Exception {
        // The padded address is trimmed and the allowed IPs are rewritten with ", ". A null MTU
        // becomes 1380 and is written into the built config text.
        ApprovedPairConfig valid = PairedConfigValidator.validateStrict(issued(" 10.253.77.9/32 ",
                "10.253.77.1", KEY, "127.0.0.1:51820", "0.0.0.0/0,::/0", null));
        assertEquals("10.253.77.9/32", valid.getAddress());
        assertEquals("0.0.0.0/0, ::/0", valid.getAllowedIps());
        assertEquals(Integer.valueOf(1380), valid.getMtu());
        assertTrue(PairedConfigBuilder.buildConfigText(valid, Key.fromBase64(KEY))
                .contains("MTU = 1380\n"));

        // In order: a /24 prefix, an address in another /24, a zero-padded octet, a hostname DNS,
        // a short key, a hostname endpoint, port 0, IPv4-only AllowedIPs and MTU 1500.
        ApprovedPairConfig[] refused = {
                issued("10.253.77.9/24", "10.253.77.1", KEY, "127.0.0.1:51820", "0.0.0.0/0, ::/0", null),
                issued("10.253.78.9/32", "10.253.77.1", KEY, "127.0.0.1:51820", "0.0.0.0/0, ::/0", null),
                issued("10.253.77.09/32", "10.253.77.1", KEY, "127.0.0.1:51820", "0.0.0.0/0, ::/0", null),
                issued("10.253.77.9/32", "dns.example", KEY, "127.0.0.1:51820", "0.0.0.0/0, ::/0", null),
                issued("10.253.77.9/32", "10.253.77.1", "AAAA", "127.0.0.1:51820", "0.0.0.0/0, ::/0", null),
                issued("10.253.77.9/32", "10.253.77.1", KEY, "vpn.example:51820", "0.0.0.0/0, ::/0", null),
                issued("10.253.77.9/32", "10.253.77.1", KEY, "127.0.0.1:0", "0.0.0.0/0, ::/0", null),
                issued("10.253.77.9/32", "10.253.77.1", KEY, "127.0.0.1:51820", "0.0.0.0/0", null),
                issued("10.253.77.9/32", "10.253.77.1", KEY, "127.0.0.1:51820", "0.0.0.0/0, ::/0", 1500),
        };
        for (ApprovedPairConfig config : refused) {
            assertThrows(IllegalArgumentException.class, () -> PairedConfigValidator.validateStrict(config));
        }
    }

    @Test
    public void packageGateRefusesOwnMalformedAndMissingPackages() {
        // Every package except gone.app counts as installed.
        PackageGate.InstalledPackages installed = pkg -> !pkg.equals("gone.app");
        // A valid pair must return without throwing.
        PackageGate.check("a.b", "c.d", "org.dalvato.jammervpn", installed);
        // Refused: this app's own package, an uninstalled one, a duplicate, a name without a dot,
        // a leading space and null.
        String[][] refused = {{"org.dalvato.jammervpn", "c.d"}, {"a.b", "gone.app"}, {"a.b", "a.b"},
                {"a", "c.d"}, {" a.b", "c.d"}, {null, "c.d"}};
        for (String[] pair : refused) {
            assertThrows(IllegalArgumentException.class,
                    () -> PackageGate.check(pair[0], pair[1], "org.dalvato.jammervpn", installed));
        }
    }

    @Test
    public void accountJsonIsParsedStrictly() throws Exception {
        OrgAccountJsonCodec codec = new OrgAccountJsonCodec();
        // The object is left open so each body can add mtu or bypass_routes inside config before
        // closing both objects with "}}".
        String config = "{\"address\":\"10.253.77.2/32\",\"dns\":\"10.253.77.1\",\"server_public_key\":\""
                + KEY + "\",\"endpoint\":\"127.0.0.1:51820\",\"allowed_ips\":\"0.0.0.0/0, ::/0\","
                + "\"persistent_keepalive\":25";
        // The padded device id is trimmed. A JSON null MTU stays null here, unlike
        // validateStrict's 1380 default, and an absent bypass_routes is null.
        AccountClient.LoginSuccess success = codec.parseLoginSuccess("{\"device_id\":\" d1 \","
                + "\"device_token\":\"t\",\"config\":" + config + ",\"mtu\":null}}");
        assertEquals("d1", success.deviceId);
        assertNull(success.config.getMtu());
        assertNull(success.config.getBypassRoutes());

        String[] refused = {
                "{\"device_id\":\"d1\",\"device_token\":\"  \",\"config\":" + config + "}}",
                "{\"device_id\":\"d1\",\"device_token\":\"t\",\"config\":" + config + ",\"mtu\":1380.0}}",
                "{\"device_id\":\"d1\",\"device_token\":\"t\",\"config\":" + config + ",\"mtu\":1500}}",
                "{\"device_id\":\"d1\",\"device_token\":\"t\",\"config\":" + config
                        + ",\"bypass_routes\":[\"192.0.2.1/32\",7]}}",
                "{\"device_id\":\"d1\",\"device_token\":\"t\",\"config\":" + config
                        + ",\"bypass_routes\":[\"10.0.0.0/16\"]}}",
                "{\"device_id\":\"d1\",\"device_token\":\"t\"}",
                "not json",
        };
        for (String body : refused) {
            assertThrows(body, AccountClient.CodecException.class, () -> codec.parseLoginSuccess(body));
        }

        // An absent max-devices field is null, and retry_after is read as a Long.
        AccountClient.AccountError error = codec.parseError("{\"error\":\"locked\",\"retry_after\":90}");
        assertEquals("locked", error.code);
        assertNull(error.maxDevices);
        assertEquals(Long.valueOf(90), error.retryAfterSeconds);
        // A non-numeric retry_after is refused rather than ignored.
        assertThrows(AccountClient.CodecException.class,
                () -> codec.parseError("{\"error\":\"locked\",\"retry_after\":\"soon\"}"));
    }
}
