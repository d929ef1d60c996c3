/*
 * Checks a WireGuard config and a pair of package IDs, and rewrites the config so that its single
 * [Interface] section names exactly those two apps in an IncludedApplications line. parseScoped
 * rejects placeholder text and any existing app-routing line, finds where the [Interface] section
 * ends, inserts the directive there, and parses the result with the WireGuard library. It then
 * runs validate and confirms that the parsed allowlist equals the requested pair. validate
 * enforces one peer, IPv4 and IPv6 default routes, a DNS server, two included apps and no excluded
 * apps.
 */
package org.dalvato.jammervpn;

import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class ConfigValidator {
    /**
     * Requires at least two dot-separated segments of letters, digits or underscores, so "a.b"
     * passes and "ab" or "a..b" fails.
     */
    private static final Pattern PACKAGE_ID = Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");
    /**
     * Case-insensitive and anchored at line start, so "  excludedapplications =" also matches.
     */
    private static final Pattern APP_ROUTING_DIRECTIVE =
            Pattern.compile("(?i)^\\s*(IncludedApplications|ExcludedApplications)\\s*=");

    private ConfigValidator() {}

    static Config parseScoped(String rawConfig, String first, String second)
            throws Exception {
        validatePackagePair(first, second);
        if (rawConfig.toLowerCase(Locale.ROOT).contains("replace_with_")
                || rawConfig.contains("198.51.100.1")) {
            throw new IllegalArgumentException("replace the documentation-only placeholders "
                    + "with an authorized test tunnel config");
        }

        // \R splits on any line break, and the limit of -1 keeps trailing empty lines so the
        // rebuilt text keeps them.
        String[] lines = rawConfig.split("\\R", -1);
        int interfaceStart = -1;
        for (int i = 0; i < lines.length; i++) {
            if (APP_ROUTING_DIRECTIVE.matcher(lines[i]).find()) {
                throw new IllegalArgumentException("remove existing app-routing directives; "
                        + "this harness owns the allowlist");
            }
            // The header match is exact and case-sensitive after trimming; a second match rejects
            // the config.
            if (lines[i].trim().equals("[Interface]")) {
                if (interfaceStart >= 0) {
                    throw new IllegalArgumentException("configuration must contain exactly "
                            + "one [Interface] section");
                }
                interfaceStart = i;
            }
        }
        if (interfaceStart < 0) {
            throw new IllegalArgumentException("configuration must contain exactly one "
                    + "[Interface] section");
        }
        // The end of the input is the default insertion point for a config where [Interface] is
        // the last section.
        int insertAt = lines.length;
        for (int i = interfaceStart + 1; i < lines.length; i++) {
            if (lines[i].trim().matches("\\[[^]]+\\]")) {
                insertAt = i;
                break;
            }
        }

        String directive = "IncludedApplications = " + first + ", " + second;
        StringBuilder scoped = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            // The directive goes just before the next section header, so it still belongs to
            // [Interface].
            if (i == insertAt) {
                scoped.append(directive).append('\n');
            }
            scoped.append(lines[i]);
            if (i < lines.length - 1) {
                scoped.append('\n');
            }
        }
        // For example, ["[Interface]", "PrivateKey = k"] leaves insertAt at 2, so the directive is
        // appended after a newline.
        if (insertAt == lines.length) {
            scoped.append('\n').append(directive).append('\n');
        }

        Config config = validate(Config.parse(new BufferedReader(
                new StringReader(scoped.toString()))));
        Set<String> expected = new HashSet<>();
        expected.add(first);
        expected.add(second);
        // Set equality fails if parsing lost, added or merged any package.
        if (!config.getInterface().getIncludedApplications().equals(expected)) {
            throw new IllegalArgumentException("WireGuard config did not retain exactly "
                    + "the requested app allowlist");
        }
        return config;
    }

    private static void validatePackagePair(String first, String second) {
        // Null, blank or identical IDs are rejected before the format check.
        if (first == null || second == null || first.trim().isEmpty()
                || second.trim().isEmpty() || first.equals(second)) {
            throw new IllegalArgumentException("enter two distinct installed package "
                    + "IDs; none are guessed or preselected");
        }
        if (!PACKAGE_ID.matcher(first).matches()
                || !PACKAGE_ID.matcher(second).matches()) {
            throw new IllegalArgumentException("package IDs must use dot-separated "
                    + "Android identifier characters");
        }
    }

    static Config validate(Config config) {
        if (config.getPeers().size() != 1) {
            throw new IllegalArgumentException("Phase 1 requires exactly one WireGuard peer");
        }
        List<Peer> peers = config.getPeers();
        boolean ipv4Default = false;
        boolean ipv6Default = false;
        for (InetNetwork route : peers.get(0).getAllowedIps()) {
            if (route.getMask() == 0 && route.getAddress() instanceof Inet4Address) {
                ipv4Default = true;
            }
            if (route.getMask() == 0 && route.getAddress() instanceof Inet6Address) {
                ipv6Default = true;
            }
        }
        if (!ipv4Default || !ipv6Default) {
            throw new IllegalArgumentException("Phase 1 requires default routes for both "
                    + "IPv4 and IPv6");
        }
        if (config.getInterface().getDnsServers().isEmpty()) {
            throw new IllegalArgumentException("Phase 1 requires an explicit DNS server");
        }
        // Repeats a condition of parseScoped because validate can also be called on its own.
        if (config.getInterface().getIncludedApplications().size() != 2) {
            throw new IllegalArgumentException("Phase 1 config must include exactly two "
                    + "protected applications");
        }
        if (!config.getInterface().getExcludedApplications().isEmpty()) {
            throw new IllegalArgumentException("Phase 1 does not allow excluded-application "
                    + "rules");
        }
        return config;
    }
}
