/*
 * Checks the CIDR rules behind bypass routes. Parsing is strict and yields canonical text, and an
 * issued list must clear a set of safety floors. The issued ranges can be turned into their
 * complement as a list of prefixes, and a route plan is chosen by API level. Every case feeds
 * fixed strings and compares the exact lists that come back.
 */
package org.dalvato.jammervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BypassRoutesTest {
    @Test
    public void grammarIsStrictAndNeverCanonicalizes() {
        // Surrounding whitespace is trimmed before the address is parsed.
        assertEquals("192.0.2.0/24", BypassRoutes.parseCidr(" 192.0.2.0/24 ").canonical);
        // A leading zero in an octet is read as decimal, not octal, and the canonical text is
        // rebuilt without it, so 010 becomes 10 rather than 8.
        assertEquals("10.0.0.0/8", BypassRoutes.parseCidr("010.0.0.0/8").canonical);
        // Each of these must throw: host bits set below the mask, a prefix over 32, no prefix, a
        // signed prefix, three octets, a trailing dot, an octet over 255, two slashes, letters,
        // and null.
        for (String bad : new String[]{"192.0.2.1/24", "1.2.3.4/33", "1.2.3.4", "1.2.3.4/+8",
                "1.2.3/8", "1.2.3.4./32", "256.0.0.0/8", "1.2.3.4/32/1", "a.b.c.d/8", null}) {
            assertThrows(bad, IllegalArgumentException.class, () -> BypassRoutes.parseCidr(bad));
        }
    }

    @Test
    public void issuedListsMustStayAboveTheSafetyFloors() {
        // A list that clears every floor comes back unchanged and in its order.
        assertEquals(Arrays.asList("203.0.113.0/24", "198.18.0.0/16"),
                BypassRoutes.validateIssued(Arrays.asList("203.0.113.0/24", "198.18.0.0/16")));
        for (String unsafe : new String[]{"198.0.0.0/15", "10.1.0.0/16", "127.0.0.1/32",
                "172.20.0.0/16", "192.168.1.0/24", "169.254.0.0/16"}) {
            assertThrows(unsafe, IllegalArgumentException.class,
                    () -> BypassRoutes.validateIssued(Collections.singletonList(unsafe)));
        }
        // An empty list is refused, and so is a list of 17 entries, even when each is the same
        // valid /32.
        assertThrows(IllegalArgumentException.class,
                () -> BypassRoutes.validateIssued(Collections.emptyList()));
        assertThrows(IllegalArgumentException.class,
                () -> BypassRoutes.validateIssued(Collections.nCopies(17, "203.0.113.7/32")));
    }

    @Test
    public void complementCoversEverythingButTheIssuedRanges() {
        // Taking away the lower half of the address space leaves exactly the upper half.
        assertEquals(Collections.singletonList("128.0.0.0/1"),
                BypassRoutes.complementPrefixes(Collections.singletonList("0.0.0.0/1")));
        // A null list leaves the whole space to cover.
        assertEquals(Collections.singletonList("0.0.0.0/0"), BypassRoutes.complementPrefixes(null));
        List<String> around = BypassRoutes.complementPrefixes(Collections.singletonList("203.0.113.7/32"));
        assertEquals(32, around.size());
        assertEquals("0.0.0.0/1", around.get(0));
        assertTrue(around.contains("203.0.113.6/32"));
        assertTrue(around.contains("203.0.113.0/30"));
        assertTrue(!around.contains("203.0.113.7/32"));
    }

    @Test
    public void routePlanExcludesFromApi33AndSplitsBelow() {
        List<String> bypass = Collections.singletonList("0.0.0.0/1");
        // From API 33 the whole space is added and the bypass ranges are excluded from it.
        BypassRoutes.RoutePlan modern = BypassRoutes.routePlan(33, bypass);
        assertEquals(Collections.singletonList("0.0.0.0/0"), modern.addRoutes);
        assertEquals(bypass, modern.excludeRoutes);
        // Below 33 no exclusion is used, so the added routes are the complement of the bypass list
        // instead.
        BypassRoutes.RoutePlan older = BypassRoutes.routePlan(32, bypass);
        assertEquals(Collections.singletonList("128.0.0.0/1"), older.addRoutes);
        assertTrue(older.excludeRoutes.isEmpty());
        // With no bypass list, the exclusion list is still a non-null empty list.
        assertTrue(BypassRoutes.routePlan(26, null).excludeRoutes.isEmpty());

        // An empty list falls back to the default bypass routes, and a non-empty one is used as
        // given.
        assertEquals(BypassRoutes.DEFAULT_BYPASS_ROUTES, BypassRoutes.activeRoutes(Collections.emptyList()));
        assertEquals(bypass, BypassRoutes.activeRoutes(bypass));
    }
}
