package org.dalvato.jammervpn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Pure, Android-free policy for the fixed bypass routes.
 * Parses and validates IPv4 CIDRs numerically (no dependency on
 * {@code InetAddress} canonicalization behavior), derives the complement
 * split for older API levels, and resolves the active value precedence.
 *
 * <h2>Strict CIDR grammar (no lenient parsing)</h2>
 * Decimal digits only (a regex check precedes any numeric conversion, so no
 * radix surprises from {@code Integer.parseInt("0x7f")} etc), exactly four
 * octets each 0..255, no separators/whitespace/hostnames/IPv6, and a single
 * {@code "/"} with a decimal prefix 0..32 whose network identity has no
 * host bits set (no canonicalization/normalization — rejected, not fixed up).
 *
 * <h2>Safety floors</h2>
 * {@link #validateIssued} additionally:
 * <ul>
 *   <li>rejects prefixes shorter than /16 ({@link #MIN_PREFIX});
 *   <li>rejects private, loopback, and link-local ranges
 *       ({@link Cidr#isPrivateLoopbackOrLinkLocal});
 *   <li>enforces {@link #MAX_ENTRIES}.
 * </ul>
 */
public final class BypassRoutes {
    /** Maximum number of bypass entries accepted. */
    public static final int MAX_ENTRIES = 16;
    /** Reject bypass prefixes shorter than /16. */
    public static final int MIN_PREFIX = 16;
    /**
     * First Android API level able to carve exclusion routes out of the
     * default route. Below this, the complement split is installed instead
     * (see {@link #complementPrefixes(List)}).
     */
    public static final int EXCLUDE_ROUTE_API_LEVEL = 33;

    /** The compiled default bypass set: a single /32 host. */
    public static final List<String> DEFAULT_BYPASS_ROUTES =
            Collections.unmodifiableList(List.of("203.0.113.7/32"));

    /**
     * A validated-grammar IPv4 CIDR in comparable form: the network's first
     * and last address as unsigned 32-bit values (in a {@code long}), its
     * prefix, and the canonical string (same value as the input — the
     * prefix-bits-zero rule guarantees no canonicalization was needed).
     */
    static final class Cidr {
        final long first;
        final long last;
        final int prefix;
        final String canonical;

        Cidr(long first, long last, int prefix, String canonical) {
            this.first = first;
            this.last = last;
            this.prefix = prefix;
            this.canonical = canonical;
        }

        /**
         * Reads only the first two octets of the network address. That fully classifies a range of
         * /16 or longer, and validateIssued rejects shorter prefixes before calling this.
         */
        boolean isPrivateLoopbackOrLinkLocal() {
            int a = (int) (first >>> 24);
            int b = (int) ((first >>> 16) & 0xFF);
            return a == 10                                   // 10/8
                    || a == 127                              // loopback
                    || (a == 172 && b >= 16 && b <= 31)      // 172.16/12
                    || (a == 192 && b == 168)                // 192.168/16
                    || (a == 169 && b == 254);               // link-local
        }
    }

    /** Anchored, digits-only octet grammar (no Java $ trailing-newline). */
    private static final Pattern DIGITS_1_3 = Pattern.compile("[0-9]{1,3}");
    private static final Pattern DIGITS_1_2 = Pattern.compile("[0-9]{1,2}");

    private BypassRoutes() {
    }

    /**
     * Parse one IPv4 CIDR under the strict grammar, rejecting every
     * deviation (see class docs). Returns the comparable form.
     */
    static Cidr parseCidr(String text) {
        // Null becomes the empty string and fails the slash check below, so it is rejected like
        // any other malformed entry. Only surrounding whitespace is trimmed; inner whitespace
        // fails the digit checks.
        String input = text == null ? "" : text.trim();
        int slash = input.indexOf('/');
        // Exactly one slash, a non-empty address prefix, a non-empty prefix.
        if (slash <= 0 || slash == input.length() - 1
                || input.indexOf('/', slash + 1) >= 0) {
            throw new IllegalArgumentException(
                    "bypass entry must be an IPv4 CIDR");
        }
        long address = parseDottedQuad(input.substring(0, slash));

        String prefixText = input.substring(slash + 1);
        // The digits-only match runs before parseInt, which would otherwise accept signs such as
        // "+8" or "-1". Two digits cap the value at 99 before the range check.
        if (!DIGITS_1_2.matcher(prefixText).matches()) {
            throw new IllegalArgumentException(
                    "bypass prefix must be numeric");
        }
        int prefix = Integer.parseInt(prefixText);
        if (prefix > 32) {
            throw new IllegalArgumentException(
                    "bypass prefix is out of range");
        }
        // No host bits set: the network identity must be the literal,
        // masked address (no silent canonicalization).
        long size = 1L << (32 - prefix);            // 2^32 for prefix 0
        // Worked values: /24 gives size 256 and mask 0xFFFFFF00; /32 gives size 1 and mask
        // 0xFFFFFFFF; /0 gives size 2^32 and mask 0.
        long mask = ~(size - 1L) & 0xFFFFFFFFL;
        if ((address & mask) != address) {
            throw new IllegalArgumentException(
                    "bypass network address must be masked (no host bits)");
        }
        // last is first + size - 1, e.g. first + 255 for a /24. The string is rebuilt from the
        // numbers, so an octet written "010" comes back as "10".
        return new Cidr(address, address + size - 1L, prefix,
                dotted(address) + "/" + prefix);
    }

    /** Anchored-regex IPv4 literal -> unsigned 32 bits in a long. */
    private static long parseDottedQuad(String address) {
        // Limit -1 keeps trailing empty parts. "1.2.3.4." splits into five parts and "1.2.3." has
        // an empty fourth part; both are rejected.
        String[] octets = address.split("\\.", -1);
        if (octets.length != 4) {
            throw new IllegalArgumentException(
                    "bypass address must be an IPv4 literal");
        }
        long value = 0L;
        for (String octet : octets) {
            // Checked before parseInt so signs and non-digits never reach it. Three digits allow
            // up to 999, hence the range check below.
            if (!DIGITS_1_3.matcher(octet).matches()) {
                throw new IllegalArgumentException(
                        "bypass address must be an IPv4 literal");
            }
            int o = Integer.parseInt(octet);
            if (o > 255) {
                throw new IllegalArgumentException(
                        "bypass address must be an IPv4 literal");
            }
            value = (value << 8) | o;
        }
        return value;
    }

    private static String dotted(long address) {
        // The top octet needs no mask because the value never exceeds 0xFFFFFFFF.
        return ((address >>> 24)) + "." + ((address >>> 16) & 0xFF)
                + "." + ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
    }

    /**
     * Validate an issued bypass list — additionally to {@link #parseCidr}:
     * prefix at least {@link #MIN_PREFIX}, not private/loopback/link-local,
     * non-empty, at most {@link #MAX_ENTRIES}. Returns the canonical CIDR
     * strings.
     */
    public static List<String> validateIssued(List<String> routes) {
        // Null and empty are both rejected. The size limit is checked before any entry is parsed.
        if (routes == null || routes.isEmpty()) {
            throw new IllegalArgumentException(
                    "bypass list must not be empty");
        }
        if (routes.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException(
                    "bypass list exceeds the entry limit");
        }
        List<String> canonical = new ArrayList<>(routes.size());
        for (String route : routes) {
            Cidr cidr = parseCidr(route);
            // The prefix floor must come before the private-range check, which reads only the
            // first two octets.
            if (cidr.prefix < MIN_PREFIX) {
                throw new IllegalArgumentException(
                        "bypass prefix is shorter than allowed");
            }
            if (cidr.isPrivateLoopbackOrLinkLocal()) {
                throw new IllegalArgumentException(
                        "bypass entry is a private, loopback, or link-local range");
            }
            // Any bad entry throws, so the list is accepted whole or not at all.
            canonical.add(cidr.canonical);
        }
        return Collections.unmodifiableList(canonical);
    }

    /**
     * Complement of {@code issued} within 0.0.0.0/0, as the minimal list of
     * disjoint CIDRs: for each gap between the sorted issued ranges,
     * decompose it into the maximal aligned prefixes. Input must be
     * parseable CIDRs (any prefix 0..32); the empty input yields
     * {@code 0.0.0.0/0}.
     */
    public static List<String> complementPrefixes(List<String> issued) {
        List<Cidr> cidrs = new ArrayList<>();
        if (issued != null) {
            for (String route : issued) {
                cidrs.add(parseCidr(route));
            }
        }
        // Sorting by first address lets one cursor sweep find the gaps in order. Overlapping or
        // nested inputs are tolerated because the cursor only moves forward.
        cidrs.sort(Comparator.comparingLong(c -> c.first));

        List<String> out = new ArrayList<>();
        long cursor = 0L;                 // next address to cover
        for (Cidr cidr : cidrs) {
            if (cidr.first > cursor) {
                emitGap(out, cursor, cidr.first - 1L);
            }
            cursor = Math.max(cursor, cidr.last + 1L);
        }
        if (cursor <= 0xFFFFFFFFL) {
            emitGap(out, cursor, 0xFFFFFFFFL);
        }
        return Collections.unmodifiableList(out);
    }

    /** Decompose [start..end] into maximal aligned CIDR blocks. */
    private static void emitGap(List<String> out, long start, long end) {
        while (start <= end) {
            long maxAlignedBySize = (start == 0L)
                    ? (1L << 32)
                    : Long.lowestOneBit(start);
            long maxFitsRemaining =
                    Long.highestOneBit(end - start + 1L);   // power of two
            long blockSize = Math.min(maxAlignedBySize, maxFitsRemaining);
            // blockSize is always a power of two; 2^32 maps to /0 and 1 maps to /32.
            int prefix = 32 - Long.numberOfTrailingZeros(blockSize);
            out.add(dotted(start) + "/" + prefix);
            start += blockSize;
        }
    }

    /** The planned {@code VpnService.Builder} routing for one apply. */
    public static final class RoutePlan {
        /** Routes to add via {@code addRoute}, in order. */
        public final List<String> addRoutes;
        /** Routes to add via repeated {@code excludeRoute} (API 33+). */
        public final List<String> excludeRoutes;

        RoutePlan(List<String> addRoutes, List<String> excludeRoutes) {
            this.addRoutes = addRoutes;
            this.excludeRoutes = excludeRoutes;
        }
    }

    /**
     * Routing plan for one apply attempt. {@code active} is the
     * already-resolved active set; an empty or null set routes everything
     * through the tunnel.
     */
    public static RoutePlan routePlan(int apiLevel, List<String> active) {
        // Null is handled like an empty set.
        List<String> safe = (active == null)
                ? Collections.emptyList() : active;
        if (safe.isEmpty()) {
            // With no bypass entries everything goes through the tunnel and nothing is excluded.
            return new RoutePlan(List.of("0.0.0.0/0"),
                    Collections.emptyList());
        }
        // API 33+: add the default route and exclude the bypass set.
        if (apiLevel >= EXCLUDE_ROUTE_API_LEVEL) {
            // Entries are passed through as given; they are not parsed here.
            return new RoutePlan(List.of("0.0.0.0/0"), safe);
        }
        // Below API 33 excludeRoute is unavailable, so install the
        // complement of the bypass set instead.
        return new RoutePlan(complementPrefixes(safe), Collections.emptyList());
    }

    /**
     * Resolve the active bypass routes: debug override disabled -> empty;
     * else the instrumentation override when set; else the configured
     * routes when present (non-empty); else the compiled default.
     */
    static List<String> resolveActive(List<String> configured,
                                      boolean debugDisabled,
                                      List<String> instrumentationOverride) {
        // Order matters. A non-null override wins even when empty, giving a full tunnel. An empty
        // configured list falls through to the compiled default.
        if (debugDisabled) return Collections.emptyList();
        if (instrumentationOverride != null) return instrumentationOverride;
        if (configured != null && !configured.isEmpty()) return configured;
        return DEFAULT_BYPASS_ROUTES;
    }

    /** Resolve the active routes in the calling process. */
    public static List<String> activeRoutes(List<String> configured) {
        // The volatile override is read once per call, so one resolution sees a single value.
        return resolveActive(configured, isDebugBypassDisabled(),
                instrumentationOverride);
    }

    // --- Debug-only configuration seam (rejected in this build) --

    private static volatile boolean debugBypassDisabled;
    private static volatile List<String> instrumentationOverride;

    /** Debug-only bypass toggle; always rejected in this build. */
    public static void setDebugBypassDisabledForDebugBuilds(boolean disabled) {
        throw new IllegalStateException(
                "the bypass toggle exists only in debug builds");
    }

    /** Debug-only route override; always rejected in this build. */
    public static void setOverrideForInstrumentation(List<String> routes) {
        throw new IllegalStateException(
                "the bypass-route override never exists in release builds");
    }

    /** Clear the instrumentation override (restore the empty default). */
    public static void clearOverrideForInstrumentation() {
        instrumentationOverride = null;
    }

    /** Always false in this build, so no seam state can influence routing. */
    public static boolean isDebugBypassDisabled() {
        return false;
    }

}
